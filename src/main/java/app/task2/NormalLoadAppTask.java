/*
 * Loads an app on a worker thread and reports the outcome on completion. call() makes sure
 * license.ini exists, applies the splash and progress settings from app.ini, initialises master
 * data from the license, then runs the mapping, optional wizard and database loaders one after
 * another. call() returns null on success or the caught exception, and onPostExecute passes that
 * result to onLoadComplete. onLoadComplete either reports the error or starts the app and marks it
 * ready.
 */
package app.task2;

import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import app.util.IniFile;
import app.util.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class NormalLoadAppTask extends AppLoader {

  @Override
  public Throwable call() {
    // Any exception in this block is returned rather than thrown, so onLoadComplete receives it as
    // the error.
    Thread.currentThread().setName("NormalLoadAppTask");

    final xoneApp app = xoneApp.getInstance();

    // Load license.ini
    try {
      final IXoneApp appData = xoneApp.getAppData();
      if (appData == null) throw new NullPointerException("AppData is not loaded yet");
      appData.setDatemask("ymd");

      File fLicense = new File(LocalizationUtils.localizeFilePath(app, app.getAppPath() + "license.ini", app.getAppLanguage()));
      // A missing license file is only replaced from the bundled raw resource in debuggable
      // builds; in other builds the recheck below fails at once with FileNotFoundException.
      if (!fLicense.isFile()) {
        if (Utils.isDebuggable(app)) {
          Utils.copyRawResource(app, R.raw.license, fLicense);
        }

        if (!fLicense.isFile()) {
          throw new FileNotFoundException(AppLoader.getFormattedString(R.string.xone_error_no_license_file_found));
        }
      }

      // Load app.ini
      final File fAppIni = new File(LocalizationUtils.localizeFilePath(app, app.getAppPath() + "app.ini", app.getAppLanguage()));
      // app.ini is optional, and its settings only apply when a LoadAppActivity instance exists to
      // show them.
      if (fAppIni.exists()) {
        final IniFile iniApp = new IniFile(fAppIni);
        LoadAppActivity lActivity = LoadAppActivity.getInstance();
        if (lActivity != null) {
          // The defaults make an absent key hide the progress bar and show the splash.
          if (iniApp.getGlobalBoolean("HideLoadAppProgressBar", true)) {
            lActivity.hideProgressAndMessage();
          } else lActivity.showProgressAndMessage();
          if (iniApp.getGlobalBoolean("HideSplash", false)) {
            lActivity.hideSplash();
          } else lActivity.showSplash();
        }
      }

      IniFile ini = new IniFile(fLicense);
      // An empty License value starts the replicator before master data is initialised from the
      // same ini.
      if (TextUtils.isEmpty(ini.getString("License"))) {
        Utils.startReplicator(app, "NormalLoadAppTask", null, null);
      }

      int retorno = appData.InitMasterData(ini);

      // Only -1 and -2 are treated as failures, each mapped to its own exception type and message;
      // any other return value continues loading.
      if (retorno == -1) {
        throw new IOException(AppLoader.getFormattedString(R.string.xone_error_loading_database));
      } else if (retorno == -2) {
        throw new IllegalArgumentException(AppLoader.getFormattedString(R.string.xone_error_company_mismatch));
      } else {
        shutdownExecutor();
        // Each future is awaited before the next is submitted, so mappings load before the
        // entry-point check reads them, and the database loads last.
        awaitFuture(submitTask(AppLoader::loadMappings));
        final IXoneApp currentApp = xoneApp.getAppData();
        // The wizard loader runs only when the entry-point collection for the current visual
        // conditions is empty.
        if (TextUtils.isEmpty(currentApp.getEntryPointCollection(currentApp.GetCurrentVisualConditions()))) {
          awaitFuture(submitTask(AppLoader::loadAppWizard));
        }
        awaitFuture(submitTask(AppLoader::loadDatabase));

        return null;
      }
    } catch (Exception ex) {
      return ex;
    }
  }

  @Override
  public void onPostExecute(Object result) {
    // result is the value call() returned: null on success or the caught exception.
    onLoadComplete((Throwable) result);
  }

  /**
   * Errors go to the load activity when one exists; otherwise they only reach the stack trace.
   */
  public void reportError(Throwable err) {
    LoadAppActivity activity = LoadAppActivity.getInstance();
    if (activity == null) {
      err.printStackTrace();
    } else {
      activity.showError(err);
    }
  }

  public void onLoadComplete(final Throwable err) {
    final xoneApp app = xoneApp.getInstance();

    if (err != null) {
      err.printStackTrace();
      String message = err.getMessage();
      if (!TextUtils.isEmpty(message)) {
      }
      reportError(err);
    } else {
      // The app is started before it is flagged ready and loaded, and the load activity finishes
      // last.
      getApp().startApp();
      app.setReady(true);
      app.appLoaded = true;

      LoadAppActivity pActivity = LoadAppActivity.getInstance();
      if (pActivity != null) {
        pActivity.finishIfNotPlaying();
      }
    }
  }
}
