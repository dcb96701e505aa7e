/*
 * Opens the system notification-settings screen for this app whenever the receiver fires. The
 * receiver ignores the incoming intent's action and extras. All the work is in the static helper,
 * which other code can also call directly.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class AppForegroundServiceClickReceiver extends BroadcastReceiver
{
	public static void openAppNotificationSettings(Context context)
	{
		final Context appContext = context.getApplicationContext();
		
		if(appContext == null)
			return;
		
		final String packageName = appContext.getPackageName();
		final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			
		// This flag is needed because the launch uses the application context, not an Activity;
		// startActivity from a non-Activity context without it throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if(Build.VERSION.SDK_INT	>=	Build.VERSION_CODES.O)
		{
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
		}
		else
		{
			// Before Android O there is no public package extra, so the package name and uid go
			// under these plain keys instead.
			intent.putExtra("app_package", packageName);
			intent.putExtra("app_uid", appContext.getApplicationInfo().uid);
		}
		
		appContext.startActivity(intent);
	}
    
	@Override
	public void onReceive(final Context context,
						  final Intent intent)
	{
		if(context == null)
			return;
		
		final Context appContext = context.getApplicationContext();
	
		if(appContext == null)
			return;
		
		try {
			openAppNotificationSettings(appContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
