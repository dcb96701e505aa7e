/*
 * Checks and requests the all-files storage permission for this app, optionally for one path, and
 * exposes the outcome as a Future<Boolean>. If access already holds, requestPermission completes
 * at once; otherwise it opens the matching settings screen. onActivityResult checks access again
 * and sets done, which ends the polling in get. The granted, cancelled and done flags are shared
 * by these calls.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.core.RequestResultHandler;

public final class ManageAllFilesAccess implements RequestResultHandler, Future<Boolean> {

   public final Context context;
   /**
    * A null or empty path means the general check is used instead of a path-specific one.
    */
   public final String path;
   public boolean granted;
   public boolean cancelled;
   public boolean done;

   public ManageAllFilesAccess(final Context context,
                               final String path) {
      this.context = context;
      this.path = path;
   }

   @Override
   public int getRequestCode() {
      // Identifies this request when the settings activity is started.
      return 8018;
   }

   public boolean checkAccess() {
      // Below API level R this permission does not exist, so access is reported as granted.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         return true;
      }

      if (TextUtils.isEmpty(path)) {
         // For example, an empty path asks isExternalStorageManager() with no argument, while a
         // non-empty path asks about the File built from it.
         return Environment.isExternalStorageManager();
      }

      return Environment.isExternalStorageManager(new File(path));
   }

   public void requestPermission(final Activity activity) {
      // Access is already granted, so the request finishes immediately and get returns true
      // without showing settings.
      if (checkAccess()) {
         granted = true;
         cancelled = false;
         done = true;
         return;
      }

      final var sUri = "package:" + context.getPackageName();
      final var nUri = Uri.parse(sUri);
      final var nIntent
            = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, nUri);
      final var nRequestCode = getRequestCode();
      activity.startActivityForResult(nIntent, nRequestCode);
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
      // Polls every 100 ms until onActivityResult, or the early return in requestPermission, sets
      // done.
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
      // For example, 1 MINUTES converts to 60000 ms. Zero or negative timeouts skip the wait and
      // throw TimeoutException unless the request is already done.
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
      // The settings screen sends back no answer of its own, so access is checked again.
      granted = checkAccess();
      done = true;
   }

}
