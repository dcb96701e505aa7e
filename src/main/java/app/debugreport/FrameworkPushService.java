/*
 * Receives push message intents, works out each one's source from its extras and hands it to a
 * matching handler. The handlers cover remote debug-report commands, a path for debuggable builds
 * only, replication server pushes, and push-server notifications. A push-server message can show a
 * notification whose tap sends the original intent on through an activity or a broadcast. It then
 * queues work on a serial background executor that starts the app's data model if needed, logs in
 * the last user and runs the current company's "onpushreceived" node with the extras. All handlers
 * share the application context kept at construction, which getAppContext casts to AppContext.
 */
package app.debugreport;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.push.PushNotificationActivity;
import com.pelvera.android.push.PushNotificationReceiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.BundleUtils;
import app.util.IniFile;
import app.util.IntentUtils;
import app.util.LocalizationUtils;

import app.error.Reflect;
import app.error.ResIdsGroupB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


import app.core.ErrorReporter;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.SqlError;
import app.core.ResetResult;

import app.backup.BugReportSender;
import app.backup.DatabaseUploadTask;
import app.backup.ReplicaUploadTask;

import androidx.core.app.NotificationCompat;

import app.audit.AuditLog;
import app.state.AppState;
import app.res.HotswapStrings;

public final class FrameworkPushService {

    /**
     * Always the application context, never the caller's, so holding it keeps no activity alive;
     * getAppContext relies on it being the AppContext application object.
     */
    public final Context context;

    public FrameworkPushService(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context object cannot be null");
        }

        // A null context is rejected above because this call would otherwise fail with a bare
        // NullPointerException.
        this.context = context.getApplicationContext();
    }

    /**
     * Empty or null messages are dropped, so callers can pass optional text without checking it
     * first.
     */
    public static void logMessage(CharSequence message) {

        if (TextUtils.isEmpty(message)) {
            return;
        }

        Utils.logMessage("FrameworkPushService", message);
    }

    /**
     * Returns the "source" extra when present; otherwise "gcm" if a "message_type" extra is set,
     * else an empty string. For example, extras holding only message_type give "gcm", while extras
     * holding neither key give "", which handlePushIntent sends to showDefaultPushNotification.
     */
    public static String getPushSource(Bundle extras) {

        String source = BundleUtils.getStringOrDefault(extras, "source", "");

        if (TextUtils.isEmpty(source)) {

            String messageType = BundleUtils.getStringOrDefault(extras, "message_type", "");

            // without a source, any message type is taken as a GCM push
            source = TextUtils.isEmpty(messageType)
                    ? messageType
                    : "gcm"
            ;
        }

        return source;
    }

    /**
     * True only on API 29 and later when the overlay permission is not granted;
     * createPushPendingIntent uses this to choose between an activity PendingIntent and a
     * broadcast PendingIntent.
     */
    public final boolean needsNotificationTrampolineFix() {

        // from Android 10 on, notification clicks go through an activity unless overlays are allowed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            logMessage("Android < 10, no notification trampoline fix needed");

            return false;
        }

        boolean canDrawOverlays = Settings.canDrawOverlays(context);

        boolean useTrampolineFix = !canDrawOverlays;

        logMessage(!canDrawOverlays
                ? "Using notification trampoline fix"
                : "Notification trampoline fix not needed, overlay permission is granted")
                ;

        return useTrampolineFix;

    }

    /**
     * Reads the "isXOneLive" boolean from this package's own manifest metadata, defaulting to
     * false; the name-not-found case for its own package is rethrown unchecked.
     */
    public final boolean isXOneLiveApp() {

        try {

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            return BundleUtils.getBoolean(ai.metaData, "isXOneLive", false);

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the serial executor queued by handleNotificationPush and only forwards to
     * processPushMessage.
     */
    public final void onPushReceivedForApp(String appName, Bundle bundle) {
        processPushMessage(appName, bundle);
    }

    /**
     * Ignores a null intent. Logs the intent on debuggable builds, logs send time and priority,
     * then routes on the result of getPushSource: an empty source shows the default notification
     * and unknown sources are only logged. Any exception, including a missing extras bundle, is
     * reported to the current activity when it is an ActivityHost2, and otherwise printed.
     */
    public void handlePushIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {

            boolean isDebuggable = Utils.isDebuggable(context);

            if (isDebuggable) {

                IntentUtils.logIntent("FrameworkPushService", intent);
            }

            Bundle extras = intent.getExtras();

            if (extras == null) {

                // Thrown on purpose so the catch block below reports a missing extras bundle the
                // same way as any other failure.
                throw new NullPointerException("Push notification error, no extras received on intent");
            }

            logSentTime(extras);
            logOriginalPriority(extras);

            final String source = getPushSource(extras);

            if (TextUtils.isEmpty(source)) {
                showDefaultPushNotification(intent);
                return;
            }

            switch (source) {
                case "cloud":
                    doCloudPush(intent);
                    break;
                case "cloudstudio":
                    doCloudStudioPush(intent);
                    break;
                case "replicator_server":
                    doReplicatorPush(intent);
                    break;
                case "push_server":
                    handleNotificationPush(intent);
                    break;
                case "gcm":
                    logMessage("Push notification received from GCM. Ignoring.");
                    break;
                default:
                    logMessage("Unknown source " + source + ", ignoring push message.");
                    break;
            }

        } catch (Exception e) {

            // getFragmentManager returns the current FragmentActivity here, which may be null or
            // of another type, hence the instanceof test.
            FragmentActivity currentActivity = getAppContext().getFragmentManager();
            ErrorReporter host = currentActivity instanceof ActivityHost2 ? (ActivityHost2) currentActivity : null;

            if (host != null) {

                host.logError(e);

            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the named app's database through DatabaseUploadTask without blocking the caller.
     */
    public final void startTask(String appName) {

        AppContext appContext = getAppContext();
        DatabaseUploadTask task = new DatabaseUploadTask((Context) appContext, appName, false);

        task.runAsync();
    }

    /**
     * Sends a bug report through BugReportSender, passing the current activity's content view when
     * there is one; with no current activity the view stays null.
     */
    public final void showContentDialog() {

        AppContext appContext = getAppContext();

        View view = null;

        // The current activity is cast straight to ActivityHost2 here, unlike in handlePushIntent
        // and executeOnPushReceivedNode, which test with instanceof first.
        ActivityHost2 host = (ActivityHost2) appContext.getFragmentManager();

        if (host != null) {

            Activity activity = (Activity) host;
            view = activity.findViewById(android.R.id.content);
        }

        BugReportSender sender = new BugReportSender(appContext, view, null, null, false);
        sender.start();
    }

    /**
     * Uploads the fixed file name "debug.db" through ReplicaUploadTask in the background.
     */
    public final void exportDebugDb() {

        AppContext appContext = getAppContext();

        // send to replica
        ReplicaUploadTask task = new ReplicaUploadTask((Context) appContext, "debug.db", false);
        task.runAsync();
    }

    /**
     * Same as exportDebugDb but for "files.db".
     */
    public final void exportFilesDb() {

        AppContext appContext = getAppContext();

        // send to replica
        ReplicaUploadTask task = new ReplicaUploadTask((Context) appContext, "files.db", false);
        task.runAsync();
    }

    /**
     * Turns the audit log on or off for the whole app context; applyPushCommand calls it for both
     * enable and disable commands.
     */
    public final void setDebugEnabled(boolean enabled) {

        AppContext appContext = getAppContext();

        AuditLog.setEnabled((Context) appContext, enabled);
    }

    /**
     * Creates the channel first, then builds an auto-cancelling notification. A non-empty ticker
     * is used as the ticker, the content text and the expanded big text. Empty title or ticker
     * values are skipped, and a null intent leaves the notification with no tap action. Posting
     * again with the same notificationId replaces the earlier notification, which is why the
     * replicator and default paths share one id.
     */
    public final void showNotification(int notificationId, String title, String ticker, PendingIntent intent) {

        ensureNotificationChannel();

        final int LED_LIGHT_ON = 1000;
        final int LED_LIGHT_OFF = 1000;
        final int LED_COLOR = 1000;

        NotificationManager notificationManager = getNotificationManager();

        // The channel id must match the one created in ensureNotificationChannel, or the
        // notification is not shown on API 26 and later.
        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new NotificationCompat.Builder(context, "FrameworkPushIntentServiceChannel")
                : new NotificationCompat.Builder(context);

        builder.setLights(LED_COLOR, LED_LIGHT_ON, LED_LIGHT_OFF);
        builder.setSmallIcon(ResIdsGroupB.smallNotificationIcon);
        builder.setAutoCancel(true);

        if (intent != null) {
            builder.setContentIntent(intent);
        }

        if (!TextUtils.isEmpty(ticker)) {

            builder.setTicker(ticker);
            builder.setContentText(ticker);

            NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle().bigText(ticker);
            builder.setStyle(big);
        }

        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        builder.setPriority(3);

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * If this package is itself flagged in its metadata, the service class inside it is started.
     * Otherwise every flagged installed package gets the service started by name. A
     * SecurityException from one package is logged and skipped, so one refusal does not stop the
     * rest.
     */
    public final void launchLiveApps() {

        if (isXOneLiveApp()) {
            launchEmbeddedXOneLive();
        } else {

            List<String> liveApps = getXOneLiveApps();

            if (liveApps.isEmpty()) {
                logMessage("No XOneLive apps found to be launched by this push message. Nothing to do");
                return;
            }

            for (String appName : liveApps) {

                try {

                    launchXOneLiveOnApp(appName);

                } catch (SecurityException se) {

                    logMessage("No permission to launch XOneLive on app " + appName + ". Skipping");
                }
            }
        }
    }

    public final void launchEmbeddedXOneLive() {

        // The class is looked up by name at runtime; a null result means it is not in this build
        // and the launch is abandoned after logging.
        Class classLiveService = Reflect.loadClass("com.pelvera.live.services.LiveUpdateService");

        if (classLiveService == null) {
            Utils.logLine("FrameworkPushService", "Error in launchEmbeddedXOneLive(), cannot find LiveUpdateService class");
            return;
        }

        Utils.startLiveService(context, classLiveService, false, "FrameworkPushService");
    }

    /**
     * Starts the named service inside another package; callers must be ready for
     * SecurityException, as launchLiveApps is.
     */
    public final void launchXOneLiveOnApp(String appName) {

        Utils.startServiceByName(context, appName, "com.pelvera.live.services.LiveUpdateService", false, "FrameworkPushService");
    }

    /**
     * Does nothing before API 26. Creating a channel whose id already exists does not fail, so
     * calling this before every notification is allowed; on repeat calls the platform keeps the
     * existing importance.
     */
    public final void ensureNotificationChannel() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                "FrameworkPushIntentServiceChannel",
                "XOne Android Framework",
                NotificationManager.IMPORTANCE_HIGH
        );

        channel.setDescription("General notifications channel");

        NotificationManager mNotificationManager = getNotificationManager();

        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Failure is only logged, so a push command to delete the database never throws back to the
     * dispatcher.
     */
    public final void deleteReplicaDebugDb() {

        AppContext appContext = getAppContext();
        boolean success = AuditLog.deleteReplicaDebugDatabase((Context) appContext);

        if (!success) {
            Utils.logLine("XOneAndroidFramework", "Cannot delete replica debug database from push command");
        }
    }

    /**
     * Null intents or extras are logged and ignored. Otherwise the extras are parsed into a list
     * of DebugReportConfig commands and each one is applied in order.
     */
    public final void doCloudPush(Intent intent) {

        if (intent == null) {
            logMessage("doCloudPush(): Empty intent, ignoring push notification.");
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            logMessage("doCloudPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }

        List<DebugReportConfig> joins = DebugReportConfig.createForBundle(context, extras);

        for (DebugReportConfig join : joins) {
            applyPushCommand(join);
        }
    }

    /**
     * Each flag runs its own action, and "send all" forces both the log report and the database
     * upload on. The steps run in a fixed order: enable runs before disable, so a command with
     * both flags set ends with the audit log disabled. The database upload is skipped when the
     * command has no app name, and the scheme id file is deleted quietly when asked.
     */
    public final void applyPushCommand(DebugReportConfig command) {

        String appName = command.getAppName();

        boolean sendAllDebugInfo = command.isSendAllDebugInfo();
        boolean sendDebugLog = command.isSendLog();
        boolean sendDb = command.isSendDatabase();
        boolean sendFiles = command.isSendReplicaFilesDatabase();
        boolean enableReplicaDebugDb = command.isEnableReplicaDebugDatabase();
        boolean disableReplicaDebugDb = command.isDisableReplicaDebugDatabase();
        boolean debugDb = command.isSendReplicaDebugDatabase();
        boolean deleteReplicaDebugDb = command.isDeleteReplicaDebugDatabase();
        boolean deleteSchemeId = command.isDeleteAppSchemeIdFile();

        if (sendAllDebugInfo) {
            sendDebugLog = true;
            sendDb = true;
        }

        if (sendDebugLog) {
            showContentDialog();
        }

        if (sendDb && !TextUtils.isEmpty(appName)) {
            startTask(appName);
        }

        if (sendFiles) {
            exportFilesDb();
        }

        if (enableReplicaDebugDb) {
            setDebugEnabled(true);
        }

        if (disableReplicaDebugDb) {
            setDebugEnabled(false);
        }

        if (debugDb) {
            exportDebugDb();
        }

        if (deleteReplicaDebugDb) {
            deleteReplicaDebugDb();
        }

        if (deleteSchemeId) {

            File file = getSchemeIdFile();
            Utils.deleteFileQuiet(file);
        }
    }

    /**
     * Acts only on debuggable builds and needs an extras bundle. A "start_hotswap_server" flag
     * only shows a toast and stops there, and a missing "command_json_string" ends the method
     * silently. Otherwise the framework state is reset before the bindings are read.
     */
    public final void doCloudStudioPush(Intent intent) {

        if (!Utils.isDebuggable(context)) {

            logMessage("doCloudStudioPush(): Push message received, but this is not a debuggable build. Ignoring push notification.");
            return;
        }

        AppContext appContext = getAppContext();

        Bundle extras = intent.getExtras();

        if (extras == null) {

            logMessage("doCloudStudioPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }

        boolean showLibrary = BundleUtils.getBoolean(extras, "start_hotswap_server", false);

        if (showLibrary) {

            Utils.showToastShort(context, HotswapStrings.serverStartMessage);
            return;
        }

        String json = BundleUtils.getString(extras, "command_json_string");

        if (json == null) {
            return;
        }

        resetFramework();

        appContext.getBindings();

        // this path always ends in a NullPointerException
        throw null;
    }

    /**
     * Takes the text from "message", falling back to "notification_message", and requires a
     * "database_id". findAppForDatabase gives null when no installed app matches, which stops
     * here, and an empty string when the app turned notifications off. Once an app matches, the
     * replicator is started whether or not a notification was shown.
     */
    public final void doReplicatorPush(Intent intent) {

        String message;
        String db_id;

        Bundle extras = intent.getExtras();

        message = BundleUtils.getString(extras, "message");

        if (TextUtils.isEmpty(message)) {
            message = BundleUtils.getString(extras, "notification_message");
        }

        db_id = BundleUtils.getString(extras, "database_id");

        if (TextUtils.isEmpty(db_id)) {

            logMessage("A new replicator push has been received, but no database id has been set. Cancelling.");
            return;
        }

        String appName = findAppForDatabase(db_id);

        if (appName == null) {

            logMessage("Push received from replicator server (database id is " + db_id + ") but application is not installed...");
            return;
        }

        // an empty app name means the app does not want notifications shown
        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(message)) {
            // Id 888 is also used by showDefaultPushNotification, so either path replaces a
            // previous notification of the other.
            showNotification(888, appName, message, null);
        }

        Utils.startReplicator(context, "Push", null, null);
    }

    /**
     * Collects the package names whose manifest metadata has "isXOneLive" set to true, skipping
     * packages with no application info or no metadata. On Android 11 and later the installed list
     * holds only packages visible to this app.
     */
    public final List<String> getXOneLiveApps() {

        PackageManager pm = context.getPackageManager();

        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_META_DATA);

        List<String> result = new ArrayList<>();

        for (PackageInfo packageInfo : apps) {

            if (packageInfo.applicationInfo == null) {
                continue;
            }

            Bundle metaData = packageInfo.applicationInfo.metaData;

            if (metaData == null) {
                continue;
            }

            if (metaData.containsKey("isXOneLive") && metaData.getBoolean("isXOneLive")) {
                result.add(packageInfo.packageName);
            }
        }

        return result;
    }

    /**
     * Throws ClassCastException if the application object is not an AppContext; every method below
     * that needs app state goes through this.
     */
    public final AppContext getAppContext() {
        return (AppContext) context;
    }

    /**
     * Returns null while the data model has not been started; getFrameworkStatus treats that as
     * NotRunning.
     */
    public final IXoneApp getXOneAppData() {

        AppContext context = getAppContext();

        return context.getXoneApp();
    }

    /**
     * Runs only when app data exists with a loaded config file and the current company defines an
     * "onpushreceived" node. The app is marked busy while the node runs with the extras wrapped as
     * its single argument. Any failure is caught and never reaches the executor thread.
     */
    public final void executeOnPushReceivedNode(Bundle extras) {

        try {

            IXoneApp appData = getXOneAppData();

            if (appData == null || appData.getConfigFile() == null) {
                return;
            }

            IXoneObject company = appData.getCurrentCompany();

            if (company != null && company.GetNode("onpushreceived") != null) {

                Utils.logLine("XOneAndroidFramework", "OnPushReceived node execution");

                AppContext appContext = getAppContext();

                try {

                    appData.setisbusy(true);

                    // The bundle is wrapped so the script node gets it as one script-side object.
                    Object bundle = new ScriptBundleWrapper(extras);
                    company.ExecuteNode("onpushreceived", new Object[]{bundle});

                    IXoneObject currentxoneobject;

                    // Any value the node left on the app's value stack becomes the context's
                    // current data object; a null result leaves the current one in place.
                    currentxoneobject = (IXoneObject) appData.PopValue();

                    if (currentxoneobject != null) {

                        appContext.setDataObject(currentxoneobject);
                    }

                } catch (Exception originalException) {

                    originalException.printStackTrace();

                    // The message starts from the exception text, but an app-level SqlError
                    // description takes its place when one exists. A non-empty message is shown to
                    // the user through the host; otherwise the exception is only logged there.
                    String errorMessage = originalException.getMessage();

                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = "";
                    }

                    // App data is read again because the failed node may have reset it, leaving
                    // the earlier reference stale.
                    appData = getXOneAppData();

                    if (appData != null) {

                        SqlError sqlError = appData.getError();

                        if (sqlError != null) {
                            errorMessage = sqlError.getDescription();
                        }

                        FragmentActivity fragmentManager = appContext.getFragmentManager();

                        if (fragmentManager instanceof ActivityHost2) {

                            ActivityHost2 host = (ActivityHost2) fragmentManager;

                            if (!TextUtils.isEmpty(errorMessage)) {
                                host.showMessage(errorMessage);
                            } else {
                                host.logError(originalException);
                            }
                        }
                    }

                } finally {

                    // Busy is cleared on the freshly read app data in every case, so a failing
                    // node does not leave the app marked busy.
                    appData = getXOneAppData();

                    if (appData != null) {
                        appData.setisbusy(false);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the data model for appName when none exists by resetting state, recording the app
     * name, attaching the user-interface object and applying two app.ini flags. It then loads
     * license.ini and hands over to getState to load the config and open the database. It returns
     * false when license.ini cannot be opened, when InitMasterData returns -1 or -2, or when
     * getState fails to find its files. createApplicationScope then gives no scope.
     */
    public final boolean initializeApplication(String appName) {


        AppContext context = getAppContext();
        IXoneApp appData = getXOneAppData();

        // XOneAppData ya inicializado. Todo es como siempre
        // nada que hacer
        try {

            if (appData == null) {

                context.resetState();
                appData = getXOneAppData();

                context.writeFile(appName);

                String frameworkTranslationUI = "com.pelvera.android.framework.XoneGlobalUI";
                appData.setUserInterface(Reflect.newInstance(frameworkTranslationUI));

                File f = new File(context.getLanguage(), "app.ini");
                IniFile file = new IniFile(f);

                // UseTranslation defaults to true and is passed to setScreenOn; EncryptApp
                // defaults to false and is passed to setBusy.
                boolean useTranslations = file.getGlobalBoolean("UseTranslation", true);

                context.setScreenOn(useTranslations);

                boolean encryptApp = file.getGlobalBoolean("EncryptApp", false);

                context.setBusy(encryptApp);
            }

            InputStream optionalLicenseStream = null;

            try {
                // The script engine is made for this app, as the app loader does, before any node runs.
                XOneJavascript.getEngine(context);

                appData.setDatemask("ymd");

                // A null stream means there is no license file, which ends startup with false
                // before any master data is read.
                optionalLicenseStream = context.openResource(context.getApplicationContext(), "license.ini");

                if (optionalLicenseStream == null) {
                    return false;
                }

                try {

                    int retVal = appData.InitMasterData(optionalLicenseStream);

                    if (retVal == -1 || retVal == -2) {
                        return false;
                    }

                } finally {

                    // Closed in finally so the stream is released on the early return as well as
                    // on success.
                    Utils.closeQuietly(optionalLicenseStream);
                }

                String fileName = "mappings.xml";
                return getState(appData, context, fileName);

            } catch (Exception e) {

                e.printStackTrace();

                return true;
            }

        } catch (Exception e) {

            e.printStackTrace();

            return false;
        }
    }

    /**
     * Returns false when the localized mappings.xml is missing. Otherwise it loads app.xml with
     * the mappings and then, if the database file exists, connects with "sqlite:" plus its
     * absolute path, restarts the app and marks it dirty. For example, a data base path resolving
     * to a file named app.db gives "sqlite:" followed by that file's absolute path. A missing
     * database file gives false after the config has already been loaded.
     */
    private boolean getState(IXoneApp appData, AppContext context, String fileName) {

        boolean finalState;

        try {

            String mappingsPath = context.resolvePath(fileName);
            String absoluteLocalized = LocalizationUtils.localizeFilePath(context.getApplicationContext(), mappingsPath, context.isOnline());

            File mappingsFile = new File(absoluteLocalized);

            if (!mappingsFile.exists()) {

                finalState = false;

            } else {

                String lang = context.getLanguage();

                boolean encryptFiles = appData.isEncryptFiles();
                // With encrypted files the existence test looks for "app.xml.sec", while
                // openStream is given "app.xml" together with the encryption flag.
                String secFileExt = encryptFiles ? ".sec" : "";

                InputStream appInputStream = null;
                InputStream mappingsInputStream = null;

                String appxmlPath = "app.xml" + secFileExt;
                String absoluteLocalizedAppXml = LocalizationUtils.localizeFilePath(context.getApplicationContext(), context.resolvePath(appxmlPath), context.isOnline());

                File fileToLoad = new File(absoluteLocalizedAppXml);

                // When app.xml is absent the stream stays null and LoadConfigFile receives null
                // for it.
                if (fileToLoad.exists()) {
                    appInputStream = context.openStream("app.xml", encryptFiles);
                }

                try {

                    int mappingsFormat;
                    String mappingsXmlPath;

                    // Format 2 is used when the "mappings.xne" feature is enabled and format 1
                    // otherwise; the format number must match the file name opened just below.
                    boolean isXne = context.isFeatureEnabled("mappings.xne", appData.isEncryptFiles());
                    if (isXne) {
                        mappingsFormat = 2;
                        mappingsXmlPath = "mappings.xne";
                    } else {
                        mappingsFormat = 1;
                        mappingsXmlPath = "mappings.xml";
                    }

                    mappingsInputStream = context.openStream(mappingsXmlPath, appData.isEncryptFiles());
                    appData.LoadConfigFile(lang, appInputStream, mappingsInputStream, context.isOnline(), mappingsFormat);

                } finally {

                    // Both streams are closed even when loading throws, and the exception still
                    // reaches the outer catch.
                    Utils.closeQuietly(mappingsInputStream);
                    Utils.closeQuietly(appInputStream);
                }

                appData.setObjectPrefix("gen");

                String dataBasePath = appData.getDataBasePath();

                String connectionString = "sqlite:";

                String dbAbsolutePath = context.resolvePath(dataBasePath);
                File dbFile = new File(dbAbsolutePath);

                if (dbFile.exists()) {

                    connectionString += dbFile.getAbsolutePath();

                    appData.Initialize(connectionString);
                    context.restartApp();
                    context.setDirty(true);

                    finalState = true;

                } else {

                    finalState = false;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

            finalState = true;
        }

        return finalState;
    }

    /**
     * Looks up the key made of the version name plus "##user" in lastexecuted.ini; version "2.1"
     * reads "2.1##user". A missing file, missing key, empty value or any exception gives null,
     * which callers take to mean nobody has logged in.
     */
    public final String getLastUser() {

        try {

            IniFile file = getLastExecutedFile();

            if (file == null) {
                return null;
            }

            AppContext context = getAppContext();

            String key = context.getVersionName() + "##user";

            if (!file.hasGlobalKey(key)) {
                return null;
            }

            String userName = file.getString(key);

            if (TextUtils.isEmpty(userName)) {
                return null;
            }

            return userName;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The same file path is used by the delete-scheme-id push command in applyPushCommand.
     */
    public final File getSchemeIdFile() {
        return new File(context.getFilesDir(), "app_scheme_id.txt");
    }

    /**
     * Used for messages with no source: shows the message under a fixed title with id 888 and no
     * tap action, then starts the replicator.
     */
    public final void showDefaultPushNotification(Intent intent) {

        String message = BundleUtils.getString(intent.getExtras(), "message");

        showNotification(888, "XOne", message, null);

        Utils.startReplicator(context, "Push", null, null);
    }

    /**
     * Logs the original and delivered priorities found in the push extras, on debuggable builds
     * only; errors are printed, not thrown.
     */
    public final void logOriginalPriority(Bundle extras) {

        if (extras == null) {
            return;
        }

        if (!Utils.isDebuggable(context)) {
            return;
        }

        try {

            String originalPriority = BundleUtils.getStringOrDefault(extras, "google.original_priority", "");
            String deliveredPriority = BundleUtils.getStringOrDefault(extras, "google.delivered_priority", "");

            if (!TextUtils.isEmpty(originalPriority)) {

                logMessage("Push notification original priority set by source: " + originalPriority);
            }

            if (!TextUtils.isEmpty(deliveredPriority)) {

                logMessage("Push notification delivered priority by google: " + deliveredPriority);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public final void logSentTime(Bundle extras) {

        if (extras == null) {
            return;
        }

        if (!Utils.isDebuggable(context)) {
            return;
        }

        try {

            // A missing key gives -1, and any value of zero or less counts as absent.
            long messageSentTimeMilliseconds = BundleUtils.getLong(extras, "google.sent_time", -1L);

            if (messageSentTimeMilliseconds <= 0) {

                logMessage("Push notification does not contain the date when it was sent");
                return;
            }

            // The value is epoch milliseconds, so it is printed next to the current time to show
            // delivery delay on debuggable builds.
            Date messageSentGoogleDate = new Date(messageSentTimeMilliseconds);
            Date currentDate = new Date();

            logMessage("Push notification date sent from google: " + messageSentGoogleDate + ". Current date: " + currentDate);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when lastexecuted.ini does not exist, so getLastUser can tell "never ran" from
     * a read failure.
     */
    public final IniFile getLastExecutedFile() {

        AppContext appContext = getAppContext();

        File file = new File(appContext.getFilesDir(), "lastexecuted.ini");

        if (!file.exists()) {
            return null;
        }

        return new IniFile(file);
    }

    /**
     * Scans "app_" folders in the data directory that hold both app.ini and license.ini, and
     * matches db_id against the license "database" value. A match with "shownotify" false gives
     * "". Otherwise the display name is the first non-empty value among app title, app caption and
     * license name, then "XOne". No match gives null, and listFiles has no fixed order, so among
     * duplicate ids the one returned is not defined.
     */
    public final String findAppForDatabase(String db_id) {

        ApplicationInfo ai = context.getApplicationInfo();
        File appsDir = new File(ai.dataDir);
        File[] files = appsDir.listFiles();

        if (files == null) {
            return null;
        }

        for (File file : files) {

            if (!file.isDirectory() || !file.getName().startsWith("app_")) {
                continue;
            }

            File appIni = new File(file.getAbsolutePath() + "/app.ini");
            File licenseIni = new File(file.getAbsolutePath() + "/license.ini");

            if (!appIni.exists() || !appIni.isFile() || !licenseIni.exists() || !licenseIni.isFile()) {
                continue;
            }

            IniFile configFile = new IniFile(appIni);
            IniFile licenseFile = new IniFile(licenseIni);

            if (TextUtils.equals(db_id, licenseFile.getString("database"))) {

                if (!licenseFile.getGlobalBoolean("shownotify", true)) {
                    return "";
                }

                String title = configFile.getString("title");

                if (!TextUtils.isEmpty(title)) {
                    return title;
                }

                String caption = configFile.getString("caption");

                if (!TextUtils.isEmpty(caption)) {
                    return caption;
                }

                String name = licenseFile.getString("name");

                if (!TextUtils.isEmpty(name)) {
                    return name;
                }

                return "XOne";
            }
        }

        return null;
    }

    /**
     * Optionally starts the replicator and the live services, then builds the title and message
     * from the notification_ keys with plain fallbacks. A notification is shown when either one is
     * non-empty, and the notification id defaults to 888. The app name comes from "app_name" or
     * the default app name; an empty result stops here.
     */
    public final void handleNotificationPush(Intent intent) {

        Bundle extras = intent.getExtras();

        if (BundleUtils.getBoolean(extras, "start_replica", false)) {

            Utils.startReplicator(context, "Push", null, null);
        }

        final boolean startLive = BundleUtils.getBoolean(extras, "start_live", false);

        if (startLive) {
            launchLiveApps();
        }

        String title = BundleUtils.getString(extras, "notification_title");

        if (TextUtils.isEmpty(title)) {
            title = BundleUtils.getStringOrDefault(extras, "title", "");
        }

        String message = BundleUtils.getString(extras, "notification_message");

        if (TextUtils.isEmpty(message)) {
            message = BundleUtils.getStringOrDefault(extras, "message", "");
        }

        int notificationId = BundleUtils.getInt(extras, "notification_id", 888);

        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
            // The tap intent carries the whole push intent, and the request code is the
            // notification id.
            showNotification(notificationId, title, message, createPushPendingIntent(notificationId, intent));
        }

        // appname is used for onpushreceived node handling
        String appName = BundleUtils.getStringOrDefault(extras, "app_name", null);

        if (TextUtils.isEmpty(appName)) {
            appName = getDefaultAppName();
        }

        if (TextUtils.isEmpty(appName)) {
            return;
        }

        String finalAppName = appName;
        // Queued on the shared serial executor, so node runs for several pushes happen one at a
        // time and off the calling thread; the lambda needs the effectively final copy of appName.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> onPushReceivedForApp(finalAppName, extras));
    }

    /**
     * Branches on getFrameworkStatus. When nothing is running it prepares a Looper, starts the app
     * and logs in the last user through createApplicationScope, then runs the node; the status is
     * cleared afterwards whether or not the scope was created. A running app runs the node
     * directly. A started app with no user logs in the last known user with empty credentials
     * before running the node.
     */
    public final void processPushMessage(String appName, Bundle bundle) {

        try {

            Thread.currentThread().setName("FrameworkPushService");

            AppState state = getFrameworkStatus();
            IXoneApp appData;

            switch (state) {

                case NotRunning:

                    try {
                        // Gives this worker thread a Looper; a second call on a thread that
                        // already has one throws, and the empty catch absorbs that.
                        Looper.prepare();
                    } catch (Exception e) {
                        // ya esta preparado en un arranque limpio. el try/catch comerá el error, pero el error no afecta
                    }

                    IXoneObject appScope = createApplicationScope(appName);

                    if (appScope == null) {

                        Utils.logLine("FrameworkPushService", "Cannot create application scope, skipping onpushreceived node execution");
                        getAppContext().setStatus("PushMessageProcessor.doOnPushReceivedNode()", false);
                        break;
                    }

                    executeOnPushReceivedNode(bundle);
                    getAppContext().setStatus("PushMessageProcessor.doOnPushReceivedNode()", false);

                    break;

                case Running:
                    executeOnPushReceivedNode(bundle);
                    break;

                case NotLoggedInYet:

                    appData = getXOneAppData();

                    if (appData == null) {
                        Utils.logLine("XOneDebug.log", "PushMessageProcessor.doOnPushReceivedNode(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null");
                        break;
                    }

                    String userName = getLastUser();

                    if (userName == null) {
                        Utils.logLine("FrameworkPushService", "PushMessageProcessor.doOnPushReceivedNode(): User has never loggued in the app before, skipping onpushreceived node execution");
                        return;
                    }

                    appScope = appData.LogonUser(userName, "", "", true);

                    if (appScope != null) {
                        executeOnPushReceivedNode(bundle);
                    } else {
                        Utils.logLine("XOneDebug.log", "PushMessageProcessor.doOnPushReceivedNode(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login");
                    }

                    break;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Starts the app when no data model exists, returning null if that fails, then logs in the
     * last recorded user with empty credentials. It returns null when no user was ever recorded or
     * when login throws.
     */
    public final IXoneObject createApplicationScope(String appName) {

        IXoneObject appScope;
        IXoneApp appData = getXOneAppData();

        if (appData == null) {

            if (!initializeApplication(appName)) {
                return null;
            }
        }

        // Read again because initializeApplication creates the data model through resetState and
        // does not return it.
        appData = getXOneAppData();

        if (appData == null) {
            return null;
        }

        appScope = null;

        try {

            String lastUser = getLastUser();

            if (lastUser == null) {

                Utils.logLine("FrameworkPushService", "User has never loggued in the app before");
                return null;
            }

            appScope = appData.LogonUser(lastUser, "", "", true);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return appScope;
    }

    /**
     * NotRunning when there is no app data, NotLoggedInYet when there is app data but no user, and
     * Running otherwise; processPushMessage chooses its path from this.
     */
    public final AppState getFrameworkStatus() {

        IXoneApp appData = getXOneAppData();

        if (appData == null) {
            return AppState.NotRunning;
        }

        if (appData.getUser() == null) {
            return AppState.NotLoggedInYet;
        }

        return AppState.Running;

    }

    /**
     * Resets the context state and then calls getStorage on it; callers get no ResetResult back.
     */
    public final ResetResult resetFramework() {

        AppContext context = getAppContext();

        context.resetState();
        context.getStorage();

        return null;

    }

    /**
     * Any failure gives an empty string, which handleNotificationPush treats as no app and stops.
     */
    public final String getDefaultAppName() {

        try {

            return Utils.getAppName(context);

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Throws when the system returns no NotificationManager, so callers never get null.
     */
    public final NotificationManager getNotificationManager() {

        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (!(service instanceof NotificationManager)) {
            throw new NullPointerException("Cannot NotificationManager service instance");
        }

        return (NotificationManager) service;
    }

    /**
     * Using the notification id as request code keeps PendingIntents for different ids apart,
     * while FLAG_CANCEL_CURRENT swaps the old one for the same id. Both branches nest the original
     * push intent under "push_server_intent". The target is PushNotificationActivity when
     * needsNotificationTrampolineFix is true and PushNotificationReceiver otherwise.
     */
    public final PendingIntent createPushPendingIntent(int notificationId, Intent pushIntent) {

        int flags = Utils.getPendingIntentFlags(true, PendingIntent.FLAG_CANCEL_CURRENT);

        if (needsNotificationTrampolineFix()) {

            Intent trampolineIntent = new Intent(context, PushNotificationActivity.class);
            trampolineIntent.putExtra("push_server_intent", pushIntent);

            return PendingIntent.getActivity(context, notificationId, trampolineIntent, flags);
        }

        Intent intent = new Intent(context, PushNotificationReceiver.class);
        intent.putExtra("push_server_intent", pushIntent);

        return PendingIntent.getBroadcast(context, notificationId, intent, flags);
    }

}
