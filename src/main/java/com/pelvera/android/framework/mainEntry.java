package com.pelvera.android.framework;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.sound.SoundConfig;
import app.error.DeviceOwnerUtils;
import app.error.MessageException;
import app.error.Reflect;
import app.error.ResIdsGroupC;
import app.error.ResIdsGroupD;
import config.ConfigException;
import app.core.ActivityHost;
import app.core.BackPressCallback;
import app.core.SqlError;
import app.core.ValidationResult;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.ui.dialogs.MessageBoxDialog;
import app.messaging.MessageDispatcher;
import app.task3.TaskExecutors;
import app.task3.ResultFuture;
import app.listeners.ThrottledItemClickListener;
import maintenance.MaintenanceScheduler;
import voice.speech.MediaRecorderManager;
import voice.speech.TtsManager;
import menu.MenuListView;
import menu.MenuTabLayout;
import messaging.MessageHandler;
import app.job.MaintenanceJob;
import app.menu.MenuParentItem;
import app.notification.NotificationHelper;
import app.permissions.PermissionRequest;
import app.permissions.PermissionResult;
import app.permissions.PermissionsManager;
import app.receivers2.HardwareBarcodeScannerReceiver;
import app.backup.BugReportSender;
import app.backup.ResourceIds;
import app.task2.CreateAppFromAssetsTask;
import app.task2.SilentLoadAppTask;
import app.resources.ThemeUtils;
import app.tracking.LocationTrackingService;
import app.util.BundleUtils;
import app.util.IniFile;
import app.util.IntentUtils;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.xml.XmlUtils;

import com.pelvera.android.framework.activities.EditViewHyperLandscape;
import com.pelvera.android.framework.activities.EditViewHyperPortrait;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.mozilla.javascript.JavaScriptException;

public final class mainEntry
	extends androidx.appcompat.app.AppCompatActivity
	implements ActivityHost
{
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult;
	 * openCollection also uses ACTIVITY_CALENDAR for mode 0 list screens, not only for calendars.
	 */
	static final int ACTIVITY_LOADAPP = 500;
	static final int ACTIVITY_UPDATE = 501;
	static final int ACTIVITY_LOGIN = 502;
	static final int ACTIVITY_LIST = 503;
	/**
	 * Result codes set by child screens: 10 marks success (a list screen returning 10 starts the
	 * replicator), 12 marks a failed login screen, and 14 marks an inactivity timeout, which
	 * becomes a login notice with restart.
	 */
	static final int ACTIVITY_RESULT_CODE_ERROR = 12;
	static final int ACTIVITY_INACTIVITY_TIMEOUT = 14;
	static final int ACTIVITY_RESULT_CODE_OK = 10;
	static final int ACTIVITY_LOGOFF = 509;
	static final int ACTIVITY_CALENDAR = 510;
	static final int ACTIVITY_ENTRYPOINT = 511;
	/**
	 * Ids of the managed dialogs built by onCreateDialog.
	 */
	private static final int DIALOG_LOGIN = 2;
	private static final int DIALOG_LOADING = 1;
	private static final int DIALOG_PROGRESS = 2024;
	/**
	 * Extra key that the startActivityForResult override writes into each intent it launches.
	 */
	private static final String REQ_CODE_FIELD = "requestCode";
	/**
	 * Prefix of the per-app data directories; its length of 4 is the count that stripAppPrefix
	 * cuts off.
	 */
	private static final String APP = "app_";
	/**
	 * Menu layout modes, saved per app under menu_mode; getMenuMode falls back to grid when
	 * nothing is stored.
	 */
	static final int MENU_MODE_LIST = 2;
	static final int MENU_MODE_GRID = 1;
	/**
	 * User name that autoLogon falls back to when the app node has no autologon-username
	 * attribute.
	 */
	private static final String DEFAULT_USERNAME = "admin";

	/**
	 * Media cache folder, relative to the app's files path, that clearMediaCache deletes.
	 */
	private static final String TEMP_CACHE_DIR = "cache/media";

	/**
	 * Current menu mode. launchTarget and restoreApp load it from preferences, and the toggle menu
	 * item flips it and saves it.
	 */
	public int menuMode;
	/**
	 * Copy of the last configuration seen; onConfigurationChanged compares against it to tell
	 * whether the screen layout really changed.
	 */
	public Configuration lastConfiguration;
	/**
	 * Each dialog field holds the instance currently shown, so that building a new one can dismiss
	 * the old one and onDestroy can dismiss whatever is still open.
	 */
	public AlertDialog errorDialog;
	public AlertDialog lockedDialog;
	public AlertDialog infoDialog;
	public AlertDialog errorDetailDialog;
	public AlertDialog passwordDialog;
	public AlertDialog autoLogonFailDialog;
	public MessageBoxDialog messageDialog;

	public ProgressDialog progressDialog;

	/**
	 * startApp and onLoginDialogOk clear it; isLoginRequired reports its negation.
	 */
	public boolean loginCompleted;
	public String appName;
	/**
	 * Set by hasShortcutBug when this instance finishes itself; onDestroy then returns before any
	 * of its teardown.
	 */
	public boolean shortcutBugHandled;
	/**
	 * LoadAppActivity intent held back by launchTarget while the device is locked under a profile
	 * owner; onResume starts it and clears the field.
	 */
	public Intent pendingLoadAppIntent;
	/**
	 * Receives the numbered messages this activity posts; onDestroy drains its queue and sets it
	 * to null.
	 */
	public MessageHandler handler = new MessageHandler(this);

	/**
	 * Set false in onCreate and true in the finally block of onDestroy; isInactive reads it
	 * together with isFinishing.
	 */
	public boolean destroyed;
	public boolean restarting;

	/**
	 * Permission requests waiting for a system result. onPermissionsGranted adds a request unless
	 * it is already present, and onRequestPermissionsResult takes out the one whose request code
	 * matches.
	 */
	public final List pendingPermissionRequests = new ArrayList();

	/**
	 * MaintenanceJob objects built by onInitCollections and passed to the scheduler by
	 * unregisterActions.
	 */
	public final List collectionActions = new ArrayList();

	@Override
	public ProgressDialog getProgressDialog()
	{
		return progressDialog;
	}

	/**
	 * Returns null instead of throwing when the asset is missing, so openAppStream can try the
	 * secured name and then the plain one.
	 */
	public InputStream openAsset(String name)
	{
		AssetManager localAssetManager = getAssets();
		try
		{
			return localAssetManager.open(name);
		}
		catch (IOException ignored)
		{
			return null;
		}
	}

	/**
	 * SneakyThrows lets the IOException from AssetManager.list escape undeclared. The result is
	 * true when some top-level asset folder holds the main file named by StringIds.mainFileName
	 * and also a child named files, in any case. startApp uses this to choose between copying the
	 * app from assets at once and asking for storage permissions first.
	 */
	@SneakyThrows
	public final boolean hasEmbeddedAppAsset()
	{
		String[] rootEntries = xoneApp.getContext().getAssets().list("");
		if (rootEntries == null || rootEntries.length == 0)
			return false;

		// The first pass keeps only folders that hold the main file; the second pass looks inside
		// those for a files entry.
		List<String> candidateDirs = new ArrayList<String>();
		for (String entry : rootEntries)
			if (hasAssetFile(entry))
				candidateDirs.add(entry);

		if (candidateDirs.isEmpty())
			return false;

		for (String dir : candidateDirs)
		{
			if (dir == null)
				continue;

			String[] children = xoneApp.getContext().getAssets().list(dir);
			if (children == null)
				continue;

			for (String child : children)
				if (child.equalsIgnoreCase("files"))
					return true;
		}

		return false;
	}

	/**
	 * Lists the asset folder and compares each entry with the main file name, case-sensitively; a
	 * null listing or no match gives false.
	 */
	public static boolean hasAssetFile(String dir)
		throws IOException
	{
		String[] children = xoneApp.getContext().getAssets().list(dir);
		if (children != null)
		{
			CharSequence mainFileName = xoneApp.getContext().getText(StringIds.mainFileName);
			for (String child : children)
				if (TextUtils.equals(child, mainFileName))
					return true;
		}
		return false;
	}

	/**
	 * An app counts as installed only when <dataDir>/app_<name> exists and holds a mappings file
	 * in one of its four forms, license.ini and bd/gestion.db. For the app "demo", all of these
	 * live under app_demo. A null or empty name gives false.
	 */
	public boolean isAppInstalled(String app)
	{
		if (TextUtils.isEmpty(app))
			return false;

		File appDataDir = new File(getApplicationContext().getApplicationInfo().dataDir, "app_" + app);

		if (!appDataDir.exists())
			return false;

		if (!hasMappingsFile(appDataDir))
			return false;

		File licenseFile = new File(appDataDir, "license.ini");
		File bdFile = new File(appDataDir, "bd/gestion.db");

		return licenseFile.exists() && bdFile.exists();
	}

	public static boolean hasMappingsFile(File dir)
	{
		return anyFileExists(dir, Arrays.asList("mappings.xml", "mappings.xml.sec", "mappings.xne", "mappings.xne.sec"));
	}

	/**
	 * Names are checked in list order with isFile, so a directory with a matching name does not
	 * count; the first hit ends the search.
	 */
	public static boolean anyFileExists(File dir, List names)
	{
		for (final Object name : names)
		{
			String candidate = (String)name;
			File candidateFile = new File(dir, candidate);
			final boolean exists = candidateFile.isFile();
			if (exists)
				return true;
		}

		return false;
	}

	/**
	 * isActive() returns isDestroyed(), so the log branch runs once the activity is destroyed;
	 * otherwise a login notice without restart is posted. onActivityResult calls this 500 ms after
	 * an entry-point screen returns.
	 */
	public final void restartIfNotDestroyed()
	{
		if (isActive())
		{
			Utils.logLine("XOneAndroidFramework", "MainEntry is already destroyed");
		}
		else
		{
			sendLoginNoticeMessage(false);
		}
	}

	public void sendLoginNoticeMessage(boolean restartLogin)
	{
		// Message 704 carries the restart choice in arg2: 1 after an inactivity timeout, 0
		// otherwise.
		final Message loginMsg = handler.obtainMessage(704);
		loginMsg.what = 704;
		loginMsg.arg2 = restartLogin ? 1 : 0;
		handler.sendMessage(loginMsg);
	}

	/**
	 * Throws when no app data is loaded. Message 4 is posted only when the current visual
	 * conditions resolve to a non-empty entry-point collection name.
	 */
	public void notifyEntryStart()
	{
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			throw new NullPointerException("appData is not loaded yet");

		final String entryPoint = appData.getEntryPointCollection(appData.GetCurrentVisualConditions());
		if (!TextUtils.isEmpty(entryPoint))
		{
			final Message msg = getHandler().obtainMessage();
			msg.what = 4;
			getHandler().sendMessage(msg);
		}
	}

	/**
	 * Returns quietly when there is no app data or no entry point. When runtime permission checks
	 * apply and the collection has permissions children, each child's name is expanded to its
	 * permission group, and the union is requested with code 7000. The screen then opens from
	 * onEntryPermissionsGranted; in every other case it opens at once.
	 */
	public void openEntryPoint()
	{
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return;

		final String entryPoint = appData.getEntryPointCollection(appData.GetCurrentVisualConditions());
		if (TextUtils.isEmpty(entryPoint))
			return;

		final IXoneCollection coll = appData.GetCollection(entryPoint);

		if (!PermissionsManager.needsRuntimeCheck(getApplicationContext()))
		{
			startEntryCollection(coll);
			return;
		}

		XmlNode permissions = coll.GetNode("permissions");

		if (permissions == null)
		{
			startEntryCollection(coll);
			return;
		}

		XmlNodeList permissionsList = permissions.getChildNodes();

		if (permissionsList != null && permissionsList.count() > 0)
		{
			// A LinkedHashSet keeps the request order of the first mention and drops permissions
			// named by several groups.
			Set needed = new LinkedHashSet();

			for (Object aPermissionsList : permissionsList)
			{
				XmlNode node = (XmlNode) aPermissionsList;

				// A null child aborts the whole request with an exception instead of being
				// skipped.
				if (node == null)
					throw new IllegalArgumentException("Null permission node");

				needed.addAll(PermissionsManager.getGroupPermissions(this, node.getAttribute("name")));
			}

			new PermissionRequest.Builder()
					.setShowRationale(true)
					.setRequestCode(7000)
					.setRationaleMessage(getString(ResIdsGroupD.secondId))
					.setListener(granted -> onEntryPermissionsGranted(coll, granted))
					.setPermissions(needed)
					.build()
					.request(this);
			return;
		}

		startEntryCollection(coll);
	}

	/**
	 * Before launching, rebuilds the maintenance jobs and schedules them. The app's entry-point
	 * mode picks the screen: empty or "edit" uses the collection's own activity, "calendar" and
	 * "grid" (any case) use fixed activities, and any other value is logged and falls back to the
	 * collection activity.
	 */
	public void startEntryCollection(IXoneCollection coll)
	{
		onInitCollections();
		unregisterActions();
		String viewMode = xoneApp.getInstance().getEntryPointMode();

		Intent intent;

		if (TextUtils.isEmpty(viewMode))
		{
			intent = XoneBaseActivity.createActivityIntent(coll);
		}
		else
		{
			if (viewMode.compareToIgnoreCase("calendar") == 0)
			{
				intent = new Intent(this, MainCalendarViewActivity.class);
			}
			else if (viewMode.compareToIgnoreCase("grid") == 0)
			{
				intent = new Intent(this, MainListCollectionActivity.class);
			}
			else if (viewMode.compareToIgnoreCase("edit") == 0)
			{
				intent = XoneBaseActivity.createActivityIntent(coll);
			}
			else
			{
				Utils.logLine("XOneAndroidFramework", "Loading entry point error, unknown collection mode " + viewMode);
				intent = XoneBaseActivity.createActivityIntent(coll);
			}
		}

		// Opens a new object with mask 0; the result comes back under ACTIVITY_ENTRYPOINT, which
		// schedules restartIfNotDestroyed.
		intent.putExtra("collname", coll.getName());
		intent.putExtra("mask", 0);
		intent.putExtra("newobject", true);

		startActivityForResult(intent, ACTIVITY_ENTRYPOINT);
	}

	/**
	 * Opens the screen whatever the granted set holds. A failure goes to logError, whose dialog OK
	 * finishes the launcher.
	 */
	public final void onEntryPermissionsGranted(IXoneCollection collection, Set permissions)
	{
		try
		{
			startEntryCollection(collection);
		}
		catch (Exception ignored)
		{
			logError(ignored);
		}
	}

	/**
	 * OK on the rationale dialog sends the same request to the system again.
	 */
	private void onPermissionRationaleOk(final PermissionRequest request, DialogInterface dialog, int which)
	{
		try
		{
			request.request(this);
		}
		catch (Exception ignored)
		{
			logError(ignored);
		}
	}

	/**
	 * Seeds the login collection's variables: the last user stored under appName + "##user", a
	 * null last password, the no-user flag "0" and the failure text. The device id variables and
	 * macros are set only while READ_PHONE_STATE is granted. The result returns under
	 * ACTIVITY_LOGIN.
	 */
	public void startLoginCollection(IXoneCollection coll)
	{
		xoneApp myApp = xoneApp.getInstance();
		IXoneApp appData = xoneApp.getAppData();

		// Trazar el ultimo usuario ingresado
		coll.setVariables("##LOGIN_LASTUSER##", Utils.readLastExecutedValue(myApp, appName + "##user", ""));

		coll.setVariables("##LOGIN_LASTPASS##", null);

		// No usuario ingresado inicialmente
		coll.setVariables("##LOGIN_LASTNOUSERIN##", "0");

		coll.setVariables("##LOGIN_ERRORDESCRIPTION##", getString(StringIds.loginFailedMessage));

		if (PermissionsManager.isSingleGranted(myApp, "android.permission.READ_PHONE_STATE"))
		{
			final String deviceId = Utils.getDeviceId(myApp);
			coll.setVariables("DEVICEID", deviceId);

			if (appData != null)
			{
				appData.setGlobalMacro("##DEVICEID##", deviceId);
				appData.setGlobalMacro("##ANDROIDID##", Utils.getDeviceIdentifier(myApp));
			}
		}

		Intent openLogin = XoneBaseActivity.createActivityIntent(coll);
		openLogin.setAction("android.intent.action.MAIN");
		openLogin.putExtra("collname", coll.getName());
		openLogin.putExtra("mask", 0);
		openLogin.putExtra("newobject", true);
		startActivityForResult(openLogin, ACTIVITY_LOGIN);
	}

	/**
	 * Cancel button of the login dialog. setBackEnabled(true) finishes the activity and skips the
	 * logoff step.
	 */
	public static class LoginCancelListener
			implements DialogInterface.OnClickListener
	{
		public final mainEntry owner;

		public LoginCancelListener(mainEntry m)
		{
			owner = m;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			owner.setBackEnabled(true);
		}
	}

	public static class LoginEnterKeyListener
			implements View.OnKeyListener
	{
		public final mainEntry owner;
		public final AlertDialog dialog;

		public LoginEnterKeyListener(mainEntry owner, AlertDialog dialog)
		{
			this.owner = owner;
			this.dialog = dialog;
		}

		/**
		 * Only an ENTER key-down is consumed, and it submits the dialog. Key-ups and other keys
		 * return false, so normal editing of the password field goes on.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
			{
				owner.attemptLogon(dialog);
				return true;
			}
			return false;
		}
	}

	/**
	 * setSubtitleText logs its text and finishes the activity, so OK on the no-app dialog closes
	 * the launcher.
	 */
	public final void onNoAppDialogOk(DialogInterface dialog, int which)
	{
		setSubtitleText("mainEntry.showNoAppInstalled(): Button onClick()");
	}

	/**
	 * The request code is stored in the intent under requestCode before the platform call, so the
	 * started screen can read which request opened it.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		intent.putExtra(REQ_CODE_FIELD, requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Code 0 gets the info icon and any other code gets the alert icon. An empty title or message
	 * is left out, and OK goes to onLoginDialogOk.
	 */
	private AlertDialog createInfoMessageDialog(int code, CharSequence title, CharSequence message)
	{
		AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(this, xoneApp.getInstance().getAppTheme());

		if (code == 0)
			builder.setIcon(android.R.drawable.ic_dialog_info);
		else
			builder.setIcon(android.R.drawable.ic_dialog_alert);

		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);

		if (!TextUtils.isEmpty(message))
			builder.setMessage(message);

		builder.setPositiveButton(StringIds.ok, (dialog, which) -> onLoginDialogOk(dialog, which));

		AlertDialog messageBox = builder.create();
		messageBox.setOwnerActivity(this);
		return messageBox;
	}

	/**
	 * The message view is looked up after show(), once the dialog content exists; a null lookup
	 * keeps the default font.
	 */
	private void showInfoMessageDialog(int code, CharSequence title, CharSequence message)
	{
		Dialog messageBox = createInfoMessageDialog(code, title, message);
		messageBox.show();
		TextView messageView = (TextView)messageBox.findViewById(android.R.id.message);
		if (messageView != null)
			messageView.setTypeface(getDialogTypeface());
	}

	/**
	 * Codes that MessageDispatcher ignores: -666 shows nothing, and -8100 with an empty message
	 * shows nothing. For other ignored codes, "##EXIT##" or "##EXITAPP##" finishes the launcher,
	 * an empty message shows "NO DESCRIPTION", and any other message shows a dialog. For example,
	 * -8100 with "Stock low" shows a dialog. Codes that are not ignored always show the dialog
	 * with the message as given.
	 */
	public void handleErrors(int code, String title, String message)
	{
		if (MessageDispatcher.isIgnoredError(code))
		{
			if (code != -666 && (code != -8100 || !TextUtils.isEmpty(message)))
			{
				if (!StringUtils.isNullOrEmpty(message))
				{
					if ("##EXIT##".equals(message))
					{
						setSubtitleText("mainEntry.HandleErrors(): ##EXIT## macro");
						return;
					}
					if ("##EXITAPP##".equals(message))
					{
						setSubtitleText("mainEntry.HandleErrors(): ##EXITAPP## macro");
						return;
					}
					showInfoMessageDialog(code, title, message);
					return;
				}
				showInfoMessageDialog(code, title, "NO DESCRIPTION");
			}
			return;
		}
		showInfoMessageDialog(code, title, message);
	}

	/**
	 * OK of the info dialog. While loginCompleted is false, which is the state startApp leaves,
	 * the launcher finishes; otherwise login starts again. Either way loginCompleted is cleared
	 * afterwards.
	 */
	private void onLoginDialogOk(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if (isLoginRequired())
		{
			setSubtitleText("MainEntry_GetInfoMessageDialog");
		}
		else
		{
			startLogin();
		}
		setLoginCompleted(false);
	}

	@Override
	public boolean isActive()
	{
		// Reports the destroyed state; ErrorDispatchTask and showLoadErrorDialog show their
		// dialogs only while this is false.
		return this.isDestroyed();
	}

	/**
	 * The generic error dialog's OK dismisses it and closes the launcher.
	 */
	public final void onErrorDialogOk(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		setSubtitleText("MainEntryHandleError_OnClick");
	}

	/**
	 * OK of the showErrorMessage dialog runs the login flow again.
	 */
	public final void onRetryLoginOk(DialogInterface dialog, int which)
	{
		startLogin();
	}

	/**
	 * Retry after a failed auto-logon posts reload message 2016.
	 */
	public final void onRetryLogonOk(DialogInterface dialog, int which)
	{
		sendReloadMessage();
	}

	/**
	 * An error while opening the login collection after a permission grant closes the launcher.
	 */
	public final void onLoginPermissionsDenied(DialogInterface dialog, int which)
	{
		setSubtitleText("mainEntry.doLoginProcess() onPermissionsGranted catch handler");
	}

	public final void onLoginPermissionsGranted(IXoneCollection collection, Set permissions)
	{
		try
		{
			startLoginCollection(collection);
		}
		catch (Exception e)
		{
			showErrorDialog(e, (dialog, which) -> onLoginPermissionsDenied(dialog, which));
		}
	}

	/**
	 * An error anywhere in startLogin closes the launcher from this dialog button.
	 */
	public final void onLoginFailedOk(DialogInterface dialog, int which)
	{
		setSubtitleText("mainEntry.doLoginProcess() catch handler");
	}

	public final void onNoAppRunnableOk(DialogInterface dialog, int which)
	{
		setSubtitleText("mainEntry.ShowNoAppInstalledRunnable(): Button onClick()");
	}

	/**
	 * Both handlers of the failed-logon and login-error dialogs post reload message 2016.
	 */
	public final void onLogoffErrorOk(DialogInterface dialog, int which)
	{
		sendReloadMessage();
	}

	public final void onLogoffErrorDismissed(DialogInterface dialog, int which)
	{
		sendReloadMessage();
	}

	/**
	 * Starts the live update service first, then replaces any locked dialog that is still open;
	 * its OK closes the launcher.
	 */
	public final void showLockedDialog()
	{
		startLiveUpdateService();

		AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilder(this);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(StringIds.lockedTitle);
		builder.setMessage(StringIds.lockedMessage);
		builder.setPositiveButton(StringIds.ok, (dialog, which) -> onLockedDialogOk(dialog, which));

		Utils.dismissDialog(lockedDialog);

		lockedDialog = builder.create();
		lockedDialog.setOwnerActivity(this);
		lockedDialog.show();

		final TextView enterpriseMsg = (TextView)lockedDialog.findViewById(android.R.id.message);
		if (enterpriseMsg != null)
			enterpriseMsg.setTypeface(getDialogTypeface());
	}

	public final void startLiveUpdateService()
	{
		// Does nothing unless DeviceOwnerUtils reports the service class loaded and reflection can
		// find the class.
		if (!DeviceOwnerUtils.isServiceClassLoaded())
			return;

		Class cls = Reflect.loadClass("com.pelvera.live.services.LiveUpdateService");
		if (cls == null)
			return;

		Utils.startLiveService(getApplicationContext(), cls, false, "FrameworkLockedByProvisioning");
	}

	public final boolean isFrameworkLocked()
	{
		// The lock flag lives in its own private preferences file under the key "locked", default
		// false; startApp checks it before anything else.
		final SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences(
						"com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING",
						Context.MODE_PRIVATE);
		return prefs.getBoolean("locked", false);
	}

	public final void clearMediaCache()
	{
		// TEMP_CACHE_DIR is non-empty, so the relative piece is "/cache/media", and ensureSuffix
		// makes it "/cache/media/" before Utils.resolveFilesPath resolves it against the app's
		// files and app paths.
		final StringBuilder sb = new StringBuilder();

		if (!TextUtils.isEmpty(TEMP_CACHE_DIR))
		{
			sb.append("/");
			sb.append(TEMP_CACHE_DIR);
		}

		String mediaCacheDir = Utils.resolveFilesPath(
				currentApp().getFilesPath(),
				currentApp().getAppPath(),
				StringUtils.ensureSuffix(sb.toString(), "/"),
				false);

		// The folder is deleted only when the resolved path is non-empty and exists.
		if (!TextUtils.isEmpty(mediaCacheDir))
		{
			File dir = new File(mediaCacheDir);
			if (dir.exists())
				Utils.deleteFolderQuiet(dir);
		}
	}

	public final void saveMenuMode(String appName, int menuMode)
	{
		// Uses one preferences file per app, named after the app; apply() writes in the
		// background.
		final SharedPreferences prefs = getApplicationContext().getSharedPreferences(appName, Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("menu_mode", menuMode);

		editor.apply();
	}

	public final int getMenuMode(String appName)
	{
		// Defaults to MENU_MODE_GRID
		if (TextUtils.isEmpty(appName))
			return MENU_MODE_GRID;

		final SharedPreferences prefs = getApplicationContext().getSharedPreferences(appName, Context.MODE_PRIVATE);

		return prefs.getInt("menu_mode", MENU_MODE_GRID);
	}

	/**
	 * Uses the app node's autologon attributes, or "admin" and an empty password when they are
	 * absent. On failure a non-cancelable dialog appears whose OK posts the reload message. On
	 * success the user is saved as the last user and marked logged, then the entry point or the
	 * menus open. Missing app data returns silently.
	 */
	public final void autoLogon()
		throws Exception
	{
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return;

		XmlNode appNode = appData.getAppNode();

		final String userName = appNode.getAttribute("autologon-username");
		final String password = appNode.getAttribute("autologon-password");

		final String user = TextUtils.isEmpty(userName) ? DEFAULT_USERNAME : userName;
		final String pass = TextUtils.isEmpty(password) ? "" : password;

		final IXoneObject result = appData.LogonUser(user, pass, getString(StringIds.loginFailedMessage));
		if (result == null)
		{
			AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(
					this,
					currentApp().getAppTheme());
			builder.setTitle(StringIds.loginErrorTitle);
			builder.setMessage(StringIds.loginFailedMessage);
			builder.setCancelable(false);
			builder.setPositiveButton(StringIds.ok, (dialog, which) -> onRetryLogonOk(dialog, which));

			Utils.dismissDialog(autoLogonFailDialog);

			autoLogonFailDialog = builder.create();
			autoLogonFailDialog.show();
		}
		else
		{
			Utils.saveLastExecuted(getApplicationContext(), user, appName + "##user");

			xoneApp.getInstance().userLogged = true;

			if (hasEntryPoint())
			{
				notifyEntryStart();
			}
			else
			{
				loadDefaultView();
			}
		}
	}

	/**
	 * Runs from onCreate when there is saved state; appname comes from onSaveInstanceState. When
	 * app_<name> exists under the data directory, the name is stored as last executed if it
	 * differs (case-insensitive), and the menu mode, UI and app.ini settings are restored.
	 * Otherwise hideProgressDialog shows the no-app message.
	 */
	public final void restoreApp(Bundle savedInstanceState)
	{
		final String savedAppName = savedInstanceState.getString("appname");
		final File appDir = new File(getApplicationContext().getFilesDir().getParent() + "/app_" + savedAppName + "/");
		if (appDir.exists() && appDir.isDirectory())
		{
			final String saved = Utils.readLastExecutedValue(getApplicationContext(), "appname", null);
			if (!StringUtils.equalsIgnoreCase(savedAppName, saved))
				Utils.saveLastExecuted(getApplicationContext(), savedAppName, "appname");
			appName = savedAppName;
			menuMode = getMenuMode(savedAppName);
			final IXoneApp appData = xoneApp.getAppData();
			if (appData != null && !TextUtils.isEmpty(savedAppName))
			{
				appData.setUserInterface(new XoneGlobalUI());
				try
				{
					xoneApp myApp = xoneApp.getInstance();
					myApp.setAppName(savedAppName);
					File iniFile = new File(myApp.getAppPath(), "app.ini");
					IniFile uiLang = new IniFile(iniFile);
					// UseTranslation defaults to true and EncryptApp to false when app.ini lacks
					// them; a read failure shows the exception, whose OK starts login.
					myApp.setUseTranslation(uiLang.getGlobalBoolean("UseTranslation", true));
					myApp.setEncryptApp(uiLang.getGlobalBoolean("EncryptApp", false));
				}
				catch (Exception e)
				{
					showException(e);
				}
			}
		}
		else
		{
			hideProgressDialog();
		}
	}

	/**
	 * Listener of the storage request: it copies the app from assets whatever set of permissions
	 * was granted.
	 */
	public final void startAfterPermissions(Set permissions)
	{
		runSerialLoadTask();
	}

	public boolean isLoginRequired()
	{
		return !loginCompleted;
	}

	/**
	 * Publishes device facts as global macros and visual conditions for app scripts and layouts.
	 * The resolution comes from getRealMetrics, the full display size including system bars.
	 * Nothing happens without app data.
	 */
	public final void setGlobalMacros()
	{
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return;

		final Resources res = getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		final int osSdkVersion = Build.VERSION.SDK_INT;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);

		appData.setGlobalMacro("##SCREEN_RESOLUTION_WIDTH##", String.valueOf(dm.widthPixels));
		appData.setGlobalMacro("##SCREEN_RESOLUTION_HEIGHT##", String.valueOf(dm.heightPixels));
		appData.setGlobalMacro("##CURRENT_LANGUAGE##", LocalizationUtils.getCurrentLanguage(this));
		appData.setGlobalMacro("##CURRENT_COUNTRY_CODE##", Locale.getDefault().getCountry());

		final String densityGroup;

		// Only the five listed buckets map to their own names; mdpi and any other value, such as
		// 420 dpi, fall to "mdpi".
		switch (metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:
				densityGroup = "ldpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityGroup = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityGroup = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityGroup = "xxhdpi";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				densityGroup = "xxxhdpi";
				break;
			default:
				densityGroup = "mdpi";
		}

		appData.setGlobalMacro("##CURRENT_DENSITY##", densityGroup);
		// The density scale times 160 gives the dpi as a float string; for example, 2.625 gives
		// "420.0".
		appData.setGlobalMacro("##CURRENT_DENSITY_VALUE##",
				String.valueOf(metrics.density * DisplayMetrics.DENSITY_DEFAULT));

		appData.setGlobalMacro("##DEVICE_OS##", "android");
		appData.setGlobalMacro("##DEVICE_OSVERSION##", Build.VERSION.RELEASE);
		appData.setGlobalMacro("##DEVICE_OSSDKCODE##", Integer.toString(osSdkVersion));
		appData.setGlobalMacro("##DEVICE_OSSDK##", Build.VERSION.SDK);

		final String deviceModel = Build.MODEL;
		final String deviceMake = Build.MANUFACTURER;

		appData.setGlobalMacro("##DEVICE_MODEL##", deviceModel);
		appData.setGlobalMacro("##DEVICE_MANUFACTURER##", deviceMake);

		String deviceType;

		// The first matching test wins: watch (round or square, from a boolean resource), large
		// screen "tablet", small screen "mini", tablet layout "hiphone", else "phone". Each case
		// also sets the visual condition "android:<type>".
		if (Utils.isWatch(this))
		{
			if (Utils.getBooleanResource(this))
			{
				deviceType = "watchround";
				appData.SetVisualConditions("android:watchround", true);
			}
			else
			{
				deviceType = "watchsquare";
				appData.SetVisualConditions("android:watchsquare", true);
			}
		}
		else if (Utils.isLargeScreen(this))
		{
			deviceType = "tablet";
			appData.SetVisualConditions("android:tablet", true);
		}
		else if (Utils.isSmallScreen(this))
		{
			deviceType = "mini";
			appData.SetVisualConditions("android:mini", true);
		}
		else if (Utils.isTabletLayout(this))
		{
			deviceType = "hiphone";
			appData.SetVisualConditions("android:hiphone", true);
		}
		else
		{
			deviceType = "phone";
			appData.SetVisualConditions("android:phone", true);
		}

		appData.setGlobalMacro("##DEVICE_TYPE##", deviceType);

		// Any orientation other than portrait, undefined included, counts as "horizontal".
		final String screenOrientation = Configuration.ORIENTATION_PORTRAIT == res.getConfiguration().orientation ?
				"vertical" :
				"horizontal";

		appData.SetVisualConditions(screenOrientation, false);
		appData.setGlobalMacro("##CURRENT_ORIENTATION##", screenOrientation);

		PackageInfo packageInfo = getPackageInfoOrNull(getPackageName());
		if (packageInfo != null)
		{
			appData.setGlobalMacro("##FRAME_VERSION##", packageInfo.versionName);
			appData.setGlobalMacro("##FRAME_VERSION_CODE##", String.valueOf(packageInfo.versionCode));
		}

		// When the service class is loaded, the lookup is skipped and packageInfo keeps this
		// package's info for the LIVEUPDATE macros. Otherwise the service package is looked up,
		// and a missing package leaves null and skips those macros.
		if (!DeviceOwnerUtils.isServiceClassLoaded())
		{
			packageInfo = getPackageInfoOrNull("com.pelvera.live.services");
		}

		if (packageInfo != null)
		{
			appData.setGlobalMacro("##LIVEUPDATE_VERSION##", packageInfo.versionName);
			appData.setGlobalMacro("##LIVEUPDATE_VERSION_CODE##", String.valueOf(packageInfo.versionCode));
		}
	}

	public PackageInfo getPackageInfoOrNull(String pkgName)
	{
		PackageManager packageManager = getPackageManager();
		try
		{
			return packageManager.getPackageInfo(pkgName, 0);
		}
		catch (PackageManager.NameNotFoundException nameNotFoundException)
		{
			return null;
		}
	}

	/**
	 * Runs on LogoffNodeThread, started by logoffIfNeeded. It polls every 50 ms with no time limit
	 * until no script runs, then runs the onlogoff action and finishOrLogoff. An interruption ends
	 * the thread silently without finishing the launcher.
	 */
	public final void runLogoffScript()
	{
		IXoneApp appData = xoneApp.getAppData();

		try
		{
			if (appData == null)
			{
				finishOrLogoff(RESULT_OK, null);
			}
			else
			{
				while (appData.IsScriptExecute())
				{
					Thread.sleep(50);
				}

				appData.getCompany().getOwnerCollection().ExecuteCollAction("onlogoff");

				finishOrLogoff(RESULT_OK, null);
			}
		}
		catch (InterruptedException ignored)
		{
		}
		catch (Exception e)
		{
			if (appData == null)
			{
				e.printStackTrace();
				return;
			}

			// On failure, the app's SQL error, if there is one, goes to the handler as message 701
			// with code, title and message, unless it is -8100 with an empty description. With no
			// SQL error the exception is shown in a dialog.
			final SqlError sqlError = appData.getError();
			if (sqlError == null)
			{
				logError(e);
				return;
			}

			final int errorNbr = sqlError.getNumber();
			String errorMsg = sqlError.getDescription();

			if (errorNbr == -8100 && TextUtils.isEmpty(errorMsg))
				return;

			Message msg = handler.obtainMessage();

			msg.what = 701;

			Bundle bundle = new Bundle();

			bundle.putInt("code", errorNbr);
			bundle.putString("title", "Logoff error");
			bundle.putString("message", errorMsg);

			msg.setData(bundle);

			handler.sendMessage(msg);
		}
	}

	/**
	 * Called by the login dialog's OK button and its ENTER key. A null LogonUser result shows the
	 * failed-logon dialog and dismisses the login dialog. Success saves the user, marks it logged
	 * and opens the entry point or the menus. An exception shows its message, or its class name
	 * when the message is empty.
	 */
	public void attemptLogon(AlertDialog dlg)
	{
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return;

		try
		{
			EditText et = (EditText)dlg.findViewById(ViewIds.usernameField);
			EditText pe = (EditText)dlg.findViewById(ViewIds.passwordField);
			final String user = (et.getText() == null) ? null : et.getText().toString();
			final String pass = (pe.getText() == null) ? null : pe.getText().toString();
			final IXoneObject result = appData.LogonUser(user, pass, getString(StringIds.loginFailedMessage));
			if (result == null)
			{
				showLogonFailedDialog();
				dlg.dismiss();
				return;
			}
			Utils.saveLastExecuted(getApplicationContext(), user, appName + "##user");
			xoneApp.getInstance().userLogged = true;
			// removeDialog drops the cached managed dialog, so the next login dialog is rebuilt
			// with the freshly saved last user.
			removeDialog(DIALOG_LOGIN);

			if (hasEntryPoint())
			{
				notifyEntryStart();
			}
			else
			{
				loadDefaultView();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String message = e.getMessage();
			if (TextUtils.isEmpty(message))
				message = e.getClass().getSimpleName();
			showMessageDialog(message);
		}
	}

	/**
	 * Applies only when the company's owner collection has an onlogoff node. The script runs on a
	 * new thread, and true tells the caller not to finish, because runLogoffScript finishes the
	 * launcher itself.
	 */
	public final boolean logoffIfNeeded()
	{
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return false;

		final IXoneObject company = appData.getCompany();
		if (company == null)
			return false;

		XmlNode xml = company.getOwnerCollection().getProperties().selectNode("onlogoff");
		if (xml == null)
			return false;

		String thName = "LogoffNodeThread";

		Thread thread = new Thread(() -> runLogoffScript(), thName);

		thread.start();
		return true;
	}

	/**
	 * Applies only when the app records a startup activity and this launch intent carries
	 * FLAG_ACTIVITY_BROUGHT_TO_FRONT. It then sets shortcutBugHandled and finishes this instance,
	 * and onCreate returns early.
	 */
	public final boolean hasShortcutBug()
	{
		if (xoneApp.getInstance().getStartupActivity() == null)
			return false;

		Intent intent = getIntent();
		if (intent == null)
			return false;

		if (!IntentUtils.hasFlag(intent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
			return false;

		shortcutBugHandled = true;

		Utils.logLine("XOneAndroidFramework", "Applying shortcut bug workaround to main entry activity");

		setSubtitleText("mainEntry.hasShortcutBug(): Finishing activity");

		return true;
	}

	/**
	 * Looks in the config for the first coll marked logoff-coll="true" and falls back to
	 * logoffIfNeeded when there is none. With one, it opens that collection as a new object under
	 * ACTIVITY_LOGOFF and returns true. A missing collection returns false, so the caller finishes
	 * directly.
	 */
	public final boolean logoffIfRequired()
	{
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return false;

		XmlNode appDataXml = appData.getConfigFile();

		if (appDataXml == null)
			return false;

		XmlNodeList actions = appDataXml.selectNode("collprops").selectNodesByTag("coll", "logoff-coll", "true");
		XmlNode action = actions == null || actions.count() == 0 ? null : actions.get(0);
		if (action == null) { return logoffIfNeeded(); }

		String collName = action.getAttribute("name");

		IXoneCollection collection = appData.GetCollection(collName);
		if (collection == null)
			return false;

		Intent openLogoff = XoneBaseActivity.createActivityIntent(collection);
		openLogoff.setAction("android.intent.action.MAIN");
		openLogoff.putExtra("collname", collName);
		openLogoff.putExtra("mask", 0);
		openLogoff.putExtra("newobject", true);
		startActivityForResult(openLogoff, ACTIVITY_LOGOFF);
		return true;
	}

	private static xoneApp currentApp()
	{
		return xoneApp.getInstance();
	}

	/**
	 * Besides answering, it sets up inactivity tracking. With a current company, a non-empty
	 * ##INACTIVITY_TIME## is parsed as an int and enables tracking; a non-numeric value throws
	 * NumberFormatException. An empty value disables tracking. The timer starts whenever
	 * isInactivityCheck holds, whichever branch the caller then takes.
	 */
	public boolean hasEntryPoint()
	{
		xoneApp myApp = currentApp();

		IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			throw new NullPointerException("appData is not loaded yet");

		if (appData.getCurrentCompany() != null)
		{
			myApp.setInactivityActive(false);
			final String inactTime = StringUtils.toStringOrEmpty(
					appData.getCurrentCompany().getVariables("##INACTIVITY_TIME##"));

			if (!TextUtils.isEmpty(inactTime))
			{
				myApp.setInactivityTime(Integer.parseInt(inactTime));
				myApp.setInactivityActive(true);
			}
		}

		if (myApp.isInactivityCheck()) { myApp.startInactivityTimer(); }

		final String entryPoint = appData.getEntryPointCollection(
				appData.GetCurrentVisualConditions());
		return !TextUtils.isEmpty(entryPoint);
	}

	/**
	 * Entry of a fresh launch, from onCreate. The locked check runs first, and while the lock is
	 * set nothing else runs.
	 */
	private void startApp()
	{
		if (isFrameworkLocked())
		{
			showLockedDialog();
			return;
		}

		final Intent appStartIntent = getIntent();
		Bundle extras = appStartIntent.getExtras();
		ComponentName componentName = appStartIntent.getComponent();

		// A launch through the message alias is treated as a message launch: recovery off, message
		// on.
		if (componentName != null
				&& componentName.getClassName().compareTo("com.pelvera.android.framework.MainEntryMessageAlias") == 0)
		{
			if (extras == null)
				extras = new Bundle();
			BundleUtils.putBoolean(extras, "executeOnRecovery", false);
			BundleUtils.putBoolean(extras, "executeOnMessage", true);
		}

		// The app name comes from the appname extra, else from the last-executed preference, else
		// from the first app directory found on disk.
		String targetApp = BundleUtils.getString(extras, "appname");

		if (TextUtils.isEmpty(targetApp))
		{
			targetApp = Utils.readLastExecutedValue(getApplicationContext(), "appname", null);
		}

		final String appToLoad = TextUtils.isEmpty(targetApp) ? findAppNameFromDirs() : targetApp;

		if (!TextUtils.isEmpty(appToLoad))
		{
			// A language saved in the app's preferences replaces the default locale and the
			// application resources' locale before any UI is built.
			SharedPreferences preferences = getApplicationContext().getSharedPreferences(appToLoad, Context.MODE_PRIVATE);
			String currentLang = preferences.getString("XOneAppLanguage", "");
			if (!TextUtils.isEmpty(currentLang))
			{
				final Locale locale = new Locale(currentLang);
				Locale.setDefault(locale);
				Configuration config = getApplicationContext().getResources().getConfiguration();
				config.locale = locale;
				getApplicationContext().getResources().updateConfiguration(config, null);
			}
		}

		progressDialog = null;

		final xoneApp myApp = currentApp();

		// Registers this activity and its handler with the application object before initializing
		// state, so later messages and callbacks can reach it.
		myApp.setMainHandler(handler);
		myApp.setMainEntry(this);

		myApp.initializeState();

		setGlobalMacros();
		setLoginCompleted(false);
		LocationTrackingService.getInstance(xoneApp.getContext()).startTracking();

		// One specific device model needs its barcode scanner port opened; onDestroy closes it.
		if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE"))
		{
			HardwareBarcodeScannerReceiver.openSnopowComPort();
		}

		final boolean isRecovery = BundleUtils.getBoolean(extras, "executeOnRecovery", false);
		final boolean isMessage = BundleUtils.getBoolean(extras, "executeOnMessage", false);
		final Intent shareIntent = BundleUtils.getIntent(extras, "shareIntent", null);
		final Parcelable nfcTag = BundleUtils.getParcelable(extras, "nfcTag", null);
		final Bundle intentBundle = BundleUtils.getBundle(extras, "intentBundle", null);

		// With no app known and a non-developer build, the app is copied from assets. When an
		// embedded app asset is present, storage permissions are requested first and the copy runs
		// from their listener.
		if (TextUtils.isEmpty(appToLoad) && !Utils.isPlayStoreDeveloper())
		{
			if (!hasEmbeddedAppAsset())
				runSerialLoadTask();
			else
				requestStoragePermissions();

			return;
		}

		// Without bundled mappings the installed state decides. An app that is not fully installed
		// may hand over to the live launcher and finish; otherwise the load-app message is posted
		// either way.
		InputStream is = openAppStreamOrEmbedded(appToLoad);
		if (is == null)
		{
			if (!isAppInstalled(appToLoad))
			{
				if (myApp.launchLiveIfNeeded(0))
				{
					setSubtitleText("mainEntry.doOnCreate(): App not fully installed, starting XOneLive");
					return;
				}
				sendLoadAppMessage(appToLoad, isRecovery, isMessage, nfcTag, intentBundle, shareIntent);
				return;
			}
			sendLoadAppMessage(appToLoad, isRecovery, isMessage, nfcTag, intentBundle, shareIntent);
			return;
		}

		// Compares Adler-32 checksums of the bundled and installed mappings. When the app is not
		// installed, the installed value is 0, so the values differ and the app is copied again;
		// equal values load the installed copy. The stream is closed in finally. Developer builds
		// skip the comparison.
		if (!Utils.isPlayStoreDeveloper())
		{
			try
			{
				File mappingsFile = getMappingsFile(appToLoad);

				long embeddedApp = Long.parseLong(Utils.adler32Checksum(is));

				boolean licensed = (mappingsFile != null && mappingsFile.exists());

				long installedApp = !licensed ? 0L : Long.parseLong(Utils.adler32OfFile(mappingsFile));

				if (embeddedApp != installedApp)
				{
					runSerialLoadTask();
				}
				else
				{
					sendLoadAppMessage(appToLoad, isRecovery, isMessage, nfcTag, intentBundle, shareIntent);
				}
			}
			finally
			{
				Utils.closeQuietly(is);
			}
		}
		else
		{
			Utils.closeQuietly(is);
			sendLoadAppMessage(appToLoad, isRecovery, isMessage, nfcTag, intentBundle, shareIntent);
		}
	}

	public void runSerialLoadTask()
	{
		// Each call builds a new task and starts it through its serial run method.
		new CreateAppFromAssetsTask(this).runSeriallyAsyncTask();
	}

	/**
	 * Tries "<name>/mappings.xml.sec", then "<name>/mappings.xml". After that it scans the
	 * top-level asset names for one ending with the name, ignoring case; "demo" matches "Demo" or
	 * "mydemo". The first match in list order is returned even if it yields null. SneakyThrows
	 * covers the IOException from list.
	 */
	@SneakyThrows
	public final InputStream openAppStreamOrEmbedded(String appName)
	{
		if (TextUtils.isEmpty(appName))
			return null;

		InputStream is = openAppStream(appName);
		if (is != null)
		{
			return is;
		}

		final String[] embeddedApps = this.getAssets().list("");
		if (embeddedApps == null)
			return null;

		for (final String embeddedApp : embeddedApps)
		{
			if (TextUtils.isEmpty(embeddedApp))
				continue;

			if (embeddedApp.toLowerCase(Locale.US).endsWith(appName.toLowerCase(Locale.US)))
			{
				Utils.logLine("XOneAndroidFramework", "Embedded app name directory differs from the installed app name directory. " +
						"Always use lowercase paths while embedding an app.");
				return openAppStream(new File(embeddedApp).getName());
			}
		}

		return null;
	}

	public final InputStream openAppStream(String appName)
	{
		// The secured form wins when both exist.
		InputStream mappings = openAsset(secMappingsPath(appName));
		if (mappings != null)
			return mappings;

		return openAsset(mappingsPath(appName));
	}

	public final String secMappingsPath(String app)
	{
		return app + "/mappings.xml.sec";
	}

	public final String mappingsPath(String app)
	{
		return app + "/mappings.xml";
	}

	private void requestStoragePermissions()
	{
		// Request code 7001; the listener runs runSerialLoadTask whatever was granted.
		new PermissionRequest.Builder()
				.setShowRationale(true)
				.setRequestCode(7001)
				.setRationaleMessage(getString(ResIdsGroupD.secondId))
				.setListener(granted -> startAfterPermissions(granted))
				.addPermissions("android.permission.READ_EXTERNAL_STORAGE",
						"android.permission.WRITE_EXTERNAL_STORAGE")
				.build()
				.request(this);
	}

	/**
	 * Tries the installed mappings path as turned by LocalizationUtils.withSecExtension with true,
	 * then with false. The first one that is a regular file is returned; otherwise the result is
	 * null, as it is for an empty name.
	 */
	public final File getMappingsFile(String appName)
	{
		File licenseFile;
		if (TextUtils.isEmpty(appName))
			return null;

		licenseFile = new File(LocalizationUtils.withSecExtension(
				getFilesDir().getParent() + "/app_" + appName + "/mappings.xml", true));
		if (!licenseFile.exists() || !licenseFile.isFile())
			licenseFile = new File(LocalizationUtils.withSecExtension(
					getFilesDir().getParent() + "/app_" + appName + "/mappings.xml", false));

		if (!licenseFile.exists() || !licenseFile.isFile()) return null;

		return licenseFile;
	}

	public final void onLockedDialogOk(DialogInterface dialog, int which)
	{
		dialog.dismiss();

		setSubtitleText("mainEntry.showFrameworkLockedBySecureProvisioning(): Button onClick()");
	}

	/**
	 * Rebuilds the main content: clears the content layout and adds a full-size MenuTabLayout for
	 * the logged user's menu, with the current mode, the selected tab and the layout's measured
	 * width. That width is 0 before the first measure pass. Without app data the content stays
	 * empty.
	 */
	public final void loadEntryView(int selectTab)
	{
		RelativeLayout contentlayout = (RelativeLayout)findViewById(ViewIds.contentLayout);
		if (contentlayout.getChildCount() > 0)
			contentlayout.removeAllViews();

		final IXoneApp appData = xoneApp.getAppData();
		if (appData == null)
			return;
		MenuParentItem userMenu = currentApp().getUserMenu(appData.getUser());
		MenuTabLayout myLayout = new MenuTabLayout(this);
		myLayout.setup(userMenu, menuMode, selectTab, contentlayout.getMeasuredWidth());
		contentlayout.addView(myLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setLoginCompleted(boolean completed)
	{
		loginCompleted = completed;
	}

	/**
	 * Builds "A <SimpleClassName> has ocurred" plus the message on a new line when there is one;
	 * the dialog's OK starts login again.
	 */
	public void showException(Exception ex)
	{
		ex.printStackTrace();
		String msg = "A " + ex.getClass().getSimpleName() + " has ocurred";
		String exception = ex.getMessage();
		if (!TextUtils.isEmpty(exception))
			msg += "\n" + exception;
		showErrorMessage(msg);
	}

	public MessageHandler getHandler()
	{
		return handler;
	}

	/**
	 * Legacy managed dialogs. The platform caches the dialog built for an id until removeDialog,
	 * so DIALOG_LOGIN is built once per cycle with the last user prefilled. A failure shows the
	 * error dialog and returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		try
		{
			switch (id)
			{
				case DIALOG_LOADING:
					return new ProgressDialog(this);
				case DIALOG_LOGIN:
				{
					String lastUser = Utils.readLastExecutedValue(getApplicationContext(), appName + "##user", "");

					final View v = LayoutInflater.from(this).inflate(LayoutIds.loginLayout, null);

					final TextView uname = ((EditText)v.findViewById(ViewIds.usernameField));
					final View pass = ((EditText)v.findViewById(ViewIds.passwordField));
					final TextView unameLabel = (TextView)v.findViewById(ViewIds.usernameLabel);
					final TextView passwordLabel = (TextView)v.findViewById(ViewIds.passwordLabel);
					ThemeUtils.setTextColorFromTheme(unameLabel.getContext().getTheme(), unameLabel, passwordLabel);
					uname.setText(lastUser);

					AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(
							this,
							currentApp().getAppTheme());

					builder.setIcon(DrawableIds.loginIcon);
					builder.setTitle(StringIds.loginDialogTitle);
					builder.setView(v);
					builder.setCancelable(false);
					builder.setPositiveButton(StringIds.ok,
							new LoginConfirmListener(this));
					builder.setNegativeButton(StringIds.cancel,
							new LoginCancelListener(this));

					// passwordDialog is kept so launchTarget can tell that a login dialog exists
					// and dismiss it before logging in again.
					final AlertDialog loginDialog = passwordDialog = builder.create();

					// ENTER on the password field submits through attemptLogon, the same as the OK
					// button.
					pass.setOnKeyListener(new LoginEnterKeyListener(this, loginDialog));

					Window window = passwordDialog.getWindow();

					if (window != null)
					{
						window.getAttributes().windowAnimations = AnimationIds.dialogFade;
					}

					return passwordDialog;
				}
				case DIALOG_PROGRESS:
					return createProgressDialog();
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			logError(e);
		}
		return null;
	}

	/**
	 * The toggle item shows the label and icon of the mode currently in use.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(MenuIds.mainMenu, menu);

		MenuItem item = menu.findItem(ViewIds.minimizeItem);
		if (item != null)
		{
			item.setIcon(android.R.drawable.ic_menu_directions);
		}

		item = menu.findItem(ViewIds.closeItem);
		if (item != null)
		{
			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}

		item = menu.findItem(ViewIds.infoItem);
		if (item != null)
		{
			item.setIcon(android.R.drawable.ic_menu_info_details);
		}

		item = menu.findItem(ViewIds.toggleModeItem);
		if (item != null)
		{
			if (menuMode == MENU_MODE_GRID)
			{
				item.setTitle(StringIds.gridModeLabel);
				item.setIcon(android.R.drawable.ic_menu_slideshow);
			}
			else
			{
				item.setTitle(StringIds.listModeLabel);
				item.setIcon(android.R.drawable.ic_menu_agenda);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		logLifecycle("onOptionsItemSelected", null);

		try
		{
			// Info opens the replication console, close goes through closeScreen (which may run
			// logoff first), minimize moves the task back without finishing, and toggle switches
			// the menu mode.
			int itemId = item.getItemId();

			if (itemId == ViewIds.infoItem)
			{
				openReplicaConsole();
				return true;
			}
			else if (itemId == ViewIds.closeItem)
			{
				closeScreen();
				return true;
			}
			else if (itemId == ViewIds.minimizeItem)
			{
				boolean keepTrack = false;
				moveTaskToBack(keepTrack);
				return true;
			}
			else if (itemId == ViewIds.toggleModeItem)
			{
				// Flips between the two modes; the branches below set the title and icon for the
				// new mode and assign the same value again.
				menuMode = menuMode == MENU_MODE_GRID ? MENU_MODE_LIST : MENU_MODE_GRID;

				if (menuMode == MENU_MODE_GRID)
				{
					item.setTitle(StringIds.gridModeLabel);
					item.setIcon(android.R.drawable.ic_menu_slideshow);
					// Swap from menuMode = MENU_MODE_LIST to grid
					menuMode = MENU_MODE_GRID;
				}
				else
				{
					item.setTitle(StringIds.listModeLabel);
					item.setIcon(android.R.drawable.ic_menu_agenda);
					// Swap from menuMode = MENU_MODE_GRID to list
					menuMode = MENU_MODE_LIST;
				}

				saveMenuMode(appName, menuMode);

				// When the menu tabs are showing, the selected tab is kept: the view is rebuilt on
				// it and message 5 is posted with the tab in arg2. Otherwise the view is rebuilt
				// on tab 0.
				ViewGroup contentlayout = (RelativeLayout)findViewById(ViewIds.contentLayout);

				if (contentlayout.getChildCount() > 0 && contentlayout.getChildAt(0) instanceof MenuTabLayout)
				{
					int selectTab = ((MenuTabLayout)contentlayout.getChildAt(0)).getCurrentSelect();

					loadEntryView(selectTab);
					Message msg = handler.obtainMessage();
					msg.what = 5;
					msg.arg2 = selectTab;
					handler.sendMessage(msg);
				}
				else
				{
					loadEntryView(0);
				}
				return true;
			}
			else
			{
				return super.onOptionsItemSelected(item);
			}
		}
		catch (Exception e)
		{
			logError(e);
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		try
		{
			xoneApp myApp = currentApp();

			final IXoneApp appData = xoneApp.getAppData();

			if (appData == null)
				return;

			final androidx.fragment.app.FragmentActivity currentActivity = myApp.getCurrentActivity();

			// Hyper edit screens ignore changes that leave the screen layout as it was; other
			// changes refresh the orientation condition and macro.
			if (((currentActivity instanceof EditViewHyperPortrait) || (currentActivity instanceof EditViewHyperLandscape))
					&& !ThemeUtils.isScreenLayoutChanged(lastConfiguration, newConfig))
			{
				return;
			}

			final Resources res = getResources();
			final String screenOrientation = Configuration.ORIENTATION_PORTRAIT == res.getConfiguration().orientation ?
					"vertical" :
					"horizontal";

			appData.SetVisualConditions(screenOrientation, false);
			appData.setGlobalMacro("##CURRENT_ORIENTATION##", screenOrientation);
		}
		catch (Exception e)
		{
			logError(e);
		}
		finally
		{
			// The finally block runs on the early returns too, so lastConfiguration always follows
			// the newest configuration.
			updateLastConfiguration(newConfig);
		}
	}

	/**
	 * The first call keeps a reference to the given object; later calls copy fields into the held
	 * one with updateFrom.
	 */
	public final void updateLastConfiguration(Configuration configuration)
	{
		if (lastConfiguration == null)
		{
			lastConfiguration = configuration;
		}
		else
			lastConfiguration.updateFrom(configuration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		logLifecycle("onCreate", null);

		destroyed = false;

		// The platform requires requestWindowFeature before setContentView. Here both run before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.mainLayout);
		super.onCreate(savedInstanceState);

		try
		{
			// The back key is replaced by a synthetic menu key.
			getOnBackPressedDispatcher().addCallback(new BackPressCallback(() -> sendMenuKey()));

			androidx.appcompat.app.ActionBar ab = getSupportActionBar();

			if (ab != null)
				ab.hide();

			lastConfiguration = new Configuration();
			lastConfiguration.updateFrom(this.getResources().getConfiguration());

			// When this instance was only brought to front by a shortcut, it has already finished
			// and nothing else is set up.
			if (hasShortcutBug())
				return;

			if (savedInstanceState == null)
			{
				// From API 35 the content can draw under the system bars, so the bar insets become
				// margins on the content layout and are consumed, and children do not apply them
				// again.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
				{
					final View mainLayout = this.findViewById(ViewIds.contentLayout);
					// Keep the content clear of the system bars
					ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) ->
					{
						androidx.core.graphics.Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
						ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
						layoutParams.topMargin = systemInsets.top;
						layoutParams.leftMargin = systemInsets.left;
						layoutParams.bottomMargin = systemInsets.bottom;
						layoutParams.rightMargin = systemInsets.right;
						v.setLayoutParams(layoutParams);
						return WindowInsetsCompat.CONSUMED;
					});
				}

				// A fresh launch starts the app; a recreated activity only restores the app named
				// in its saved state.
				startApp();
			}
			else
				restoreApp(savedInstanceState);
		}
		catch (Exception e)
		{
			logError(e);
		}
	}

	@Override
	public void onDestroy()
	{
		logLifecycle("onDestroy", null);

		// Skipped entirely when this instance finished for the shortcut case.
		super.onDestroy();

		if (shortcutBugHandled)
			return;

		try
		{
			xoneApp myApp = currentApp();
			IXoneApp appData = xoneApp.getAppData();
			// Teardown order: mark not running, dismiss dialogs, clear notification callbacks, and
			// drain the handler before nulling it so no queued message runs on a dead activity.
			// Then unregister from the application object, stop sounds, recording and speech,
			// close the app, cancel loading and stop the foreground service.
			myApp.setMainEntryRunning(false);

			Utils.dismissDialog(infoDialog);
			Utils.dismissDialog(errorDialog);
			Utils.dismissDialog(lockedDialog);
			Utils.dismissDialog(errorDetailDialog);
			Utils.dismissDialog(autoLogonFailDialog);
			Utils.dismissDialog(messageDialog);

			if (NotificationHelper.isInstantiated())
			{
				NotificationHelper.getInstance().getCallbacks().clear();
			}

			handler.removeCallbacksAndMessages(null);
			handler = null;

			if (myApp.isClearMediaCache())
			{
				clearMediaCache();
			}

			myApp.setCurrentActivity(null);
			myApp.setCurrentMenu(null);
			myApp.setMainHandler(null);
			myApp.setMainEntry(null);
			myApp.setStarted(false);

			if (appData != null)
			{
				if (appData.getUserInterface() instanceof XoneGlobalUI)
				{
					XoneGlobalUI ui = (XoneGlobalUI) appData.getUserInterface();
					ui.stopPlaySoundAndVibrate();
				}
			}

			if (MediaRecorderManager.hasInstance())
			{
				MediaRecorderManager recorderManager = MediaRecorderManager.getInstance();
				if (recorderManager.isRecording())
					recorderManager.finish();
			}

			TtsManager.shutdownAll();

			if (myApp.isClearMediaCache())
			{
				clearMediaCache();
			}

			myApp.closeApp("mainEntry.onDestroy()", false);

			// A load still running is cancelled with interruption, and the loaded and logged flags
			// are cleared so the next launch loads from scratch.
			final Future future = myApp.getLoadAppFuture();
			if (future != null && !future.isDone())
				future.cancel(true);

			myApp.appLoaded = false;
			myApp.userLogged = false;
			myApp.setLoadAppFuture(null);

			AppForegroundService.stopAppService(myApp);

			if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE"))
			{
				HardwareBarcodeScannerReceiver.closeSnopowComPort();
			}
		}
		catch (Exception e)
		{
			// Teardown failures are only printed; destroyed is set in finally in every case.
			e.printStackTrace();
		}
		finally
		{
			destroyed = true;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		xoneApp myApp = currentApp();
		// Registers as the current activity, then launches the load screen that launchTarget held
		// back while the device was locked.
		myApp.setCurrentActivity(this);
		if (pendingLoadAppIntent != null)
		{
			Utils.logLine("XOneAndroidFramework", "Launching saved LoadAppActivity intent");
			startActivityForResult(pendingLoadAppIntent, ACTIVITY_LOADAPP);
			pendingLoadAppIntent = null;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		logLifecycle("onRestoreInstanceState", null);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		logLifecycle("onSaveInstanceState", null);

		super.onSaveInstanceState(outState);

		// Saves the app name that restoreApp reads when the activity is recreated.
		if (!TextUtils.isEmpty(appName))
			outState.putString("appname", appName);
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Each touch refreshes the last-interaction time, but only while inactivity checks are on.
		if (currentApp().isInactivityCheck())
			currentApp().setLastInteraction(Calendar.getInstance());
	}

	/**
	 * A null object gives an empty ResultFuture. The screen opens in a new task in save-and-quit
	 * mode at the object's index. For objects of a child collection, the object is handed over
	 * with putPushObject under a random int parentID. The returned future holds the object as soon
	 * as the screen is started; it does not wait for the screen.
	 */
	public Future openObjectActivity(final IXoneObject obj)
	{
		if (obj == null)
			return new ResultFuture();

		final IXoneCollection coll = obj.getOwnerCollection();

		final Intent target = XoneBaseActivity.createActivityIntent(coll);
		target.setAction("android.intent.action.MAIN");
		target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		target.putExtra("collname", coll.getName());
		target.putExtra("saveandquit", true);
		target.putExtra("index", Integer.valueOf(coll.ObjectIndex(obj)));

		if (coll.getOwnerObject() != null)
		{
			target.putExtra("pushobject", true);
			Integer parentID = xoneApp.getInstance().getRandom().nextInt();
			target.putExtra("parentID", parentID);
			currentApp().putPushObject(obj, parentID);
		}
		XoneBaseActivity.addCollectionExtras(target, coll);

		startActivity(target);
		// The screen is started: the future holds the object it opens
		return new ResultFuture(obj);
	}

	/**
	 * Uses the current company's owner collection, or the "Empresas" collection when no company is
	 * current. The list is cleared first, so repeated calls do not stack jobs. Only "action"
	 * children not named "replica" become jobs, and a null job is skipped.
	 */
	private void onInitCollections()
	{
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return;

		final IXoneObject currentCompany = appData.getCurrentCompany();
		final IXoneCollection ownerCollection;

		if (currentCompany != null)
			ownerCollection = currentCompany.getOwnerCollection();
		else
			ownerCollection = appData.GetCollection("Empresas");

		final XmlNode properties = ownerCollection.getProperties();
		if (properties == null)
			return;

		final XmlNode maintenance = properties.selectNode("maintenance");
		if (maintenance == null)
			return;

		final XmlNodeList childNodes = maintenance.getChildNodes();
		collectionActions.clear();
		for (int i = 0; i < childNodes.count(); i++)
		{
			final XmlNode action = childNodes.get(i);
			if (TextUtils.equals("action", action.getName())
					&& !TextUtils.equals("replica", XmlUtils.getAttribute(action, "name")))
			{
				final MaintenanceJob job = xoneApp.getInstance().createMaintenanceJob(action, ownerCollection);
				if (job != null)
					collectionActions.add(job);
			}
		}
	}

	private void unregisterActions()
	{
		// Passes each job in collectionActions to MaintenanceScheduler.schedule, in list order.
		for (final Object collectionAction : collectionActions)
		{
			final MaintenanceJob job = (MaintenanceJob) collectionAction;
			MaintenanceScheduler.schedule(job);
		}
	}

	/**
	 * Mode 0 opens a list, or the calendar screen when the collection's viewmode is "calendar",
	 * under ACTIVITY_CALENDAR. Any other mode opens a new object under ACTIVITY_LIST, and a result
	 * of 10 there starts the replicator. Missing app data finishes the launcher without logoff; a
	 * missing collection returns false.
	 */
	public boolean openCollection(String collName, int mode, int mask)
	{
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
		{
			setBackEnabled(true);
			return false;
		}
		IXoneCollection coll = appData.GetCollection(collName);
		if (coll == null)
			return false;

		if (mode == 0)
		{
			Intent intent;
			if (TextUtils.equals(coll.CollPropertyValue("viewmode"), "calendar"))
			{
				intent = new Intent(this, MainCalendarViewActivity.class);
			}
			else
			{
				intent = XoneBaseActivity.createListActivityIntent(coll);
			}
			intent.setAction("android.intent.action.MAIN");
			intent.putExtra("collname", collName);
			intent.putExtra("mode", mode);
			intent.putExtra("mask", mask);
			startActivityForResult(intent, ACTIVITY_CALENDAR);
		}
		else
		{
			Intent intent = XoneBaseActivity.createActivityIntent(coll);
			intent.setAction("android.intent.action.MAIN");
			intent.putExtra("collname", collName);
			intent.putExtra("newobject", true);
			intent.putExtra("mode", mode);
			intent.putExtra("mask", mask);
			startActivityForResult(intent, ACTIVITY_LIST);
		}
		return true;
	}

	/**
	 * Continues the start once an app name is known. A missing app_<name> directory shows the
	 * no-app message. Otherwise the name is recorded as last executed, and the menu mode, UI and
	 * app.ini settings are set up before the load decision.
	 */
	@Override
	public void launchTarget(final String appName, final boolean isRecovery, final boolean isNfc, final Parcelable parcelable, final Bundle extra, final Intent shareIntent)
	{
		final File tempfile = new File(getApplicationContext().getFilesDir().getParent(), "app_" + appName);
		if (!tempfile.exists() || !tempfile.isDirectory())
		{
			hideProgressDialog();
			return;
		}

		final String saved = Utils.readLastExecutedValue(getApplicationContext(), "appname", null);
		if (!StringUtils.equalsIgnoreCase(appName, saved))
			Utils.saveLastExecuted(getApplicationContext(), appName, "appname");
		this.appName = appName;
		final xoneApp myApp = xoneApp.getInstance();
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			throw new NullPointerException("AppData is not loaded yet");

		menuMode = getMenuMode(this.appName);

		appData.setUserInterface(new XoneGlobalUI());

		try
		{
			myApp.setAppName(appName);
			File iniFile = new File(myApp.getAppPath(), "app.ini");
			IniFile uiLang = new IniFile(iniFile);
			myApp.setUseTranslation(uiLang.getGlobalBoolean("UseTranslation", true));
			myApp.setEncryptApp(uiLang.getGlobalBoolean("EncryptApp", false));
		}
		catch (Exception e)
		{
			showException(e);
		}

		// && binds tighter than ||, so the app is loaded when (no load task exists and it is not
		// loaded) or the config file is missing. For example, with a load task running, appLoaded
		// false and a config present, the test is false; the else branch then finds loaded false
		// and does nothing while the load runs on.
		if (myApp.getLoadAppFuture() == null && !myApp.appLoaded || appData.getConfigFile() == null)
		{
			// A plain start shows LoadAppActivity for a result, held back while a profile owner
			// keeps the device locked. Recovery, NFC or parcelable starts load silently in a task.
			if (!isRecovery && !isNfc && parcelable == null)
			{
				myApp.userLogged = false;
				myApp.appLoaded = false;

				final Context context = getApplicationContext();

				final Intent openLoadApp = LoadAppActivity.createLaunchIntent();

				if (DeviceOwnerUtils.isProfileOwnerInLive(context) && Utils.isDeviceLocked(context))
					pendingLoadAppIntent = openLoadApp;
				else
					startActivityForResult(openLoadApp, ACTIVITY_LOADAPP);
			}
			else
			{
				myApp.userLogged = false;
				myApp.appLoaded = false;

				new SilentLoadAppTask(isRecovery, isNfc, parcelable, extra, shareIntent).runSeriallyAsyncTask();
			}
		}
		else
		{
			final boolean loaded = myApp.appLoaded;
			// Loaded but not logged: an existing login dialog is dismissed (failures are printed)
			// and login starts. Loaded and logged: the entry point or the menus open.
			if (loaded && !myApp.userLogged)
			{
				if (passwordDialog != null)
				{
					try
					{
						dismissDialog(DIALOG_LOGIN);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				startLogin();
			}
			else if (loaded)
			{
				if (hasEntryPoint())
				{
					notifyEntryStart();
				}
				else
				{
					loadDefaultView();
				}
			}
		}

		// Registers the handler on the application object again at the end, whichever branch ran.
		myApp.setMainHandler(handler);
	}

	/**
	 * Auto-logon apps skip the login collection. The login collection name comes from the visual
	 * conditions. When there is no name, or the collection has no properties, reload message 2016
	 * is posted. Declared permissions are requested first with code 7000, as in openEntryPoint.
	 * Any exception shows a dialog whose OK closes the launcher.
	 */
	public void startLogin()
	{
		try
		{
			xoneApp myApp = currentApp();
			final IXoneApp appData = myApp.getLoadedAppData();

			if (appData == null)
				return;

			if (myApp.isAutoLogon())
			{
				autoLogon();
				return;
			}

			final String capaLogin = appData.getLoginCollectionName(appData.GetCurrentVisualConditions());
			IXoneCollection coll = null;
			XmlNode collProps = null;

			if (!TextUtils.isEmpty(capaLogin))
			{
				coll = appData.GetCollection(capaLogin);
				collProps = coll.getProperties();
			}

			if (collProps == null)
			{
				sendReloadMessage();
				return;
			}

			if (!PermissionsManager.needsRuntimeCheck(getApplicationContext()))
			{
				startLoginCollection(coll);
				return;
			}

			XmlNode permissions = coll.GetNode("permissions");

			if (permissions == null)
			{
				startLoginCollection(coll);
				return;
			}

			XmlNodeList permissionsList = permissions.getChildNodes();

			if (permissionsList != null && permissionsList.count() > 0)
			{
				Set needed = new LinkedHashSet();

				for (Object aPermissionsList : permissionsList)
				{
					XmlNode node = (XmlNode) aPermissionsList;

					if (node == null)
						throw new IllegalArgumentException("Null permission node");

					Set permForNodeNeeded = PermissionsManager.getGroupPermissions(this, node.getAttribute("name"));
					needed.addAll(permForNodeNeeded);
				}

				final IXoneCollection loginColl = coll;
				final PermissionRequest req = new PermissionRequest.Builder()
						.setShowRationale(true)
						.setRequestCode(7000)
						.setRationaleMessage(getString(ResIdsGroupD.secondId))
						.setListener(granted -> onLoginPermissionsGranted(loginColl, granted))
						.setPermissions(needed)
						.build();
				req.request(this);
			}
			else
			{
				startLoginCollection(coll);
			}
		}
		catch (Exception e)
		{
			showErrorDialog(e, (dialog, which) -> onLoginFailedOk(dialog, which));
		}
	}

	@Override
	public void refreshScreen()
	{
		// Resets the throttled click listeners of every menu list under the tab layout, so their
		// items accept taps again; without a tab layout nothing happens.
		final MenuTabLayout tabLayout = (MenuTabLayout) findViewById(ViewIds.tabLayout);
		if (tabLayout == null)
		{
			return;
		}

		final List<MenuListView> views = collectFrameViews(tabLayout);
		for (final MenuListView view : views)
		{
			final AdapterView.OnItemClickListener listener = view.getOnItemClickListener();
			if (listener instanceof ThrottledItemClickListener)
			{
				final ThrottledItemClickListener throttled = (ThrottledItemClickListener) listener;
				throttled.reset();
			}
		}
	}

	/**
	 * Depth-first in child order. A MenuListView is collected but not searched inside, and a null
	 * group gives an empty list.
	 */
	public final List<MenuListView> collectFrameViews(ViewGroup viewGroup)
	{
		final List<MenuListView> views = new ArrayList<MenuListView>();

		if (viewGroup == null)
		{
			return views;
		}

		final int childCount = viewGroup.getChildCount();

		for (int i = 0; i < childCount; ++i)
		{
			final View child = viewGroup.getChildAt(i);
			if (child instanceof MenuListView)
			{
				views.add((MenuListView) child);
			}
			else if (child instanceof ViewGroup)
			{
				final List<MenuListView> nestedViews = collectFrameViews((ViewGroup) child);
				views.addAll(nestedViews);
			}
		}

		return views;
	}

	@Override
	public void onPermissionsGranted(final PermissionRequest request)
	{
		// Registers the request as pending so its system result can be matched; the same request
		// is kept once.
		if (pendingPermissionRequests.contains(request))
			return;

		pendingPermissionRequests.add(request);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		logLifecycle("onRequestPermissionsResult", null);

		// Marks the returned permissions as denied in PermissionsManager's records, then takes the
		// pending request with this code out of the list; an unknown code ends here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		PermissionsManager.markDenied(this, permissions);

		final PermissionRequest request = PermissionsManager.removeRequest(requestCode, pendingPermissionRequests);
		if (request == null)
			return;

		Set granted = new HashSet();
		Set denied = new HashSet();

		if (grantResults != null)
		{
			for (int i = 0; i < grantResults.length; i++)
			{
				final String permission = permissions[i];

				// Background location can come back as denied even though PermissionsManager
				// reports it granted; the result is corrected to granted before sorting.
				if (TextUtils.equals("android.permission.ACCESS_BACKGROUND_LOCATION", permission)
						&& PermissionsManager.isGranted(this, "android.permission.ACCESS_BACKGROUND_LOCATION"))
				{
					// Al rechazar ACCESS_BACKGROUND_LOCATION nos devuelven PERMISSION_DENIED en permissions/grantResults
					grantResults[i] = PackageManager.PERMISSION_GRANTED;
				}

				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					granted.add(permission);
				}
				else
				{
					denied.add(permission);
				}
			}
		}

		try
		{
			// On API 29 and later, when only background location was denied, the request is
			// narrowed to that one permission and sent again.
			if (!denied.isEmpty())
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && denied.size() == 1 &&
						denied.contains("android.permission.ACCESS_BACKGROUND_LOCATION"))
				{
					Set set = request.getPermissions();
					set.clear();
					set.add("android.permission.ACCESS_BACKGROUND_LOCATION");
					request.request(this);
					return;
				}

				// Otherwise a rationale dialog may offer to ask again, and the denied set is
				// stored on the request.
				if (request.shouldShowRationale())
				{
					showErrorDialog(new MessageException(request.getRationaleMessage()),
							(dialog, which) -> onPermissionRationaleOk(request, dialog, which));
				}

				request.setDeniedPermissions(denied);
			}
			else
			{
				// When everything was granted and the request also wants background location, that
				// permission is asked in a second round with the flag cleared. For example, fine
				// location granted in round one leads to a round for background location, and its
				// grant reaches notifyGranted.
				if (request.isBackgroundLocationRequest())
				{
					// Si el aplicativo trabaja con background location se pide el permiso en una solicitud aparte
					request.setBackgroundLocationRequest(false);
					request.addPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
					request.request(this);
				}
				else
				{
					request.notifyGranted(granted);
				}
			}
		}
		catch (Exception e)
		{
			logError(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Routes child results by request code. A successful load removes the blur flag and posts
		// startLogin. Any other load result cancels loading, clears the flags and finishes the
		// launcher. An entry-point result schedules restartIfNotDestroyed after 500 ms unless
		// bExcludeMainEntry is set. An update result finishes the launcher. A login result of 12
		// finishes it, and any other login result goes to handleActivityResult.
		super.onActivityResult(requestCode, resultCode, data);

		logLifecycle("onActivityResult", null);

		if (requestCode == ACTIVITY_LOADAPP && resultCode == Activity.RESULT_OK)
		{
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 0);
			final MessageHandler h = getHandler();
			h.post(this::startLogin);
		}
		else if (requestCode == ACTIVITY_LOADAPP)
		{
			xoneApp myApp = currentApp();
			Future task = myApp.getLoadAppFuture();
			if (task != null && !task.isDone())
				task.cancel(true);
			myApp.appLoaded = false;
			myApp.userLogged = false;
			setSubtitleText("mainEntry.onActivityResult(): Request code: ACTIVITY_LOADAPP");
		}
		else if (requestCode == ACTIVITY_ENTRYPOINT)
		{
			if (!IntentUtils.getBooleanExtra(data, "bExcludeMainEntry", false))
			{
				final MessageHandler h = getHandler();
				h.postDelayed(() -> restartIfNotDestroyed(), 500);
			}
		}
		else if (requestCode == ACTIVITY_UPDATE)
		{
			setSubtitleText("mainEntry.onActivityResult(): Request code: ACTIVITY_UPDATE");
		}
		else if (requestCode == ACTIVITY_LOGIN)
		{
			if (resultCode == ACTIVITY_RESULT_CODE_ERROR)
			{
				setSubtitleText("mainEntry.onActivityResult(): Result code: ACTIVITY_RESULT_CODE_ERROR");
			}
			else
			{
				handleActivityResult(resultCode, data);
			}
		}
		else if (resultCode == ACTIVITY_INACTIVITY_TIMEOUT)
		{
			// This check comes after the request-specific branches, so a timeout lands here only
			// for other codes. For example, ACTIVITY_LIST returning 14 posts a restart notice and
			// does not start the replicator.
			sendLoginNoticeMessage(true);
		}
		else if (requestCode == ACTIVITY_LIST)
		{
			if (resultCode == ACTIVITY_RESULT_CODE_OK)
			{
				Utils.startReplicator(currentApp(), "MainEntryActivity", null, null);
			}
		}
	}

	@Override
	public final void handleActivityResult(int rc, Intent data)
	{
		// Any result except 10 finishes the launcher and skips logoff. From the extras, the new
		// user, the new password and the object index (default -1) are read, and each string is
		// cut after its first comma before customLogin.
		if (rc != ACTIVITY_RESULT_CODE_OK)
		{
			// Si se cancela, se finaliza el aplicativo
			setBackEnabled(true);
			return;
		}

		if (data == null)
		{
			// No hay datos recibidos de la capa de login
			return;
		}

		final Bundle extras = data.getExtras();

		if (extras == null)
		{
			Utils.logLine("XOneAndroidFramework", "doCustomLogin(): Cannot retrieve intent extras from activity result!");
			return;
		}

		final String newUser = BundleUtils.getStringOrDefault(extras, "##LOGIN_NEWUSER##", null);
		final String newPass = BundleUtils.getStringOrDefault(extras, "##LOGIN_NEWPASS##", null);
		final int collObjIndex = BundleUtils.getInt(extras, "##LOGIN_COLL_OBJECT_INDEX##", -1);

		final String user = extractAfterComma(newUser);
		final String pass = extractAfterComma(newPass);

		xoneApp.getInstance().customLogin(user, pass, collObjIndex);
	}

	/**
	 * "3,bob" gives "bob", "bob" gives an empty string, and null stays null.
	 */
	public static String extractAfterComma(String value)
	{
		if (value == null)
			return null;

		int commaIndex = value.indexOf(',');
		if (commaIndex == -1)
			return "";

		return value.substring(commaIndex + 1);
	}

	@Override
	public void onPermissionsDenied(final PermissionRequest request)
	{
		// An empty result list counts as a full grant, and notifyGranted gets every requested
		// permission. Otherwise each entry is logged. Any permanent denial shows a dialog that
		// opens the app settings and stores the denied set. With no permanent denial, the request
		// is registered again and asked again.
		final List permanentlyDenied = PermissionsManager.findPermanentlyDenied(this, request);

		if (!permanentlyDenied.isEmpty())
		{
			Set<String> deniedPermanently = new HashSet<String>();
			for (Object permanentlyDeny : permanentlyDenied)
			{
				PermissionResult result = (PermissionResult) permanentlyDeny;
				String permName = result.getName();
				if (TextUtils.isEmpty(permName)) permName = "";
				Utils.logLine("XOneAndroidFramework", "Permission denied: " + permName);
				if (result.isDeniedPermanently()) deniedPermanently.add(result.getName());
			}

			if (!deniedPermanently.isEmpty())
			{
				// Permisos denegados permanentemente.
				showErrorDialog(new MessageException(request.getRationaleMessage()),
						new PermissionSettingsListener(this));
				request.setDeniedPermissions(deniedPermanently);
			}
			else
			{
				onPermissionsGranted(request);
				PermissionsManager.requestPermissions(this, request);
			}
		}
		else
		{
			request.notifyGranted(request.getPermissions());
		}
	}

	public static class ErrorDispatchTask
			implements Runnable
	{
		/**
		 * The host is held weakly so a queued task does not keep a finished activity reachable.
		 * The dialog is shown only when the host still exists and isActive() is false.
		 */
		public final WeakReference ref;
		public final Throwable error;
		public final DialogInterface.OnClickListener listener;

		public ErrorDispatchTask(ActivityHost host, Throwable error, DialogInterface.OnClickListener listener)
		{
			this.ref = new WeakReference(host);
			this.error = error;
			this.listener = listener;
		}

		@Override
		public void run()
		{
			try
			{
				ActivityHost host = (ActivityHost)this.ref.get();

				if ((host != null) && (!host.isActive()))
				{
					host.showErrorDialog(error, listener);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static class LoginConfirmListener
			implements DialogInterface.OnClickListener
	{
		public final mainEntry owner;

		public LoginConfirmListener(mainEntry m)
		{
			owner = m;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The cast holds because this listener is attached to the AlertDialog built in
			// onCreateDialog.
			owner.attemptLogon((AlertDialog)dialog);
		}
	}

	public static class PermissionSettingsListener implements DialogInterface.OnClickListener
	{
		public final mainEntry owner;

		public PermissionSettingsListener(mainEntry m)
		{
			owner = m;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				// Opens the system details screen of this package so permissions can be granted by
				// hand, then finishes the launcher.
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", owner.getPackageName(), null);
				intent.setData(uri);
				owner.startActivity(intent);
				owner.setSubtitleText("mainEntry.requestNeededPermissions(): Permissions denied permanently");
			}
			catch (Exception e)
			{
				owner.logError(e);
			}
		}
	}

	public void finishOrLogoff(int rc, Intent data)
	{
		// Waiting for running scripts must not block the UI thread
		if (Utils.isMainThread())
		{
			new Thread(() -> finishOrLogoff(rc, data), "FinishOrLogoffThread").start();
			return;
		}
		xoneApp myApp = currentApp();
		IXoneApp appData = xoneApp.getAppData();
		try
		{
			Utils.cancelNotification(this);

			// Polls up to 600 times at 100 ms, so at most about 60 seconds, and stops as soon as
			// no script runs.
			if (appData != null)
			{
				// Wait up to one minute for running scripts to end
				for (int i = 0; i < 600; i++)
				{
					if (appData.IsScriptExecute())
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else break;
				}
			}

			// Then it stops delayed and inactivity executors, resets the session, stops services,
			// and cancels loading, finishing LoadAppActivity on the UI thread unless it is already
			// finishing.
			TaskExecutors.shutdownDelayedAndInactivity();

			xoneApp.resetSession();

			AppForegroundService.stopAppService(myApp);
			WatchDogService.cancelWatchDog();

			final Future future = myApp.getLoadAppFuture();
			if (future != null)
			{
				future.cancel(true);

				final LoadAppActivity activity = LoadAppActivity.getInstance();
				if (activity != null)
				{
					runOnUiThread(() ->
					{
						if (activity.isFinishing())
							return;

						activity.finish();
					});
				}
			}
		}
		catch (Exception ignored)
		{
			ignored.printStackTrace();
		}
		finally
		{
			// The result is set only when data is non-null, and finishApp always runs on the UI
			// thread, even after a failure.
			if (data != null)
				setResult(rc, data);
			runOnUiThread(() -> finishApp());
		}
	}

	public void loadDefaultView()
	{
		xoneApp myApp = currentApp();

		// Clears the current menu and shows the tabs from tab 0, then rebuilds and schedules the
		// maintenance jobs.
		myApp.setCurrentMenu(null);
		loadEntryView(0);
		onInitCollections();
		unregisterActions();
	}

	@Override
	public void finishWithResult(int rc, Intent data)
	{
		// Finishes with a result after the logoff step.
		markDeniedAndFinish(false, rc, data);
	}

	@Override
	public void setBackEnabled(boolean arg)
	{
		// true skips the logoff step, false allows it; the result is always RESULT_OK without
		// data.
		markDeniedAndFinish(arg, RESULT_OK, null);
	}

	@Override
	public void closeScreen()
	{
		markDeniedAndFinish(false, RESULT_OK, null);
	}

	/**
	 * Unless skipLogoff is set, logoffIfRequired may take over by opening a logoff collection or
	 * starting the script thread, and then this returns. A failure there is shown in a dialog and
	 * finishing goes on.
	 */
	public void markDeniedAndFinish(boolean skipLogoff, int rc, Intent data)
	{
		if (!skipLogoff)
		{
			try
			{
				if (logoffIfRequired())
					return;
			}
			catch (Exception e)
			{
				logError(e);
			}
		}
		finishOrLogoff(rc, data);
	}

	public void showErrorMessage(String message)
	{
		final AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(
				this, xoneApp.getInstance().getAppTheme());
		builder.setTitle(StringIds.errorTitle);
		builder.setMessage(message);
		// OK on this error dialog runs the login flow again.
		builder.setPositiveButton(StringIds.ok, (dialog, which) -> onRetryLoginOk(dialog, which));

		errorDialog = builder.create();
		errorDialog.show();
		TextView messageView = (TextView)errorDialog.findViewById(android.R.id.message);
		if (messageView != null)
			messageView.setTypeface(getDialogTypeface());
	}

	@Override
	public void setSubtitleText(final String desc)
	{
		// The text becomes the reason in the lifecycle log; callers throughout use this method to
		// close the launcher.
		logLifecycle("finish", desc);
		finish();
	}

	public Typeface getDialogTypeface()
	{
		return androidx.core.content.res.ResourcesCompat.getFont(
				getApplicationContext(),
				ResIdsGroupC.firstId);
	}

	private void sendMenuKey()
	{
		try
		{
			final IXoneApp appData = xoneApp.getAppData();
			if (appData == null || appData.getUserInterface() == null)
				return;

			// The back press is turned into a menu key down and up, sent through an input
			// connection on the content layout; it is skipped while no app UI is set.
			BaseInputConnection connection = new BaseInputConnection(findViewById(ViewIds.contentLayout), true);
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
			KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
			connection.sendKeyEvent(event);
			connection.sendKeyEvent(event2);
		}
		catch (Exception e)
		{
			logError(e);
		}
	}

	// Error dispatch can be handled from many threads
	@Override
	public void showErrorDialog(Throwable thisError, DialogInterface.OnClickListener listener)
	{
		// The stack trace is printed first. On the main thread the dialog is shown at once; from
		// other threads it is posted through ErrorDispatchTask.
		thisError.printStackTrace();

		if (Utils.isMainThread())
		{
			try
			{
				final Dialog dlgErr = showErrorDialog2(thisError, listener);
				dlgErr.show();
				TextView messageView = (TextView)dlgErr.findViewById(android.R.id.message);

				if (messageView != null)
					messageView.setTypeface(getDialogTypeface());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			runOnUiThread(new ErrorDispatchTask(this, thisError, listener));
		}
	}

	@Override
	public void logError(Throwable error)
	{
		// The dialog's OK closes the launcher.
		showErrorDialog(error, (dialog, which) -> onErrorDialogOk(dialog, which));
	}

	/**
	 * Shows the error; its dialog closes the launcher.
	 */
	public void handleError(Exception error)
	{
		logError(error);
	}

	/**
	 * The error dialog of a task was closed: the launcher closes, logging the task as the reason.
	 */
	public void onErrorDialogClosed(String reason)
	{
		setSubtitleText(reason);
	}

	@Override
	public void showMessage(String message)
	{
		showErrorMessage(message);
	}

	public AlertDialog showErrorDialog2(final Throwable thisError, final DialogInterface.OnClickListener listener)
	{
		// No preset message: buildErrorDialog picks it from the error, and the caller shows the
		// dialog.
		return buildErrorDialog(this, thisError, null, listener);
	}

	/**
	 * A non-cancelable login-error dialog whose OK posts the reload message.
	 */
	public final void showMessageDialog(CharSequence message)
	{
		final AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(
				this, currentApp().getAppTheme());

		builder.setTitle(StringIds.loginErrorTitle);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton(StringIds.ok, (dialog, which) -> onLogoffErrorDismissed(dialog, which));

		builder.create().show();
	}

	public final void showLogonFailedDialog()
	{
		AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(
				this, currentApp().getAppTheme());
		builder.setTitle(StringIds.loginErrorTitle);
		builder.setMessage(StringIds.loginFailedMessage);
		builder.setCancelable(false);
		builder.setPositiveButton(StringIds.ok, (dialog, which) -> onLogoffErrorOk(dialog, which));

		builder.create().show();
	}

	public AlertDialog getInfoDialog()
	{
		return infoDialog;
	}

	public void setInfoDialog(AlertDialog alert)
	{
		infoDialog = alert;
	}

	public final ProgressDialog createProgressDialog()
	{
		// A horizontal bar with five steps that cannot be cancelled, kept in progressDialog for
		// getProgressDialog.
		progressDialog = ThemeUtils.createProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setMax(5);
		progressDialog.setMessage(getString(StringIds.progressMessage));
		return progressDialog;
	}

	@Override
	public void hideProgressDialog()
	{
		// Developer builds open the hotswap setup screen and finish instead of showing anything.
		if (Utils.isPlayStoreDeveloper())
		{
			openHotswapActivity();

			setSubtitleText("mainEntry.showNoAppInstalled(): Developer framework, launching hotswap activity");

			return;
		}

		StringBuilder builder = new StringBuilder();
		Intent intent = getIntent();
		// The message names the app when the launch intent carries appname, and uses the generic
		// text otherwise.
		String entryAppName = intent != null ? intent.getStringExtra("appname") : null;

		if (TextUtils.isEmpty(entryAppName))
			builder.append(getString(StringIds.noAppMessage));
		else
			builder.append(String.format(getString(StringIds.noAppMessageFormat), entryAppName));

		Context context = getApplicationContext();

		// The device id is appended when runtime checks do not apply, when READ_PHONE_STATE is
		// granted, or when both the device and the target SDK are at least API 29.
		if (!PermissionsManager.needsRuntimeCheck(context))
		{
			appendDeviceInfo(builder);
		}
		else if (PermissionsManager.isGranted(context, "android.permission.READ_PHONE_STATE")
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(this) >= Build.VERSION_CODES.Q))
		{
			appendDeviceInfo(builder);
		}

		final String theme = xoneApp.getInstance().getAppTheme();
		// Builds the dialog directly on the main thread; other threads post showLoadErrorDialog.
		// OK closes the launcher.
		if (Utils.isMainThread())
		{
			AlertDialog.Builder dlgbuilder = ThemeUtils.createAlertDialogBuilderWithTheme(this, theme);
			dlgbuilder.setMessage(builder);
			dlgbuilder.setCancelable(false);
			dlgbuilder.setPositiveButton(StringIds.ok, (dialog, which) -> onNoAppDialogOk(dialog, which));

			Utils.dismissDialog(infoDialog);
			infoDialog = dlgbuilder.create();
			infoDialog.show();

			final TextView aboutText = (TextView)infoDialog.findViewById(android.R.id.message);
			if (aboutText != null)
			{
				aboutText.setTypeface(getDialogTypeface());
			}
		}
		else
		{
			runOnUiThread(() -> showLoadErrorDialog(theme, builder));
		}
	}

	public final void openHotswapActivity()
	{
		// Found by reflection; when the class is absent nothing opens. NEW_TASK is set because the
		// intent is built on the application context.
		final Class cls = Reflect.loadClass("com.pelvera.android.hotswap.activities.SetupActivity");
		if (cls == null)
			return;

		final Context context = getApplicationContext();
		final Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public final void showLoadErrorDialog(final String theme, final StringBuilder msg)
	{
		// Runs only while the activity is not destroyed, and replaces the current info dialog.
		if (!isActive())
		{
			final AlertDialog.Builder dlgbuilder = ThemeUtils.createAlertDialogBuilderWithTheme(this, theme);
			dlgbuilder.setMessage(msg);
			dlgbuilder.setCancelable(false);
			dlgbuilder.setPositiveButton(StringIds.ok, (dialog, which) -> onNoAppRunnableOk(dialog, which));

			Utils.dismissDialog(getInfoDialog());

			final AlertDialog dlg = dlgbuilder.create();

			setInfoDialog(dlg);

			dlg.show();

			final TextView aboutText = (TextView)dlg.findViewById(android.R.id.message);
			if (aboutText != null)
				aboutText.setTypeface(getDialogTypeface());
		}
	}

	public void sendReloadMessage()
	{
		// Reload message 2016, posted by retries, reloads and failed logins.
		Message msg = handler.obtainMessage();
		msg.what = 2016;

		handler.sendMessage(msg);
	}

	public void showSelectionDialog(int messageType, String title, String message, SoundConfig listener)
	{
		// Dialogs must be built on the main thread, so calls from other threads come back through
		// runShowSelectionDialog on the UI thread.
		if (Utils.isMainThread())
		{
			final MessageBoxDialog msgDialog = getMessageDialog();
			msgDialog.configure(messageType, listener, title, message);
			msgDialog.show();
		}
		else
		{
			this.runOnUiThread(() -> runShowSelectionDialog(messageType, title, message, listener));
		}
	}

	public final void runShowSelectionDialog(int messageType, String title, String message, SoundConfig listener)
	{
		showSelectionDialog(messageType, title, message, listener);
	}

	public MessageBoxDialog getMessageDialog()
	{
		// Each call dismisses the previous box and creates a new one, so at most one is open.
		Utils.dismissDialog(messageDialog);
		messageDialog = new MessageBoxDialog(this);
		return messageDialog;
	}

	public void openReplicaConsole()
	{
		// Opens the replication console in a new task for the current app.
		Intent intent = new Intent(this, ReplicaConsoleActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("appname", this.appName);
		startActivity(intent);
	}

	public final void appendDeviceInfo(StringBuilder builder)
	{
		Context context = getApplicationContext();

		// Appends a blank line, then the label, a space and the device id.
		builder.append("\n\n");
		builder.append(getString(StringIds.deviceInfoLabel));
		builder.append(" ");
		builder.append(Utils.getDeviceId(context));
	}

	/**
	 * Returns the first folder in the app's data directory that holds the main file, minus the
	 * app_ prefix. listFiles gives no fixed order, so with several apps the choice depends on the
	 * file system. null when nothing matches.
	 */
	public final String findAppNameFromDirs()
	{
		File tempfile = getApplicationContext().getFilesDir().getParentFile();
		if (tempfile == null || !tempfile.exists()) return null;

		File[] apps = tempfile.listFiles();

		if (apps == null) return null;

		for (File app : apps)
		{
			if (isAppDirectory(app))
				return stripAppPrefix(app.getName());
		}

		return null;
	}

	public final boolean isAppDirectory(File app)
	{
		if (!app.isDirectory()) return false;

		final String mainFileName = getString(StringIds.mainFileName);
		final File mainFile = new File(app, mainFileName);
		if (!mainFile.exists()) return false;

		return mainFile.isFile();
	}

	public final String stripAppPrefix(String app)
	{
		// "app_demo" gives "demo"; "demo" stays as it is.
		return app.startsWith(APP) ? app.substring(4) : app;
	}

	public final void logLifecycle(final String event, final String reason)
	{
		// Logs only in debuggable builds, for example "mainEntry onCreate event fired. No reason
		// specified."
		if (!Utils.isDebuggable(currentApp())) return;

		final StringBuilder sb = new StringBuilder();
		sb.append("mainEntry");

		if (TextUtils.isEmpty(event))
		{
			sb.append(" unknown event fired.");
		}
		else
		{
			sb.append(' ').append(event).append(" event fired.");
		}

		if (TextUtils.isEmpty(reason))
		{
			sb.append(" No reason specified.");
		}
		else
		{
			sb.append(" Reason: ").append(reason);
		}

		Utils.logMessage("XOneAndroidFramework", sb);
	}

	/**
	 * Builds the error dialog shown for the given error.
	 *
	 * @param ctx           Any parent activity.
	 * @param error         An exception.
	 * @param msg           The message to display.
	 * @param clickListener A click listener for the positive button. Defaults to dismiss dialog.
	 * @return An AlertDialog object.
	 */
	public final AlertDialog buildErrorDialog(Activity ctx, Throwable error, String msg, DialogInterface.OnClickListener clickListener)
	{
		// MessageException shows its message in a non-cancelable dialog; JavaScriptException and
		// ConfigException show their message. Any other error adds the report button and uses its
		// description, with the stack trace as the report title; a null error keeps msg as passed.
		AlertDialog.Builder b = ThemeUtils.createAlertDialogBuilder(ctx);
		boolean showReport = false;
		String title = "";

		if (error instanceof MessageException)
		{
			msg = error.getMessage();
			b.setCancelable(false);
		}
		else if (error instanceof JavaScriptException)
		{
			msg = error.getMessage();
		}
		else if (error instanceof ValidationResult)
		{
			final ValidationResult result = (ValidationResult) error;

			// A successful ValidationResult replaces msg. Otherwise msg stays as passed, and the
			// described error is shown when none is passed. A warning adds the report button.
			if (result.isSuccess() || null == msg)
			{
				msg = Utils.describeException(error);
			}

			showReport = result.isWarning();
		}
		else if (error instanceof ConfigException)
		{
			msg = error.getMessage();
		}
		else
		{
			showReport = true;
			if (error != null)
			{
				msg = Utils.describeException(error);
				title = Utils.stackTraceText(error);
			}
		}

		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(StringIds.errorTitle);
		b.setMessage(msg);
		// Without a listener, OK just dismisses the dialog.
		DialogInterface.OnClickListener positiveListener = clickListener == null
				? ((dialog, which) -> dialog.dismiss())
				: clickListener;
		b.setPositiveButton(StringIds.ok, positiveListener);

		// The report button holds the content view weakly and sends the message and stack trace
		// text.
		if (showReport)
		{
			final Context ctxt = ctx.getApplicationContext();
			final WeakReference ref = new WeakReference(ctx.findViewById(android.R.id.content));
			final String finalMsg = msg;
			final String finalTitle = title;
			b.setNeutralButton(ResourceIds.sendReport, (dialog, which) -> BugReportSender.submit(ctxt, ref, finalMsg, finalTitle));
		}

		// A previous detail dialog is dismissed before the new one replaces it; the new one is
		// returned unshown.
		Utils.dismissDialog(errorDetailDialog);

		errorDetailDialog = b.create();
		errorDetailDialog.setOwnerActivity(ctx);

		return errorDetailDialog;
	}

	public final void sendLoadAppMessage(String appName, boolean isRecovery, boolean isHeadless, Parcelable parcelable, Bundle extra, Intent intent)
	{
		// Message 2025 carries the same bundle keys that startApp reads from the launch extras.
		final Message msg = handler.obtainMessage();
		msg.what = 2025;
		final Bundle data = new Bundle();
		data.putString("appname", appName);
		data.putBoolean("executeOnRecovery", isRecovery);
		data.putBoolean("executeOnMessage", isHeadless);
		data.putParcelable("nfcTag", parcelable);
		data.putBundle("intentBundle", extra);
		data.putParcelable("shareIntent", intent);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Closes the launcher; with skipLogoff set no logoff collection or script runs first.
	 */
	public void exitApp(boolean skipLogoff)
	{
		// Closes the launcher with RESULT_OK and no data.
		markDeniedAndFinish(skipLogoff, RESULT_OK, null);
	}

	/**
	 * The launcher is gone or going: finished or destroyed.
	 */
	public boolean isInactive()
	{
		return destroyed || isFinishing();
	}

	public boolean isClosed()
	{
		return isInactive();
	}

	public boolean isRunning()
	{
		return !isInactive();
	}

	/**
	 * Opens the entry point of the app that was loaded (or the menus when it has none).
	 */
	public void launchEntryPoint()
	{
		// Posted to the UI thread because hasEntryPoint starts the timer and loadDefaultView
		// changes views, so this can be called from any thread.
		runOnUiThread(() ->
		{
			if (hasEntryPoint())
				notifyEntryStart();
			else
				loadDefaultView();
		});
	}

	public void startEntryPoint()
	{
		launchEntryPoint();
	}

	/**
	 * Shows the main screen again, for a user that logged on anew.
	 */
	public void restartEntryPoint()
	{
		sendReloadMessage();
	}

	/**
	 * A screen above the launcher came to the front: the user is active.
	 */
	public void onChildActivityResumed()
	{
		// Refreshes the last-interaction time, as onUserInteraction does, but only while
		// inactivity checks are on.
		if (currentApp().isInactivityCheck())
			currentApp().setLastInteraction(Calendar.getInstance());
	}

	/**
	 * Set while the app is being started again (RestartApp), before the launcher is relaunched.
	 */
	public void setRestarting(boolean value)
	{
		restarting = value;
	}

	public boolean isRestarting()
	{
		return restarting;
	}

	public final void finishApp()
	{
		// Does nothing while already finishing; otherwise it logs the reason and finishes.
		if (isFinishing())
			return;
		setSubtitleText("MainEntry.finishApp()");
	}
}
