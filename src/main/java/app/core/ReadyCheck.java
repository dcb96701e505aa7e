/*
 * Lets a component report whether it is ready.
 */
package app.core;

public interface ReadyCheck {

    boolean isReady();
}
