/*
 * Handles a click on a notification or one of its buttons, then finishes on every path. It reads
 * the notification id, button id and parameters from the intent and looks up a registered
 * NodeExecutor. For a button press, the matching action is started with any reply text and
 * parameters. Otherwise the node itself is started and removed from the registry if start returns
 * true. When no executor is found, including after the registry is cleared because app data is
 * gone, the same values go into a bundle passed to relaunchIfInactive.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvera.android.framework.xoneApp;

import app.util.BundleUtils;
import app.util.IntentUtils;

import java.io.Serializable;
import java.util.Map;

import app.notification.NodeExecutor;
import app.notification.NodeAction;
import app.notification.NotificationHelper;

import app.core.ActivityHost;
import app.core.AppContext;

import androidx.core.app.RemoteInput;

public final class NotificationClickActivity extends Activity {
  /**
   * Reply text is keyed by the button id as a string. When remote input results exist, the
   * notification is cancelled; without them an empty string is returned.
   */
  public final CharSequence readReplyText(Intent intent, int notificationId, int notificationButtonId) {
    CharSequence buttonReply;
    Bundle remote = RemoteInput.getResultsFromIntent(intent);

    if(remote != null) {
      buttonReply = remote.getCharSequence(String.valueOf(notificationButtonId));
      NotificationHelper.getInstance().cancel(notificationId);
    } else
      buttonReply = "";

    return buttonReply;
  }

  /**
   * Returns true when there is no app data, when there is no settings host, or when the host's
   * isActive() is true; relaunchIfInactive relaunches in each of these cases.
   */
  public static boolean isHostInactive() {
    if (xoneApp.getAppData() == null)
      return true;

    ActivityHost host = xoneApp.getAppContext().getSettings();
    return host == null || host.isActive();
  }

  /**
   * Restarts the app from its launch intent in a new, cleared task, passing the notification
   * bundle as intentBundle with executeOnRecovery set. A package without a launch intent raises
   * NullPointerException.
   */
  public static void relaunchApp(Bundle data) {
    AppContext appContext = xoneApp.getAppContext();

    PackageManager packageManager = appContext.getPackageManager();
    Intent launchIntent = packageManager.getLaunchIntentForPackage(appContext.getPackageName());

    if(launchIntent != null) {
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      launchIntent.putExtra("executeOnRecovery", true);
      launchIntent.putExtra("executeOnMessage", false);
      launchIntent.putExtra("intentBundle", data);

      appContext.startActivity(launchIntent);
    }
    else {
      throw new NullPointerException("Cannot obtain launch intent");
    }
  }

  public static void relaunchIfInactive(Bundle data) {
    if(isHostInactive())
      relaunchApp(data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      Intent intent = getIntent();

      if (intent == null)
        return;

      // -1 marks a missing extra: a missing notification id ends handling, while a missing button
      // id means the notification itself was clicked.
      int notificationId = IntentUtils.getIntExtraOr(intent, "notificationId", -1);
      int notificationButtonId = IntentUtils.getIntExtraOr(intent, "notificationButtonId", -1);
      Serializable notificationParameters = IntentUtils.getSerializableExtraOr(intent, "notificationParameters", null);
      NotificationHelper notificationHelper = NotificationHelper.getInstance();

      if(notificationId == -1) return;

      Map<Integer,NodeExecutor> callbacks = notificationHelper.getCallbacks();

      // With no app data, all stored callbacks are dropped, so the lookup misses and the relaunch
      // path runs.
      if (xoneApp.getAppData() == null)
        callbacks.clear();

      NodeExecutor notificationNode = callbacks.get(notificationId);
      if(notificationNode == null) {
        Bundle data = new Bundle();
        BundleUtils.putInt(data, "notificationId", notificationId);
        BundleUtils.putInt(data, "notificationButtonId", notificationButtonId);
        data.putCharSequence("notificationButtonReply", readReplyText(intent, notificationId, notificationButtonId));
        BundleUtils.putSerializable(data, "notificationParameters", notificationParameters);

        // Relanzar la aplicación
        relaunchIfInactive(data);

        return;
      }

      if(notificationButtonId != -1) {
        NodeAction notificationButton = notificationNode.getAction(notificationButtonId);
        if(notificationButton == null)
          return;
        // Only persistent actions receive the reply text.
        if(notificationButton.isPersistent())
          notificationButton.setText(readReplyText(intent, notificationId, notificationButtonId));
        if(notificationParameters != null)
          notificationButton.setExtra(notificationParameters);
        notificationButton.start();
      }
      else {
        // The node stays registered when start returns false.
        if(notificationNode.start())
          callbacks.remove(notificationId);
      }
    }
    finally {
      // Runs after early returns and exceptions as well, so the activity never stays open after
      // handling.
      finish();
    }
  }
}
