/*
 * Lets a task or operation report whether it has been cancelled.
 */
package app.core;

public interface Cancellable {

  boolean isCancelled();
}
