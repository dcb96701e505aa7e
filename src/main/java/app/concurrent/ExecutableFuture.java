/*
 * Future extended with execute, which takes a runnable and an executor.
 */
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ExecutableFuture extends Future {
   void execute(Runnable runnable, Executor executor);
}
