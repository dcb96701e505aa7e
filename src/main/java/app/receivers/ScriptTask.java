/*
 * Wraps one broadcast's script run as an AsyncJob so that TaskRunner can schedule it. call does
 * the work by delegating to ScriptBroadcastReceiver.runScript with the receiver, extras wrapper
 * and app captured at construction. Every lifecycle hook and run method simply passes this job to
 * the matching TaskRunner method. call always returns null, because runScript returns
 * executeScript's null.
 */
package app.receivers;

import com.pelvera.android.javascript.ScriptBundleWrapper;

import app.core.AppContext;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class ScriptTask implements AsyncJob {
	public final ScriptBroadcastReceiver receiver;
	public final ScriptBundleWrapper wrapper;
	public final AppContext app;

	public ScriptTask(ScriptBroadcastReceiver receiver,
			ScriptBundleWrapper wrapper, AppContext app) {
		this.receiver = receiver;
		this.wrapper = wrapper;
		this.app = app;
	}

	@Override
	public final Object call() {
		return ScriptBroadcastReceiver.runScript(receiver, wrapper, app);
	}

	@Override
	public void onPostExecute(Object result) {
		TaskRunner.publishResult(this, result);
	}

	@Override
	public void onPreExecute() {
		TaskRunner.onPreExecute(this);
	}

	@Override
	public void onProgressUpdate(Object... values) {
		TaskRunner.publishProgress(this, values);
	}

	@Override
	public Future postToUiThread(Runnable command) {
		return TaskRunner.postToUiThread(this, command);
	}

	@Override
	public Future runExecutor(ExecutorService executor) {
		return TaskRunner.runOn(this, executor);
	}

	@Override
	public Future runSerially() {
		return TaskRunner.runOnSerialExecutor(this);
	}

	/**
	 * This is the entry point that ScriptBroadcastReceiver.onReceive uses.
	 */
	@Override
	public Future runSeriallyAsyncTask() {
		return TaskRunner.runOnSerialAsyncTaskExecutor(this);
	}
}
