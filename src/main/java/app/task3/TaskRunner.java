/*
 * Holds the static logic behind AsyncJob's default methods. Launchers resolve an executor and
 * submit executeTask, which runs the pre-execute hook on the main looper, runs the job's call on
 * the worker, and then posts the result hook back to the main looper. All main-thread posting goes
 * through the main executor in TaskExecutors.
 */
package app.task3;

import app.error.Throwables;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class TaskRunner {

    /**
     * Reads the current thread's interrupt flag; the task argument is not consulted, so the answer
     * only reflects the job when called from the thread running it.
     */
    public static boolean isCancelled( final AsyncJob task ) {
        return Thread.currentThread().isInterrupted();
    }

    public static boolean isInterrupted( final AsyncJob task ) {
        return Thread.currentThread().isInterrupted();
    }

    public static void publishResult( final AsyncJob task, final Object value ) {
    }

    public static void onPreExecute( final AsyncJob task ) {
    }

    public static void publishProgress( final AsyncJob task, final Object... values ) {
    }

    public static Future postToUiThread( final AsyncJob task, final Runnable runnable ) {
        return runnable == null ? null : TaskExecutors.submitRunnable( runnable );
    }

    public static Future submitToPool(  final AsyncJob task, final Callable callable ) {
        // The callable goes to the main-thread executor, so it runs on the main looper; a null
        // callable gives a null future.
        return callable == null ? null : TaskExecutors.submitCallable( callable );
    }

    public static void publishProgressToUi( final AsyncJob task, final Object... values ) {
        task.postToUiThread( () -> dispatchProgress( task, values ) );
    }

    public static Future runOn( final AsyncJob task, final ExecutorService executor ) {
        if (executor == null) {
            throw new IllegalArgumentException( "Executor argument cannot be null" );
        }
        // The returned future yields executeTask's result, or an ExecutionException wrapping
        // whatever executeTask threw.
        return executor.submit( () -> executeTask( task ) );
    }

    public static Future runOnParallelExecutor( final AsyncJob task ) {
        // Routing through task.runExecutor lets a job that overrides it choose how it is
        // submitted.
        return task.runExecutor( AsyncJob.ExecutorPool.getParallelExecutor() );
    }

    public static Future runOnSerialExecutor( final AsyncJob task ) {
        return task.runExecutor( AsyncJob.ExecutorPool.getSerialExecutor() );
    }

    public static Future runOnSerialAsyncTaskExecutor( final AsyncJob task ) {
        return task.runExecutor( AsyncJob.ExecutorPool.getSerialAsyncTaskExecutor() );
    }

    public static void dispatchProgress( final AsyncJob task, final Object[] values ) {
        task.onProgressUpdate( values );
    }

    public static void dispatchResult( final AsyncJob task, final Object result ) {
        task.onPostExecute( result );
    }

    // Runs onPreExecute on the UI thread and waits, then the job, then posts the result
    public static Object executeTask( final AsyncJob task ) {
        // This must not run on the main thread, because get would block the looper that has to run
        // the posted hook.
        final Future future = task.postToUiThread(task::onPreExecute);
        try {
            future.get();
        } catch (InterruptedException | ExecutionException ex) {
            throw Throwables.propagate( ex );
        }
        final Object result;
        try {
            result = task.call();
        } catch( final Exception exception ){
            throw Throwables.propagate( exception );
        }
        // Posted without waiting, so the future from runOn can complete before onPostExecute runs;
        // if call threw, nothing is posted.
        task.postToUiThread( () -> dispatchResult( task, result ) );
        return result;
    }
}
