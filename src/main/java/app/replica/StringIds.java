/*
 * Gathers string resource ids from the framework R class into non-final static int fields. They
 * cover the settings action, application name, key, password and URL, block replication, control
 * labels, sync messages, widget texts and notification texts.
 */
package app.replica;

import com.pelvera.android.framework.R;

public abstract class StringIds {

	public static int actionSettings = R.string.action_settings;
	public static int addBlockReplication = R.string.add_block_replication;
	public static int appName = R.string.app_name;
	public static int applicationKey = R.string.applicationkey;
	public static int applicationPassword = R.string.applicationpassword;
	public static int applicationUrl = R.string.applicationurl;
	public static int disableBlockReplication = R.string.disable_block_replication;
	public static int logInfo = R.string.loginfo;
	/**
	 * The pause, resume and stop labels use resources named with an rcp_ prefix rather than the
	 * field names.
	 */
	public static int pauseLabel = R.string.rcp_pause;
	public static int resumeLabel = R.string.rcp_resume;
	public static int stopLabel = R.string.rcp_stop;
	public static int syncStarted = R.string.syncStarted;
	public static int noRowsToSync = R.string.noRowsToSync;
	public static int sendCompleted = R.string.sendCompleted;
	public static int syncCompleted = R.string.syncCompleted;
	public static int syncFailed = R.string.syncFailed;
	public static int receivingOperations = R.string.receivingOperations;
	public static int widgetInfoTitle = R.string.widgetInfoTitle;
	public static int widgetErrorTitle = R.string.widgetErrorTitle;
	public static int widgetDefaultTitle = R.string.widgetDefaultTitle;
	public static int widgetDefaultData = R.string.widgetDefaultData;
	public static int notificationTitle = R.string.notificationTitle;
	public static int notificationText = R.string.notificationText;
	public static int launcherMessage = R.string.launcherMessage;
}
