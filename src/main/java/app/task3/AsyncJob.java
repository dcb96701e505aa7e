/*
 * Defines a job as a Callable with lifecycle hooks that can launch itself. Each launcher default
 * delegates to TaskRunner, which picks an executor and runs executeTask: onPreExecute runs on the
 * main looper, call runs on a worker, and onPostExecute is posted back with the result.
 * ExecutorPool holds the shared executors, each created on first request and then reused.
 */
package app.task3;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public interface AsyncJob<V> extends Callable<V> {

    default void onPreExecute() { }
    /**
     * By default the result goes to TaskRunner.publishResult, whose body is empty.
     */
    default void onPostExecute( final Object result ) { TaskRunner.publishResult( this, result ); }
    default void onProgressUpdate( final Object... values ) { TaskRunner.publishProgress( this, values ); }

    default Future runExecutor( final ExecutorService executor ) { return TaskRunner.runOn( this, executor ); }

    default Future startAsync() { return TaskRunner.runOnParallelExecutor( this ); }

    default Future runSerially() { return TaskRunner.runOnSerialExecutor( this ); }

    default Future runSeriallyAsyncTask() { return TaskRunner.runOnSerialAsyncTaskExecutor( this ); }

    default Future postToUiThread( final Runnable runnable ) { return TaskRunner.postToUiThread( this, runnable ); }

    abstract class ExecutorPool {

        public static ExecutorService serialExecutor;
        public static ExecutorService parallelExecutor;
        public static ExecutorService serialAsyncTaskExecutor;

        public static ExecutorService getSerialAsyncTaskExecutor() {
            if (serialAsyncTaskExecutor != null) {
                return serialAsyncTaskExecutor;
            }
            // Wraps the platform's serial executor, so jobs sent here queue behind every other
            // task using it, and the wrapper ignores shutdown.
            return serialAsyncTaskExecutor = new ExecutorServiceAdapter( AsyncTask.SERIAL_EXECUTOR );
        }

        public static synchronized ExecutorService getParallelExecutor() {
            if (parallelExecutor != null) {
                return parallelExecutor;
            }
            final ThreadFactory factory = new NamedThreadFactory( "AcmeTaskThreadParallel" );
            // Cached pool: idle threads are reused and new ones are created on demand, all with
            // the same name because the factory is not enumerated.
            return parallelExecutor = Executors.newCachedThreadPool( factory );
        }

        public static synchronized ExecutorService getSerialExecutor() {
            if (serialExecutor != null) {
                return serialExecutor;
            }
            final ThreadFactory factory = new NamedThreadFactory( "AcmeTaskThreadSerial" );
            // One worker thread, so jobs submitted here run one at a time in submission order.
            return serialExecutor = Executors.newSingleThreadExecutor( factory );
        }
    }
}
