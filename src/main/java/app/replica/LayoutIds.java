/*
 * Gathers three layout resource ids and three widget view ids from the framework R class into
 * non-final static int fields set at class initialization.
 */
package app.replica;

import com.pelvera.android.framework.R;

public abstract class LayoutIds {

	public static int logMainLayout = R.layout.log_main;
	public static int rowLayout = R.layout.rowlayout;
	public static int replicaSettingsLayout = R.layout.settings_replica;
	public static int widgetTitle = R.id.widgetTitle;
	public static int widgetData = R.id.widgetData;
	public static int widgetStatus = R.id.widgetStatus;
}
