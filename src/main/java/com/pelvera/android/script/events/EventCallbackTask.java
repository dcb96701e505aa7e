/*
 * Runs a list of event scripts against one data object as an asynchronous job and reports their
 * results back. The builder gathers the activity and button (held weakly), the data object, a
 * handler for error messages, the scripts and their arguments. call() then runs runEvent on a
 * worker thread, which executes each script in order and collects the return values. Afterwards it
 * either shows an object that the scripts left on the app's value stack, or turns a pending app
 * error into navigation or an error message. onPostExecute re-enables the button and passes the
 * collected results to the finish callback, while scheduling, cancellation and UI posting go
 * through TaskRunner.
 */
package com.pelvera.android.script.events;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.OnEventFinishedCallback;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import app.util.LoginIntentUtils;
import app.util.StringUtils;

import app.error.Reflect;

import app.messaging.MessageDispatcher;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import exceptions.PluginException;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ScriptObject;
import app.core.SqlError;
import app.core.ValidationResult;

import app.script.ScriptLanguage;
import app.script.ScriptSpec;

import app.events.EventArg;

import xone.runtime.core.XoneDataObject;

@Keep
public final class EventCallbackTask implements AsyncJob {
    /**
     * Weak references keep a queued task from holding a closed activity or its button in memory;
     * every getter below copes with either one being cleared.
     */
    private final WeakReference<ActivityHost2> referenceActivity;
    private final WeakReference<Button> referenceButton;
    private final IXoneObject dataObject;
    private final Object[] arguments;
    private final List<ScriptSpec> lstEventHolders;
    /**
     * Filled by runEvent in script order and handed unchanged to the finish callback and to
     * getScriptResults.
     */
    private final List<Object> lstScriptResults;
    private final OnEventFinishedCallback onFinishedCallback;
    private final Handler handler;
    /**
     * Throwable's private message field, looked up once so runEvent can rewrite an exception's
     * message in place with the event and control names.
     */
    static private final Field fieldDetailMessage = Reflect.findField(Throwable.class, "detailMessage");

    public EventCallbackTask(
    WeakReference<ActivityHost2> referenceActivity,
    WeakReference<Button> referenceButton,
    IXoneObject dataObject, Handler handler,
    List<ScriptSpec> lstEventHolders, Object[] arguments,
    OnEventFinishedCallback onFinishedCallback) {
        this.referenceActivity = referenceActivity;
        this.referenceButton = referenceButton;

        // A ScriptObject is unwrapped to its underlying data object, so scripts always run against
        // the inner object.
        if (dataObject instanceof ScriptObject)
            this.dataObject = ((ScriptObject)dataObject)
            .getXoneObject();
        else
            this.dataObject = dataObject;

        this.handler = handler;
        this.lstEventHolders = lstEventHolders;
        this.onFinishedCallback = onFinishedCallback;
        // Arguments are copied once here, not per script, so every script in the list shares the
        // same array.
        this.arguments = getScriptParams(arguments);
        lstScriptResults = new ArrayList<>();
    }

    private ActivityHost2 getActivity() {
        return referenceActivity != null ? referenceActivity.get() : null;
    }

    private AppContext getApp() {
        final ActivityHost2 activity = getActivity();
        // The cast requires the application context to be an AppContext.
        return (activity == null) ? null : (AppContext)(activity.
        getApplicationContext());
    }

    private IXoneApp getAppData() {
        final AppContext app = getApp();
        return (app == null) ? null : app.getXoneApp();
    }

    private Button getButton() {
        return referenceButton != null ? referenceButton.get() : null;
    }

    private String getOwnerCollectionName() {
        if (dataObject == null)
            return "";

        // Used as the first bracketed part of a script caption; an empty name yields "" so the
        // caption starts with "[]".
        String ownerCollectionName = dataObject.getOwnerCollection().getName();
        return TextUtils.isEmpty(ownerCollectionName) ? "" :
        ownerCollectionName;
    }

    /**
     * Returns a new array of the same length in which every List element is copied into a Vector
     * and all other elements are kept. For example [List(1,2), "a"] becomes [Vector(1,2), "a"]; a
     * null input stays null.
     */
    private Object[] getScriptParams(Object[] params) {
        if (params == null)
            return null;

        final int iParamCount = params.length;
        Object[] scriptParams = new Object[iParamCount];

        for (int iParamIndex = 0; iParamIndex < iParamCount; iParamIndex++) {
            Object newElement = params[iParamIndex];

            if (newElement instanceof List)
               newElement = new Vector<>((List)params[iParamIndex]);

            scriptParams[iParamIndex] = newElement;
        }

        return scriptParams;
    }

    private void handleErrors(Exception e) {
        // A cancelled task only logs, and never posts messages or clears the app error.
        if (isCancelled()) {
            if (e != null) {
                Utils.logLine("XOneAndroidFramework", "An exception has " +
                "happened while the task was being cancelled.");
                e.printStackTrace();
            } else {
                Utils.logLine("XOneAndroidFramework", "Task was cancelled.");
            }

            return;
        }

        final AppContext app = getApp();

        if (app == null)
            return;

        final IXoneApp appData = getAppData();

        if (appData == null)
            return;

        // The app's pending SQL error decides the path. With no error, or one with an empty
        // description, only the exception is posted, if there is one; a description carrying a
        // known marker leads to navigation instead.
        final SqlError sqlError = appData.getError();

        if (sqlError == null) {
            if (e != null)
                MessageDispatcher.postErrorMessage(handler, "", e, getAppData());

            return;
        }

        String strError = sqlError.getDescription();

        if (StringUtils.isEmpty(strError)) {
            if (e != null)
                MessageDispatcher.postErrorMessage(
                handler, "", e, getAppData());

            return;
        }

        final ActivityHost2 activity = getActivity();
        // Markers are matched by substring, so one description can carry several;
        // "##STARTREPLICA##" is acted on only together with an exit or end marker.
        final boolean bExit = strError.contains("##EXIT##");
        final boolean bEnd = strError.contains("##END##");

        if (bExit || bEnd) {
            if (strError.contains("##STARTREPLICA##"))
                startReplicator();

            if (activity != null)
                activity.setRequestedOrientation2(activity.getCurrentPage());
        } else if (strError.contains("##EXITAPP##")) {
            if (strError.contains("##STARTREPLICA##"))
                startReplicator();

            app.setKeepAlive(true);

            // Exit the whole application
            if (activity != null)
                activity.setRequestedOrientation2(14);
        } else if (strError.contains("##LOGIN_START##")) {
            // A login marker hands the whole description, together with the data object, to the
            // login helper.
            LoginIntentUtils.sendObjectLoginResult(dataObject, strError,
            activity);
        }
        else
            MessageDispatcher.postErrorMessage(handler, "", null, getAppData());

        // Reached only for a non-empty description; the error is cleared after it has been acted
        // on or posted.
        sqlError.Clear();
    }

    /**
     * Finishes the current screen; called before the exit navigation whenever the replica marker
     * is present.
     */
    private void startReplicator() {
        ActivityHost2 activity = getActivity();

        if (activity != null)
            activity.finishScreen();
    }

    /*
     * return The list of script results.
     */

    public List<Object> getScriptResults() {
        return lstScriptResults;
    }

    public boolean isCancelled() {
        return TaskRunner.isCancelled(this);
    }

    public boolean isInterrupted() {
        return TaskRunner.isInterrupted(this);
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
    public Future<?> postToUiThread(final Runnable task) {
        return TaskRunner.postToUiThread(this, task);
    }

    public void publishProgress(Object... values) {
        TaskRunner.publishProgressToUi(this, values);
    }

    public void runEvent() {
        // Nothing runs without app data or a data object, or if the task was cancelled before
        // starting.
        if (getAppData() == null || dataObject == null || isCancelled())
            return;

        try {
            for (final ScriptSpec script: lstEventHolders) {
                // Cancellation is checked before each script, so scripts that already finished
                // keep their results and the rest are skipped.
                if (isCancelled())
                    break;

                if (script == null)
                    continue;

                final ScriptLanguage scriptLanguage = script.getLanguage();

                switch (scriptLanguage) {
                    case Javascript:
                    case Java:
                        // When the first argument wraps an EventParamObject, its data field is set
                        // to this script's data before the run, so each script in the list sees
                        // its own data.
                        if (script.getData() != null &&
                        arguments != null && arguments.length > 0 && arguments[0] instanceof
                        EventArg)
                        {
                            Object eventArg1 = ((EventArg)
                            arguments[0]).unwrap();

                            if (eventArg1 instanceof EventParamObject)
                                ((EventParamObject)((EventArg)
                                arguments[0]).unwrap()).data = script.getData();
                        }

                        try
                        {
                            Object result;

                            // Compiled Rhino functions run directly. Anything else is treated as
                            // source text and run under a caption built from the collection,
                            // control and event names.
                            if (script.getValue() instanceof
                            org.mozilla.javascript.Function)
                                result = dataObject.
                                DoRunScriptFunction(script, arguments);
                            else
                            {
                                StringBuilder sCaption = new StringBuilder();
                                String strObjectIDForScript =
                                getOwnerCollectionName();
                                String strControlName =
                                script.getDescription();
                                String strEventName = script.getLabel();

                                // With collection "clients", control "btn" and event "onclick" the
                                // caption is "[clients][btn][onclick]". With no collection or
                                // control it is "[][onclick] Anonymous function".
                                sCaption.append('[').append(
                                strObjectIDForScript).append(']');

                                if (!TextUtils.isEmpty(strControlName))
                                    sCaption.append('[').append(
                                    strControlName).append(']');

                                if (!TextUtils.isEmpty(strEventName))
                                    sCaption.append('[').append(
                                    strEventName).append(']');

                                if (TextUtils.isEmpty(
                                strObjectIDForScript) &&
                                TextUtils.isEmpty(strControlName))
                                    sCaption.append(" Anonymous function");

                                result = dataObject.DoRunScriptFunction(
                                scriptLanguage.getScriptName(),
                                sCaption.toString(),
                                (String)script.getValue(), arguments);
                            }

                            lstScriptResults.add(result);
                        }
                        catch (PluginException e)
                        {
                            // Plugin failures propagate unchanged, without the event and control
                            // text added below.
                            throw e;
                        }
                        catch (Exception e) {
                            // A successful ValidationResult is rethrown untouched, so it is not
                            // decorated like a real error.
                            if ((e instanceof ValidationResult) &&
                            ((ValidationResult)e).isSuccess())
                                throw e;

                            String strEventName = script.getLabel();
                            String strControlName =
                            script.getDescription();

                            if (!TextUtils.isEmpty(strEventName) ||
                            !TextUtils.isEmpty(strControlName)) {
                                StringBuilder sbMsg = new StringBuilder();
                                String strMsg = e.getMessage();

                                if (strMsg != null)
                                    sbMsg.append(strMsg);

                                if (!TextUtils.isEmpty(strEventName))
                                    sbMsg.append("\nIn event: ").
                                    append(strEventName);

                                if (!TextUtils.isEmpty(strControlName))
                                    sbMsg.append("\nIn control: ").
                                    append(strControlName);

                                // The message is rewritten through reflection so the same
                                // exception object, stack trace included, carries the context. The
                                // original message is followed by lines such as "In event:
                                // onclick" and "In control: btn".
                                Reflect.setFieldValue(e,
                                fieldDetailMessage, sbMsg.toString());
                            }

                            throw e;
                        }

                        break;

                    case Vbscript:
                        // VBScript runs the script key wrapped in CRLF pairs, labelled by the
                        // script label, rather than the script value.
                        Object result = dataObject.DoRunScriptFunction(
                        "vbscript", script.getLabel(),
                        "\r\n" + script.getKey() + "\r\n", arguments);

                        lstScriptResults.add(result);
                        break;

                    default:
                        throw new IllegalArgumentException(
                        "Unknown script language " +
                        scriptLanguage.name());
                }
            }

            if (isCancelled())
                return;

            // After all scripts have run, a data object left on the owner app's value stack is
            // shown, and this takes the place of the error check below.
            final XoneDataObject odo = (XoneDataObject)dataObject
            .getOwnerApp().PopValue();

            if (odo != null) {
                final ActivityHost2 activity = getActivity();

                if (activity != null) {
                    // With the push-exit flag set, the object goes to findControl with 1 and the
                    // flag is reset. setRequestedOrientation2 is then called with the current
                    // page, as in the exit path of handleErrors.
                    if (dataObject.getOwnerApp().getPushExit()) {
                        activity.findControl(odo, 1);
                        dataObject.getOwnerApp().setPushExit(false);
                        activity.setRequestedOrientation2(
                        activity.getCurrentPage());
                    }
                    else {
                        activity.findControlFor(odo);
                    }
                }

                return;
            }

            if (isCancelled())
                return;

            // A pending app error without a thrown exception still goes through handleErrors,
            // which then has no exception to post.
            if (dataObject.getOwnerApp().getError() != null)
                handleErrors(null);
        }
        catch (Exception e) {
            // Any exception, including one rethrown from a script, ends the loop, and later
            // scripts do not run.
            handleErrors(e);
        }
        finally
        {
            // The busy flag is cleared whenever the try block is left, whether the scripts
            // finished, returned early or threw.
            IXoneApp appData = getAppData();

            if (appData != null)
                appData.setisbusy(false);
        }
    }

    @Override
    public Future<?> runExecutor(final ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
    }

    public Future<?> runParallel() {
        return TaskRunner.runOnParallelExecutor(this);
    }

    @Override
    public Future<?> runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future<?> runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    @Override
    public Void call() {
        // Naming the worker thread makes this task identifiable in thread dumps and logs.
        Thread.currentThread().setName("EventCallbackTask");

        runEvent();
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // The button is re-enabled only while the activity is still reachable, but the callback
        // receives the results either way.
        ActivityHost2 activity = getActivity();

        if (activity != null) {
            View button = getButton();

            if (button != null)
                button.setClickable(true);
        }

        if (onFinishedCallback != null)
            onFinishedCallback.onEventFinished(lstScriptResults);
    }

    /**
     * Unlike the Runnable overload, the callable is handed to TaskRunner.submitToPool.
     */
    public Future<?> postToUiThread(final Callable<?> callable) {
        return TaskRunner.submitToPool(this, callable);
    }

    /**
     * Collects the constructor's inputs through chained setters; any field left unset reaches the
     * task as null.
     */
    public static class Builder {
        public WeakReference activityReference;
        public WeakReference buttonReference;
        public IXoneObject dataObject;
        public Handler handler;
        public List eventHolders;
        public Object[] arguments;

        public OnEventFinishedCallback onFinishedCallback;

        public Builder() {

        }

        public EventCallbackTask build() {
            return new EventCallbackTask(activityReference,
            buttonReference, dataObject, handler,
            eventHolders, arguments, onFinishedCallback);
        }

        public Builder setActivity(ActivityHost2 activity) {
            activityReference = new WeakReference(activity);
            return this;
        }

        public Builder setArguments(Object[] arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder setButton(Button button) {
            buttonReference = new WeakReference(button);
            return this;
        }

        public Builder setDataObject(IXoneObject dataObject) {
            this.dataObject = dataObject;
            return this;
        }

        public Builder addEventHolder(ScriptSpec script) {
            // Replaces any list set earlier with a one-element immutable list, so calling it twice
            // keeps only the last script.
            eventHolders = Collections.singletonList(script);
            return this;
        }

        public Builder setEventHolders(List lstEventHolders) {
            eventHolders = lstEventHolders;
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setOnFinishedCallback(
        OnEventFinishedCallback callback) {
            onFinishedCallback = callback;
            return this;
        }
    }
}
