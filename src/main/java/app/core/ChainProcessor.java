/*
 * Names a processor by key and name, and turns an ItemChain into a result object.
 */
package app.core;

public interface ChainProcessor {

    boolean hasKey(String key);

    String getName();

    ItemChain getChain();

    Object process(ItemChain chain);
}
