/*
 * Lets a bare Executor be used where an ExecutorService is expected: every execute goes straight
 * to the delegate, and AbstractExecutorService builds submit and invokeAll on top of execute.
 */
package app.task3;

import app.concurrent.ExecutorCloser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Exposes a plain {@link Executor} as an {@link java.util.concurrent.ExecutorService}
 * that is never shut down.
 */
public final class ExecutorServiceAdapter extends AbstractExecutorService implements AutoCloseable {

    public final Executor delegate;

    public ExecutorServiceAdapter(final Executor delegate ) {
        this.delegate = delegate;
    }

    /**
     * Shutdown does nothing and isShutdown stays false, so helpers such as
     * TaskExecutors.shutdownQuietly leave the delegate running.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return new ArrayList<>();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) {
        // Callers cannot block on termination here, since this executor never reports itself
        // terminated.
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(final Runnable command) {
        this.delegate.execute(command);
    }

    @Override
    public void close() {
        ExecutorCloser.close(this);
    }
}
