/*
 * Adapts SessionListener callbacks to JoinType's static methods, passing along the owner, lists
 * and timeout that were captured when the handler was built.
 */
package app.state;

import java.util.List;

import session.SessionListener;

public final class CallbackHandler implements SessionListener {

    public final JoinType owner;

    public final List listeners;
    public final List pending;
    public final long timeoutMs;
    public final boolean done;
    public final List results;

    public CallbackHandler(JoinType owner, List listeners, List pending, long timeoutMs, boolean done, List results) {
        this.owner = owner;
        this.listeners = listeners;
        this.pending = pending;
        this.timeoutMs = timeoutMs;
        this.done = done;
        this.results = results;
    }

    @Override
    public final void onFailure(int errorCode) {
        // Writes state code 6 with the error code, the same 6 that StatusUpdater writes next to a
        // status.
        JoinType.setState(this.owner, 6, errorCode);
    }

    @Override
    public final void onFinish() {
        // With done set, finish is skipped entirely; otherwise finish runs with its last flag
        // true.
        if (this.done) {
            return;
        }
        JoinType owner = this.owner;
        List results = this.results;
        List listeners = this.listeners;
        List pending = this.pending;
        JoinType.finish(owner, results, listeners, pending, this.timeoutMs, true);
    }

    @Override
    public final void onFlush() {
        JoinType owner = this.owner;
        List listeners = this.listeners;
        List pending = this.pending;
        // Flush passes the listeners, pending list and timeout but not the results list.
        JoinType.flush(owner, listeners, pending, this.timeoutMs);
    }
}
