/*
 * Event handler that may throw any Throwable and names its owning Resolver.
 */
package app.element;

public interface Handler2 {

    void dispatch(Object event) throws Throwable;
    Resolver getOwner();
}
