package app.task3;

import app.error.Throwables;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The completion flags are volatile fields set by setResult, setException or cancel. get polls them
 * instead of blocking on a monitor.
 */
public final class ResultFuture implements Future {
    public volatile Object result;
    public volatile boolean done;
    public volatile Exception exception;
    public volatile boolean cancelled;

    public ResultFuture() {
    }

    /**
     * A future that is already done with this result.
     */
    public ResultFuture( final Object result ) {
        setResult( result );
    }

    public void setException( final Exception exception ) {
        this.exception = exception;
        this.done = true;
    }

    public void setResult( final Object result ) {
        this.result = result;
        this.done = true;
    }

    @Override
    public boolean cancel( final boolean mayInterruptIfRunning ) {
        // This only marks the future. A running task is not stopped and may still set its result.
        // It reports true even when already done.
        this.cancelled = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public boolean isDone() {
        return this.done;
    }

    @Override
    public Object get() throws InterruptedException {
        // Polls until a result or error is set, or the future is cancelled
        while (!this.done && !this.cancelled) {
            try {
                // Each check waits 100 ms, so a result may be seen up to about 100 ms after it is
                // set.
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (final InterruptedException exception) {
                throw Throwables.propagate(exception);
            }
        }
        // An error takes precedence over both cancellation and a result.
        if (this.exception != null) {
            throw Throwables.propagate(this.exception);
        }
        // Cancellation surfaces as InterruptedException here, and as TimeoutException in the timed
        // get.
        if (this.cancelled) {
            throw new InterruptedException();
        }
        return this.result;
    }

    // Waits until done or cancelled, or until the timeout elapses
    @Override
    public Object get( final long timeout, final TimeUnit unit ) throws TimeoutException {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!this.done && !this.cancelled) {
            if (System.nanoTime() - deadline >= 0) {
                throw new TimeoutException();
            }
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (final InterruptedException exception) {
                throw Throwables.propagate(exception);
            }
        }
        if (this.exception != null) {
            throw Throwables.propagate(this.exception);
        }
        if (this.cancelled) {
            throw new TimeoutException();
        }
        return this.result;
    }
}
