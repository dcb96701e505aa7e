/*
 * Starts a fresh session attempt only when there is no current state or the current one is
 * terminal; for a live state it throws SessionException(-1).
 */
package app.state;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import session.SessionException;
import session.SessionRequest;
import session.SessionState;

public final class StateCallable implements Callable {

    public final SessionState current;
    public final SessionRequest state;

    public StateCallable(SessionState current, SessionRequest state) {
        this.current = current;
        this.state = state;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws SessionException {
        SessionState current = this.current;
        SessionRequest state = this.state;
        int encoding = JoinType.encoding;
        if (current == null || current.isTerminal()) {
            // The attempt count goes up by one, so a terminal state with 3 attempts gives 4 and a
            // null state gives 1; the request's names become the tags, and labels start empty.
            return SessionState.create(current == null ? 1 : current.getAttempts() + 1, 1, 0, 0, 0, state.getNames(), new ArrayList());
        }
        throw new SessionException(-1);
    }
}
