/*
 * Runs one named node of an IXoneObject on an AsyncTask worker and reports the outcome to the
 * activity that asked for it. The constructor parses the node name out of the method text, reads
 * the node's refresh attributes and fails fast when the node is missing. runNode() marks the app
 * busy, executes the node, then hands an object left on the owner app's value stack to the
 * activity or posts a refresh message; errors and result markers go through dispatchError() and
 * handleResultCode(), which set exiting. onPreExecute and finishNode register and unregister the
 * task with the application's running threads.
 */
package app.task2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.config.DialogSettings;
import app.core.ActivityHost;
import app.core.ActivityHost2;
import app.core.SqlError;
import app.core.XmlNode;
import exceptions.AuthenticationException;
import app.util.StringUtils;
import app.util.LoginIntentUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import xone.runtime.core.XoneApplication;

public final class ExecuteNodeTask extends AsyncTask {
    /**
     * Copied in the constructor, each List argument turned into a new Vector, so later changes to
     * the caller's lists do not reach the node.
     */
    public final Object[] args;
    public final WeakReference activityRef;
    public final Handler handler;
    public final boolean refreshNode;
    /**
     * Parsed from the node's refresh-prop attribute; when non-empty, finishNode passes it to
     * setMenuItemsEnabled.
     */
    public final Set refreshProps;
    public final DialogSettings nodeModel;
    public final String nodeName;
    public final String methodName;
    public final WeakReference buttonRef;
    /**
     * From the builder's checkVisible: when set, runNode skips the node unless the activity is
     * present, not cancelled, visible and the app's current activity.
     */
    public final boolean requireVisible;
    public final IXoneObject target;
    public final Callback callback;
    /**
     * Set by handleResultCode and reportError when the result closes the screen or app; true keeps
     * runNode from posting the refresh message.
     */
    public boolean exiting;

    /**
     * Receives runNode's exception, or null when the node succeeded or was skipped.
     */
    public interface Callback {
        void onResult(Exception exc);
    }

    /**
     * Throws when the method text yields no method or node name or the target has no such node, so
     * a bad expression fails when the task is built, before anything is scheduled. Attribute
     * defaults: refresh true, refresh-children false; refresh-children reaches the activity only
     * when refresh-prop names at least one property.
     */
    public ExecuteNodeTask(WeakReference activityRef, WeakReference buttonRef, IXoneObject iXoneObject, Handler handler, String method, Object[] arguments, Callback callback, boolean requireVisible) {
        this.activityRef = activityRef;
        this.buttonRef = buttonRef;
        this.target = iXoneObject;
        this.handler = handler;
        this.methodName = extractMethod(method);
        this.exiting = false;
        this.args = copyArgs(arguments);
        this.callback = callback;
        this.requireVisible = requireVisible;
        if (TextUtils.isEmpty(this.methodName)) {
            throw new IllegalArgumentException("ExecuteNode error, method not found");
        }
        String nodeNameOf = nodeNameOf(this.methodName);
        this.nodeName = nodeNameOf;
        if (TextUtils.isEmpty(nodeNameOf)) {
            throw new IllegalArgumentException("ExecuteNode error, node name not found");
        }
        XmlNode node = iXoneObject.GetNode(nodeNameOf);
        if (node == null) {
            throw new NullPointerException("ExecuteNode error, node " + nodeNameOf + " not found");
        }
        this.nodeModel = new DialogSettings(node);
        ActivityHost2 activity = getActivity();
        if (activity != null) {
            activity.unregisterListener(this.nodeModel);
        }
        this.refreshNode = StringUtils.parseBoolean(node.getAttribute("refresh"), true);
        boolean refreshChildren = StringUtils.parseBoolean(node.getAttribute("refresh-children"), false);
        String refreshProp = node.getAttribute("refresh-prop");
        this.refreshProps = Utils.parseRefreshSet(refreshProp, false);
        if (this.refreshProps == null || this.refreshProps.isEmpty() || activity == null) {
            return;
        }
        activity.setRefreshChildren(refreshChildren);
    }

    public final ActivityHost2 getActivity() {
        if (this.activityRef != null) {
            return (ActivityHost2) this.activityRef.get();
        }
        return null;
    }

    public final Object[] copyArgs(Object[] source) {
        if (source == null) {
            return null;
        }
        Object[] copy = new Object[source.length];
        for (int i = 0; i < copy.length; i++) {
            Object arg = source[i];
            if (arg instanceof List) {
                arg = new Vector((List) source[i]);
            }
            copy[i] = arg;
        }
        return copy;
    }

    public static SqlError getAppError() {
        IXoneApp app = xoneApp.getAppData();
        if (app == null || !app.ContainsError()) {
            return null;
        }
        return app.getError();
    }

    /**
     * Example: "save(1)" gives "save"; text with no '(' or with '(' first is returned whole,
     * trimmed.
     */
    public static String nodeNameOf(String method) {
        String trimmed = method.trim();
        int openParen = trimmed.indexOf(40);
        return openParen > 0 ? trimmed.substring(0, openParen) : trimmed;
    }

    /**
     * When the text contains executenode in any case, the first eleven characters are cut and what
     * lies between the first '(' and the last ')' is kept. Example: "ExecuteNode(save(1))" leaves
     * "(save(1))", with '(' at 0 and the last ')' at 8, giving "save(1)". Other text is only
     * trimmed.
     */
    public static String extractMethod(String expression) {
        String trimmed = expression.trim();
        if (trimmed.toLowerCase().indexOf("executenode") != -1) {
            trimmed = trimmed.substring("executenode".length());
            int openParen = trimmed.toLowerCase().indexOf(40);
            if (openParen != -1) {
                int closeParen = trimmed.toLowerCase().lastIndexOf(41);
                if (closeParen != -1) {
                    openParen++;
                    trimmed = trimmed.substring(openParen, closeParen);
                }
            }
        }
        return trimmed;
    }

    /**
     * A before-edit node run with a callback shows its own error dialog whose dismissal calls
     * setRequestedOrientation2 with the current page; other nodes go to the activity's
     * handleError; with no activity only the trace is printed.
     */
    public final void handleFailure(Exception exc) {
        ActivityHost2 activity = getActivity();
        if (activity == null) {
            exc.printStackTrace();
        } else if (TextUtils.equals(this.nodeName, "before-edit") && this.callback != null) {
            activity.showErrorDialog(exc, (dialog, which) -> activity.setRequestedOrientation2(activity.getCurrentPage()));
        } else {
            activity.handleError(exc);
        }
    }

    /**
     * Returns true when the result text or error was fully handled here, false when the caller
     * should still report the failure. Order: ##EXIT## or ##END##, then ##EXITAPP##, then
     * ##LOGIN_START##, then authentication failures; ##STARTREPLICA## only adds finishScreen() to
     * the two exit cases. Example: "##EXITAPP####STARTREPLICA##" finishes the screen, marks this
     * task and the app as exiting, calls setRequestedOrientation2(14), clears the error and
     * returns true.
     */
    public final boolean handleResultCode(String result, SqlError sqlError, Exception exc) {
        if (result == null) {
            result = "";
        }
        ActivityHost2 activity = getActivity();
        if (!result.contains("##EXIT##") && !result.contains("##END##")) {
            if (result.contains("##EXITAPP##")) {
                if (result.contains("##STARTREPLICA##") && activity != null) {
                    activity.finishScreen();
                }
                this.exiting = true;
                xoneApp.getInstance().setExiting(true);
                if (activity != null) {
                    activity.setRequestedOrientation2(14);
                }
                if (sqlError != null) {
                    sqlError.Clear();
                }
                return true;
            }
            if (result.contains("##LOGIN_START##")) {
                this.exiting = true;
                LoginIntentUtils.sendObjectLoginResult(this.target, result, activity);
                if (sqlError != null) {
                    sqlError.Clear();
                }
                return true;
            }
            if (exc instanceof AuthenticationException) {
                return reportError(activity, sqlError, exc);
            }
            if (sqlError != null) {
                int number = sqlError.getNumber();
                String description = sqlError.getDescription();
                // These four error numbers are reported as authentication failures carrying the
                // error's description.
                if (number == -11888 || number == -11822 || number == -11811 || number == -8100) {
                    return reportError(activity, sqlError, new AuthenticationException(number, description));
                }
                // Counts as handled without exiting, so dispatchError reports nothing and runNode
                // still posts its refresh.
                if (number == -666) {
                    this.exiting = false;
                    return true;
                }
            }
            this.exiting = false;
            return false;
        }
        if (result.contains("##STARTREPLICA##") && activity != null) {
            activity.finishScreen();
        }
        this.exiting = true;
        if (activity != null) {
            // The requestCode extra picks the exit path: 511 or 502 marks the whole app as exiting
            // and closes the main entry screen; any other value, including a missing extra (-1),
            // calls setRequestedOrientation2 with the current page.
            int requestCode = activity.getIntent().getIntExtra("requestCode", -1);
            if (requestCode != 511 && requestCode != 502) {
                activity.setRequestedOrientation2(activity.getCurrentPage());
            } else {
                xoneApp.getInstance().setExiting(true);
                ActivityHost mainEntry = xoneApp.getInstance().getMainEntry();
                if (mainEntry != null) {
                    mainEntry.closeScreen();
                }
            }
        }
        if (sqlError != null) {
            sqlError.Clear();
        }
        return true;
    }

    /**
     * Does nothing once the app data is gone. An AuthenticationException is matched by its
     * message, any other exception by the pending app error's description; whatever
     * handleResultCode leaves unhandled, or no pending error at all, falls back to handleFailure.
     */
    public final void dispatchError(Exception exc) {
        if (xoneApp.getAppData() != null) {
            SqlError appError = getAppError();
            if (exc instanceof AuthenticationException) {
                if (!handleResultCode(exc.getMessage(), appError, exc)) {
                    handleFailure(exc);
                }
            } else if (appError == null) {
                handleFailure(exc);
            } else if (!handleResultCode(appError.getDescription(), appError, null)) {
                handleFailure(exc);
            }
        }
    }

    /**
     * Always returns true so callers treat the error as handled, and marks the task as exiting.
     */
    public final boolean reportError(ActivityHost2 nodeHost, SqlError sqlError, Exception exc) {
        if (nodeHost != null) {
            nodeHost.handleError(exc);
        } else {
            exc.printStackTrace();
        }
        if (sqlError != null) {
            sqlError.Clear();
        }
        this.exiting = true;
        return true;
    }

    /**
     * Returns null when skipped or finished and the exception when the node failed. The finally
     * clears the busy flag on every exit from the try block, including skips that never set it.
     */
    public Exception runNode(Void... voids) {
        if (!TextUtils.isEmpty(this.nodeName)) {
            Thread.currentThread().setName("ExecuteNodeTask::" + this.nodeName);
        } else {
            Thread.currentThread().setName("ExecuteNodeTask");
        }
        if (xoneApp.getAppData() == null || this.target == null) {
            return null;
        }
        try {
            //noinspection ConstantConditions,ConstantIfStatement,PointlessBooleanExpression
            if (false) {
                throw new InterruptedException();
            }
            if (this.requireVisible) {
                ActivityHost2 activity = getActivity();
                if (activity == null || activity.isCancelled() || !activity.isVisible()) {
                    return null;
                }
                if (xoneApp.getInstance().getCurrentActivity() != activity) {
                    return null;
                }
            }
            if (TextUtils.isEmpty(this.methodName)) {
                return null;
            }
            IXoneApp app = xoneApp.getAppData();
            if (app != null) {
                app.setisbusy(true);
            }
            // With arguments the node is run from its XmlNode with the copied args; without them
            // the whole method text is passed on.
            if (this.args != null) {
                this.target.ExecuteNode(this.target.GetNode(this.nodeName), this.args);
            } else {
                this.target.ExecuteNode(this.methodName);
            }
            // An IXoneObject left on the owner app's value stack is popped and handed to the
            // activity, and the run ends there without a refresh; with pushExit set it uses
            // findControl, clears the flag and calls setRequestedOrientation2 with the current
            // page.
            if (this.target.getOwnerApp().checkStackValueClass(IXoneObject.class)) {
                IXoneObject iXoneObject = (IXoneObject) this.target.getOwnerApp().PopValue();
                if (iXoneObject != null) {
                    ActivityHost2 activity = getActivity();
                    if (activity != null) {
                        if (this.target.getOwnerApp().getPushExit()) {
                            activity.findControl(iXoneObject, 1);
                            this.target.getOwnerApp().setPushExit(false);
                            activity.setRequestedOrientation2(activity.getCurrentPage());
                            return null;
                        }
                        activity.findControlFor(iXoneObject);
                    }
                    return null;
                }
            }
            // An error the node recorded without throwing goes through the same marker handling
            // and may set exiting; the return value is not used here.
            if (this.target.getOwnerApp().ContainsError()) {
                SqlError error = this.target.getOwnerApp().getError();
                if (error != null) {
                    handleResultCode(error.getDescription(), error, null);
                }
            }
            // Skipped when exiting; hasMessages keeps at most one pending message 2008 in the
            // handler queue, so quick repeated runs do not stack refreshes.
            if (!this.exiting && this.refreshNode && !this.handler.hasMessages(2008)) {
                Message message = this.handler.obtainMessage(2008);
                message.what = 2008;
                message.arg2 = 2;
                this.handler.sendMessage(message);
            }
        } catch (InterruptedException e) {
            Utils.logLine("XOneAndroidFramework", "ExecuteNodeTask interrupted before completion. The app was probably killed or closed normally.");
            return null;
        } catch (Exception e) {
            dispatchError(e);
            return e;
        } finally {
            IXoneApp app = xoneApp.getAppData();
            if (app != null) {
                app.setisbusy(false);
            }
        }
        return null;
    }

    @Override
    public Object doInBackground(Object[] params) {
        return runNode();
    }

    /**
     * Called from onPostExecute with runNode's result; it undoes onPreExecute's registration and
     * makes the button clickable again whatever the outcome, and calls the callback last.
     */
    public void finishNode(Exception exc) {
        View view;
        refreshViews();
        XoneBaseActivity xoneBaseActivity = (XoneBaseActivity) getActivity();
        if (xoneBaseActivity != null) {
            xoneBaseActivity.removeRunningNode(this.nodeModel);
        }
        WeakReference weakReference = this.buttonRef;
        if (weakReference == null || (view = (Button) weakReference.get()) == null) {
            view = null;
        }
        if (view != null) {
            view.setClickable(true);
        }
        try {
            XoneApplication xoneApplication = (XoneApplication) xoneApp.getAppData();
            if (xoneApplication != null) {
                xoneApplication.removeFromRunningThreads(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Callback callback = this.callback;
        if (callback != null) {
            callback.onResult(exc);
        }
    }

    public final void refreshViews() {
        ActivityHost2 activity = getActivity();
        if (activity == null || this.refreshProps == null || this.refreshProps.isEmpty()) {
            return;
        }
        activity.setMenuItemsEnabled(true, this.refreshProps);
    }

    @Override
    public void onPostExecute(Object obj) {
        finishNode((Exception) obj);
    }

    @Override
    public void onPreExecute() {
        XoneApplication xoneApplication = (XoneApplication) xoneApp.getAppData();
        if (xoneApplication != null) {
            xoneApplication.addToRunningThreads(this);
        }
    }

    /**
     * build() runs the constructor's checks, so it throws when the method text or target is null
     * or the node cannot be found; checkVisible becomes requireVisible.
     */
    public static class Builder {
        public WeakReference activityRef;
        public Object[] args;
        public WeakReference buttonRef;
        public Callback callback;
        public boolean checkVisible;
        public Handler handler;
        public String methodName;
        public IXoneObject target;

        public ExecuteNodeTask build() {
            return new ExecuteNodeTask(this.activityRef, this.buttonRef, this.target, this.handler, this.methodName, this.args, this.callback, this.checkVisible);
        }

        public Builder activity(ActivityHost2 nodeHost) {
            this.activityRef = new WeakReference(nodeHost);
            return this;
        }

        public Builder button(Button button) {
            this.buttonRef = new WeakReference(button);
            return this;
        }

        public Builder target(IXoneObject iXoneObject) {
            this.target = iXoneObject;
            return this;
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The array is stored as given; the constructor makes the copy.
         */
        public Builder args(Object... args) {
            this.args = args;
            return this;
        }
    }
}
