/*
 * Keeps the app's named executors in static fields. Each is created on the first call to its
 * getter and reused until a shutdown helper clears it. Helpers post work to the main-thread
 * executor and can wait for it; when already on the main thread, the waiting helpers run the work
 * inline, because blocking the main thread on a task posted to its own looper would never return.
 * The shutdown helpers stop executors and null their fields, so the next getter builds fresh ones.
 */
package app.task3;

import android.os.AsyncTask;

import app.error.Throwables;

import com.pelvera.android.utils.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskExecutors {

    public static MainThreadExecutor mainExecutor;
    public static ThreadPoolExecutor viewDispatchExecutor;
    public static ExecutorService backgroundViewLoaderExecutor;
    public static ExecutorService innerMessageBoxExecutor;
    public static ExecutorService dataProviderExecutor;
    public static ExecutorService accountExecutor;
    public static ScheduledExecutorService inactivityExecutor;
    public static ScheduledExecutorService delayedActionExecutor;
    public static ScheduledExecutorService scheduledScriptExecutor;

    /**
     * Runs the callable on the platform's serial executor and records its value or exception in a
     * ResultFuture, whose get polls every 100 milliseconds and passes a recorded exception to
     * Throwables.propagate.
     */
    public static Future runOnSerialExecutor( final Callable callable ) {
        final ResultFuture future = new ResultFuture();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                future.setResult( callable.call() );
            } catch( final Exception e ){
                future.setException( e );
            }
        });
        return future;
    }

    public static ExecutorService getAccountExecutor() {
        if (accountExecutor != null) {
            return accountExecutor;
        }
        final ThreadFactory threadFactory = new NamedThreadFactory( "ScriptAccountManager" );
        // One worker, so account tasks run one at a time in submission order; the same holds for
        // the other single-thread getters below.
        accountExecutor = Executors.newSingleThreadExecutor( threadFactory );
        return accountExecutor;
    }

    public static ExecutorService getBackgroundViewLoaderExecutor() {
        if (backgroundViewLoaderExecutor == null) {
        	final ThreadFactory threadFactory = new NamedThreadFactory( "BackgroundViewLoaderExecutor" );
            backgroundViewLoaderExecutor = Executors.newSingleThreadExecutor( threadFactory );
        }
        return backgroundViewLoaderExecutor;
    }

    public static ExecutorService getDataProviderExecutor() {
        if (dataProviderExecutor == null) {
            final ThreadFactory threadFactory = new NamedThreadFactory( "DataProviderThread" );
            dataProviderExecutor = Executors.newSingleThreadExecutor( threadFactory );
        }
        return dataProviderExecutor;
    }

    public static ScheduledExecutorService getDelayedActionExecutor() {
        if (delayedActionExecutor == null) {
            final ThreadFactory threadFactory = new NamedThreadFactory( "ExecuteActionAfterDelayNode" );
            // A scheduled pool with one core thread, so delayed and periodic actions share that
            // thread.
            delayedActionExecutor = Executors.newScheduledThreadPool( 1, threadFactory );
        }
        return delayedActionExecutor;
    }

    public static ScheduledExecutorService getInactivityExecutor() {
        if (inactivityExecutor == null) {
            final ThreadFactory threadFactory = new NamedThreadFactory( "InactivityExecutor" );
            inactivityExecutor = Executors.newSingleThreadScheduledExecutor( threadFactory );
        }
        return inactivityExecutor;
    }

    public static ExecutorService getInnerMessageBoxExecutor() {
        if (innerMessageBoxExecutor == null) {
            final ThreadFactory threadFactory = new NamedThreadFactory( "InnerMessageBoxExecutor" );
            innerMessageBoxExecutor = Executors.newSingleThreadExecutor( threadFactory );
        }
        return innerMessageBoxExecutor;
    }

    public static MainThreadExecutor getMainExecutor() {
        if (mainExecutor != null) {
            return mainExecutor;
        }
        // One instance serves every main-thread helper here, including postDelayed, which uses its
        // Handler directly.
        return mainExecutor = new MainThreadExecutor();
    }

    public static ScheduledExecutorService getScheduledScriptExecutor() {
        if (scheduledScriptExecutor == null) {
            final ThreadFactory threadFactory = new NamedThreadFactory( "ScheduledScriptExecutor" );
            scheduledScriptExecutor = Executors.newSingleThreadScheduledExecutor( threadFactory );
        }
        return scheduledScriptExecutor;
    }

    public static ThreadPoolExecutor getViewDispatchExecutor() {
        if (viewDispatchExecutor != null) {
            return viewDispatchExecutor;
        }
        final int corePoolSize          = 20;
        final int maximumPoolSize       = 128;
        final long keepAliveTime        = 1;
        final TimeUnit unit             = TimeUnit.SECONDS;
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
        final ThreadFactory threadFactory = new NamedThreadFactory( "ViewDispatcherTask", true );
        // ThreadPoolExecutor fills the 20 core threads first, then queues up to 128 tasks, and
        // only then adds threads up to 128. For example, with 300 long tasks submitted at once, 20
        // start, 128 wait, 108 more threads start, and the remaining 44 are rejected with
        // RejectedExecutionException by the default policy. Threads above 20 exit after one idle
        // second.
        viewDispatchExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                unit, workQueue, threadFactory);
        return viewDispatchExecutor;
    }

    public static PausableScheduledExecutor createScheduledExecutor( final PauseController controller ) {
        if (controller == null) {
            // Each call builds a new executor that the caller owns and must shut down; it is not
            // stored in any field here.
            throw new IllegalArgumentException( "Empty controller argument" );
        }
        return new PausableScheduledExecutor( controller );
    }

    public static Future submitRunnable( final Runnable runnable ) {
        // The runnable is posted to the main looper, and the future completes after the main
        // thread runs it.
        return getMainExecutor().submit( runnable );
    }

    public static Future submitCallable( final Callable callable  ) {
        return getMainExecutor().submit( callable );
    }

    // Runs directly when already on the main thread, otherwise posts and waits
    public static Object callAndWait( final Callable callable ) {
        try {
            if (Utils.isMainThread()) {
                return callable.call();
            }
            // Both a failure in the callable and the ExecutionException from get go to
            // Throwables.propagate and are thrown from here.
            return submitCallable( callable ).get();
        } catch (final Exception exception) {
            throw Throwables.propagate( exception );
        }
    }

    public static void runAndWait( final Runnable runnable ) {
        try {
            if (Utils.isMainThread()) {
                runnable.run();
            } else {
                submitRunnable( runnable ).get();
            }
        } catch (final Exception exception) {
            throw Throwables.propagate( exception );
        }
    }

    public static void postDelayed( final Runnable runnable, final long delay ) {
        // The delay is in milliseconds, as Handler.postDelayed takes; no future is returned, so
        // the caller cannot wait on the result.
        getMainExecutor().getHandler().postDelayed( runnable, delay );
    }

    public static void shutdownQuietly( final ExecutorService executor ) {
        try {
            if (executor != null) {
                if (!executor.isShutdown()) {
                	// shutdownNow interrupts running tasks and drops queued ones; the list it
                	// returns is discarded, and any exception is printed and ignored.
                	executor.shutdownNow();
                }
            }
        } catch (final Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public static void shutdownDelayedAndInactivity() {
        shutdownQuietly( delayedActionExecutor );
        shutdownQuietly( inactivityExecutor    );
        // Clearing the fields makes the next getter create a fresh executor instead of returning
        // the shut-down one, which would reject new tasks.
        delayedActionExecutor   = null;
        inactivityExecutor      = null;
    }

    public static void shutdownInactivity() {
        shutdownQuietly( inactivityExecutor    );
        inactivityExecutor = null;
    }
}
