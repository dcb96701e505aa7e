/*
 * Background job wrapping XOneMultiLevelExpandView.refreshCurrentlySelectedItem for one view. Each
 * AsyncJob method hands the job to the matching TaskRunner static method, and the launch methods
 * return TaskRunner's Future, so scheduling and result delivery happen there.
 */
package app.expand.view;

import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class RefreshTask
    implements AsyncJob {
    public final XOneMultiLevelExpandView view;

    public RefreshTask(XOneMultiLevelExpandView xOneMultiLevelExpandView) {
        this.view = xOneMultiLevelExpandView;
    }

    @Override
    public final Object call() {
        // The value from the refresh is what later arrives at onPostExecute through TaskRunner.
        return XOneMultiLevelExpandView.refreshCurrentlySelectedItem(this.view);
    }

    @Override
    public void onPostExecute(Object obj) {
        TaskRunner.publishResult(this, obj);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... objArr) {
        TaskRunner.publishProgress(this, objArr);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    /**
     * Runs on the caller's executor instead of a serial one from TaskRunner.
     */
    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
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
