/*
 * Routes click, focus and long-click events from an EditViewHyper's fields to data-object updates,
 * script event callbacks, node execution and camera capture. onClick dispatches by view id to four
 * handlers. The combo and clear buttons each run a CallbackJob around a nested callback
 * (ComboTextTask, TextCommitTask). Action buttons build an EventCallbackTask or an
 * ExecuteNodeTask, while focus loss queues a FieldUpdateTask. Handler exceptions go to
 * handleError, which logs them through the activity. The camera path stores the photo file and
 * field name on the activity before launching capture, so the result handler can find them.
 */
package app.editview;

import app.core.ActivityHost2;
import app.core.WebViewHost;
import app.error.ResIdsGroupD;
import app.events.EventArg;
import app.error.MessageException;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.script.ScriptSpec;
import app.sound.SoundManager;
import app.style.FieldStyle;
import app.style.ViewStyler;
import app.task2.ExecuteNodeTask;
import app.task3.CallbackJob;
import app.task3.TaskEvents;
import app.ui.ImagePickerView;
import app.util.StringUtils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.views.XOneEditInline;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Click, focus and long-click handler for the views of an {@link EditViewHyper}.
 */
public final class EditViewListener implements WebViewHost {

    /**
     * Launches image capture into a new temp file named "ph_<random UUID>.jpg", so repeated
     * captures do not collide. When useIntent is true the app's CameraActivity is the explicit
     * target; otherwise any app answering ACTION_IMAGE_CAPTURE receives the intent. A missing
     * camera activity surfaces as a MessageException with the localized camera-unavailable text,
     * which onClick's catch logs when called from there.
     */
    private static void startCameraCapture(XoneBaseActivity activity, boolean useIntent, int cameraType, int width, int height, int quality, Object name, final Object functions, final IXoneObject dataObject)
    {
        Context ctx =  activity.getApplicationContext();

        File tempFolder = XoneGlobalUI.getTempFolder(activity);

        String fileName = UUID.randomUUID().toString();
        File photo = new File(tempFolder, "ph_" + fileName + ".jpg");

        // The Uri from Utils.getFileUri, not the File itself, is what the capture activity
        // receives as EXTRA_OUTPUT.
        Uri uriFile = Utils.getFileUri(ctx, photo);
        // onActivityResult (508) and CameraActivity take the capture's file from the activity.
        activity.setDataFile(photo);


        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (useIntent) {
            cameraIntent.setClass(ctx, CameraActivity.class);
        }

        // EXTRA_OUTPUT makes the camera write the full image into this file instead of returning
        // only a thumbnail in the result.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFile);

        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        // On API 21 and below the output Uri is also attached as ClipData with read and write
        // grant flags, so the receiving camera activity is given access to the file.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            ClipData clip = ClipData.newRawUri("", uriFile);
            cameraIntent.setClipData(clip);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        }

        try {

            // The result comes back to the activity under REQUEST_PHOTO; the file was already
            // recorded with setDataFile, so it stays set even if this launch fails.
            activity.startActivityForResult(cameraIntent, XoneBaseActivity.REQUEST_PHOTO);
        }
        catch(ActivityNotFoundException errorActivity )
        {
            throw new MessageException( activity.getString( StringIds.cameraNotAvailable ) );
        }
    }

    @Override
    public void handleClick(View v) {

    }

    @Override
    public void openUrl(Context ctx, View sender, String url) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Background job for the inline combo: doInBackground passes the combo's current text to the
     * field's action, then onSuccess redraws the field on screen. Errors go to the owner's
     * handleError.
     */
    public static class ComboTextTask implements CallbackJob.Callback {

        public final EditViewListener owner;
        public final XOneEditInline editInline;
        public final IXoneObject dataObject;

        public ComboTextTask(EditViewListener owner, XOneEditInline editInline, IXoneObject dataObject) {
            this.owner = owner;
            this.editInline = editInline;
            this.dataObject = dataObject;

        }

        @Override
        public void onError(Exception error) {
            owner.handleError(error);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {
            XoneBaseActivity activity = owner.getActivity();
            if(activity == null) {
                return;
            }

            // When the inline editor is no longer inside an inlineContent container there is
            // nothing on screen to refresh.
            if(Utils.findViewUpwardsById(editInline, ViewIds.inlineContent) == null) {
                return;
            }

            // Order: the keyboard is hidden, the field is redrawn from dataObject, and focus is
            // released from the editor last.
            XOneContentPager.hideSoftInput(editInline);


            activity.refreshField(editInline.getPropName(), dataObject);
            XOneContentPager.releaseFocus(editInline);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            // With no activity or no combo text view nothing is invoked, and onSuccess still runs
            // afterwards.
            XoneBaseActivity activity = owner.getActivity();
            if(activity != null) {
                String propName = editInline.getPropName();
                TextView textView = editInline.getComboText();
                if (textView != null) {
                    String text = textView.getText().toString();
                    // The text goes as a single argument to the action of the editor's property,
                    // with both boolean flags false, as in EditViewListener.invokeAction.
                    activity.invokeAction(dataObject, propName, new Object[]{text}, false, false);
                    return;
                }
            }
        }
    }

    /**
     * Entry point for FieldUpdateTask's background step; forwards the node name and text value to
     * the listener's invokeAction.
     */
    public static void updateProperty(EditViewListener listener, String nodeName, String value) throws InterruptedException, ParseException {
        listener.invokeAction(nodeName, value);
    }

    /**
     * Clears whichever view holds focus anywhere in the window, found from the root, so it need
     * not be the view passed in; a null view, null root or no focused view makes this a no-op.
     */
    public static void clearViewFocus(View view) {
        if(view != null) {
            View rootView = view.getRootView();
            if(rootView != null) {
                View focused = rootView.findFocus();
                if (focused != null) {
                    focused.clearFocus();
                }
            }
        }
    }

    /**
     * Commit job started by the clear button: doInBackground writes the activity's selected
     * EditText into the activity's current field name, and onSuccess then invokes propName's
     * method with one null argument and re-enables that node's menu items. doInBackground reads
     * the view and field from the activity, not from the view and propName this task was built
     * with.
     */
    public static class TextCommitTask implements CallbackJob.Callback {

        public final XoneBaseActivity activity;
        public final EditViewListener owner;
        public final View view;
        public final String propName;
        public final IXoneObject dataObject;

        public TextCommitTask(XoneBaseActivity activity, EditViewListener owner, View view, String propName, IXoneObject dataObject) {
            this.activity = activity;
            this.owner = owner;
            this.view = view;
            this.propName = propName;
            this.dataObject = dataObject;
        }

        @Override
        public void onError(Exception error) {
            owner.handleError(error);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {
            // A null or empty propName skips the method call and menu enabling, but focus is still
            // cleared.
            if (!TextUtils.isEmpty(propName)) {
                activity.invokeMethod(dataObject, propName, new Object[]{null});
                Set<String> nodesList = new HashSet<>();
                nodesList.add(propName);
                activity.setMenuItemsEnabled(true, nodesList);
            }
            clearViewFocus(view);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {

            View view = activity.getSelectedView();
            // Only an EditText with id editTextId is written; any other selected view, or none,
            // skips the write and onSuccess still runs.
            if ((view != null) && (view.getId() == ViewIds.editTextId)) {

                String textValue = ((EditText) view).getText().toString();
                String fieldName = activity.getFieldName();
                activity.invokeAction(dataObject, fieldName, new Object[]{textValue}, false, false);
            }
        }
    }

    public final EditViewHyper editView;
    /**
     * Used by the combo, button, camera, focus and long-click handlers; onTextCommitClick uses the
     * data object of the enclosing picker instead.
     */
    public final IXoneObject dataObject;

    /**
     * The data object is required: null throws IllegalArgumentException, so no listener is
     * returned; editView is not checked.
     */
    public EditViewListener(EditViewHyper editView, IXoneObject dataObject) {
        this.editView = editView;
        this.dataObject = dataObject;
        if (dataObject == null) {
            throw new IllegalArgumentException("dataObject == null");
        }
    }

    /**
     * Returns the same editView as getActivity, typed as the host interface.
     */
    @Override
    public ActivityHost2 getXoneActivity() {
        return editView;
    }

    public XoneBaseActivity getActivity() {
        return this.editView;
    }

    /**
     * Handler failures end here and are only logged by the activity; nothing is rethrown.
     */
    public void handleError(Throwable error) {
        editView.logError(error);
    }

    /**
     * Wraps value in a one-element String array as the argument list; for example,
     * invokeAction("NAME", "Ann") passes {"Ann"} to node NAME.
     */
    public final void invokeAction(String nodeName, String value)
            throws InterruptedException, ParseException
    {
        getActivity().invokeAction(
                dataObject, nodeName, new String[]{value},
                false, false);
    }

    @Override
    public void openItem(Context ctx, View sender, IXoneObject obj, String nodeName, boolean oneRecordAfter, int idxRow) {

    }

    /**
     * Not implemented.
     */
    @Override
    public int getScreenHeight() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
        }
        return 0;
    }

    /**
     * Not implemented.
     */
    @Override
    public int getScreenWidth() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
        }
        return 0;
    }

    /**
     * Not implemented.
     */
    @Override
    public void setTouchLocked(boolean b, boolean block) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public Handler getUiHandler() {
        return null;
    }

    /**
     * Not implemented.
     */
    @Override
    public WebView getWebView() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /**
     * Not implemented.
     */
    @Override
    public List getWebViewVideoPlayers() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
            return new ArrayList();
        }
    }

    /**
     * Not implemented.
     */
    @Override
    public void openItemDialog(Context ctx, View sender, IXoneObject parent, String propName, boolean oneRecordAfter, int idxRow) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * actionButton goes to onButtonClick, editInlineButton to onComboClick, cameraButton to
     * onCameraClick and clearButton to onTextCommitClick; other ids are ignored. Any exception,
     * including a failed cast when the view tree has another shape, is logged through handleError.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == ViewIds.actionButton) {
                onButtonClick((Button) v);
            } else if (id == ViewIds.editInlineButton) {
                onComboClick(v);
            } else if (id == ViewIds.cameraButton) {
                onCameraClick(v);
            } else if (id == ViewIds.clearButton) {
                onTextCommitClick(v);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Expects the clear button two parents below an ImagePickerView and takes the field name and
     * data object from that picker rather than from this listener; the job is started in
     * CallbackJob's parallel mode.
     */
    public final void onTextCommitClick(View v) {
        ImagePickerView imagePickerView = (ImagePickerView) v.getParent().getParent();
        IXoneObject dataObject = imagePickerView.getDataObject();
        String propName = imagePickerView.getPropName();
        XoneBaseActivity activity = getActivity();
        CallbackJob task = new CallbackJob(
                new TextCommitTask(activity, this, v, propName, dataObject)
        );
        task.runParallel();
    }

    /**
     * Expects the combo button's direct parent to be the XOneEditInline; the job works on this
     * listener's data object.
     */
    public final void onComboClick(View v) {
        XOneEditInline editInline = (XOneEditInline)v.getParent();
        CallbackJob comboTextJob = new CallbackJob(
                new ComboTextTask(this, editInline, dataObject)
        );
        comboTextJob.runParallel();
    }

    public final void onCameraClick(View v) {

        XoneBaseActivity activity = getActivity();
        // A false result from updateLastFocusedView2 stops before the field name is stored or any
        // permission is checked.
        if(!activity.updateLastFocusedView2()) {
            return;
        }

        ImagePickerView imagePickerView = (ImagePickerView)v.getParent().getParent();
        String nodeName = imagePickerView.getPropName();
        // The "use-internal-camera" property falls back to false, which leaves capture to an
        // external camera app.
        boolean useInternalCamera = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(nodeName, "use-internal-camera"), false);
        // The field the photo is for, read by onActivityResult and CameraActivity.
        activity.setPendingPropName(nodeName);
        boolean granted = PermissionsManager.isSingleGranted(activity, Manifest.permission.CAMERA);
        if(granted) {
            // With the permission already granted, capture starts at once on this thread, so a
            // MessageException reaches onClick's catch.
            startCameraCapture(activity, useInternalCamera, 0, -1, -1, 90, null, null, null);
            return;
        }
            // Otherwise the permission is requested with code 8005 and no dialog; the listener
            // starts the same capture later and, since it runs outside onClick's try, logs its own
            // failures.
            PermissionRequest request = new PermissionRequest.Builder()
                    .showDialog(false)
                    .requestCode(8005)
                    .message( activity.getString(ResIdsGroupD.secondId))
                    .listener(result -> {
                        try {
                            startCameraCapture(activity, useInternalCamera, 0, -1, -1, 90, null, null, null);
                        }
                        catch (Exception e) {
                            activity.logError(e);
                        }
                    })
                    .permission(Manifest.permission.CAMERA)
                    .build();

            activity.onPermissionsGranted(request);
            PermissionsManager.requestPermissions(activity, request);
    }

    /**
     * Runs a button's action, chosen in this order: an "onclick" script callback if the field has
     * one, otherwise an "executenode(...)" value in the "method" property. The button is made
     * unclickable at the start to block repeat taps; each path that launches no task makes it
     * clickable again, while a launched task is handed the button.
     */
    public final void onButtonClick(Button v) {
        Button buttonCallback = v;
        String propName = (String) buttonCallback.getTag();

        clearViewFocus(buttonCallback);

        buttonCallback.setClickable(false);
        if(StringUtils.isEmpty(propName)) {
            buttonCallback.setClickable(true);
            return;
        }

        XOneContentPager.updateSoftInput(v, dataObject, propName);

        // Only an XOneButton carries a sound, which plays before the action starts.
        if(v instanceof XOneButton) {
            XOneButton castedButton = (XOneButton)v;
            java.io.File buttonSound = castedButton.getSound();
            SoundManager.playFile( buttonSound );
        }

        String method;
        // "execute-async", false when absent, selects parallel execution; otherwise the task goes
        // through the serial queue.
        boolean executeAsync = StringUtils.toBooleanOr(dataObject.FieldPropertyValue((String) v.getTag(), "execute-async"), false);

        List<ScriptSpec> eventCallback = dataObject.getEventCallback("onclick", (String) v.getTag());
        XoneBaseActivity activity = getActivity();
        Handler uiHandler = activity.getHandler();

        // When an onclick callback exists, the "method" property is never read.
        if(eventCallback != null) {

            IXoneApp xoneApp = dataObject.getOwnerApp();
            EventOnClick event = new EventOnClick(xoneApp, dataObject, (String) v.getTag(), null);

            // Scripts receive the event object under the argument name "e".
            Object arguments[] = new Object[]{
                    new EventArg("e", event)
            };

            EventCallbackTask task = new EventCallbackTask.Builder()
                    .setActivity(activity)
                    .setDataObject(dataObject)
                    .setHandler(uiHandler)
                    .setEventHolders(eventCallback)
                    .setArguments(arguments)
                    .setButton(v)
                    .build();

            if (executeAsync) {
                task.runParallel();
            } else {
                task.runSeriallyAsyncTask();
            }
            return;
        }

        method = dataObject.FieldPropertyValue((String) v.getTag(), "method");

        if (null == method) {
            method = "";
        }

        // A missing or empty method leaves the button enabled and runs nothing.
        if (StringUtils.isEmpty(method)) {
            v.setClickable(true);
            return;
        }

        method = method.trim();

        // The prefix match ignores case, but the text inside the parentheses is kept as written;
        // for example, "ExecuteNode(saveOrder)" gives posExec 11 and posClose 21, so the method
        // name becomes "saveOrder".
        if (method.toLowerCase(Locale.US).startsWith("executenode")) {
            int posExec = method.indexOf("(");
            int posClose = method
                    .lastIndexOf(")");

            // posExec must come after index 10, the last letter of "executenode", and before the
            // last ")"; "executenode()" passes this check but yields an empty name and falls
            // through to re-enabling the button.
            if ((posExec > 10) && (posExec < posClose)) {
                method = method.substring(posExec + 1, posClose);

                if (!StringUtils.isEmpty(method)) {
                    // Runs on AsyncTask's thread pool when execute-async is set, otherwise on its
                    // serial executor behind earlier serial tasks.
                    new ExecuteNodeTask.Builder()
                            .activity(activity)
                            .target(dataObject)
                            .handler(uiHandler)
                            .methodName(method)
                            .button(v)
                            .build()
                            .executeOnExecutor(executeAsync ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR);
                    return;
                }
            }
        }
        v.setClickable(true);
    }

    /**
     * For editTextId fields, gaining focus optionally clears the text and applies the focused
     * style, and losing focus restores the normal style and queues a FieldUpdateTask. Either way
     * an "onfocuschanged" script then runs with the new focus state. plainEditText fields are only
     * restyled; other views are ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        try {
            String nodeName;

            if (v.getId() == ViewIds.editTextId) {
                nodeName = (String) v.getTag();

                FieldStyle style = new FieldStyle(dataObject, nodeName, 1);
                if (hasFocus) {//GET_FOCUS

                    String clearOnEdit = dataObject.FieldPropertyValue(nodeName, "clear-on-edit");

                    // Boolean.parseBoolean accepts only "true", in any letter case; a missing
                    // property or any other value keeps the text.
                    boolean bClear = Boolean.parseBoolean(clearOnEdit);

                    if (bClear) {
                        EditText edit = (EditText) v;
                        edit.setOnFocusChangeListener(null);
                        edit.setText("");
                        edit.setOnFocusChangeListener(this);
                    }

                    ViewStyler.applyFocusStyle(xoneApp.getContext(), (EditText) v, style, true);

                } else {
                    // The text is read here on the UI thread, so the background update writes this
                    // snapshot even if the field changes before the job runs.
                    final String newValue = ((EditText) v).getText().toString();
                    ViewStyler.applyFocusStyle(xoneApp.getContext(), (EditText) v, style, false);
                    final CallbackJob job = new CallbackJob(
                            new FieldUpdateTask(this, nodeName, newValue)
                    );
                    job.runSeriallyAsyncTask();
                }

                // A field without an onfocuschanged script ends here, after the style and value
                // work above.
                List<ScriptSpec> eventCallback = dataObject.getEventCallback("onfocuschanged", nodeName);
                if (eventCallback == null) {
                    return;
                }

                IXoneApp xoneApp = dataObject.getOwnerApp();
                EventOnFocusChanged event = new EventOnFocusChanged(xoneApp, dataObject, nodeName, hasFocus);

                Object arguments[] = new Object[]{
                        new EventArg("e", event)
                };
                ActivityHost2 activity = getActivity();
                EventCallbackTask task = new EventCallbackTask.Builder()
                            .setActivity(activity)
                            .setDataObject(dataObject)
                            .setHandler(activity.getHandler())
                            .setEventHolders(eventCallback)
                            .setArguments(arguments)
                            .build();
                task.runSeriallyAsyncTask();
            } else if (v.getId() == ViewIds.plainEditText) {
                nodeName = (String) v.getTag();
                FieldStyle style = new FieldStyle(dataObject, nodeName, 1);
                ViewStyler.applyFocusStyle(xoneApp.getContext(), (EditText) v, style, hasFocus);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Only actionButton views handle long clicks: an "onlongclick" callback is used if present,
     * else "onlongpress". Returning true after scheduling marks the long click consumed, so
     * Android does not also deliver a click; with no callback, or on error, false lets normal
     * handling continue.
     */
    @Override
    public boolean onLongClick(View v) {
        try {
            if (v.getId() == ViewIds.actionButton) {
                String nodeName = (String) v.getTag();
                List<ScriptSpec> eventCallback = dataObject.getEventCallback("onlongclick", nodeName);
                if (eventCallback == null) {
                    eventCallback = dataObject.getEventCallback("onlongpress", nodeName);
                }
                if (eventCallback == null) {
                    return false;
                }
                IXoneApp xoneApp = dataObject.getOwnerApp();
                EventOnClick event = new EventOnClick(xoneApp, dataObject, (String) v.getTag(), null);

                Object arguments[] = new Object[]{
                        new EventArg("e", event)
                };

                XoneBaseActivity activity = getActivity();
                Handler uiHandler = activity.getHandler();
                EventCallbackTask task = new EventCallbackTask.Builder()
                        .setActivity(activity)
                        .setDataObject(dataObject)
                        .setHandler(uiHandler)
                        .setEventHolders(eventCallback)
                        .setArguments(arguments)
                        .setButton((Button) v)
                        .build();
                task.runSeriallyAsyncTask();
                return true;
            }
        } catch (Exception e) {
            handleError(e);
        }
        return false;
    }
}
