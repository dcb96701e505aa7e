/*
 * Runs a background thread that scans queued view-creation requests and hands the real work to a
 * Handler's thread. onResult queues a request and interrupts the loop if it is idle. run posts a
 * layout build for each edit frame page right away, and posts createViewTask for requests whose
 * tag is active. createViewTask removes a request only after createView succeeds. pendingCount and
 * the stopped, paused and idle flags are shared between callers, the loop and the Handler's
 * thread, and an interrupt is what ends each long sleep.
 */
package app.dispatch;

import android.os.Handler;

import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IXoneView;

import app.core.ResultCallback;
import app.task4.ViewCreateRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatcher for View creation tasks.
 */
public final class ViewDispatcher extends Thread implements ResultCallback {

    /**
     * Incremented for every queued request and decremented when createViewTask returns normally
     * or when an edit frame page's layout build is posted; run() treats zero as nothing
     * outstanding and starts counting empty passes toward
     * the indefinite sleep.
     */
    public final AtomicInteger pendingCount;
    /**
     * Holds ViewCreateRequest objects. As a CopyOnWriteArrayList, its iterator walks a snapshot,
     * so run and createViewTask can remove entries while a pass is in progress, and entries added
     * meanwhile are first seen on the next pass.
     */
    public final List tasks;
    /**
     * Every buildLayout and createViewTask call is posted here, so view work runs on this
     * Handler's thread and not on the dispatcher thread.
     */
    public final Handler handler;

    public volatile boolean stopped;
    public volatile boolean paused;
    /**
     * Set only just before run enters an indefinite sleep, and cleared at each request and at the
     * end of every pass; onResult interrupts the thread only while it is set.
     */
    public volatile boolean idle;

    /**
     * Requests other than edit frame pages are posted for creation only when their tag equals this
     * value or is in extraTags; the rest stay queued until a later pass finds a match.
     */
    public String activeTag;
    public final List extraTags;

    public ViewDispatcher(final Handler handler) {
        super("ViewDispatcher");
        this.pendingCount = new AtomicInteger(0);
        this.handler = handler;
        this.tasks = new CopyOnWriteArrayList();
        this.stopped = false;
        this.idle = false;
        this.activeTag = "";

        this.extraTags = new CopyOnWriteArrayList();
    }

    @Override
    public synchronized void onResult(final ViewCreateRequest request) {
        this.tasks.add(request);
        // Counted before any wake, so the loop's next pass after the interrupt already sees the
        // request both in tasks and in pendingCount.
        this.pendingCount.incrementAndGet();

        try {
            // wake also clears paused, so a request arriving while the loop is paused resumes
            // processing.
            if (this.idle)
                wake();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestStop() {
        this.stopped = true;
        interrupt();
    }

    public void wake() {
        this.paused = false;
        // Ends the indefinite sleep that run enters when paused or idle; the InterruptedException
        // lands in the outer catch and the loop starts a new pass.
        interrupt();
    }

    public void pause() {
        // Takes effect at the next request in run: the pass breaks off and the loop sleeps until
        // wake is called.
        this.paused = true;
    }

    @SuppressWarnings("WeakerAccess")
    public synchronized void onTick(final int tick) {
    }

    public synchronized void setActiveTag(final String tag) {
        this.activeTag = tag;
    }

    public synchronized void addExtraTag(final String tag) {
        if (!this.extraTags.contains(tag))
            this.extraTags.add(tag);
    }

    @Override
    public void run() {
        // Counts consecutive passes that ended with pendingCount at zero; after 60 such passes of
        // 100 ms, about 6 seconds, the loop sleeps until interrupted.
        int noNeededTasksCount = 0;

        while (!this.stopped) {
            try {
                for (final Iterator it = this.tasks.iterator(); it.hasNext(); ) {
                    this.idle = false;

                    if (this.paused)
                        break;

                    final ViewCreateRequest request = (ViewCreateRequest) it.next();

                    try {
                        // Edit frame pages skip the tag check. They are removed and counted down
                        // before buildLayout is posted, so an exception in buildLayout is only
                        // printed and the page is not queued again.
                        if (request.view instanceof EditFramePage) {
                            this.tasks.remove(request);
                            this.pendingCount.decrementAndGet();
                            this.handler.post(() -> {
                                try {
                                    ((EditFramePage) request.view).buildLayout();
                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                        } else if (request.tag.equals(this.activeTag) ||
                                this.extraTags.contains(request.tag)) {
                            // scheduled stops a request from being posted a second time while an
                            // earlier post still waits on the Handler.
                            if (request.view instanceof IXoneView && !((IXoneView) request.view).isCreated() && !request.scheduled) {
                                request.scheduled = true;
                                this.handler.post(() -> this.createViewTask(request));
                            }
                        }
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // Paces the scan to one request per 50 ms. An interrupt here is caught
                        // locally, so a wake arriving mid-pass does not end the pass.
                        Thread.sleep(50);
                    } catch (final InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    // Checked after each request, so requestStop empties the queue without waiting
                    // for the pass to finish.
                    if (this.stopped) {
                        this.tasks.clear();
                        break;
                    }
                }

                if (this.paused) {
                    this.idle = true;
                    // Integer.MAX_VALUE ms is about 24.8 days; in practice only wake, onResult
                    // while idle, or requestStop resume the loop.
                    Thread.sleep(Integer.MAX_VALUE);
                } else if (this.pendingCount.get() == 0)
                    if (noNeededTasksCount < 60) {
                        ++noNeededTasksCount;
                        this.idle = false;
                        Thread.sleep(100);
                    } else {
                        this.idle = true;
                        try {
                            Thread.sleep(Integer.MAX_VALUE);
                        } finally {
                            // Runs however the sleep ends, so the next quiet period again gets 60
                            // short sleeps before the long one.
                            noNeededTasksCount = 0;
                        }
                    }
                else
                    Thread.sleep(100);
            } catch (final InterruptedException ex) {
                // Interrupted to wake up
            } catch (final Exception ex) {
                ex.printStackTrace();
            } finally {
                // Every pass ends with idle false, so onResult does not interrupt a loop that is
                // already working again.
                this.idle = false;

                if (this.stopped)
                    this.tasks.clear();
            }
        }
    }

    /**
     * Runs on the Handler's thread. The tenth createView argument is always null, whatever the
     * request holds. On success the request leaves tasks and pendingCount drops by one; on any
     * exception it stays queued with failed set.
     */
    public final void createViewTask(final ViewCreateRequest request) {
        boolean deleted = false;

        try {
            ((IXoneView) request.view).createView(request.firstParam,
                    request.secondParam,
                    request.thirdParam,
                    request.fourthParam,
                    request.fifthParam,
                    request.sixthParam,
                    request.seventhParam,
                    request.eighthParam,
                    request.ninthParam,
                    null,
                    request.eleventhParam,
                    request.twelfthParam,
                    request.thirteenthParam,
                    request.fourteenthParam,
                    request.fifteenthParam,
                    request.sixteenthParam,
                    request.seventeenthParam,
                    request.eighteenthParam);

            this.tasks.remove(request);

            // Marked before decrementing so the finally block skips the reset
            deleted = true;

            this.pendingCount.decrementAndGet();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            if (!deleted) {
                // Clearing scheduled lets run post the request again on a later pass while its tag
                // is still active and the view is not yet created.
                request.scheduled = false;
                request.failed = true;
            }
        }
    }
}
