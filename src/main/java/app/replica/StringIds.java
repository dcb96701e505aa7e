package app.replica;

/**
 * Holds string resource IDs in non-final static fields, which can be reassigned. Both the settings
 * screen and the log screen labels live here.
 */
public abstract class StringIds {

	public static int actionSettings = R.string.action_settings;
	public static int addBlockReplication = R.string.add_block_replication;
	public static int appName = R.string.app_name;
	public static int applicationKey = R.string.applicationkey;
	public static int applicationPassword = R.string.applicationpassword;
	public static int applicationUrl = R.string.applicationurl;
	public static int disableBlockReplication = R.string.disable_block_replication;
	public static int logInfo = R.string.loginfo;
	public static int pauseLabel = R.string.rcp_pause;
	public static int resumeLabel = R.string.rcp_resume;
	public static int stopLabel = R.string.rcp_stop;
}
