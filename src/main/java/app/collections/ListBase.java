/*
 * Abstract list base that adds nothing to AbstractCollectionBase.
 */
package app.collections;

public abstract class ListBase extends AbstractCollectionBase {
}
