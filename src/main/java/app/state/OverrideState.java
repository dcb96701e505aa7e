/*
 * Builds the next SessionState from fixed overrides. The nullable fields override the current
 * values only when set, while priority and maxRetries always replace them. A null current state is
 * treated as an all-zero state with empty lists.
 */
package app.state;

import java.util.ArrayList;
import java.util.List;

import session.SessionState;

public final class OverrideState implements StateTransform {

    /**
     * Null means keep the current value; the same holds for timeoutMs, delayMs, tags and labels.
     */
    public final Integer attempts;
    /**
     * Being primitive, priority and maxRetries are always written, even when that discards the
     * current value.
     */
    public final int priority;

    public final int maxRetries;
    public final Long timeoutMs;
    public final Long delayMs;
    public final List tags;
    public final List labels;

    public OverrideState(Integer attempts, int priority, int maxRetries, Long timeoutMs, Long delayMs, List tags, List labels) {
        this.attempts = attempts;

        this.priority = priority;
        this.maxRetries = maxRetries;
        this.timeoutMs = timeoutMs;
        this.delayMs = delayMs;
        this.tags = tags;
        this.labels = labels;
    }

    @Override // app.state.StateTransform
    public final SessionState transform(SessionState state) {
        Integer attempts = this.attempts;
        int priority = this.priority;
        int maxRetries = this.maxRetries;
        Long timeoutMs = this.timeoutMs;
        Long delayMs = this.delayMs;
        List tags = this.tags;
        SessionState current = state;
        List labels = this.labels;
        int encoding = JoinType.encoding;
        // Without a current state, unset fields fall back to zeros and new empty lists, so the
        // result is never null.
        if (current == null) {
            current = SessionState.create(0, 0, 0, 0, 0, new ArrayList(), new ArrayList());
        }
        // For example, with attempts null and a current attempt count of 2, the result keeps 2;
        // with attempts 5 it becomes 5.
        return SessionState.create(attempts == null ? current.getAttempts() : attempts.intValue(), priority, maxRetries, timeoutMs == null ? current.getTimeoutMs() : timeoutMs.longValue(), delayMs == null ? current.getDelayMs() : delayMs.longValue(), tags == null ? current.getTags() : tags, labels == null ? current.getLabels() : labels);
    }
}
