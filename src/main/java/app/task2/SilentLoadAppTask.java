/*
 * Loads the app silently, like a normal load but without app.ini, and can then react to recovery,
 * push message, push click, NFC tag or share intents. After master data, mappings, the optional
 * wizard and the database are loaded, call() returns early unless one of those five inputs is set.
 * Otherwise it takes the first row of the Empresas collection and runs script nodes on it:
 * onrecovery, onmessage, onpushnotificationclick or onnfctagdiscovered. When a node throws,
 * handleAppError inspects the app's SQL error text for markers that trigger a recovery login or an
 * app exit. The constructor fields fix which of these steps run.
 */
package app.task2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.ShareActivity;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ErrorReporter;
import app.core.SqlError;
import app.core.XmlNode;
import app.error.Reflect;
import app.util.BundleUtils;
import app.util.IniFile;
import app.util.LocalizationUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;

public final class SilentLoadAppTask extends AppLoader {

  public final Bundle pushExtras;
  public final boolean recoveryMode;
  public final Parcelable nfcTag;
  public final boolean messageMode;
  public final Intent shareIntent;

  public SilentLoadAppTask(boolean recoveryMode, boolean messageMode, Parcelable nfcTag, Bundle pushExtras, Intent sharedIntent) {
    this.recoveryMode = recoveryMode;
    this.messageMode = messageMode;
    this.nfcTag = nfcTag;
    this.pushExtras = pushExtras;
    this.shareIntent = sharedIntent;
  }

  /**
   * Returns the second comma-separated field: "a,b,c" gives "b", "abc" gives "", null gives null.
   * Because split drops trailing empty strings, "a," also gives "".
   */
  public static String getSecondField(String text) {
    if (text == null) return null;
    String[] field = text.split(",");
    if (field.length == 1) return "";
    return field[1];
  }

  /**
   * Acts on markers in the app's current error description. ##LOGIN_START## logs on with the
   * second field of the new user and password variables, then starts or restarts the entry point.
   * ##EXIT## or ##EXITAPP## makes the app exit. Returns true only on the login path when starting
   * the entry point did not throw.
   */
  public static boolean handleAppError(final IXoneObject company) {
    final IXoneApp app = xoneApp.getAppData();
    if (app == null) return false;
    final SqlError error = app.getError();
    if (error == null) return false;
    String sError = error.getDescription();

    if (!StringUtils.isNullOrEmpty(sError)) {
      if (sError.contains("##LOGIN_START##")) {
        String sUser = getSecondField((String) company.getVariables("##LOGIN_NEWUSER##"));
        String sPasswd = getSecondField((String) company.getVariables("##LOGIN_NEWPASS##"));
        try {
          // A null logon result is treated as failure and the app exits; any other result marks
          // the user logged and runs after-recovery-login, whose own errors are only printed.
          if (app.LogonUser(sUser, sPasswd, AppLoader.getFormattedString(R.string.xone_app_recovery)) == null) {
            xoneApp.getInstance().setExiting(true);
            final mainEntry entryPoint = xoneApp.getInstance().getMainEntry();
            if (entryPoint == null) return false;
            entryPoint.exitApp(true);
          } else {
            xoneApp.getInstance().userLogged = true;
            try {
              company.ExecuteNode("after-recovery-login");
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          xoneApp.getInstance().setExiting(true);
          final mainEntry entryPoint = xoneApp.getInstance().getMainEntry();
          if (entryPoint == null) return false;
          entryPoint.exitApp(true);
        }

        // Start or restart the entry point once the login attempt is over
        xoneApp.getInstance().zoom = true;
        final mainEntry entryPoint = xoneApp.getInstance().getMainEntry();
        if (entryPoint != null) {
          try {
            if (entryPoint.isRunning()) {
              entryPoint.restartEntryPoint();
            } else entryPoint.startEntryPoint();
          } catch (Exception ex) {
            ex.printStackTrace();
            return false;
          }
        }
        return true;
      }
      // The exit markers make the app exit but still yield false, so callers treat the error as
      // unhandled.
      if (sError.contains("##EXIT##") || sError.contains("##EXITAPP##")) {
        xoneApp.getInstance().setExiting(true);
        final mainEntry entryPoint = xoneApp.getInstance().getMainEntry();
        if (entryPoint == null) return false;
        entryPoint.exitApp(true);
      }
    }

    return false;
  }

  @Override
  public Throwable call() {
    Thread.currentThread().setName("SilentLoadAppTask");

    try {
      final xoneApp app = xoneApp.getInstance();
      final IXoneApp appData = xoneApp.getAppData();
      if (appData == null) throw new NullPointerException("AppData is not loaded yet");
      appData.setDatemask("ymd");

      // Setup up to database loading matches the normal load task, except that app.ini is not read
      // here.
      File fLicense = new File(LocalizationUtils.localizeFilePath(app, app.getAppPath() + "license.ini", app.getAppLanguage()));

      if (!fLicense.isFile()) {
        if (Utils.isDebuggable(app)) {
          Utils.copyRawResource(app, R.raw.license, fLicense);
        }

        if (!fLicense.isFile()) {
          throw new FileNotFoundException(AppLoader.getFormattedString(R.string.xone_error_no_license_file_found));
        }
      }

      IniFile ini = new IniFile(fLicense);
      if (TextUtils.isEmpty(ini.getString("License"))) {
        Utils.startReplicator(app, "NormalLoadAppTask", null, null);
      }

      int retorno = appData.InitMasterData(ini);

      if (retorno == -1) {
        throw new IOException(AppLoader.getFormattedString(R.string.xone_error_loading_database));
      } else if (retorno == -2) {
        throw new IllegalArgumentException(AppLoader.getFormattedString(R.string.xone_error_company_mismatch));
      } else {
        shutdownExecutor();
        awaitFuture(submitTask(AppLoader::loadMappings));
        if (TextUtils.isEmpty(appData.getEntryPointCollection(appData.GetCurrentVisualConditions()))) {
          awaitFuture(submitTask(AppLoader::loadAppWizard));
        }
        awaitFuture(submitTask(AppLoader::loadDatabase));

        // With no recovery, message, push, NFC tag or share extras, nothing more runs.
        if (!recoveryMode && !messageMode && pushExtras == null && nfcTag == null && shareIntent == null) {
          return null;
        }

        IXoneCollection companies;
        try {
          // A missing collection and a collection with no rows are both treated as a reset app:
          // null is returned and the normal login proceeds.
          companies = appData.GetCollection("Empresas");
        } catch (app.data.CollectionLoadException e) {
          // GetCollection throws for a collection the mappings do not define
          companies = null;
        }
        if (companies == null) {
          Utils.logLine("XOneAndroidFramework", "Application resetted, collection Empresas not found. Proceeding with normal login method");
          return null;
        }

        companies.LoadAll();

        if (companies.getCount() <= 0) {
          Utils.logLine("XOneAndroidFramework", "Application resetted, no company found. Proceeding with normal login method");
          return null;
        }

        // Every node below runs against the first loaded company only.
        final IXoneObject company0 = companies.get(0);
        if (company0 == null) {
          Utils.logLine("XOneAndroidFramework", "Application resetted, company object not found. Proceeding with normal login method");
          return null;
        }

        // hasError is true only when the recovery node threw and handleAppError dealt with it;
        // that path has already started the entry point, so it is not launched again here.
        boolean hasError = recoveryMode
            ? runRecoveryNode(company0, pushExtras)
            : false;

        if (!hasError) {
          final mainEntry entryPoint = xoneApp.getInstance().getMainEntry();

          // A missing entry point ends the task here, so the message, push, NFC and share steps
          // are skipped as well.
          if (entryPoint == null) return null;
          entryPoint.launchEntryPoint();
        }

        if (messageMode) {
          runOnMessageNode(company0, pushExtras);
        }

        // A push click is only handled outside message mode, because in message mode the same
        // extras go to the onmessage node.
        if (!messageMode && pushExtras != null) {
          runPushClickNode(company0);
        }

        if (nfcTag != null) {
          runNfcTagNode(company0, nfcTag);
        }

        if (shareIntent != null) {
          ShareActivity.handleShareIntent(shareIntent);
        }

        return null;
      }
    } catch (Exception ex) {
      return ex;
    }
  }

  /**
   * Runs the collection's onmessage node with the extras wrapped for scripts; without the node it
   * only logs.
   */
  public final void runOnMessageNode(IXoneObject company, Bundle extras) {
    final IXoneCollection companyCollection = company.getOwnerCollection();
    final XmlNode onMessageNode = companyCollection.GetNode("onmessage");
    if (onMessageNode == null) {
      Utils.logLine("XOneAndroidFramework", "Application resetted, no onmessage node available.");
      return;
    }

    try {
      company.ExecuteNode("onmessage", new Object[]{new ScriptBundleWrapper(extras)});
    } catch (Exception ex) {
      // Errors that handleAppError does not handle are only printed.
      if (!handleAppError(company)) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Builds the script-side NFC tag wrapper by reflection so that it only runs when the NFC class
   * can be loaded. Each failed lookup or construction step logs and returns without running the
   * node.
   */
  public final void runNfcTagNode(final IXoneObject company, Object nfcTag) {
    final IXoneApp app = xoneApp.getAppData();

    if (this.nfcTag == null || app == null) {
      return;
    }

    try {
      final Class<?> scriptNfcTag = Reflect.loadClass("com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper");

      if (scriptNfcTag == null) {
        Utils.logLine("XOneAndroidFramework", "Cannot execute NFC tag callback, NFC module is not present");
        return;
      }

      // The wrapper is looked up through its (Context, IXoneApp, Tag) constructor and built with
      // the Android app, the app data and the tag.
      final Constructor<?> nfcTagConstructor = Reflect.findConstructor(scriptNfcTag,
          Context.class, IXoneApp.class, Tag.class);

      if (nfcTagConstructor == null) {
        Utils.logLine("XOneAndroidFramework", "Cannot execute NFC tag callback, cannot find constructor");
        return;
      }

      final Object scriptNfcTagInstance = Reflect.newInstanceWith(nfcTagConstructor,
          app.getAndroidApp(), app, nfcTag);

      if (scriptNfcTagInstance == null) {
        Utils.logLine("XOneAndroidFramework", "Cannot execute NFC tag callback, cannot instantiate script tag");
        return;
      }

      company.ExecuteNode("onnfctagdiscovered", new Object[]{scriptNfcTagInstance});
    } catch (Exception ex) {
      // Unlike the other nodes, an unhandled error here goes to the current activity when it can
      // report errors.
      if (!handleAppError(company)) {
        showErrorInActivity(ex);
      }
    }
  }

  /**
   * Returns false when the node is absent or ran without error; after an exception it returns
   * whether handleAppError handled it.
   */
  public final boolean runRecoveryNode(IXoneObject company, Bundle bundle) {
    final IXoneCollection companyCollection = company.getOwnerCollection();
    final XmlNode recoveryNode = companyCollection.GetNode("onrecovery");
    if (recoveryNode == null) {
      Utils.logLine("XOneAndroidFramework", "Application resetted, no onrecovery node available. Proceeding with normal login method");
      return false;
    }

    try {
      company.ExecuteNode("onrecovery", buildRecoveryArgs(bundle));
      return false;
    } catch (Exception ex) {
      boolean handled = handleAppError(company);
      if (!handled) {
        ex.printStackTrace();
      }
      return handled;
    }
  }

  /**
   * Chooses the onrecovery arguments. With a notification id and a button id present, for example
   * 5 and 2, they are {int[]{5, 2}, reply, parameters}. With only an id of 5 they are {Integer 5,
   * reply, parameters}. With no id the whole bundle is passed wrapped.
   */
  public final Object[] buildRecoveryArgs(Bundle bundle) {
    if (bundle == null) {
      return new Object[]{new ScriptBundleWrapper((Bundle) null)};
    }

    int notificationId = BundleUtils.getInt(bundle, "notificationId", -1);
    int notificationButtonId = BundleUtils.getInt(bundle, "notificationButtonId", -1);

    // With no notificationId the button id stands in, so a button id of 3 alone gives id 3 and the
    // pair {3, 3}.
    if (notificationId == -1) {
      notificationId = notificationButtonId;
    }

    String buttonReply = BundleUtils.getStringOrDefault(bundle, "notificationButtonReply", null);
    String parameters = BundleUtils.getStringOrDefault(bundle, "notificationParameters", null);

    if (notificationId != -1) {
      return new Object[]{notificationButtonId != -1
          ? new int[]{notificationId, notificationButtonId}
          : Integer.valueOf(notificationId), buttonReply, parameters};
    }

    return new Object[]{new ScriptBundleWrapper(bundle)};
  }

  /**
   * Uses the pushExtras field rather than a parameter; a missing node is only logged.
   */
  public final void runPushClickNode(IXoneObject company) {
    final IXoneCollection companyCollection = company.getOwnerCollection();
    final XmlNode pushClickNode = companyCollection.GetNode("onpushnotificationclick");
    if (pushClickNode == null) {
      Utils.logLine("XOneAndroidFramework", "Application resetted, no onpushnotificationclick node available. Proceeding with normal login method");
      return;
    }

    try {
      company.ExecuteNode("onpushnotificationclick", new Object[]{new ScriptBundleWrapper(pushExtras)});
    } catch (Exception ex) {
      if (!handleAppError(company)) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Uses the current activity only when it implements ErrorReporter; otherwise the error is
   * printed.
   */
  public void showErrorInActivity(Throwable ex) {
    Activity activity = xoneApp.getInstance().getCurrentActivity();
    if (activity instanceof ErrorReporter) {
      ((ErrorReporter)activity).logError(ex);
    } else {
      ex.printStackTrace();
    }
  }
}
