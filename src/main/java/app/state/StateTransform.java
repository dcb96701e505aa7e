/*
 * Maps one SessionState to the next; OverrideState, StatusUpdater and TaskTransform each accept a
 * null input state.
 */
package app.state;

import session.SessionState;

public interface StateTransform {
    SessionState transform(SessionState state);
}
