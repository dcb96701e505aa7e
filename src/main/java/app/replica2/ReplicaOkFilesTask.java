/*
 * Runs the current company's "replica-ok-files" node with a list of replicated files, first
 * bringing the app into a logged-in state if needed. call() reads the state from the global app
 * data. With no app data, it initializes the app from its license, mappings, app.xml and database
 * files, logs on the user saved in lastexecuted.ini, runs the node, then closes the app. With app
 * data but no user, it logs on the saved user first; with a user logged in, it runs the node
 * directly. Exceptions are printed and swallowed, and the scheduling methods hand the task to
 * TaskRunner.
 */
package app.replica2;

import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.javascript.ScriptUtils;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

import app.util.IniFile;
import app.util.LocalizationUtils;

import app.config.ParcelableItem;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.SqlError;
import app.core.XmlNode;

import app.state.AppState;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import xone.runtime.core.XoneDataObject;

public final class ReplicaOkFilesTask implements AsyncJob {

    public final String appName;

    /**
     * Raw list whose elements must be ParcelableItem; executeReplicaNode casts each one, and a
     * different type throws ClassCastException, which is caught there and reported like a node
     * failure.
     */
    public final List replicaFiles;

    public ReplicaOkFilesTask(String appName, List replicaFiles) {
        this.appName = appName;
        this.replicaFiles = replicaFiles;
    }


    /**
     * Every path returns null, including the NotLoggedInYet break, which reaches the final return.
     */
    @Override
    public Void call() {
        try {

            AppState appState = getAppState();

            switch (appState) {
                case NotRunning:
                    Utils.logLine("XOneAndroidFramework", "App is not running, creating new application scope for replica-ok-files node execution");
                    // Looper.prepare throws a RuntimeException when this thread already has a
                    // looper; that case is ignored so a reused worker thread still proceeds.
                    try {
                        Looper.prepare();
                    } catch (Exception exception) {
                    }
                    // Null here covers failed initialization, no saved user, or a logon that
                    // failed or threw.
                    if (logonSavedUser() == null) {
                        Utils.logLine("XOneAndroidFramework", "Cannot create application scope, skipping replica-ok-files node execution");
                        return null;
                    }
                    executeReplicaNode();
                    // Only this branch closes the app; the other branches leave an already running
                    // app open after the node.
                    xoneApp.get().closeApp("ReplicaOkFilesTask.call()", false);
                    return null;
                case NotLoggedInYet: {
                    Utils.logLine("XOneAndroidFramework", "App is running, not logged in yet. Attempting to logon with last saved username");
                    IXoneApp appData = xoneApp.getAppData();
                    if (appData == null) {
                        Utils.logLine("XOneAndroidFramework", "Inconsistent state, appData is null. Skipping replica-ok-files node execution");
                        break;
                    }
                    String lastUser = getLastLoggedInUser();
                    if (lastUser == null) {
                        Utils.logLine("XOneAndroidFramework", "User has never loggued in the app before, skipping replica-ok-files node execution");
                        return null;
                    }
                    // Uses the same LogonUser arguments as logonSavedUser: the saved name, two
                    // empty strings and true.
                    if (appData.LogonUser(lastUser, "", "", true) == null) {
                        Utils.logLine("XOneAndroidFramework", "Cannot logon user, skipping replica-ok-files node execution");
                        return null;
                    }
                    executeReplicaNode();
                    return null;
                }
                case Running:
                    Utils.logLine("XOneAndroidFramework", "App is running and logged in");
                    executeReplicaNode();
                    return null;

            }

            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the logged-on user object, or null when initialization fails, no user was saved, or
     * the logon fails or throws.
     */
    public final IXoneObject logonSavedUser() {

        // Short-circuit: initializeApp runs only when there is no app data yet.
        if (xoneApp.getAppData() == null && !initializeApp()) {
            return null;
        }

        // Read again because initializeApp may have just created the app data.
        IXoneApp appData = xoneApp.getAppData();

        if (appData == null) {
            return null;
        }

        try {
            String lastUser = getLastLoggedInUser();

            if (lastUser == null) {
                Utils.logLine("XOneAndroidFramework", "User has never loggued in the app before");
                return null;
            }

            return appData.LogonUser(lastUser, "", "", true);

        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Callers only ever see null or a non-empty name: a missing file, missing key, empty value or
     * any exception all give null.
     */
    public final String getLastLoggedInUser() {
        try {

            AppContext appData = xoneApp.get();

            File lastExecutedFile = new File(appData.getFilesDir(), "lastexecuted.ini");

            if (!lastExecutedFile.exists()) {
                return null;
            }

            IniFile iniFile = new IniFile(lastExecutedFile);

            // The key is the version name followed by "##user", so for version name V the lookup
            // key is "V##user".
            String userSection = appData.getVersionName() + "##user";


            if (!iniFile.hasGlobalKey(userSection)) {
                return null;
            }


            String userInSection = iniFile.getString(userSection);

            if (TextUtils.isEmpty(userInSection)) {
                return null;
            }

            return userInSection;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * No app data gives NotRunning, app data without a user gives NotLoggedInYet, and anything
     * else gives Running.
     */
    public final AppState getAppState() {
        IXoneApp appData = xoneApp.getAppData();

        if (appData == null) {
            return AppState.NotRunning;
        }

        if (appData.getUser() == null) {
            return AppState.NotLoggedInYet;
        }

        return AppState.Running;
    }

    /**
     * Returns true only after the database is opened; any missing file, master-data result of -1
     * or -2, or exception gives false.
     */
    public final boolean initializeApp() {
        xoneApp appContext = xoneApp.get();

        IXoneApp appData = xoneApp.getAppData();
        // If getAppData still returns null after resetState and writeFile, setUserInterface throws
        // NullPointerException, which is caught and turned into false.
        if (appData == null) {
            try {
                appContext.resetState();
                appContext.writeFile(appName);

                appData = xoneApp.getAppData();
                appData.setUserInterface(new XoneGlobalUI());

                IniFile fileIni = new IniFile(new File(appContext.getLanguage(), "app.ini"));

                // The values of UseTranslation (default true) and EncryptApp (default false) from
                // app.ini, under the directory getLanguage returns, are passed to setScreenOn and
                // setBusy.
                appContext.setScreenOn(fileIni.getGlobalBoolean("UseTranslation", true));
                appContext.setBusy(fileIni.getGlobalBoolean("EncryptApp", false));
            } catch (Exception exception) {
                exception.printStackTrace();

                return false;
            }

        }

        try {
            // The script engine is made for this app, as the app loader does, before any node runs.
            XOneJavascript.getEngine(appContext);
            appData.setDatemask("ymd");

            InputStream inputStream = null;


            try {

                inputStream = appContext.openResource(appContext, "license.ini");
                // Without a license stream, control skips to the return false after this block.
                if (inputStream != null) {

                    int initializeResult = appData.InitMasterData(inputStream);

                    if (initializeResult == -1 || initializeResult == -2) {
                        return false;
                    }

                    // Closed and nulled here so the variable can hold the app.xml stream, and the
                    // finally blocks do not act on the license stream again.
                    Utils.closeQuietly(inputStream);
                    inputStream = null;

                    String mappingsXmlFile = appContext.resolvePath("mappings.xml");

                    boolean online = appContext.isOnline();

                    File mappingFile = new File(LocalizationUtils.localizeFilePath(appContext, mappingsXmlFile, online));

                    // Existence is checked on the localized mappings.xml path, even when
                    // mappings.xne is later chosen for loading.
                    if (!mappingFile.exists()) {
                        return false;
                    }

                    String language = appContext.getLanguage();
                    boolean isEncryptFiles = appData.isEncryptFiles();
                    // Encrypted apps look for "app.xml.sec"; if that localized file is missing,
                    // inputStream stays null and LoadConfigFile receives null for it.
                    String appXmlFile = appContext.resolvePath("app.xml" + (isEncryptFiles ? ".sec" : ""));


                    File appXmlfileDef = new File(LocalizationUtils.localizeFilePath(appContext, appXmlFile, online));
                    if (appXmlfileDef.exists()) {
                        inputStream = appContext.openStream("app.xml", isEncryptFiles);
                    }

                    InputStream stream = null;

                    // Format flag passed to LoadConfigFile: 2 for mappings.xne, 1 for mappings.xml
                    int fileFormatFlag = 1;

                    try {

                        boolean mappingsFeatureEnabled = appContext.isFeatureEnabled("mappings.xne", appData.isEncryptFiles());

                        String mappingFileName = (mappingsFeatureEnabled ? "mappings.xne" : "mappings.xml");

                        if (mappingsFeatureEnabled) {
                            fileFormatFlag = 2;
                        }

                        stream = appContext.openStream(mappingFileName, appData.isEncryptFiles());

                        // The stream for app.xml may be null here, while the mappings stream is
                        // always the one just opened.
                        appData.LoadConfigFile(language, inputStream, stream, appContext.isOnline(), fileFormatFlag);

                    } finally {
                        Utils.closeQuietly(stream);
                        Utils.closeQuietly(inputStream);
                    }

                    appData.setObjectPrefix("gen");

                    String databasePath = appContext.resolvePath(appData.getDataBasePath());

                    // An empty database path throws NullPointerException, which the outer catch
                    // turns into false.
                    if (TextUtils.isEmpty(databasePath)) {
                        throw new NullPointerException("sDatabasePath == null");
                    }


                    File dbFile = new File(databasePath);

                    if (!dbFile.exists()) {
                        return false;
                    }

                    // The connection string is "sqlite:" plus the absolute path, e.g. /data/app.db
                    // becomes "sqlite:/data/app.db"; the context is then restarted and marked
                    // dirty before success is reported.
                    appData.Initialize("sqlite:" + dbFile.getAbsolutePath());
                    appContext.restartApp();
                    appContext.setDirty(true);
                    return true;
                }

                // Reached only when license.ini could not be opened.
                Utils.closeQuietly(inputStream);
                return false;
            } finally {
                Utils.closeQuietly(inputStream);
            }


        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }


    /**
     * Quietly does nothing if the app is exiting, has no app data or config, has no current
     * company, or the company has no such node.
     */
    public final void executeReplicaNode() {
        try {
            xoneApp appData = xoneApp.get();

            if (appData.isExiting()) {
                return;
            }

            IXoneApp xoneAppData = xoneApp.getAppData();

            if ((xoneAppData == null) || (xoneAppData.getConfigFile() == null)) {
                return;
            }

            IXoneObject company = xoneAppData.getCurrentCompany();

            if (company == null) {
                return;
            }

            XmlNode node = company.GetNode("replica-ok-files");

            if (node != null) {
                try {

                    int itemCount = replicaFiles.size();

                    NativeArray historyList = new NativeArray(itemCount);

                    // Each item becomes one script object at the same index, e.g. name "a.txt"
                    // with priority 200 becomes {fileName: "a.txt", statusCode: 200} at index 0.
                    for (int index = 0; index < itemCount; index++) {
                        ParcelableItem o = (ParcelableItem) replicaFiles.get(index);

                        String fileName = o.getName();
                        int statusCode = o.getPriority();

                        NativeObject scriptObject = new NativeObject();

                        ScriptUtils.putString(scriptObject, "fileName", fileName);
                        ScriptUtils.putInt(scriptObject, "statusCode", statusCode);

                        ScriptableObject.putProperty(historyList, index, scriptObject);
                    }

                    // The array is the node's only argument.
                    company.ExecuteNode(node, new Object[]{historyList});

                    // Whatever PopValue returns is cast to XoneDataObject and, when non-null,
                    // stored with setDataObject; a different type throws and is handled below.
                    XoneDataObject masterData = (XoneDataObject) xoneAppData.PopValue();

                    if (masterData != null) {
                        appData.setDataObject(masterData);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    String message = ex.getMessage();

                    // A null message becomes empty, so the later check only decides between
                    // showing text and logging the exception.
                    if (TextUtils.isEmpty(message)) {
                        message = "";
                    }

                    // App data is read again here; when it is null, the error is only printed.
                    xoneAppData = xoneApp.getAppData();

                    if (xoneAppData != null) {
                        SqlError two = xoneAppData.getError();

                        // An app error, when present, replaces the exception's message with its
                        // description.
                        if (two != null) {
                            message = two.getDescription();
                        }

                        FragmentActivity fragmentManager = appData.getFragmentManager();

                        // The error reaches the user only when getFragmentManager returns an
                        // ActivityHost2; otherwise it is only printed.
                        if (fragmentManager instanceof ActivityHost2) {
                            if (!TextUtils.isEmpty(message)) {
                                ((ActivityHost2) fragmentManager).showMessage(message);
                            } else {
                                ((ActivityHost2) fragmentManager).logError(ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * These lifecycle hooks and run methods all hand this task to TaskRunner, which does the
     * scheduling and result delivery.
     */
    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... progressParams) {
        TaskRunner.publishProgress(this, progressParams);
    }

    @Override
    public void onPostExecute(Object result) {
        TaskRunner.publishResult(this, result);
    }

    /**
     * Each run method returns the Future that TaskRunner gives back for this task on the chosen
     * executor.
     */
    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runExecutor(ExecutorService service) {
        return TaskRunner.runOn(this, service);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }
}
