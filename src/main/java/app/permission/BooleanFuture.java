/*
 * A Future that is completed by hand. One thread calls setResult, and other threads poll in get
 * until they see done, sleeping 100 ms (untimed) or 250 ms (timed) between checks.
 */
package app.permission;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class BooleanFuture implements Future<Boolean> {

   /**
    * These fields are volatile so that threads polling in get see the writes made by setResult.
    */
   public volatile boolean result;
   public volatile boolean cancelled;
   public volatile boolean done;

   @Override
   public boolean cancel(final boolean mayInterruptIfRunning) {
      // Only raises the flag, leaves done untouched, and returns true every time.
      cancelled = true;

      return true;
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public boolean isDone() {
      return done;
   }

   @Override
   public Boolean get() throws InterruptedException {
      while (!isDone()) {
         Thread.sleep(100L);
      }

      return result;
   }

   @Override
   public Boolean get(final long timeout,
                      final TimeUnit unit) throws InterruptedException, TimeoutException {
      if (unit == null) {
         throw new IllegalArgumentException("Time unit parameter must not be null");
      }
      if (isDone()) {
         return result;
      }
      // For example, a timeout of 2 SECONDS becomes 2000 ms, checked about every 250 ms. A zero or
      // negative timeout skips the loop and throws TimeoutException unless the future is already
      // done.
      final var nWaitTime = TimeUnit.MILLISECONDS.convert(timeout, unit);
      final var deadline = System.currentTimeMillis() + nWaitTime;
      while (!isDone() && (System.currentTimeMillis() < deadline)) {
         TimeUnit.MILLISECONDS.sleep(250);
      }
      if (!isDone()) {
         throw new TimeoutException();
      }

      return result;
   }

   public void setResult(final boolean result) {
      // result is written before done, so a thread that reads done as true through the volatile
      // field also sees this result.
      this.result = result;
      done = true;
   }

}
