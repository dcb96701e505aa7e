/*
 * Hands each broadcast to script code on a background task. onReceive wraps the intent extras and
 * queues a ScriptTask, and that task calls back into executeScript. If the receiver was built with
 * a script object, that object is invoked with the wrapped extras; otherwise the first entry of
 * the "Empresas" collection runs its "onmessage" node. Failures are logged through the host
 * activity when it is an ActivityHost2, and printed otherwise.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.util.IntentUtils;

public final class ScriptBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Stored and exposed through isAsync; onReceive queues the task the same way whatever its
	 * value.
	 */
	public final boolean async;
	public final Object scriptObject;

	public ScriptBroadcastReceiver(Object scriptObject, boolean async) {
		super();

		this.scriptObject = scriptObject;
		this.async = async;
	}

	public final Void executeScript(ScriptBundleWrapper wrapper, AppContext app) {
		try {

			if (scriptObject != null) {
				XOneJavascript.invokeOnObject(scriptObject, wrapper);
				return null;
			}

			// LoadAll runs before get(0) so the collection is filled, and the first entry then
			// acts as the script host.
			IXoneCollection client = app.getXoneApp().GetCollection("Empresas");
			client.LoadAll();
			IXoneObject scriptHost = client.get(0);
			scriptHost.ExecuteNode("onmessage", new Object[] { wrapper });
		} catch (Exception ex) {
			Object current = app.getFragmentManager();
			ErrorReporter host = current instanceof ActivityHost2 ? (ActivityHost2) current : null;
			if (host != null) {
				host.logError(ex);
			} else {
				ex.printStackTrace();
			}
		}
		return null;
	}

	public static Void runScript(ScriptBroadcastReceiver receiver,
			ScriptBundleWrapper wrapper, AppContext app) {
		return receiver.executeScript(wrapper, app);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Bundle extras = IntentUtils.getExtras(intent);
		final ScriptBundleWrapper wrapper = new ScriptBundleWrapper(extras);
		final AppContext app = (AppContext) context.getApplicationContext();
		ScriptTask task = new ScriptTask(this, wrapper, app);
		task.runSeriallyAsyncTask();
	}

	public boolean isAsync() {
		return this.async;
	}
}
