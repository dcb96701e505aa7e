/*
 * Adds started, ready and interactive flags to Cancellable.
 */
package app.core;

public interface ViewState extends Cancellable {
    boolean isStarted();
    boolean isReady();
    boolean isInteractive();
}
