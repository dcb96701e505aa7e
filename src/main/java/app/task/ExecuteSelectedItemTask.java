/*
 * Runs the "selecteditem" node of a data object on a worker thread, then steers the hosting screen
 * based on the result. onPreExecute runs first and reads the node's refresh and refresh-prop
 * attributes. call executes the node and pops a value from the owner app; it either hands that
 * object to the screen or falls into error handling. showError reads markers in the app's error
 * description and may set exiting, which call checks before posting message 2008 to the screen's
 * handler. The screen is held weakly, so most uses check getActivity for null first.
 */
package app.task;

import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.task3.AsyncJob;

import app.task3.TaskRunner;

import app.util.LoginIntentUtils;
import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ActivityHost;
import app.core.XmlNode;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.SqlError;

import app.messaging.MessageDispatcher;

/**
 * Background task that executes the "selecteditem" node of an object and handles its result
 */
public final class ExecuteSelectedItemTask implements AsyncJob
{
    /**
     * Held weakly so the task does not keep a closed screen reachable; getActivity returns null
     * once the screen has been collected.
     */
    public final WeakReference activityRef;
    public final AppContext app;
    public final IXoneObject xoneObject;
    public final Handler handler;
    /**
     * Starts as true; onPreExecute may overwrite it from the node's refresh attribute, and call
     * clears it when the error number is -666.
     */
    public boolean shouldRefresh = true;
    /**
     * Set by showError when the error description asks to leave the screen, quit the app or start
     * a login; once set, call skips the refresh message.
     */
    public boolean exiting;

    public ExecuteSelectedItemTask(ActivityHost2 activity, IXoneObject xoneObject)
    {
        this.activityRef = new WeakReference(activity);
        this.xoneObject = xoneObject;
        // The application context is cast to AppContext, so a host running under any other
        // application class makes construction throw ClassCastException.
        this.app = (AppContext) activity.getApplicationContext();
        // Captured here so that call, running later on a worker thread, can post the refresh
        // message back through the screen's handler.
        this.handler = activity.getHandler();
    }

    public final ActivityHost2 getActivity()
    {
        return (ActivityHost2) activityRef.get();
    }

    /**
     * Executes the "selecteditem" node and asks for a refresh when it finishes
     * @return always null
     */
    @Override
    public Void call()
    {
        Thread.currentThread().setName("ExecuteSelectedItemTask");
        // With no loaded app or no object there is nothing to run, and no refresh message is
        // posted either.
        if (null == app.getXoneApp()) return null;
        if (null == xoneObject) return null;

        try
        {
            xoneObject.ExecuteNode("selecteditem");

            // The node's result is read by popping the owner app's value stack right after
            // execution; a null pop means the node selected nothing.
            IXoneObject selectedObject = (IXoneObject)xoneObject.getOwnerApp().PopValue();
            if (null != selectedObject)
            {
                // With push-exit pending, the object is handed to findControl with mode 1, the
                // flag is reset so later selections see false, and the current page's orientation
                // is reapplied.
                if (xoneObject.getOwnerApp().getPushExit())
                {
                    if (getActivity() != null)
                    {
                        getActivity().findControl(selectedObject, 1);
                    }
                    
                    xoneObject.getOwnerApp().setPushExit(false);
                    
                    if (getActivity() != null)
                    {
                        getActivity().setRequestedOrientation2(getActivity().getCurrentPage());
                    }
                }
                else
                {
                    if (getActivity() != null)
                    {
                        getActivity().findControlFor(selectedObject);
                    }
                }

                // Returning here means a selected object never triggers the refresh message below.
                return null;
            }

            // No object came back; an error left on the app is still handled, but with no
            // exception to post.
            if (xoneObject.getOwnerApp().getError() != null) showError(null);

        }
        catch (Exception e)
        {
            // The -666 check can turn the refresh off even when onPreExecute enabled it; showError
            // then gets the exception so it can be posted if the error has no description.
            if (hasError())
            {
                SqlError sqlError = app.getXoneApp().getError();
                if (null != sqlError)
                {
                    // Error number -666 disables the refresh afterwards
                    if (sqlError.getNumber() == -666)
                    {
                        shouldRefresh = false;
                    }
                }
            }

            showError(e);
        }

        // Reached only when the node returned no object or failed; the refresh is skipped when
        // showError chose to leave or the refresh was disabled.
        if ((!exiting) && shouldRefresh)
        {
            // Checking hasMessages first avoids queuing a second 2008 message while one is still
            // waiting.
            if (handler != null && !handler.hasMessages(2008))
            {
                Message refreshMessage = handler.obtainMessage(2008);
                refreshMessage.what = 2008;
                handler.sendMessage(refreshMessage);
            }
        }

        return null;
    }

    /**
     * Does nothing unless the app holds an error object. With an empty description, the exception,
     * if any, is posted and the error is left in place. Otherwise the description's markers choose
     * the action, and the error is cleared afterwards.
     */
    public final void showError(Exception e)
    {
        if (null == app.getXoneApp())
            return;

        if (null == app.getXoneApp().getError())
            return;

        SqlError sqlError = app.getXoneApp().getError();
        String lastError = sqlError != null ? sqlError.getDescription() : null;
        if (StringUtils.isNullOrEmpty(lastError))
        {
            if (handler != null && e != null)
            {
                MessageDispatcher.postErrorMessage(handler, "", e, app.getXoneApp());
            }
        }
        else
        {
            // The error description carries control markers that tell how to leave the screen
            if (lastError.contains("##EXIT##") || lastError.contains("##END##"))
            {
                // ##STARTREPLICA## also closes the current screen before the exit handling
                // continues.
                if (lastError.contains("##STARTREPLICA##") && getActivity() != null)
                    getActivity().finishScreen();

                exiting = true;

                if (getActivity() != null)
                {
                    // The launch request code picks the action: 511 or 502 quit the whole app, and
                    // any other value, including the default -1, only reapplies the page
                    // orientation.
                    int requestCode =  getActivity().getIntent().getIntExtra("requestCode", -1);

                    if (requestCode == 511 || requestCode == 502)
                    {
                        app.setKeepAlive(true);
                        quitApplication();
                    }
                    else
                    {
                        getActivity().setRequestedOrientation2(getActivity().getCurrentPage());
                    }
                }
            }
            else if (lastError.contains("##EXITAPP##"))
            {
                if (lastError.contains("##STARTREPLICA##") && getActivity() != null)
                    getActivity().finishScreen();

                exiting = true;
                app.setKeepAlive(true);
                quitApplication();
            }
            else if (lastError.contains("##LOGIN_START##"))
            {
                exiting = true;
                // The full description is passed on with the object and the screen, which may be
                // null at this point.
                LoginIntentUtils.sendObjectLoginResult(xoneObject, lastError, getActivity());
            }
            else
            {
                // Any other description is an ordinary error: it is posted without an exception,
                // and the screen stays open.
                exiting = false;
                if (handler != null)
                {
                    MessageDispatcher.postErrorMessage(handler, "", null, app.getXoneApp());
                }
            }

            if (app.getXoneApp().getError() != null)
            {
                app.getXoneApp().getError().Clear();
            }
        }
    }

    /**
     * Calls a no-argument quitApp on the settings host through reflection. getDeclaredMethod only
     * searches the host's own class, not inherited methods. A null host does nothing, and any
     * failure is printed and swallowed.
     */
    public final void quitApplication()
    {
        try
        {
            ActivityHost host = app.getSettings();

            if (null == host)
                return;

            Class<?> c = host.getClass();
            Method method = c.getDeclaredMethod("quitApp");
            method.invoke(host);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any exception thrown while reading the app or its error counts as no error.
     */
    public final boolean hasError()
    {
        try
        {
            return app.getXoneApp() != null && app.getXoneApp().getError() != null;
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    @Override
    public void onPreExecute()
    {
        XmlNode node = xoneObject.GetNode("selecteditem");
        if (null != node)
        {
            // A missing or unparsable refresh attribute keeps refresh on.
            shouldRefresh = StringUtils.parseBoolean(node.getAttribute("refresh"), true);

            String noBlockUiProperties = node.getAttribute("refresh-prop");

            // Properties listed in refresh-prop are passed to the screen's
            // setMenuItemsEnabled(true, ...). Nothing happens when the list parses to null or
            // empty, or when the screen is gone.
            Set<String> propertiesSet = Utils.parseRefreshSet(noBlockUiProperties, false);
            if (null != propertiesSet && !propertiesSet.isEmpty())
            {
                ActivityHost2 host = getActivity();
                if (null != host)
                {
                    host.setMenuItemsEnabled(true, propertiesSet);
                }
            }
        }
    }

    @Override
    public void onProgressUpdate(Object[] values)
    {
        // This and the scheduling hooks below forward to TaskRunner with this task, which runs the
        // executors and the hand-off to the UI thread.
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public Future runSerially()
    {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask()
    {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    @Override
    public Future postToUiThread(Runnable r)
    {
        return TaskRunner.postToUiThread(this, r);
    }

    @Override
    public Future runExecutor(ExecutorService executor)
    {
        return TaskRunner.runOn(this, executor);
    }

    @Override
    public void onPostExecute(Object result)
    {
        // call always returns null, so the published result carries no data.
        TaskRunner.publishResult(this, result);
    }
}
