/*
 * Broadcast receiver for taps on notifications and their buttons. It reads the notification id,
 * button id and extra parameters from the intent and looks up the NodeExecutor registered for that
 * notification in NotificationHelper. With no executor it packs the same data, plus any typed
 * reply, into a Bundle and may relaunch the app with it. With an executor it runs the button's
 * action or starts the executor itself.
 */
package com.pelvera.android.framework.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

import androidx.core.app.RemoteInput;

public final class XOneNotificationClickReceiver extends BroadcastReceiver
{
	public static boolean isSessionInactive(){
		if(xoneApp.getAppData() == null)
			return true;
		final ActivityHost host = xoneApp.getInstance().getActivityHost();
		return (host == null) || host.isActive();
	}

	/**
	 * The flags replace any existing task; the extras tell the launched activity to run its
	 * recovery path with the bundle rather than the message path.
	 */
	public static void launchApp(Bundle bundle){
		Intent launchIntent = xoneApp.getContext()
			.getPackageManager()
			.getLaunchIntentForPackage(xoneApp.getContext().getPackageName());
		if(launchIntent == null)
			throw new NullPointerException("Cannot obtain launch intent");
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchIntent.putExtra("executeOnRecovery", true);
		launchIntent.putExtra("executeOnMessage", false);
		launchIntent.putExtra("intentBundle", bundle);
		xoneApp.getContext().startActivity(launchIntent);
	}

	public static void launchAppIfSessionInactive(Bundle bundle){
		if(isSessionInactive())
			launchApp(bundle);
	}

	/**
	 * Inline replies are stored under the button id as a string. The notification is cancelled
	 * only when reply results exist; without them the text is "".
	 */
	public final CharSequence getReplyText(Intent intent, int msgId, int buttonId){
		Bundle remoteInputs = RemoteInput.getResultsFromIntent(intent);
		if(remoteInputs != null) {
			CharSequence replyText = remoteInputs.getCharSequence(String.valueOf(buttonId));
			NotificationHelper.getInstance().cancel(msgId);
			return replyText;
		} else
			return "";
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (intent != null)
		{
			// -1 marks an absent extra; an intent with no notification id does nothing.
			int msgId = IntentUtils.getIntExtraOr(intent, "notificationId", -1);
			int buttonId = IntentUtils.getIntExtraOr(intent, "notificationButtonId", -1);
			Serializable extra = IntentUtils.getSerializableExtraOr(intent, "notificationParameters", null);
			NotificationHelper helper = NotificationHelper.getInstance();

			if (msgId != -1)
			{
				Map<Integer, NodeExecutor> callbacks = helper.getCallbacks();
				// Without loaded app data, registered callbacks are dropped, so the tap always
				// falls through to the relaunch path below.
				if (xoneApp.getAppData() == null) {
					callbacks.clear();
				}
				NodeExecutor info = callbacks.get(msgId);
				if (info == null)
				{
					Bundle bundle = new Bundle();
					BundleUtils.putInt(bundle, "notificationId", msgId);
					BundleUtils.putInt(bundle, "notificationButtonId", buttonId);
					bundle.putCharSequence("notificationButtonReply", getReplyText(intent, msgId, buttonId));
					BundleUtils.putSerializable(bundle, "notificationParameters", extra);

					launchAppIfSessionInactive(bundle);

					return;
				}

				// A button id of -1 means the notification body was tapped, not an action button.
				if (buttonId != -1) {
					NodeAction action = info.getAction(buttonId);
					if (action != null) {
						// Only persistent actions receive the typed reply before running.
						if(action.isPersistent()){
							action.setText(getReplyText(intent, msgId, buttonId));
						}
						if(extra != null){
							action.setExtra(extra);
						}
						action.execute();
					}
				} else {
					// The callback is unregistered only when start reports true; otherwise later
					// taps reach the same executor.
					if(info.start())
						callbacks.remove(msgId);
				}
			}
		}
	}
}
