/*
 * Checks and requests permission to draw over other apps, reporting the outcome as a
 * Future<Boolean>. From API level M, requestPermission opens the settings screen unless the
 * permission is already held, and onActivityResult checks it again later. Below M the permission
 * counts as granted at once. cancel also sets done, so a thread waiting in get stops polling.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.core.RequestResultHandler;

public final class OverlayPermission implements RequestResultHandler, Future<Boolean> {

   public final Context context;
   /**
    * Volatile so a thread polling in get sees values written by requestPermission, cancel or
    * onActivityResult on another thread.
    */
   public volatile boolean granted;
   public volatile boolean cancelled;
   public volatile boolean done;

   public OverlayPermission(final Context context) {
      this.context = context;
   }

   @Override
   public int getRequestCode() {
      // Passed to startActivityForResult to tag this request.
      return 8010;
   }

   public void requestPermission(final Activity activity) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // Overlays are already allowed, so the request completes now without opening settings.
         if (Settings.canDrawOverlays(context)) {
            granted = true;
            cancelled = false;
            done = true;
            return;
         }

         final var nIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
         // The package URI opens the screen for this app instead of the list of all apps.
         nIntent.setData(Uri.parse("package:" + context.getPackageName()));
         activity.startActivityForResult(nIntent, getRequestCode());
      } else {
         // Below API level M there is no runtime grant for overlays, so the permission is treated
         // as granted.
         granted = true;
         cancelled = false;
         done = true;
      }
   }

   @Override
   public boolean cancel(final boolean mayInterruptIfRunning) {
      cancelled = true;
      // Setting done here ends the polling loops in both get variants.
      done = true;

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
      // Checks every 100 ms until done is set. cancel raises its flag and also sets done.
      while (!isDone()) {
         Thread.sleep(100L);
      }
      // A cancelled request throws instead of returning granted.
      if (isCancelled()) {
         throw new java.util.concurrent.CancellationException();
      }

      return granted;
   }

   @Override
   public Boolean get(final long timeout,
                      final TimeUnit unit) throws InterruptedException, TimeoutException {
      if (unit == null) {
         throw new IllegalArgumentException("Time unit parameter must not be null");
      }
      // Once done, this variant returns granted; the cancelled flag is not consulted here.
      if (isDone()) {
         return granted;
      }
      // For example, a timeout of 3 SECONDS becomes 3000 ms, polled about every 250 ms.
      final var nWaitTime = TimeUnit.MILLISECONDS.convert(timeout, unit);
      final var deadline = System.currentTimeMillis() + nWaitTime;
      while (!isDone() && (System.currentTimeMillis() < deadline)) {
         TimeUnit.MILLISECONDS.sleep(250);
      }
      if (!isDone()) {
         throw new TimeoutException();
      }

      return granted;
   }

   @Override
   public void onActivityResult(final int requestCode,
                                final Intent data) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // requestCode and data are ignored; the answer is the current overlay check.
         granted = Settings.canDrawOverlays(context);
      }
      else {
         granted = true;
      }

      done = true;
   }

}
