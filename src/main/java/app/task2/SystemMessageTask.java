/*
 * Delivers a system message (code and text) to the app's sys-message script node as an
 * asynchronous job. The constructor resolves the loaded company and that node once. call() does
 * nothing unless both were found; otherwise it runs the node with the code, the message and a
 * provisioning response built from the credentials. An exception from the node is absorbed when
 * the app error requests an exit, and is otherwise returned so onPostExecute can show it as a
 * toast. Scheduling methods delegate to TaskRunner.
 */
package app.task2;

import android.text.TextUtils;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.LiveSecureProvisioningResponse;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ScriptEnvironment;
import app.core.SqlError;
import app.core.XmlNode;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

public final class SystemMessageTask implements AsyncJob {

  public final int code;
  public final CharSequence message;
  public IXoneObject company;
  public final String accessToken;
  public final String appId;
  public final String serialNumber;
  public final String userName;
  public final String deviceId;
  public XmlNode sysMessageNode;

  public SystemMessageTask(int code, CharSequence message, String webapp, String accessToken, String deviceId, String user, String serialNumber) {
    this.code = code;
    this.message = message;
    this.appId = webapp;
    this.accessToken = accessToken;
    this.deviceId = deviceId;
    this.userName = user;
    this.serialNumber = serialNumber;

    // When no app data is loaded, company and sysMessageNode stay null and the task is never
    // ready.
    final IXoneApp app = xoneApp.getInstance().getLoadedAppData();

    if (app != null) {
      company = app.getCompany();

      if (company == null) {
        logMessage("Company not found");
        return;
      }

      // A missing node is only logged; isReady then returns false and call() skips execution.
      sysMessageNode = company.getOwnerCollection().GetNode("sys-message");
      if (sysMessageNode == null) {
        logMessage("Message received, no sys-message node defined in application. Code: " + code + " Message: " + message);
      }
    }
  }

  public final void logMessage(CharSequence message) {
    if (TextUtils.isEmpty(message)) return;
    Utils.logMessage("SystemMessageTask", message);
  }

  @Override
  public Exception call() {
    Thread.currentThread().setName("SystemMessageTask");
    Exception oError = null;

    // Not being ready counts as success: null is returned and no error is shown.
    if (!isReady()) return null;

    try {
      // The app data must be a ScriptEnvironment, since the provisioning response is built from
      // it.
      final ScriptEnvironment env = (ScriptEnvironment)xoneApp.getAppData();
      final LiveSecureProvisioningResponse provisioning = new LiveSecureProvisioningResponse(env, appId, accessToken, deviceId, userName, serialNumber);
      company.ExecuteNode(sysMessageNode, new Object[]{code, message, provisioning});
    } catch (Exception e) {
      // An exit request clears the error so no toast is shown while the app exits.
      oError = handleExitAppError() ? null : e;
    }

    return oError;
  }

  public boolean isReady() {
    return company != null && sysMessageNode != null;
  }

  public int getCode() {
    return code;
  }

  /**
   * Only ##EXITAPP## is matched here. It returns true only when an entry point existed and exitApp
   * was called; without an entry point the exiting flag is still set, but false is returned.
   */
  public final boolean handleExitAppError() {
    final xoneApp app = xoneApp.getInstance();
    final IXoneApp appData = xoneApp.getAppData();
    if (appData == null) return false;
    final SqlError error = appData.getError();
    if (error == null) return false;
    String sError = error.getDescription();

    if (!TextUtils.isEmpty(sError)) {
      if (sError.contains("##EXITAPP##")) {
        app.setExiting(true);
        final mainEntry entryPoint = app.getMainEntry();
        if (entryPoint == null) return false;
        entryPoint.exitApp(true);
        return true;
      }
    }

    return false;
  }

  /**
   * A null result means success or a handled exit, so nothing is shown.
   */
  public void showError(Exception ex) {
    if (ex != null) {
      ex.printStackTrace();
      final String message = Utils.describeException(ex);
      Utils.showToastShort(xoneApp.getInstance(), message);
    }
  }

  @Override
  public void onPostExecute(Object result) {
    // result is the value call() returned, always null or an Exception.
    showError((Exception)result);
  }

  @Override
  public void onPreExecute() {
    TaskRunner.onPreExecute(this);
  }

  @Override
  public void onProgressUpdate(Object... values) {
    TaskRunner.publishProgress(this, values);
  }

  @Override
  public Future runSerially() {
    return TaskRunner.runOnSerialExecutor(this);
  }

  @Override
  public Future runSeriallyAsyncTask() {
    return TaskRunner.runOnSerialAsyncTaskExecutor(this);
  }

  @Override
  public Future runExecutor(ExecutorService executorService) {
    return TaskRunner.runOn(this, executorService);
  }

  @Override
  public Future postToUiThread(Runnable runnable) {
    return TaskRunner.postToUiThread(this, runnable);
  }

}
