/*
 * Lookup contract in which elements are themselves resolvers that carry their key.
 */
package app.element;

public interface Resolver {

    Element2 resolve(Key2 key);

    public interface Element2 extends Resolver {
        Key2 getKey();
    }

    public interface Key2 {
    }
}
