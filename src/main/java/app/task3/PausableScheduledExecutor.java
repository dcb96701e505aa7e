/*
 * Scheduled pool whose workers check a shared PauseController before each task and block while it
 * is paused.
 */
package app.task3;

import app.concurrent.ExecutorCloser;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class PausableScheduledExecutor extends ScheduledThreadPoolExecutor implements AutoCloseable {

    public final PauseController controller;

    public PausableScheduledExecutor( final PauseController controller ) {
        // The controller's priority is passed as the core pool size; its thread factory must be
        // set first, since a null factory makes this constructor throw.
        super( controller.getPriority(), controller.getThreadFactory() );
        this.controller = controller;
    }

    // Blocks the worker while the controller is paused
    @Override
    public void beforeExecute( final Thread thread, final Runnable r ) {
        this.controller.waitIfPaused();
        super.beforeExecute( thread, r );
    }

    @Override
    public void close() {
        ExecutorCloser.close( this );
    }
}
