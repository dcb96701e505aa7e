package app.replica;

/**
 * Holds layout resource IDs in non-final static fields, which can be reassigned.
 */
public abstract class LayoutIds {

	public static int logMainLayout = R.layout.log_main;
	public static int rowLayout = R.layout.rowlayout;
	public static int replicaSettingsLayout = R.layout.settings_replica;
}
