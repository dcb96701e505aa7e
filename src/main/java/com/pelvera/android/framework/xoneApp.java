package com.pelvera.android.framework;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.evernote.android.job.JobManager;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneDataObjectView;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.services.XoneGPSService;
import com.pelvera.maps.services.XoneGPSServiceV2;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.config.ExecutionMode;
import app.core.ActivityHost;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ListSource;
import app.core.ResourceLoader;
import app.core.BindingSet;
import app.core.RuntimeObjectRegistry;
import app.core.RuntimeObjectFactory;
import app.crypto.FileCrypto;
import app.image.DrawableHelper;
import app.inactivity.InactivityTimerTask;
import app.job.MaintenanceJob;
import app.menu.GpsServiceVersion;
import app.menu.MenuParentItem;
import app.task2.LoginFailTask;
import app.task2.LoginOkTask;
import app.task3.TaskExecutors;
import app.task3.TaskRunner;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.xml.XmlUtils;
import app.core.XmlNode;
import xone.runtime.android.RestartActivity;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The Application of the framework (android:name in the manifest). It holds the app that is loaded
 * from app_&lt;name&gt;/ under internal storage, the settings read from its mappings, the screens
 * that are open and the session state, and hands out the runtime objects that scripts ask for.
 */
public final class xoneApp
	extends Application
	implements AppContext, ResourceLoader, RuntimeObjectFactory, Application.ActivityLifecycleCallbacks
{
	private static final String LOG_TAG = "XOneAndroidFramework";
	private static final String APP_DIR_PREFIX = "/app_";
	private static final String LIVE_SERVICE_CLASS = "com.pelvera.live.services.CheckServiceStatus";

	public static xoneApp instance;

	// Load and session flags read and written by the launcher and the load screen
	public boolean appLoaded;
	public boolean userLogged;
	public boolean loadFinished;
	public boolean zoom;

	public IXoneApp appData;
	public RuntimeObjectFactory runtimeFactory;

	public String appName;
	public String appPath;
	public boolean useTranslation = true;
	public boolean encryptApp;

	public mainEntry mainEntryActivity;
	public boolean mainEntryRunning;
	public Handler mainHandler;
	public Handler uiHandler;
	public FragmentActivity currentActivity;
	public WeakReference<Activity> startupActivity;
	public final List<Activity> activityStack = new ArrayList<>();
	public Activity resumedActivity;

	public Future loadAppFuture;
	public boolean ready;
	public boolean started;
	public boolean closing;
	public boolean exiting;

	public final List<MenuParentItem> menus = new ArrayList<>();
	public MenuParentItem currentMenu;

	// Settings of the <app> node of the mappings, applied by AppLoader
	public String appTheme;
	public boolean secureWindow;
	public boolean debugSocket = true;
	public String companyColor = "#FFB22C1B";
	public int foreColor = 0xFF000000;
	public String companyExtraColor = "";
	public boolean compatibilityMode;
	public boolean labelWidthFieldSizeCompatibilityMode;
	public boolean scaleFontSize;
	public float fontFactor = 7.0f;
	public String entryPointMode = "edit";
	public boolean deleteCacheMediaOnExit;
	public boolean autoLogon;
	public String appVersion = "1.0";
	public String refreshMode = "manual";
	public String screenOrientation;
	public int resolutionWidth = -1;
	public int resolutionHeight = -1;
	public String loadImageBackground;
	public boolean loadWait = true;
	public GpsServiceVersion gpsServiceVersion = GpsServiceVersion.VERSION_2;
	public boolean useHoneywellScannerIntegration = true;
	public boolean reloadingStyles;

	// Inactivity timeout, in minutes
	public boolean inactivityCheck;
	public int inactivityTime;
	public Calendar lastInteraction = Calendar.getInstance();

	public final Random random = new Random();
	public final Map<Integer, IXoneObject> pushObjects = Collections.synchronizedMap(new HashMap<Integer, IXoneObject>());
	public final Vector notifiedItems = new Vector();
	public boolean messageBoxShown;
	public ListSource locationSource;
	public int memoryLevel;
	public String lastCalledNumber;
	public TaskRunner actionRunner;
	public BindingSet bindings;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		uiHandler = new Handler(Looper.getMainLooper());
		registerActivityLifecycleCallbacks(this);
		// The maintenance jobs of the company (android-job) are made again from their tag
		JobManager.create(this).addJobCreator(tag -> tag.startsWith("maintenanceJob##") ? new MaintenanceJob() : null);
		// JOIN: the runtime-object factory that scripts get their objects from
		runtimeFactory = new RuntimeObjectRegistry(this);
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		memoryLevel = level;
	}

	// ------------------------------------------------------------------------------------------
	// Static access

	public static xoneApp getInstance()
	{
		return instance;
	}

	public static xoneApp get()
	{
		return instance;
	}

	public static xoneApp getCurrent()
	{
		return instance;
	}

	public static xoneApp getApp()
	{
		return instance;
	}

	/**
	 * Null while the Application has not been created yet.
	 */
	public static xoneApp peekInstance()
	{
		return instance;
	}

	public static xoneApp getAppContext()
	{
		return instance;
	}

	public static Context getContext()
	{
		return instance;
	}

	/**
	 * The app that is loaded, or null before createAppData and after closeApp.
	 */
	public static IXoneApp getAppData()
	{
		final xoneApp app = instance;
		return app == null ? null : app.appData;
	}

	public static IXoneApp getCurrentApp()
	{
		return getAppData();
	}

	public static Resources getAppResources()
	{
		return instance.getResources();
	}

	public static NotificationManager getNotificationManager()
	{
		return (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static InputMethodManager getInputMethodManager()
	{
		return (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * The applications installed on the device that declare the meta-data isXOneLive.
	 */
	public static List<ApplicationInfo> getLiveApps()
	{
		final List<ApplicationInfo> result = new ArrayList<>();
		for (final ApplicationInfo info : instance.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA))
			if (info.metaData != null && info.metaData.getBoolean("isXOneLive", false))
				result.add(info);
		return result;
	}

	public static void recordCall(String phoneNumber)
	{
		instance.lastCalledNumber = phoneNumber;
	}

	/**
	 * Ends the session of the user: the runtime objects, pushed objects and menus of the session
	 * are dropped, and the user is no longer logged on.
	 */
	public static void resetSession()
	{
		final xoneApp app = instance;
		if (app == null)
			return;
		app.userLogged = false;
		app.currentMenu = null;
		app.pushObjects.clear();
		app.clearRuntimeObjects();
		app.stopInactivityTimer();
	}

	/**
	 * Closes every screen above the main entry, so the main menu shows again.
	 */
	public static void exitToMenu(boolean fotaPending, boolean skipUserAction)
	{
		final xoneApp app = instance;
		if (app == null)
			return;
		app.runOnUi(app::finishScreens);
	}

	/**
	 * Closes every screen, the main entry included, and then the loaded app.
	 */
	public static void exitApplication(boolean finishScreens, boolean closeApp)
	{
		final xoneApp app = instance;
		if (app == null)
			return;
		app.runOnUi(() ->
		{
			if (finishScreens)
			{
				app.finishScreens();
				final mainEntry entry = app.getMainEntry();
				if (entry != null)
					entry.finish();
			}
			if (closeApp)
				app.closeApp("xoneApp.exitApplication()", false);
		});
	}

	// ------------------------------------------------------------------------------------------
	// The app data and its files

	/**
	 * Makes ready for a new app data: the one that is loaded, if any, is closed first.
	 */
	public void prepareApp()
	{
		if (appData != null)
			closeApp("xoneApp.prepareApp()", false);
		closing = false;
		exiting = false;
		ready = false;
		menus.clear();
		currentMenu = null;
		pushObjects.clear();
	}

	/**
	 * Creates the app data of the app installed in app_&lt;appName&gt;/.
	 */
	public void createAppData(String appName)
	{
		appData = new XoneApplication(this, this, this);
		setAppName(appName);
	}

	/**
	 * Called by the launcher before it loads an app: a new app data is created when there is none.
	 */
	public void initializeState()
	{
		closing = false;
		exiting = false;
		if (appData == null)
			appData = new XoneApplication(this, this, this);
		if (!TextUtils.isEmpty(appName))
			setAppName(appName);
	}

	public IXoneApp getLoadedAppData()
	{
		return appLoaded ? appData : null;
	}

	public void setAppLoaded(boolean loaded)
	{
		appLoaded = loaded;
		loadFinished = loaded;
	}

	/**
	 * Called when the database of the app data is initialized.
	 */
	public void onAppInitialized()
	{
		ready = true;
		started = true;
	}

	/**
	 * Terminates the app data, e.g. when the launcher is destroyed or a task that loaded the app
	 * for itself ends. With restart set, the app is started again.
	 */
	public void closeApp(String reason, boolean restart)
	{
		Utils.logLine(LOG_TAG, "Closing app. Reason: " + reason);
		closing = true;
		try
		{
			stopInactivityTimer();
			final IXoneApp data = appData;
			appData = null;
			if (data != null)
				data.TerminateApp();
		}
		finally
		{
			appLoaded = false;
			userLogged = false;
			loadFinished = false;
			ready = false;
			started = false;
			menus.clear();
			currentMenu = null;
			pushObjects.clear();
			clearRuntimeObjects();
			closing = false;
		}

		if (restart)
			RestartActivity.restartApp(this, appName);
	}

	public boolean isClosing()
	{
		return closing;
	}

	/**
	 * Terminates the connections of the app data to the database, all of them or the ones with
	 * this connection string, so another process can replace the database.
	 */
	public void closeDatabaseConnections(String connectionString)
	{
		if (!(appData instanceof XoneApplication))
			return;
		final Map connections = ((XoneApplication) appData).connections;
		synchronized (connections)
		{
			for (final Object item : connections.values())
			{
				final XoneConnectionData connection = (XoneConnectionData) item;
				if (TextUtils.isEmpty(connectionString) || TextUtils.equals(connectionString, connection.getConnString()))
					connection.Terminate();
			}
		}
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
		this.appPath = getFilesDir().getParent() + APP_DIR_PREFIX + appName + "/";
		final IXoneApp data = appData;
		if (data != null)
		{
			data.setApplicationName(appName);
			data.setAppPath(appPath);
		}
	}

	public String getAppName()
	{
		return appName;
	}

	/**
	 * The folder of the app, app_&lt;name&gt;/ beside the files directory, ending with a separator.
	 */
	public String getAppPath()
	{
		return appPath;
	}

	// The app name and the app path, under the names that XoneGlobalUI passes them by

	public String getLocalPath()
	{
		return appName;
	}

	public String getGlobalPath()
	{
		return appPath;
	}

	public String getBasePath()
	{
		return appName;
	}

	public String getRootDirectory()
	{
		return appPath;
	}

	public String getFilesPath()
	{
		return appPath == null ? null : appPath + "files/";
	}

	public String getAppFilePath(String fileName)
	{
		if (fileName == null)
			return null;
		if (fileName.startsWith("/"))
			return fileName;
		return appPath + (fileName.startsWith("./") ? fileName.substring(2) : fileName);
	}

	public File getFileFromAppPath(String fileName)
	{
		return new File(getAppFilePath(fileName));
	}

	/**
	 * The path of an app file as it is read: ".sec" added when encrypted and the language folder
	 * used when translation is on.
	 */
	public String getLocalizedAppFilePath(String fileName, boolean encrypted)
	{
		return LocalizationUtils.localizeFilePath(this, getAppFilePath(LocalizationUtils.withSecExtension(fileName, encrypted)), useTranslation);
	}

	public boolean fileExists(String fileName, boolean encrypted)
	{
		final File file = new File(getLocalizedAppFilePath(fileName, encrypted));
		return file.exists() && file.isFile();
	}

	/**
	 * Opens an app file, decrypting it when encrypted. Null when the file does not exist.
	 */
	public InputStream openAppFile(String fileName, boolean encrypted)
	{
		final File file = new File(getLocalizedAppFilePath(fileName, encrypted));
		if (!file.isFile())
			return null;
		if (encrypted)
			return FileCrypto.openDecryptedStream(this, file, getEncryptionKey());
		try
		{
			return new FileInputStream(file);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public InputStream openFile(Context context, String fileName)
	{
		return openAppFile(fileName, false);
	}

	public File getMediaFile(String fileName)
	{
		final File dir = new File(getFilesPath());
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, fileName);
	}

	/**
	 * The legacy (before API 23) file key. From API 23 on the files are ciphered with the
	 * AndroidKeyStore key, and the legacy key material is not part of the sources.
	 */
	public byte[] getEncryptionKey()
	{
		return null;
	}

	public boolean isEncrypted()
	{
		return encryptApp;
	}

	public void setEncryptApp(boolean encrypt)
	{
		encryptApp = encrypt;
	}

	public void setUseTranslation(boolean value)
	{
		useTranslation = value;
	}

	public boolean isTranslationEnabled()
	{
		return useTranslation;
	}

	public String getAppLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * An object that a node left as its result is opened by the main entry.
	 */
	public void handleResult(XoneDataObject result)
	{
		final mainEntry entry = getMainEntry();
		if (result == null || entry == null)
			return;
		runOnUi(() -> entry.openObjectActivity(result));
	}

	// ------------------------------------------------------------------------------------------
	// Settings of the <app> node

	public void addMenu(MenuParentItem menu)
	{
		menus.add(menu);
	}

	public void setCurrentMenu(MenuParentItem menu)
	{
		currentMenu = menu;
	}

	/**
	 * The menu of the app wizard for this user: the first one whose user properties all match the
	 * fields of the user, or one that asks for none.
	 */
	public MenuParentItem getUserMenu(IXoneObject user)
	{
		if (currentMenu != null)
			return currentMenu;
		for (final MenuParentItem menu : menus)
		{
			boolean matches = true;
			for (final Pair<String, String> property : menu.getUserProperties())
			{
				if (user == null || !TextUtils.equals(property.second, StringUtils.toStringOrEmpty(user.GetRawStringField(property.first))))
				{
					matches = false;
					break;
				}
			}
			if (matches)
				return currentMenu = menu;
		}
		return null;
	}

	public void setAppTheme(String theme)
	{
		appTheme = theme;
	}

	public String getAppTheme()
	{
		return appTheme;
	}

	public void setSecureWindow(boolean value)
	{
		secureWindow = value;
	}

	public boolean isSecureWindowDefault()
	{
		return secureWindow;
	}

	public String getSecureWindowValue()
	{
		return String.valueOf(secureWindow);
	}

	public void setDebugSocket(boolean value)
	{
		debugSocket = value;
	}

	public void setCompanyColor(String color)
	{
		companyColor = color;
	}

	public void setForeColor(int color)
	{
		foreColor = color;
	}

	public int getBorderColor()
	{
		return foreColor;
	}

	public String getDefaultForeColor()
	{
		return String.format("#%08X", foreColor);
	}

	public int getDefaultToolbarBackground()
	{
		return StringUtils.parseColorOr(companyColor.split(",")[0], 0xFFB22C1B);
	}

	public void setCompanyExtraColor(String color)
	{
		companyExtraColor = color;
	}

	public void setCompatibilityMode(boolean value)
	{
		compatibilityMode = value;
	}

	public void setLabelWidthFieldSizeCompatibilityMode(boolean value)
	{
		labelWidthFieldSizeCompatibilityMode = value;
	}

	public boolean useLegacyStyles()
	{
		return labelWidthFieldSizeCompatibilityMode;
	}

	public void setScaleFontSize(boolean value)
	{
		scaleFontSize = value;
	}

	public boolean getDefaultScaleFontSize()
	{
		return scaleFontSize;
	}

	/**
	 * Changed by script while screens are open: the screens built from now on take new styles.
	 */
	public void setFontScale(Boolean value)
	{
		scaleFontSize = value;
		reloadingStyles = true;
	}

	public void setFontFactor(float factor)
	{
		fontFactor = factor;
	}

	public void applyFontFactor(Float factor)
	{
		fontFactor = factor;
		reloadingStyles = true;
	}

	public boolean isReloadingStyles()
	{
		return reloadingStyles;
	}

	public void setEntryPointMode(String mode)
	{
		entryPointMode = mode;
	}

	public String getEntryPointMode()
	{
		return entryPointMode;
	}

	public void setDeleteCacheMediaOnExit(boolean value)
	{
		deleteCacheMediaOnExit = value;
	}

	public boolean isClearMediaCache()
	{
		return deleteCacheMediaOnExit;
	}

	public void setAutoLogon(boolean value)
	{
		autoLogon = value;
	}

	public boolean isAutoLogon()
	{
		return autoLogon;
	}

	public void setAppVersion(String version)
	{
		appVersion = version;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public String getAppId()
	{
		return appName;
	}

	public void setRefreshMode(String mode)
	{
		refreshMode = mode;
	}

	/**
	 * The refresh-mode of the app: "auto", "fullauto" or "manual" (the default).
	 */
	public ExecutionMode getExecutionMode()
	{
		for (final ExecutionMode mode : ExecutionMode.allModes())
			if (mode.name().equalsIgnoreCase(refreshMode))
				return mode;
		return ExecutionMode.Manual;
	}

	public void setScreenOrientation(String orientation)
	{
		screenOrientation = orientation;
	}

	public String getScreenOrientation()
	{
		return screenOrientation;
	}

	public void setResolution(int width, int height)
	{
		resolutionWidth = width;
		resolutionHeight = height;
	}

	public void setLoadImageBackground(String image)
	{
		loadImageBackground = image;
	}

	public void setLoadWait(boolean value)
	{
		loadWait = value;
	}

	public void setGpsServiceVersion(String version)
	{
		gpsServiceVersion = GpsServiceVersion.fromString(version);
	}

	public GpsServiceVersion getGpsServiceVersion()
	{
		return gpsServiceVersion;
	}

	public void setUseHoneywellScannerIntegration(boolean value)
	{
		useHoneywellScannerIntegration = value;
	}

	public void setReady(boolean value)
	{
		ready = value;
	}

	public void setStarted(boolean value)
	{
		started = value;
	}

	/**
	 * Called when the load task has loaded the app: the inactivity check starts counting from now.
	 */
	public void startApp()
	{
		started = true;
		lastInteraction = Calendar.getInstance();
	}

	public void setExiting(boolean value)
	{
		exiting = value;
	}

	public boolean isExiting()
	{
		return exiting;
	}

	public Future getLoadAppFuture()
	{
		return loadAppFuture;
	}

	public void setLoadAppFuture(Future future)
	{
		loadAppFuture = future;
	}

	public boolean isSilentMode()
	{
		return mainEntryActivity == null || !mainEntryRunning;
	}

	/**
	 * The developer framework (hotswap) gets the files of the app pushed while it runs.
	 */
	@Override
	public boolean isDevelopmentMode()
	{
		return Utils.isPlayStoreDeveloper();
	}

	public boolean isLiveApp()
	{
		try
		{
			final ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData != null && info.metaData.getBoolean("isXOneLive", false);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public boolean isEmbeddedLive()
	{
		return isLiveApp();
	}

	public void startEmbeddedLive(int flags)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(getPackageName(), LIVE_SERVICE_CLASS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
		startActivity(intent);
	}

	/**
	 * Hands over to the Live services of this package when they are built in.
	 */
	public boolean launchLiveIfNeeded(int flags)
	{
		if (!isEmbeddedLive())
			return false;
		startEmbeddedLive(flags);
		return true;
	}

	public void onBootCompleted()
	{
		if (isEmbeddedLive())
			startEmbeddedLive(0);
	}

	public MaintenanceJob createMaintenanceJob(XmlNode action, IXoneCollection owner)
	{
		final String name = XmlUtils.getAttribute(action, "name");
		if (TextUtils.isEmpty(name) || owner == null)
			return null;
		final MaintenanceJob job = new MaintenanceJob();
		job.jobName = name;
		job.collectionName = owner.getName();
		job.reschedule = StringUtils.toBoolean(XmlUtils.getAttribute(action, "reschedule"), false);
		job.showErrors = StringUtils.toBoolean(XmlUtils.getAttribute(action, "show-errors"), false);
		return job;
	}

	public Vector getNotifiedItems()
	{
		return notifiedItems;
	}

	// ------------------------------------------------------------------------------------------
	// Login and session

	/**
	 * Logs on with the user and password that a login collection returned. On success the
	 * "login-ok" node of the login object runs and the entry point opens; on failure its
	 * "login-fail" node runs and the error is shown.
	 */
	public void customLogin(String user, String password, int loginObjectIndex)
	{
		final mainEntry entry = getMainEntry();
		final IXoneApp data = appData;
		if (entry == null || data == null)
			return;

		final String loginCollName = data.getLoginCollectionName(data.GetCurrentVisualConditions());
		final IXoneCollection loginColl = TextUtils.isEmpty(loginCollName) ? null : data.GetCollection(loginCollName);

		IXoneObject logged;
		String message = getString(StringIds.loginFailedMessage);
		try
		{
			logged = data.LogonUser(user, password, getAppLanguage());
		}
		catch (Exception e)
		{
			logged = null;
			if (!TextUtils.isEmpty(e.getMessage()))
				message = e.getMessage();
		}

		if (logged != null)
		{
			Utils.saveLastExecuted(this, user, appName + "##user");
			userLogged = true;
			if (loginColl != null && loginObjectIndex >= 0)
				new LoginOkTask(entry, loginColl, loginObjectIndex).runSeriallyAsyncTask();
			else
				reloadConfig();
		}
		else if (loginColl != null && loginObjectIndex >= 0)
		{
			new LoginFailTask(entry, loginColl, loginObjectIndex, message).runSeriallyAsyncTask();
		}
		else
		{
			entry.showErrorMessage(message);
		}
	}

	/**
	 * A user logged on from a script: the main entry opens the entry point or the default view.
	 */
	@Override
	public void reloadConfig()
	{
		userLogged = true;
		final mainEntry entry = getMainEntry();
		if (entry == null)
			return;
		runOnUi(() ->
		{
			if (entry.hasEntryPoint())
				entry.notifyEntryStart();
			else
				entry.loadDefaultView();
		});
	}

	/**
	 * A script logged the user out: the screens close and the launcher asks for the login again.
	 */
	@Override
	public void onLogout()
	{
		userLogged = false;
		runOnUi(() ->
		{
			finishScreens();
			final mainEntry entry = getMainEntry();
			if (entry != null && !entry.isFinishing())
				entry.sendLoginNoticeMessage(true);
		});
	}

	public void setInactivityActive(boolean value)
	{
		inactivityCheck = value;
	}

	public boolean isInactivityCheck()
	{
		return inactivityCheck;
	}

	public void setInactivityTime(int minutes)
	{
		inactivityTime = minutes;
	}

	public int getInactivityTimeoutMinutes()
	{
		return inactivityTime;
	}

	public void setLastInteraction(Calendar time)
	{
		lastInteraction = time;
	}

	public void setLastActivityTime(Calendar time)
	{
		lastInteraction = time;
	}

	public Calendar getLastInteraction()
	{
		return lastInteraction;
	}

	public void startInactivityTimer()
	{
		lastInteraction = Calendar.getInstance();
		scheduleInactivityTimer(inactivityTime);
	}

	public void scheduleInactivityTimer(int minutes)
	{
		if (minutes <= 0)
			return;
		TaskExecutors.getInactivityExecutor().schedule(new InactivityTimerTask(), minutes, TimeUnit.MINUTES);
	}

	public void stopInactivityTimer()
	{
		if (TaskExecutors.inactivityExecutor != null)
			TaskExecutors.shutdownInactivity();
	}

	/**
	 * The user did nothing for the inactivity time: the screens close with the timeout result and
	 * the main entry asks for the login again.
	 */
	public void handleInactivityTimeout(String reason, boolean restartLogin)
	{
		Utils.logLine(LOG_TAG, "Inactivity timeout. Reason: " + reason);
		userLogged = false;
		runOnUi(() ->
		{
			for (final Activity activity : getScreens())
			{
				activity.setResult(mainEntry.ACTIVITY_INACTIVITY_TIMEOUT);
				activity.finish();
			}
			final mainEntry entry = getMainEntry();
			if (restartLogin && entry != null && !entry.isFinishing())
				entry.sendLoginNoticeMessage(true);
		});
	}

	public Random getRandom()
	{
		return random;
	}

	/**
	 * Keeps an object for the screen that is started with its key as "parentID".
	 */
	public void putPushObject(IXoneObject object, Integer key)
	{
		pushObjects.put(key, object);
	}

	public IXoneObject getObjectById(int key)
	{
		return pushObjects.get(key);
	}

	public void setMessageBoxShown(boolean shown)
	{
		messageBoxShown = shown;
	}

	public boolean isDialogActive()
	{
		return messageBoxShown;
	}

	// ------------------------------------------------------------------------------------------
	// Screens

	public void setMainEntry(mainEntry entry)
	{
		mainEntryActivity = entry;
		mainEntryRunning = entry != null;
	}

	public mainEntry getMainEntry()
	{
		return mainEntryActivity;
	}

	public void setMainEntryRunning(boolean running)
	{
		mainEntryRunning = running;
	}

	/**
	 * The launcher, which takes the messages to load apps and open collections.
	 */
	@Override
	public mainEntry getSettings()
	{
		return mainEntryActivity;
	}

	public ActivityHost getActivityHost()
	{
		return mainEntryActivity;
	}

	public void setMainHandler(Handler handler)
	{
		mainHandler = handler;
	}

	public Handler getMessageHandler()
	{
		return mainHandler;
	}

	public Handler getHandler()
	{
		return mainHandler != null ? mainHandler : uiHandler;
	}

	@Override
	public Handler getMainHandler()
	{
		return getHandler();
	}

	public void setCurrentActivity(FragmentActivity activity)
	{
		currentActivity = activity;
	}

	@Override
	public FragmentActivity getCurrentActivity()
	{
		return currentActivity;
	}

	public Activity getStartupActivity()
	{
		return startupActivity == null ? null : startupActivity.get();
	}

	public Activity getTopActivity()
	{
		synchronized (activityStack)
		{
			return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
		}
	}

	public Activity getForegroundActivity()
	{
		return resumedActivity;
	}

	public boolean isAppInForeground()
	{
		return resumedActivity != null;
	}

	public boolean isInForegroundState()
	{
		return isAppInForeground();
	}

	public boolean isInBackgroundState()
	{
		return !isAppInForeground();
	}

	/**
	 * The topmost open screen that hosts app objects.
	 */
	public Activity getTopScreen()
	{
		final List<ActivityHost2> screens = getScreenStack();
		return screens.isEmpty() ? null : (Activity) screens.get(screens.size() - 1);
	}

	public List<ActivityHost2> getScreenStack()
	{
		final List<ActivityHost2> result = new ArrayList<>();
		synchronized (activityStack)
		{
			for (final Activity activity : activityStack)
				if (activity instanceof ActivityHost2 && !activity.isFinishing())
					result.add((ActivityHost2) activity);
		}
		return result;
	}

	/**
	 * The topmost open edit or list screen.
	 */
	public XoneBaseActivity getLastEditView()
	{
		synchronized (activityStack)
		{
			for (int i = activityStack.size() - 1; i >= 0; i--)
				if (activityStack.get(i) instanceof XoneBaseActivity && !activityStack.get(i).isFinishing())
					return (XoneBaseActivity) activityStack.get(i);
		}
		return null;
	}

	/**
	 * The edit or list screen that is on screen now, if any.
	 */
	public XoneBaseActivity getVisibleEditView()
	{
		return resumedActivity instanceof XoneBaseActivity ? (XoneBaseActivity) resumedActivity : null;
	}

	/**
	 * The topmost screen that shows this object.
	 */
	@Override
	public ActivityHost2 getControllerFor(IXoneObject object)
	{
		final List<ActivityHost2> screens = getScreenStack();
		for (int i = screens.size() - 1; i >= 0; i--)
			if (object != null && screens.get(i).getDataObject() == object)
				return screens.get(i);
		return null;
	}

	/**
	 * The view of an open screen that shows this object inside it.
	 */
	public View getViewFor(IXoneObject object)
	{
		synchronized (activityStack)
		{
			for (int i = activityStack.size() - 1; i >= 0; i--)
			{
				final View found = findObjectView(activityStack.get(i).getWindow().getDecorView(), object);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View findObjectView(View view, IXoneObject object)
	{
		if (view instanceof XOneDataObjectView && ((XOneDataObjectView) view).getParentObject() == object)
			return view;
		if (view instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				final View found = findObjectView(group.getChildAt(i), object);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The screens above the main entry, the topmost last.
	 */
	public List<Activity> getScreens()
	{
		final List<Activity> result = new ArrayList<>();
		synchronized (activityStack)
		{
			for (final Activity activity : activityStack)
				if (!(activity instanceof mainEntry))
					result.add(activity);
		}
		return result;
	}

	public void finishScreens()
	{
		final List<Activity> screens = getScreens();
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).finish();
	}

	public void runOnUi(Runnable action)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			action.run();
		else
			uiHandler.post(action);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		synchronized (activityStack)
		{
			activityStack.add(activity);
		}
		if (getStartupActivity() == null)
			startupActivity = new WeakReference<>(activity);
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		resumedActivity = activity;
		reloadingStyles = false;
		if (activity instanceof ActivityHost2)
			currentActivity = (FragmentActivity) activity;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (resumedActivity == activity)
			resumedActivity = null;
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		synchronized (activityStack)
		{
			activityStack.remove(activity);
		}
		if (currentActivity == activity)
			currentActivity = null;
		if (getStartupActivity() == activity)
			startupActivity = null;
	}

	// ------------------------------------------------------------------------------------------
	// Message boxes, shown on the screen on top

	/**
	 * Shows a message box with the options of MessageBoxDialog (0 OK, 1 OK/Cancel, 3 Yes/No/Cancel,
	 * 4 Yes/No, 10 input). The button pressed goes to the user interface object of the app.
	 */
	public void showMessageBox(int options, String title, String message, String sound, String vibrate, int repeat)
	{
		final Activity top = getTopActivity();
		if (top == null)
			return;
		runOnUi(() -> XoneBaseActivity.createMessageBoxDialog(top, options, title, message, sound, vibrate, repeat).show());
	}

	public void showPinDialog(int options, String title, String message, String sound, String vibrate, int repeat)
	{
		showMessageBox(options, title, message, sound, vibrate, repeat);
	}

	/**
	 * Shows the object in a dialog of the screen on top.
	 */
	public void showObjectMessageBox(IXoneObject object, String message, String buttonText, String title)
	{
		final Activity top = getTopActivity();
		if (top instanceof XoneBaseActivity)
			runOnUi(() -> ((XoneBaseActivity) top).showCustomDialogForObject(object));
		else
			showMessageBox(0, title, message, null, null, 0);
	}

	// ------------------------------------------------------------------------------------------
	// Barcode scanner on the screen on top

	public boolean startScannerWithCallback(String mode, Object callback, JSONObject options)
	{
		final XoneBaseActivity activity = getLastEditView();
		if (activity == null)
			return false;
		activity.startBarcodeScanner(mode, callback, options);
		return true;
	}

	public boolean startScannerForProperty(String propName, String scanType, JSONObject options)
	{
		final XoneBaseActivity activity = getLastEditView();
		if (activity == null)
			return false;
		activity.setBarcodePropName(propName);
		activity.startBarcodeScanner(scanType, null, options);
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// GPS: XoneGPSService (v1) or XoneGPSServiceV2, after the gps-service-version of the app

	/**
	 * StartGPS(provider, minimum time in ms, minimum distance in meters).
	 */
	public void startGps(String provider, long minTime, int minDistance)
	{
		if (gpsServiceVersion == GpsServiceVersion.VERSION_1)
		{
			final Intent intent = new Intent(this, XoneGPSService.class);
			intent.putExtra("meters_distance_range", minDistance);
			intent.putExtra("time_between_updates", (int) minTime);
			startService(intent);
		}
		else
			startGpsWithParams(null, minTime, 0);
	}

	/**
	 * StartGPS with an object of options: provider, interval (ms) and distance (meters).
	 */
	public void startGpsFromOptions(NativeObject options)
	{
		startGps(StringUtils.toStringOrEmpty(options.get("provider")),
				optionNumber(options, "interval", 30000L),
				(int) optionNumber(options, "distance", 0));
	}

	public void startGpsLegacy()
	{
		startService(new Intent(this, XoneGPSService.class));
	}

	/**
	 * StartGPSV2(callback node, interval in ms, mode: 0 high accuracy).
	 */
	public void startGpsWithParams(String callbackNode, long interval, int mode)
	{
		final Intent intent = new Intent(this, XoneGPSServiceV2.class);
		intent.putExtra("callback_nodename", TextUtils.isEmpty(callbackNode) ? null : callbackNode);
		intent.putExtra("gps_interval", interval);
		intent.putExtra("gps_flag", mode);
		startService(intent);
	}

	/**
	 * StartGPSV2 with an object of options: callback, interval (ms) and mode.
	 */
	public void startGpsWithScript(NativeObject options)
	{
		startGpsWithParams(StringUtils.toStringOrEmpty(options.get("callback")),
				optionNumber(options, "interval", 30000L),
				(int) optionNumber(options, "mode", 0));
	}

	private static long optionNumber(NativeObject options, String key, long defaultValue)
	{
		final Object value = options.get(key);
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	public boolean stopGpsTracking()
	{
		final boolean v1 = stopGpsLegacy();
		final boolean v2 = stopGpsLegacyV2();
		return v1 || v2;
	}

	public boolean stopGpsLegacy()
	{
		return stopService(new Intent(this, XoneGPSService.class));
	}

	public boolean stopGpsLegacyV2()
	{
		return stopService(new Intent(this, XoneGPSServiceV2.class));
	}

	// ------------------------------------------------------------------------------------------
	// Sizes: the display of the device

	public int getScreenWidth()
	{
		return displayMetrics().widthPixels;
	}

	public int getScreenHeight()
	{
		return displayMetrics().heightPixels;
	}

	public int getBaseWidth()
	{
		return getScreenWidth();
	}

	public int getBaseHeight()
	{
		return getScreenHeight();
	}

	public int getMaxScreenWidth()
	{
		return getScreenWidth();
	}

	public int getMaxScreenHeight()
	{
		return getScreenHeight();
	}

	public int getViewWidth()
	{
		return getScreenWidth();
	}

	public int getViewHeight()
	{
		return getScreenHeight();
	}

	private DisplayMetrics displayMetrics()
	{
		return getResources().getDisplayMetrics();
	}

	// ------------------------------------------------------------------------------------------
	// Runtime objects of the scripts

	/**
	 * A new object of the name on every call.
	 */
	@Override
	public Object createObject(String name)
	{
		return runtimeFactory == null ? null : runtimeFactory.createObject(name);
	}

	/**
	 * One object for each name while the app is loaded.
	 */
	@Override
	public Object findObject(String name)
	{
		return runtimeFactory == null ? null : runtimeFactory.findObject(name);
	}

	public IRuntimeObject getRuntimeObject(String name)
	{
		return createRuntimeObject(name);
	}

	@Override
	public IRuntimeObject findRuntimeObject(String name)
	{
		return createRuntimeObject(name);
	}

	/**
	 * The objects kept for the names are dropped: the next script that asks gets new ones.
	 */
	public void clearRuntimeObjects()
	{
		if (runtimeFactory instanceof RuntimeObjectRegistry)
			((RuntimeObjectRegistry) runtimeFactory).objects.clear();
	}

	@Override
	public IRuntimeObject createRuntimeObject(String name)
	{
		return runtimeFactory == null ? null : runtimeFactory.createRuntimeObject(name);
	}

	@Override
	public IRuntimeObject invokeRuntime(Object[] args)
	{
		return runtimeFactory == null ? null : runtimeFactory.invokeRuntime(args);
	}

	@Override
	public IRuntimeObject getRuntimeObjectByName(String name)
	{
		return runtimeFactory == null ? null : runtimeFactory.getRuntimeObjectByName(name);
	}

	// ------------------------------------------------------------------------------------------
	// Drawables of the app

	/**
	 * A drawable from a file of the app, at the given size, or the fallback resource.
	 */
	@Override
	public Drawable loadIcon(Context context, String path, int fallbackId, int width, int height)
	{
		return DrawableHelper.loadImageDrawable(context, appPath, path, fallbackId, width, height, 1);
	}

	@Override
	public Drawable loadDrawable(String path, int fallbackId)
	{
		return DrawableHelper.loadImageDrawable(this, appPath, path, fallbackId, 0, 0, 1);
	}

	public Drawable loadDrawable(Context context, String path, int fallbackId, int width, int height)
	{
		return DrawableHelper.loadImageDrawable(context, appPath, path, fallbackId, width, height, 1);
	}

	/**
	 * A drawable from a path that is absolute, or else an icon name of the app.
	 */
	@Override
	public Drawable loadStyledDrawable(String path, int fallbackId, int width, int height, boolean absolutePath)
	{
		final String resolved = absolutePath ? path : Utils.getIconPath(appName, appPath, path);
		return DrawableHelper.loadImageDrawable(this, appPath, resolved, fallbackId, width, height, 1);
	}

	// ------------------------------------------------------------------------------------------
	// ResourceLoader

	@Override
	public InputStream openStream(String name, boolean encrypted)
	{
		return openAppFile(name, encrypted);
	}

	/**
	 * The full path of an app file, as openStream reads it.
	 */
	@Override
	public String readText(String name, boolean encrypted)
	{
		return getLocalizedAppFilePath(name, encrypted);
	}

	// ------------------------------------------------------------------------------------------
	// AppContext, whose member names differ from the ones above for the same things

	@Override
	public void setKeepAlive(boolean exiting)
	{
		setExiting(exiting);
	}

	/**
	 * Gives the app data its user interface object.
	 */
	@Override
	public void recreateActivity()
	{
		final IXoneApp data = appData;
		if (data != null)
			data.setUserInterface(new XoneGlobalUI());
	}

	@Override
	public ExecutionMode getDataStore()
	{
		return getExecutionMode();
	}

	@Override
	public boolean isFeatureEnabled(String fileName, boolean encrypted)
	{
		return fileExists(fileName, encrypted);
	}

	/**
	 * Stops the GPS.
	 */
	@Override
	public boolean isPaused()
	{
		return stopGpsTracking();
	}

	@Override
	public IXoneApp getXoneApp()
	{
		return appData;
	}

	/**
	 * The second colour of the gradients (companyextracolor).
	 */
	@Override
	public String getInstanceId()
	{
		return companyExtraColor;
	}

	/**
	 * The default of scale-fontsize.
	 */
	@Override
	public boolean isDebugMode()
	{
		return scaleFontSize;
	}

	/**
	 * Whether app files are read from the language folders.
	 */
	@Override
	public boolean isOnline()
	{
		return useTranslation;
	}

	@Override
	public void setBusy(boolean encrypt)
	{
		setEncryptApp(encrypt);
	}

	@Override
	public void writeFile(String appName) throws IOException
	{
		createAppData(appName);
	}

	/**
	 * The app path.
	 */
	@Override
	public String getLanguage()
	{
		return appPath;
	}

	/**
	 * The reference width of sizes.
	 */
	@Override
	public int getVersionCode()
	{
		return getBaseWidth();
	}

	@Override
	public void resetState()
	{
		prepareApp();
	}

	/**
	 * The app name.
	 */
	@Override
	public String getVersionName()
	{
		return appName;
	}

	@Override
	public String resolvePath(String fileName)
	{
		return getAppFilePath(fileName);
	}

	@Override
	public void setDataObject(IXoneObject object)
	{
		if (object instanceof XoneDataObject)
			handleResult((XoneDataObject) object);
	}

	/**
	 * The GPS service that is running registers itself as the source of locations.
	 */
	@Override
	public void setCallback(ListSource source)
	{
		locationSource = source;
	}

	/**
	 * No code of the framework gives the application a task runner or a set of bindings: these
	 * stay null, as the hotswap command of FrameworkPushService finds them.
	 */
	@Override
	public TaskRunner getActionRunner()
	{
		return actionRunner;
	}

	@Override
	public TaskRunner getStorage()
	{
		return actionRunner;
	}

	@Override
	public BindingSet getBindings()
	{
		return bindings;
	}

	@Override
	public ListSource getStateStore()
	{
		return locationSource;
	}

	@Override
	public void setDirty(boolean loaded)
	{
		setAppLoaded(loaded);
	}

	@Override
	public void restartApp()
	{
		onAppInitialized();
	}

	/**
	 * The screen on top.
	 */
	@Override
	public FragmentActivity getFragmentManager()
	{
		return currentActivity;
	}

	/**
	 * A new id for a view.
	 */
	@Override
	public int getId()
	{
		return View.generateViewId();
	}

	@Override
	public void clearState()
	{
		pushObjects.clear();
		notifiedItems.clear();
	}

	/**
	 * The gradient colours of the company (companycolor).
	 */
	@Override
	public String getPageTitle()
	{
		return companyColor;
	}

	/**
	 * The reference height of sizes.
	 */
	@Override
	public int getStackSize()
	{
		return getBaseHeight();
	}

	/**
	 * A file of the app files folder.
	 */
	@Override
	public File getFile(String name)
	{
		return new File(Utils.resolveFilePath(this, appName, appPath, name, false, 1));
	}

	/**
	 * The android-font-factor of the app.
	 */
	@Override
	public float getScaleFactor()
	{
		return fontFactor;
	}

	/**
	 * The fore colour of the app.
	 */
	@Override
	public int getTaskId()
	{
		return foreColor;
	}

	@Override
	public void setScreenOn(boolean useTranslation)
	{
		setUseTranslation(useTranslation);
	}

	@Override
	public InputStream openResource(Context context, String fileName)
	{
		return openFile(context, fileName);
	}

	@Override
	public void setStatus(String reason, boolean restart)
	{
		closeApp(reason, restart);
	}

	/**
	 * The last memory trim level.
	 */
	@Override
	public int getSessionId()
	{
		return memoryLevel;
	}

	/**
	 * The app theme.
	 */
	@Override
	public String getSavedState()
	{
		return appTheme;
	}

	/**
	 * Started from the application context, the screen opens in a new task.
	 */
	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * The compatibility-mode of the app.
	 */
	@Override
	public boolean isLoaded()
	{
		return compatibilityMode;
	}

	/**
	 * Whether a network connection is up.
	 */
	@Override
	public boolean isTablet()
	{
		final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Styles are being taken again.
	 */
	@Override
	public boolean isDestroyed()
	{
		return reloadingStyles;
	}

	/**
	 * Whether the toolbars are white rather than in the company colours.
	 */
	@Override
	public boolean isVisibleNow()
	{
		return TextUtils.isEmpty(companyColor);
	}

	/**
	 * Starts the GPS: provider, interval (ms), minimum distance.
	 */
	@Override
	public void logEvent(String provider, long interval, int minDistance)
	{
		startGps(provider, interval, minDistance);
	}
}
