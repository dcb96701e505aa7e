/*
 * Handles an incoming link by copying each of its query parameters into a Bundle and handing that
 * Bundle to the "ondeeplinkclicked" script of the current company object. The script runs
 * asynchronously through a JavascriptTask. It runs only when app data, a current company, its
 * owner collection and that script node all exist. In every case the activity finishes inside
 * onCreate and shows no screen of its own.
 */
package com.pelvera.android.framework.activities;

import app.callbacks2.JavascriptTask;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.util.FileUtils;
import app.util.IntentUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Set;

public final class DeepLinkActivity
	extends Activity
{
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Uri data = IntentUtils.getActivityData(this);
		// With no link data there is nothing to dispatch, so the activity closes at once.
		if (data == null) {
			finish();
			return;
		}
		
		// Every query parameter of the link is handed to the script
		final Set<String> pNames = FileUtils.parseQueryNames(data);
		final Bundle bts = new Bundle();
		// Names come from a Set, so a repeated name appears once, and getQueryParameter returns
		// its first value: for "?a=1&a=2" the bundle holds a="1".
		for(final String p : pNames)
			bts.putString(p, data.getQueryParameter(p));
		
		final xoneApp app = xoneApp.get();
		
		final IXoneApp xoneAppInstance = app.getAppData();
		if(xoneAppInstance == null) {
			finish();
			return;
		}
		
		final IXoneObject oCurObj = xoneAppInstance.getCurrentCompany();
		if(oCurObj == null) {
			finish();
			return;
		}
		
		final IXoneCollection collCurrent = oCurObj.getOwnerCollection();
		if(collCurrent == null) {
			finish();
			return;
		}
		
		// The script is looked up by node name on the owner collection, so a company without this
		// node ignores links instead of starting a task that has nothing to run.
		if(collCurrent.GetNode("ondeeplinkclicked") == null) {
			finish();
			return;
		}

		// The whole bundle is passed as the single script argument, wrapped so the script side can
		// read it.
		final Object[] params = new Object[]{ new ScriptBundleWrapper(bts) };
		new JavascriptTask(
			app,
			oCurObj,
			true,
			"ondeeplinkclicked",
			params).runSeriallyAsyncTask();
		
		// The activity finishes right after the task is started and does not wait for the script.
		finish();
	}
}
