/*
 * Adapts a four-method Callback to AsyncJob. doInBackground runs on a worker inside call, while
 * onStart and then onSuccess or onError arrive through the pre- and post-execute hooks that
 * TaskRunner.executeTask posts to the main looper. Exceptions are returned from call rather than
 * thrown, so they reach the post-execute hook as the result and are routed to onError.
 */
package app.task3;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class CallbackJob implements AsyncJob {

    public final Callback callback;
    public boolean finished;

    public CallbackJob( final Callback callback ) {
        if (callback == null) {
            throw new NullPointerException( "callback == null" );
        }
        this.callback = callback;
        this.finished = false;
    }

    @Override
    public Exception call() {
        // Renames the worker thread this runs on; the name is not restored, so a pooled thread
        // keeps it for later jobs.
        Thread.currentThread().setName( "UpdateFieldTask" );
        try {
            this.callback.doInBackground();
            return null;
        } catch( final Exception e ){
            // The exception becomes the job's result; null means success, and onPostExecute casts
            // it back to Exception.
            return e;
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void finish( final Exception error ) {
        if (error != null) {
            this.callback.onError( error );
            this.finished = true;
            return;
        }
        // If onSuccess throws, that exception goes to onError instead; if onError itself throws,
        // finished stays false.
        try {
            this.callback.onSuccess();
        } catch (final Exception e) {
            this.callback.onError( e );
        }
        this.finished = true;
    }

    public Future runParallel() {
        return TaskRunner.runOnParallelExecutor( this );
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor( this );
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor( this );
    }

    @Override
    public void onPostExecute( final Object result ) {
        finish( (Exception) result );
    }

    @Override
    public void onPreExecute() {
        // Exceptions from onStart are printed and swallowed, so the waiting executeTask does not
        // fail and the background work still runs.
        try {
            this.callback.onStart();
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onProgressUpdate( final Object... values ) {
        TaskRunner.publishProgress( this, values );
    }

    @Override
    public Future postToUiThread( final Runnable runnable ) {
        return TaskRunner.postToUiThread( this, runnable );
    }

    @Override
    public Future runExecutor( final ExecutorService executor ) {
        return TaskRunner.runOn( this, executor );
    }

    public interface Callback {
        void onStart();
        void onSuccess() throws ParseException;
        void doInBackground() throws IOException, InterruptedException, ParseException;
        void onError( Exception error );
    }
}
