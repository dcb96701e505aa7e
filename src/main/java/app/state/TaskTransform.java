/*
 * Delegates to StateCallable through CallableRunner.execute and casts the result, so a null or
 * terminal current state yields a new attempt.
 */
package app.state;

import inject.CallableRunner;
import session.SessionRequest;
import session.SessionState;

public final class TaskTransform implements StateTransform {

    public final SessionRequest state;

    public TaskTransform(SessionRequest state) {
        this.state = state;
    }

    @Override // app.state.StateTransform
    public final SessionState transform(SessionState current) {
        SessionRequest state = this.state;
        return (SessionState) CallableRunner.execute(new StateCallable(current, state));
    }
}
