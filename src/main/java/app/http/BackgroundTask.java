/*
 * Wraps a single script callback invocation on an HttpRequestTask as an AsyncJob so TaskRunner can
 * schedule it. call() does the work through owner.invokeCallbackSafely with the stored target and
 * args, and its return value becomes the job result. Each lifecycle and scheduling method
 * delegates to the matching TaskRunner static method, passing this job.
 */
package app.http;

import app.task3.TaskRunner;
import app.task3.AsyncJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class BackgroundTask implements AsyncJob {
    public final HttpRequestTask owner;
    public final Object target;
    public final Object[] args;

    public BackgroundTask(HttpRequestTask owner, Object target, Object[] args) {
        this.owner = owner;
        this.target = target;
        this.args = args;
    }

    @Override
    public final Object call() {
        return this.owner.invokeCallbackSafely(this.target, this.args);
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
    public void onProgressUpdate(Object... progress) {
        TaskRunner.publishProgress(this, progress);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskRunner.runOn(this, executor);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
