/*
 * Background job that reloads one tree node: call runs XOneMultiLevelExpandView.refreshFromObject
 * with the view and the node given at construction. The lifecycle callbacks and the three launch
 * methods only forward this job to TaskRunner, which handles threading and result delivery.
 */
package app.expand.view;

import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import ui.tree.TreeNode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class ItemLoadTask
    implements AsyncJob {
    public final XOneMultiLevelExpandView view;
    /**
     * The node to reload. It is final, so the job always targets the node it was created for.
     */
    public final TreeNode holder;

    public ItemLoadTask(XOneMultiLevelExpandView xOneMultiLevelExpandView, TreeNode treeNode) {
        this.view = xOneMultiLevelExpandView;
        this.holder = treeNode;
    }

    @Override
    public final Object call() {
        // The refresh result becomes the task result passed on through onPostExecute.
        return XOneMultiLevelExpandView.refreshFromObject(this.view, this.holder);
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
     * Returns the Future that TaskRunner creates when it runs the job on the given executor.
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
