/*
 * Read-only ContentProvider that answers queries by running the app's "ondataquery" script node.
 * query hands the work to a background executor and blocks for the result. runQuery picks a path
 * by app state: with no app loaded it loads one from the last-run settings, logs on the last user,
 * runs the node and closes the app again. If the app is loaded but nobody is logged on, it logs on
 * first; if a user is logged on, it runs directly. The node receives the projection as a script
 * array plus a DataProviderResult, which is turned into the returned Cursor. Insert, update,
 * delete and getType do nothing.
 */
package com.pelvera.android.framework.providers;

import app.javascript.JsConversions;

import app.state.AppState;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.runtimeobjects.DataProviderResult;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskExecutors;

import app.util.IniFile;
import app.util.LocalizationUtils;

import app.error.Throwables;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.mozilla.javascript.NativeArray;

import app.core.ErrorReporter;
import app.core.SqlError;

import xone.runtime.core.XoneDataObject;

public final class DataProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Synchronized, so only one query runs at a time. The caller package is read here, on the
     * calling thread, before the work moves to the executor. Any thrown failure, unwrapped from
     * ExecutionException for logging, becomes an empty cursor, while a null from the task is
     * returned as null.
     */
    public synchronized Cursor query(final Uri uri, final String[] projection, String selection, String[] selectionArgs, String sortOrder){
        try {
            String callingPackage = getCallerPackage();
            return (Cursor) submitTask(() -> queryInternal(uri, projection, callingPackage)).get();
        } catch(Exception e){
            Throwable cause = e instanceof ExecutionException ? Throwables.getCauseOrSelf((ExecutionException) e) : e;
            cause.printStackTrace();
            return emptyCursor();
        }
    }

    /**
     * Writes are not supported: no inserted row, zero rows changed, and no MIME type.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public static Future submitTask(Callable callable){
        return TaskExecutors.getDataProviderExecutor().submit(callable);
    }

    public static xoneApp getXoneApp(){
        return xoneApp.getInstance();
    }

    public static IXoneApp getClientApp(){
        return xoneApp.getAppData();
    }

    /**
     * Zero columns and zero rows, used as the answer for unusable queries and failures.
     */
    public static MatrixCursor emptyCursor(){
        return new MatrixCursor(new String[0], 0);
    }

    /**
     * Drops null and empty names: {"a", "", "b", null} becomes {"a", "b"}; a null or empty array
     * gives an empty one.
     */
    public static String[] filterNonEmpty(final String[] strings){
        if(strings == null || strings.length == 0)
            return new String[0];

        List<String> nonEmpty = new ArrayList<>();

        for(String string : strings){
            if(!TextUtils.isEmpty(string))
                nonEmpty.add(string);
        }

        return nonEmpty.toArray(new String[0]);
    }

    public final Cursor queryInternal(Uri uri, String[] projection, String callerPackage) throws Exception {
        return queryCursor(uri, projection, callerPackage);
    }

    /**
     * Loads the app if none is in memory, then logs on the last saved user with empty credentials.
     * Returns null if loading or logon fails.
     */
    public final IXoneObject logonDefaultUser() {
        IXoneApp xoneApp = getClientApp();

        if(xoneApp == null)
            xoneApp = loadApp();

        if(xoneApp == null)
            return null;

        try {
            return xoneApp.LogonUser(getLastUserName(), "", "", true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The URI is only checked for null; the result depends only on the projection. An empty
     * projection yields an empty cursor without touching the app.
     */
    public final Cursor queryCursor(Uri uri, String[] projection, String callerPackage) throws Exception {
        if(uri == null)
            return emptyCursor();

        if(projection == null || projection.length == 0)
            return emptyCursor();

        projection = filterNonEmpty(projection);
        return runQuery(JsConversions.stringArrayToScriptable(projection), callerPackage);
    }

    /**
     * Returns null, not an empty cursor, when the app is closing, has no data or config, has no
     * current company, or the company defines no "ondataquery" node.
     */
    public final Cursor runQueryNode(NativeArray projection, String callerPackage){
        xoneApp xone = getXoneApp();
        IXoneApp appData = getClientApp();

        if(xone.isClosing())
            return null;

        if(appData == null)
            return null;

        if(appData.getConfigFile() == null)
            return null;

        IXoneObject company = appData.getCurrentCompany();
        if(company == null)
            return null;

        if(company.GetNode("ondataquery") == null)
            return null;

        Utils.log("XOneAndroidFramework", "Invoking <ondataquery> node");
        return executeOnDataQuery(projection, callerPackage);
    }

    /**
     * The node fills the DataProviderResult, tagged with the caller package, and toCursor builds
     * the answer from it. A value the node leaves on the app's stack is passed to handleResult. On
     * failure the exception message is replaced by the app's SqlError description if one exists.
     * It is then shown, or the exception logged when there is no text, through the current
     * activity if it reports errors, and null is returned.
     */
    public final Cursor executeOnDataQuery(NativeArray projection, String callerPackage) {
        xoneApp xone = getXoneApp();
        IXoneApp appData = getClientApp();

        if (appData == null)
            return null;

        try {
            IXoneObject company = appData.getCurrentCompany();
            if (company == null)
                return null;
            else if (getClientApp() == null)
                return null;

            appData.setisbusy(true);
            DataProviderResult result = new DataProviderResult(callerPackage);
            company.ExecuteNode("ondataquery", new Object[]{projection, result});

            XoneDataObject xoneDataObject = (XoneDataObject) appData.PopValue();
            if (xoneDataObject != null)
                xone.handleResult(xoneDataObject);

            return result.toCursor();
        } catch (Exception e) {
            e.printStackTrace();
            String description = e.getMessage();
            if (TextUtils.isEmpty(description))
                description = "";

            IXoneApp clientApp = getClientApp();
            if (clientApp == null)
                return null;
            SqlError error = clientApp.getError();
            if (error != null)
                description = error.getDescription();

            androidx.fragment.app.FragmentActivity host = xone.getCurrentActivity();
            if (host instanceof ErrorReporter) {
                if (!TextUtils.isEmpty(description)) {
                    ((ErrorReporter) host).showMessage(description);
                } else {
                    ((ErrorReporter) host).logError(e);
                }
            }
        }

        return null;
    }
    public Cursor runQuery(NativeArray projection, String callerPackage) throws Exception {
        // Renames the executor thread so its log output is easy to identify.
        Thread.currentThread().setName("DataProvider");
        AppState appState = getAppState();
        switch (appState) {
            case NotRunning: {
                Utils.log("DataProvider", "run(): App is not running, creating new application scope for ondataquery node execution");
                try {
                    // Looper.prepare throws if this thread already has a looper, as on a reused
                    // executor thread; that case is ignored.
                    Looper.prepare();
                } catch (Exception e) {
                }
                if (logonDefaultUser() == null) {
                    Utils.log("DataProvider", "run(): Cannot create application scope, skipping ondataquery node execution");
                    return null;
                }
                try {
                    return runQueryNode(projection, callerPackage);
                } finally {
                    getXoneApp().closeApp("DataProvider.launch()", false);
                }
            }

            case NotLoggedInYet: {
                Utils.log("DataProvider", "run(): App is running, not logged in yet. Attempting to logon with last saved username");
                IXoneApp appData = getClientApp();
                if (appData == null) {
                    Utils.log("DataProvider", "run(): Inconsistent state, appData is null. Skipping ondataquery node execution");
                    return null;
                }

                if (appData.LogonUser(getLastUserName(), "", "", true) == null) {
                    Utils.log("DataProvider", "run(): Cannot logon user, skipping ondataquery node execution");
                    return null;
                }
                return runQueryNode(projection, callerPackage);
            }
            case Running: {
                Utils.log("DataProvider", "run(): App is running and logged in");
                return runQueryNode(projection, callerPackage);
            }
        }

        // Fallback for any state not handled above.
        return null;
    }
    
	/**
	 * Prefers the framework-reported calling package. Otherwise it takes the first package
	 * registered for the caller's uid, since a shared uid can map to several. Returns "" when
	 * nothing is found or on error.
	 */
	public final String getCallerPackage(){
        try {
            String callerPackage = getCallingPackage();
            if(!TextUtils.isEmpty(callerPackage))
                return callerPackage;

            int uid = Binder.getCallingUid();
            PackageManager pm = getXoneApp().getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);

            if(packages == null || packages.length == 0)
                return "";

            callerPackage = packages[0];

            if(TextUtils.isEmpty(callerPackage))
                return "";

            return callerPackage;

        } catch(Exception e){
            e.printStackTrace();
            return "";
        }
	}
	
    @NonNull
	public final AppState getAppState(){
		IXoneApp appData = getClientApp();
		
		if(appData == null)
			return AppState.NotRunning;

		else if(appData.getUser() == null)
			return AppState.NotLoggedInYet;

		return AppState.Running;
	}
		
	@Nullable
	public final IniFile getLastExecutedIni(){
		xoneApp xone = getXoneApp();
		File iniFile = new File(xone.getFilesDir(), "lastexecuted.ini");
		if(!iniFile.exists())
			return null;

		return new IniFile(iniFile);
	}
	
	@Nullable
	public final String getLastAppName(){
		try{
			IniFile file = getLastExecutedIni();
			if(file == null)
				return null;

			if(!file.hasGlobalKey("appname"))
				return null;
						
			String appName = file.getString("appname");
			return !TextUtils.isEmpty(appName) ? appName : null;
		}
		catch(Exception err){
			err.printStackTrace();
			return null;
		}
	}
	
	@NonNull
	public final String getLastUserName(){
		try{
			IniFile file = getLastExecutedIni();
			if(file == null)
				return "admin";

			xoneApp xone = getXoneApp();
			String userKey = xone.getAppName() + "##user";

			if(!file.hasGlobalKey(userKey))
				return "admin";
						
			String userName = file.getString(userKey);
			return !TextUtils.isEmpty(userName) ? userName : "admin";
		}
		catch(Exception err){
			err.printStackTrace();
			return "admin";
		}
	}
	
	/**
	 * Builds a working app instance step by step. If none exists, it creates one from the last app
	 * name and reads UseTranslation (default true) and EncryptApp (default false) from app.ini. It
	 * then initializes the license, loads app.xml and the mappings, and opens the SQLite database.
	 * A missing piece returns null; so does any exception, and the streams are always closed.
	 */
	public final IXoneApp loadApp(){		
		IXoneApp retval = null;
		final xoneApp xone = getXoneApp();
		IXoneApp appData = getClientApp();
		
		InputStream licenseStream = null;
		InputStream appXmlStream = null;
		InputStream mappingsStream = null;
						
		try{
			if(appData == null){
				xone.prepareApp();
				
				String appName = getLastAppName();
				if(TextUtils.isEmpty(appName))
				{
					Utils.log("DataProvider", "loadApp(): App is not running, cannot obtain last app name");
					return null;
				}
				
				xone.createAppData(appName);		
				appData = getClientApp();
				// Assumes createAppData always registers the new instance, so getClientApp is not
				// null here.
				appData.setUserInterface(new XoneGlobalUI());
				
				boolean useTranslation;
				boolean encryptApp;			
				File file = new File(xone.getAppPath(), "app.ini");
				IniFile appConfigIni = new IniFile(file);
				useTranslation = appConfigIni.getGlobalBoolean("UseTranslation", true);
				encryptApp = appConfigIni.getGlobalBoolean("EncryptApp", false);
				
				xone.setUseTranslation(useTranslation);
				xone.setEncryptApp(encryptApp);
			}
			
			appData.setDatemask("ymd");

			//Inicio el motor
			licenseStream = xone.openFile(xone, "license.ini");
			// Without a license file the engine cannot start.
			if(licenseStream != null){
				// InitMasterData reports a rejected license with -1 or -2
				int masterDataResult = appData.InitMasterData(licenseStream);
				if(masterDataResult == -1 || masterDataResult == -2)
					return null;
			}
			else
				return null;
			
			final String mappingXML = xone.getAppFilePath("mappings.xml");
			final boolean useTranslation = xone.isTranslationEnabled();
			String mappingXMLPath = LocalizationUtils.localizeFilePath(xone, mappingXML, useTranslation);
			File checkFile = new File(mappingXMLPath);
			
			
			// The mappings check uses the localized path; if no localized mappings.xml exists,
			// loading stops.
			if(!checkFile.exists())
				return null;
			else {
				final String configPath = xone.getAppPath();
				final boolean areFilesEncrypted = appData.isEncryptFiles();
				// Encrypted installs keep app.xml with a ".sec" suffix, but openAppFile is still
				// given the plain name plus the encryption flag.
				final String appXMLFile = areFilesEncrypted ? "app.xml".concat(".sec") : "app.xml";
				final String appXMLPath = xone.getAppFilePath(appXMLFile);
				String appXMLPathLocalized = LocalizationUtils.localizeFilePath(xone, appXMLPath, useTranslation);
				checkFile = new File(appXMLPathLocalized);
				
				// When app.xml is absent, LoadConfigFile receives a null stream for it.
				if(checkFile.exists())
					appXmlStream = xone.openAppFile("app.xml", areFilesEncrypted);

				try{
					final String mappingsFileName;
					final int mappingsFileType;

					// Compressed mappings are type 2, plain XML mappings type 1
					if(xoneApp.getInstance().fileExists("mappings.xne", appData.isEncryptFiles())) {
						mappingsFileName = "mappings.xne";
						mappingsFileType = 2;								
					} else {
						mappingsFileName = "mappings.xml";
						mappingsFileType = 1;
					}

					mappingsStream = xone.openAppFile(mappingsFileName, appData.isEncryptFiles());
					appData.LoadConfigFile(configPath, appXmlStream, mappingsStream, useTranslation, mappingsFileType);
				}
				finally{
					Utils.closeAll(mappingsStream);
					Utils.closeAll(appXmlStream);
				}
			}			
			
			appData.setObjectPrefix("gen");
						
			// Connection string in the form "sqlite:" followed by the database's absolute path; a
			// missing database file aborts loading.
			StringBuilder sb = new StringBuilder("sqlite");
			sb.append(':');
			File dataBaseFile = new File(xone.getAppFilePath(appData.getDataBasePath()));
			if(!dataBaseFile.exists())
				return null;
			sb.append(dataBaseFile.getAbsolutePath());
			
			appData.Initialize(sb.toString());
			// The app is marked as loaded only after Initialize succeeds; then retval is set, so
			// every earlier exit returns null.
			xone.onAppInitialized();
			xone.setAppLoaded(true);
			retval = appData;
		}
		catch(Exception err){
			err.printStackTrace();
		}
		finally
		{			
			Utils.closeAll(mappingsStream);
			Utils.closeAll(appXmlStream);
			Utils.closeAll(licenseStream);
		}
		return retval;
	}
}
