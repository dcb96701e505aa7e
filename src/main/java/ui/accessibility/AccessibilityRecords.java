/*
 * Static helpers that pass each argument unchanged to the matching AccessibilityRecord setter.
 */
package ui.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

/**
 * Small adapters over {@link AccessibilityRecord} setters.
 */
public abstract class AccessibilityRecords {
    public static void setMaxScrollX(final AccessibilityRecord record,
                                     final int maxScrollX) {
        record.setMaxScrollX(maxScrollX);
    }

    public static void setMaxScrollY(final AccessibilityRecord record,
                                     final int maxScrollY) {
        record.setMaxScrollY(maxScrollY);
    }

    /**
     * Giving a virtual descendant id makes the record report a virtual child of the host view as
     * its source, not the view itself.
     */
    public static void setSource(final AccessibilityRecord record,
                                 final View host,
                                 final int virtualDescendantId) {
        record.setSource(host, virtualDescendantId);
    }
}
