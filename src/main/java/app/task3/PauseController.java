/*
 * Holds a paused flag guarded by a lock and condition, plus the core pool size and thread factory
 * that a PausableScheduledExecutor reads when it is built. Workers call waitIfPaused before each
 * task; pause makes later callers block, and resume wakes them all. setPriority and setThreadName
 * return this, so they can be chained before the executor is built.
 */
package app.task3;

import android.text.TextUtils;

import app.error.Throwables;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class PauseController {

    public final ReentrantLock lock = new ReentrantLock();
    public final Condition resumed = this.lock.newCondition();
    public ThreadFactory threadFactory;
    public int priority;
    public boolean paused;

    public void waitIfPaused() {
        if (!this.paused) {
            return;
        }
        this.lock.lock();
        try {
            // The loop rechecks the flag after each wakeup, so a spurious wakeup, or a new pause
            // before the waiter runs again, keeps it waiting.
            while (this.paused) {
                this.resumed.await();
            }
        } catch (final InterruptedException exception) {
            throw Throwables.propagate( exception );
        } finally {
            this.lock.unlock();
        }
    }

    public int getPriority() {
        return this.priority;
    }

    public ThreadFactory getThreadFactory() {
        return this.threadFactory;
    }

    public void pause() {
        this.lock.lock();
        try {
            this.paused = true;
        } finally {
            this.lock.unlock();
        }
    }

    public void resume() {
        this.lock.lock();
        try {
            if (this.paused) {
                this.paused = false;
                this.resumed.signalAll();
            }
        } finally {
            this.lock.unlock();
        }
    }

    public PauseController setPriority( final int priority ) {
        this.priority = priority;
        return this;
    }

    public PauseController setThreadName( final String threadName ) {
        // TextUtils.isEmpty is true for null as well as for an empty string, so both are rejected.
        if (TextUtils.isEmpty( threadName )) {
            throw new IllegalArgumentException( "Empty thread name" );
        }
        this.threadFactory = new NamedThreadFactory( threadName );
        return this;
    }
}
