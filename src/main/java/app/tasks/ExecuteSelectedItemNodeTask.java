/*
 * Runs the owner object's "selecteditem" node and then acts on the outcome. onPreExecute reads the
 * node's refresh flag and enables the menu items named in refresh-prop. call() executes the node,
 * and if PopValue then yields an object, the activity is moved to that object's control. Otherwise
 * any app error goes to handleError, whose markers decide whether exitRequested is set. When no
 * exit was requested and refresh is on, call() sends message 2008 to the handler.
 */
package app.tasks;

import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import app.util.LoginIntentUtils;
import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ActivityHost;
import app.core.XmlNode;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.SqlError;

import app.messaging.MessageDispatcher;

import xone.runtime.core.XoneDataObject;

public final class ExecuteSelectedItemNodeTask implements AsyncJob{

    public final AppContext appContext;
    public final WeakReference viewRef;
    public final IXoneObject ownerObject;
    public final Handler handler;

    /**
     * False for a new task until onPreExecute reads the node's refresh attribute (default true);
     * an error numbered -666 clears it.
     */
    public boolean refresh;
    /**
     * Boxed but set to false in the constructor; call() unboxes it, so it must never be null.
     */
    public Boolean exitRequested;

    public ExecuteSelectedItemNodeTask(AppContext appContext, WeakReference viewRef, IXoneObject ownerObject, Handler handler) {
        this.appContext = appContext;
        this.viewRef = viewRef;
        this.ownerObject = ownerObject;
        this.handler = handler;
        this.exitRequested = false;
    }

    @Override
    public Void call() {

        Thread.currentThread().setName("ExecuteSelectedItemNodeAsyncTask");

        // With no app or no owner object, nothing runs and no message is sent.
        if (appContext.getXoneApp() == null || ownerObject == null) {
            return null;
        }

        try {
            ownerObject.ExecuteNode("selecteditem");

            final XoneDataObject objForReplica = (XoneDataObject) ownerObject.getOwnerApp().PopValue();

            // A popped object means navigation. With push-exit set, findControl(obj, 1) is called
            // and the flag reset; otherwise findControlFor is called. Either way the task returns
            // here, with no error handling and no refresh message.
            if (objForReplica != null) {
                if (ownerObject.getOwnerApp().getPushExit()) {
                    if (getActivity() != null) {
                        getActivity().findControl(objForReplica, 1);
                    }

                    // The flag is cleared even when no activity is attached.
                    ownerObject.getOwnerApp().setPushExit(false);

                    if (getActivity() != null) {
                        getActivity().setRequestedOrientation2(getActivity().getCurrentPage());
                    }
                } else {
                    
                    if (getActivity() != null) {
                        getActivity().findControlFor(objForReplica);
                    }
                }

                return null;
            }

            if (ownerObject.getOwnerApp().getError() != null) {
                // Handles exit markers in the error, otherwise reports it
                handleError(null);
            }
        } catch (Exception e) {

            // An error numbered -666 suppresses the refresh message, but handleError still runs.
            if (hasError()) {
                final SqlError error = appContext.getXoneApp().getError();

                if (error != null && error.getNumber() == -666) {
                    refresh = false;
                }
            }

            handleError(e);
        }

        if (!exitRequested && refresh) {
            // No message is sent while a 2008 message is already queued, so repeated runs don't
            // stack refreshes.
            if (handler != null && !handler.hasMessages(2008)) {

                Message message = handler.obtainMessage(2008);
                message.what = 2008;
                handler.sendMessage(message);
            }
        }

        return null;
    }

    @Override
    public void onPreExecute() {
        // A null owner or a missing node leaves refresh unchanged, which is false for a new task.
        final XmlNode node = ownerObject != null ? ownerObject.GetNode("selecteditem") : null;

        if (node != null) {
            refresh = StringUtils.parseBoolean(node.getAttribute("refresh"), true);
            final Set refreshSet = Utils.parseRefreshSet(node.getAttribute("refresh-prop"), false);

            if (refreshSet != null && !refreshSet.isEmpty()) {

                if (getActivity() != null) {
                    getActivity().setMenuItemsEnabled(true, refreshSet);
                }
            }
        }
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    /**
     * With a non-empty description, the markers are checked in order: ##EXIT## or ##END##, then
     * ##EXITAPP##, then ##LOGIN_START##, else an error message is posted, and the error is then
     * cleared. With an empty description, only the exception, if one is given, is posted, and the
     * error is kept.
     */
    private void handleError(Exception exception) {

        if (appContext.getXoneApp() == null) {
            return;
        }

        final SqlError error = appContext.getXoneApp().getError();

        if (error != null) {
            final String description = error.getDescription();

            if (!StringUtils.isEmpty(description)) {

                if (description.contains("##EXIT##") || description.contains("##END##")) {

                    if (description.contains("##STARTREPLICA##")) {
                        if (getActivity() != null) {
                            getActivity().finishScreen();
                        }
                    }

                    exitRequested = true;

                    if (getActivity() != null) {
                        // A missing requestCode extra reads as -1, which takes the orientation
                        // branch.
                        final int requestCode = getActivity().getIntent().getIntExtra("requestCode", -1);

                        if (requestCode != 0x1ff && requestCode != 0x1f6) { // 511 - 502
                            getActivity().setRequestedOrientation2(getActivity().getCurrentPage());
                        } else {
                            // For these two request codes, the app context is kept alive and the
                            // settings screen is closed instead.
                            appContext.setKeepAlive(true);
                            exitApplication();
                        }
                    }
                } else if (description.contains("##EXITAPP##")) {
                    if (description.contains("##STARTREPLICA##")) {
                        if (getActivity() != null) {
                            getActivity().finishScreen();
                        }
                    }

                    exitRequested = true;
                    appContext.setKeepAlive(true);
                    exitApplication();
                } else if (description.contains("##LOGIN_START##")) {
                    exitRequested = true;
                    LoginIntentUtils.sendObjectLoginResult(ownerObject, description, getActivity());
                } else {
                    // A plain error resets exitRequested so that call() can still send the refresh
                    // message.
                    exitRequested = false;
                    if (handler != null) {
                        MessageDispatcher.postErrorMessage(handler, "", null, appContext.getXoneApp());
                    }
                }

                // Runs only when the description was non-empty.
                error.Clear();
            } else if (handler != null && exception != null) {
                MessageDispatcher.postErrorMessage(handler, "", exception, appContext.getXoneApp());
            }
        }
    }

    private void exitApplication() {
        ActivityHost settings = appContext.getSettings();
        if (settings == null) {
            return;
        }

        settings.closeScreen();
    }

    private ActivityHost2 getActivity() {
        if (viewRef == null) {
            return null;
        }

        // Null when there is no reference or its target was collected; every caller checks before
        // use.
        return (ActivityHost2) viewRef.get();
    }

    private boolean hasError() {
        // Any exception while looking up the app counts as no error, so the catch block in call()
        // does not fail a second time here.
        try {
            return appContext.getXoneApp() != null && appContext.getXoneApp().getError() != null;
        } catch (Exception ignored) {
            // Can't do anything...
        }

        return false;
    }

    @Override
    public void onPostExecute(Object result) {
        TaskRunner.publishResult(this, result);
    }

    @Override
    public void onProgressUpdate(Object... args) {
        TaskRunner.publishProgress(this, args);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
