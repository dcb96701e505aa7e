/*
 * Declares finding a View by a string id rather than an int resource id.
 */
package app.core;

import android.view.View;

public interface ViewFinder {
    View findViewById2(String id);
}
