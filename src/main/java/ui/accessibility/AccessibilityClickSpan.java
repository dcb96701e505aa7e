/*
 * A ClickableSpan that passes a click on to an accessibility node. onClick puts spanId into a new
 * Bundle under "ACCESSIBILITY_CLICKABLE_SPAN_ID". It then calls performAction on the host node.
 * All three fields are set in the constructor and read only by onClick.
 */
package ui.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Special span that performs an action when clicked.
 */
public final class AccessibilityClickSpan extends ClickableSpan {
    public final AccessibilityNodeInfoCompat host;

    public final int spanId;

    public final int virtualViewId;

    public AccessibilityClickSpan(final int spanId,
                           final AccessibilityNodeInfoCompat host,
                           final int virtualViewId) {
        this.spanId = spanId;
        this.host = host;
        this.virtualViewId = virtualViewId;
    }

    @Override
    public void onClick(final View widget) {
        final Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        // virtualViewId is passed as the action code of AccessibilityNodeInfoCompat.performAction,
        // with the bundle as its arguments.
        host.performAction(virtualViewId, args);
    }
}
