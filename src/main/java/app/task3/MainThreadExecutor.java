/*
 * Turns the main looper into an ExecutorService: the inherited submit wraps work in a FutureTask
 * and hands it to the overridden execute, which posts it to a Handler, so get on the returned
 * future waits until the main thread has run it.
 */
package app.task3;

import android.os.Handler;
import android.os.Looper;

import app.concurrent.ExecutorCloser;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MainThreadExecutor extends ThreadPoolExecutor implements AutoCloseable {

    public final Handler mainHandler;

    public MainThreadExecutor() {
        // The pool sizes and one-slot queue never hold work, because execute bypasses the pool.
        super( 1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>( 1 ) );
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public Handler getHandler() {
        return this.mainHandler;
    }

    // Tasks run on the main looper, not on pool threads
    @Override
    public void execute( final Runnable command ) {
        // A null command is ignored rather than rejected.
        if (command != null) {
            if (!this.mainHandler.post( command ))
                throw new RejectedExecutionException( this.mainHandler + " is shutting down" );
        }
    }

    @Override
    public void close() {
        ExecutorCloser.close( this );
    }
}
