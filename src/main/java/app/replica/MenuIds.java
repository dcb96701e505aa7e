/*
 * Exposes one widget layout resource id from the framework R class as a non-final static int.
 */
package app.replica;

import com.pelvera.android.framework.R;

public abstract class MenuIds {

	public static int menuId = R.layout.replicator_widget;
}
