/*
 * Marks a state with code 6 and a status: it writes both into the slots that OverrideState fills
 * with priority and maxRetries and copies every other field, while a null state stays null.
 */
package app.state;

import session.SessionState;

public final class StatusUpdater implements StateTransform {

    public final int status;

    public StatusUpdater(int status) {
        this.status = status;
    }

    @Override // app.state.StateTransform
    public final SessionState transform(SessionState state) {
        int status = this.status;
        int encoding = JoinType.encoding;
        if (state == null) {
            return null;
        }
        return SessionState.create(state.getAttempts(), 6, status, state.getTimeoutMs(), state.getDelayMs(), state.getTags(), state.getLabels());
    }
}
