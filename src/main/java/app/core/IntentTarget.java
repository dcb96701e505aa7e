/*
 * Declares a single getter that returns an Intent.
 */
package app.core;

import android.content.Intent;

public interface IntentTarget {
	Intent getTargetIntent();
}
