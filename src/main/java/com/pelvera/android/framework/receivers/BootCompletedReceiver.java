/*
 * Forwards the boot-completed broadcast to the application singleton after logging it; any other
 * action, or an intent with no action, is dropped.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.util.IntentUtils;

public final class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context,
						  Intent intent)
	{
		final String action = IntentUtils.getAction(intent);
		
		if(TextUtils.isEmpty(action))
			return;
		
	    try
		{
	        // compareTo returning zero means an exact, case-sensitive match with the boot action.
	        // Any exception from the application is printed, not rethrown.
	        if (action.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0)
	        {
	            Utils.logLine("XOneAndroidFramework", "Device boot completed");
	            xoneApp.getInstance().onBootCompleted();
	        }
	    }
		catch(Exception e)
		{
	    	e.printStackTrace();
	    }
	}
}
