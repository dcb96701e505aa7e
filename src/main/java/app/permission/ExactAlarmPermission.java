/*
 * Checks whether the app may schedule exact alarms and, if not, opens the system screen for
 * granting it, exposing the outcome as a Future<Boolean>. If access already exists,
 * requestPermission completes at once; otherwise it starts the settings activity. onActivityResult
 * then checks access again and marks the request done, which releases any thread waiting in get.
 * The granted, cancelled and done flags are shared between these callers.
 */
package app.permission;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.core.RequestResultHandler;

public final class ExactAlarmPermission implements RequestResultHandler, Future<Boolean> {

   public final Context context;
   public boolean granted;
   public boolean cancelled;
   public boolean done;

   public ExactAlarmPermission(final Context context) {
      this.context = context;
   }

   public boolean hasExactAlarmAccess() {
      // Below API level S no special access is needed, so access is reported as present.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
         return true;
      }

      final var nAManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      return nAManager.canScheduleExactAlarms();
   }

   @Override
   public int getRequestCode() {
      // Identifies this request when the settings activity is started.
      return 4327;
   }

   public void requestPermission(final Activity activity) {
      // Access is already allowed, so the request completes immediately without showing any
      // screen, and get returns true at once.
      if (hasExactAlarmAccess()) {
         granted = true;
         cancelled = false;
         done = true;
         return;
      }

      // The package URI points the settings screen at this app.
      final var sUri = "package:" + context.getPackageName();
      final var nUri = Uri.parse(sUri);
      final var nIntent
            = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nUri);
      activity.startActivityForResult(nIntent, getRequestCode());
   }

   @Override
   public boolean cancel(final boolean mayInterruptIfRunning) {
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

      return granted;
   }

   @Override
   public Boolean get(final long timeout,
                      final TimeUnit unit) throws InterruptedException, TimeoutException {
      if (unit == null) {
         throw new IllegalArgumentException("Time unit parameter must not be null");
      }
      if (isDone()) {
         return granted;
      }
      // For example, 500 ms waits for at most about two 250 ms sleeps before throwing
      // TimeoutException.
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
      // requestCode and data are not consulted; the result comes from checking access again after
      // the user returns.
      granted = hasExactAlarmAccess();
      done = true;
   }

}
