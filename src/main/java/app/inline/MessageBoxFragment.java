/*
 * Shows a data object's message box page as a borderless dialog and turns taps, focus changes and
 * checkbox toggles into field updates, scripts or a chosen option. The constructor resolves layout
 * 1 of the owner collection's view layout and reads the cancel settings. onCreateView then builds
 * the first page into an EditFramePage, with this fragment as its host. Focus changes record the
 * focused edit field and tag. onClick uses them through saveEditedValue before it either records a
 * button option and dismisses, or passes on to dispatchButtonClick. The global "message box shown"
 * flag is set while the view is built and cleared on cancel or dismiss.
 */
package app.inline;

import app.task2.ExecuteNodeTask;

import app.style.FieldStyle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.field.uri.FieldUriUtils;

import app.style.ViewStyler;

import app.script.ScriptSpec;

import app.sound.SoundManager;

import app.messaging.MessageDispatcher;

import app.task3.TaskExecutors;

import app.util.StringUtils;

import app.util.ValueConverter;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.events.EventArg;

import app.page.PageSource;
import app.layout.ViewLayout;

import java.util.List;
import java.util.Locale;

import app.core.WebViewHost;


/**
 * Dialog fragment that shows the message box page of a data object.
 */
public final class MessageBoxFragment extends androidx.fragment.app.DialogFragment implements WebViewHost {
    /**
     * Set in onAttach. Used as the activity and handler source for scripts and tasks started from
     * this dialog.
     */
    public XoneBaseActivity xoneActivity;
    /**
     * Copy of the most recent ACTION_DOWN event, handed to EventOnClick so click scripts can see
     * where the press happened.
     */
    public MotionEvent lastTouchEvent;
    /**
     * Layout 1 of the owner collection's view layout, bound to dataObject; stays null when no app
     * data exists at construction.
     */
    public final ViewLayout layoutData;
    public boolean cancelable;
    public boolean cancelableOutside;
    /**
     * Field tag of the edit field that last gained focus; saveEditedValue writes the focused
     * field's text to this field.
     */
    public String focusedTag;
    public View focusedView;
    public final Handler uiHandler;
    public final IXoneObject dataObject;

    /**
     * Field property whose non-empty value marks a button as a plain option that closes the
     * dialog.
     */
    public static final String[] OPTION_TAGS = new String[] { "button-option" };

    /**
     * When no app data is loaded, the final fields stay null and nothing else is read, and
     * onCreateView later returns null. Otherwise a null dataObject or a collection without a view
     * layout throws NullPointerException.
     */
    public MessageBoxFragment(Handler uiHandler, IXoneObject dataObject) {
        if (xoneApp.getAppData() == null) {
            this.dataObject = null;
            this.layoutData = null;
            this.uiHandler = null;

            return ;
        }

        this.uiHandler = uiHandler;
        this.dataObject = dataObject;

        if (dataObject == null) {
            throw new NullPointerException ("Error, dataObject is null");
        }

        IXoneCollection collectionData = dataObject.getOwnerCollection();
        ViewLayout layoutData = collectionData.getViewLayout();

        if (layoutData == null) {
            throw new NullPointerException ("View layout data not found for message box collection " + collectionData.getName ());
        }

        // Only layout 1 is used, and the data object is bound to it before any page is built from
        // it.
        this.layoutData = layoutData.getLayout (1);
        this.layoutData.setDataObject (dataObject);

        // Both flags default to false when the collection property is missing or does not convert
        // to a boolean.
        this.cancelable = StringUtils.toBooleanOr (
                collectionData.CollPropertyValue ("cancelable"),
                false);

        this.cancelableOutside = StringUtils.toBooleanOr (
                collectionData.CollPropertyValue ("cancelable-outside"),
                false);
    }

    /**
     * Logs through the hosting activity when one is attached, and falls back to the stack trace
     * when detached.
     */
    private void reportError (Exception ex) {
        XoneBaseActivity activity = this.getBaseActivity ();

        if (activity != null) {
            activity.logError (ex);
        } else {
            ex.printStackTrace ();
        }
    }

    private void setFocusedTag (String tag) {
        this.focusedTag = tag;
    }

    /**
     * Writes the focused edit field's current text into the data object, so a value typed but not
     * yet blurred is not lost on a button tap. It returns true when nothing needs saving, false
     * when no app data exists, and on failure whatever postErrorMessage reports; onClick stops
     * when it gets false.
     */
    private boolean saveEditedValue () {
        IXoneApp appData = xoneApp.getAppData();

        if (appData == null) {
            return false;
        }

        boolean success = true;

        try {
            //If there's an editfield with focus, save the content.
            if ((focusedView != null) &&
                    (focusedView.getId() == ViewIds.editTextId)) {
                String enteredValue = ((EditText) focusedView).getText().toString();
                // Set values directly
                FieldUriUtils.assignFieldValue (
                        this.getContext(),
                        this.dataObject,
                        this.focusedTag,
                        enteredValue);
            }
        } catch (Exception ex) {
            success = MessageDispatcher.postErrorMessage (this.uiHandler, "", ex, appData);
        }

        return success;
    }

    @Override
    public boolean onTouch (View view, MotionEvent motionEvent) {
        boolean status = false;

        // MotionEvent.obtain makes a copy, because the framework may reuse the event object after
        // the callback returns. The method returns false, so the touch is never consumed.
        if (MotionEvent.ACTION_DOWN == motionEvent.getActionMasked()) {
            this.lastTouchEvent = MotionEvent.obtain (motionEvent);
        }

        return status;
    }

    @Override
    public boolean onLongClick (View view) {
        return false;
    }

    @Override
    public void onCancel (final DialogInterface dialog) {
        super.onCancel (dialog);
        // A cancel, by back press or an outside touch, records option 0 as the clicked button in
        // the global UI.
        IXoneApp appData = xoneApp.getAppData();

        if (appData != null) {
            IRuntimeObject af = appData.getUserInterface ();

            if (af instanceof XoneGlobalUI) {
                ((XoneGlobalUI) af).setMessageBoxButtonClick (0);
            }
        }

        xoneApp.getInstance().setMessageBoxShown (false);
    }

    @Override
    public void onDismiss (final DialogInterface dialog) {
        super.onDismiss (dialog);
        // Reached on every dismissal, including after onCancel and after an option button, so the
        // shown flag is always cleared.
        xoneApp.getInstance().setMessageBoxShown (false);
    }

    @Override
    public void onFocusChange (View view, boolean status) {
        IXoneApp appData = xoneApp.getAppData();

        if (appData == null) {
            return ;
        }

        String tag;
        FieldStyle style;

        try {
            // While the activity can go back, focus changes are ignored entirely.
            if (this.xoneActivity.canGoBack()) {
                return ;
            }

            if (view.getId() == ViewIds.editTextId) {
                tag = (String) view.getTag ();

                // If the field style cannot be built, styling continues with a null style instead
                // of aborting the focus handling.
                try {
                    style = new FieldStyle (this.dataObject, tag, 1);
                } catch (Exception ex) {
                    ex.printStackTrace ();
                    style = null;
                }

                // Losing focus restyles the field and passes the entered text to the activity's
                // showMessage. Gaining focus may clear the field, then records it as the focused
                // view and tag.
                if (! status) {
                    String enteredValue = ((EditText) view).getText().toString();

                    ViewStyler.applyFocusStyle (this.getContext(), (EditText) view, style, false);

                    try {
                        this.xoneActivity.showMessage (this.dataObject, tag, enteredValue);
                    } catch (Exception ex1) {
                        MessageDispatcher.postErrorMessage (this.uiHandler, "", ex1, appData);
                    }
                } else {
                    try {
                        // Boolean.parseBoolean is case-insensitive and yields false for null, so
                        // only a property equal to "true" clears the field.
                        boolean clearOnEdit = Boolean.parseBoolean (this.dataObject.FieldPropertyValue (tag, "clear-on-edit"));

                        if (clearOnEdit) {
                            EditText et = (EditText) view;

                            // The focus listener is detached while the text is cleared and then
                            // reattached, so setText runs with no listener on the field.
                            et.setOnFocusChangeListener (null);
                            et.setText ("");
                            et.setOnFocusChangeListener (this);
                        }
                    } catch (Exception ex1) {
                        ex1.printStackTrace ();
                    }

                    this.setFocusedView (view);
                    this.setFocusedTag (tag);
                    ViewStyler.applyFocusStyle (this.getContext(), (EditText)view, style, true);
                }
            } else {
                // Style-only fields update styling and focus only. Their values are not saved, and
                // no focus script runs. An exception from FieldStyle here goes to reportError.
                if (view.getId() == ViewIds.styleOnlyEditTextId) {
                    tag = (String) view.getTag ();
                    style = new FieldStyle (this.dataObject, tag, 1);

                    if (status) {
                        this.setFocusedView (view);
                        this.setFocusedTag (tag);
                        ViewStyler.applyFocusStyle (this.getContext(), (EditText)view, style, true);
                    } else {
                        ViewStyler.applyFocusStyle (this.getContext(), (EditText)view, style, false);
                    }
                }

                return ;
            }

            // Runs for edit fields only, because the other branch returns. Scripts registered for
            // "onfocuschanged" on the tag get an EventOnFocusChanged as argument "e" and run in
            // series on the dialog's uiHandler.
            List<ScriptSpec> scriptSpecs =
                    this.dataObject.getEventCallback ("onfocuschanged", tag);

            if (scriptSpecs != null) {
                EventOnFocusChanged onFocusChangedEvent =
                        new EventOnFocusChanged (
                                this.dataObject.getOwnerApp(),
                                this.dataObject,
                                tag,
                                status);

                Object[] args = new Object [] {
                        new EventArg ("e", onFocusChangedEvent)
                };

                new EventCallbackTask.Builder ()
                        .setActivity (this.xoneActivity)
                        .setDataObject (this.dataObject)
                        .setHandler (this.uiHandler)
                        .setEventHolders (scriptSpecs)
                        .setArguments (args)
                        .build ()
                        .runSeriallyAsyncTask ();
            }
        } catch (Exception ex) {
            this.reportError (ex);
        }
    }

    @Override
    public void handleClick (View view) {

    }

    /**
     * Runs a button's action: its "onclick" scripts if any are registered for the tag, otherwise
     * an "executenode(name)" call from its "method" property. Views that are not XOneButton are
     * ignored.
     */
    public final void dispatchButtonClick (final View btn) {
        if (! (btn instanceof XOneButton)) {
            return ;
        }

        String tag = (String) btn.getTag ();

        // Clickable is cleared first. Every path that starts no task restores it, and both
        // tasks below receive the button.
        btn.setClickable(false);

        if (StringUtils.isEmpty (tag)) {
            btn.setClickable(true);
            return ;
        }

        // Before any action, a toast with the tag is shown, the button is marked as the selected
        // view and its sound is played.
        this.xoneActivity.showToast (tag);
        this.xoneActivity.setSelectedView (btn);

        java.io.File sound = ((XOneButton) btn).getSound ();
        SoundManager.playFile (sound);
        List<ScriptSpec> scriptSpecs =
                this.dataObject.getEventCallback ("onclick", tag);

        if (scriptSpecs != null) {
            EventOnClick onClickEvent =
                    new EventOnClick (
                            this.dataObject.getOwnerApp(),
                            this.dataObject,
                            tag,
                            this.lastTouchEvent);

            Object[] args = new Object [] {
                    new EventArg ("e", onClickEvent)
            };

            // Click scripts use the activity's handler, not uiHandler, and get the last
            // ACTION_DOWN copy inside the event.
            new EventCallbackTask.Builder ()
                    .setActivity (this.xoneActivity)
                    .setDataObject (this.dataObject)
                    .setHandler (this.xoneActivity.getHandler ())
                    .setEventHolders (scriptSpecs)
                    .setArguments (args)
                    .setButton ((Button) btn)
                    .build ()
                    .runSeriallyAsyncTask ();
        } else {
            String method = this.dataObject.FieldPropertyValue (tag, "method");

            if (method == null) {
                method = "";
            }

            String statement;
            String tokenizerText;

            if (StringUtils.isEmpty (method)) {
                btn.setClickable(true);

                return ;
            } else {
                tokenizerText = method.trim();
            }

            // The prefix check runs on a lowercase copy, while the method name is cut from the
            // trimmed original, so it keeps its case.
            statement = tokenizerText.toLowerCase (Locale.US);

            if (statement.startsWith ("executenode")) {
                // The page index is set for any statement starting with executenode, even when no
                // method name can be parsed from it.
                this.xoneActivity.setPageIndex (10);

                final int startIndex = tokenizerText.indexOf ("(");
                final int endIndex = tokenizerText.lastIndexOf (")");
                String methodName;

                // "executenode" has 11 characters, so "(" must sit at index 11 or later, with a
                // ")" after it. For "ExecuteNode(save)", startIndex 11 and endIndex 16 give
                // methodName "save".
                if ((startIndex > 10) &&
                        (startIndex < endIndex)) {
                    methodName = tokenizerText.substring (
                            startIndex + 1,
                            endIndex);

                    if (! StringUtils.isEmpty (methodName)) {
                        ExecuteNodeTask.Builder enb = new ExecuteNodeTask.Builder ();

                        // The node runs on the message box's own executor and receives the button.
                        enb.activity (this.xoneActivity)
                                .target (this.dataObject)
                                .handler (this.xoneActivity.getHandler ())
                                .methodName (methodName)
                                .button ((Button) btn)
                                .build ()
                                .executeOnExecutor (
                                        TaskExecutors.getInnerMessageBoxExecutor(),
                                        new Void[] {});

                        return ;
                    }
                }
            }

            // Reached when the statement is not an executenode call or no name could be parsed, so
            // the button becomes clickable again.
            btn.setClickable(true);
        }
    }

    @Override
    public void onClick(View view) {
        IXoneApp appData = xoneApp.getAppData();

        if (appData == null) {
            return ;
        }

        // Assumes the app's user interface object is an XoneGlobalUI; any other type throws
        // ClassCastException, which is not caught here.
        XoneGlobalUI af = (XoneGlobalUI) appData.getUserInterface ();

        if (af == null) {
            return ;
        }

        try {
            // The focused edit value is saved before any button handling, so scripts and options
            // see the latest text.
            boolean success = saveEditedValue ();

            if (! success) {
                return ;
            }

            String tag = (String) view.getTag();

            if (TextUtils.isEmpty (tag)) {
                return ;
            }

            // An option button stores its number and closes the dialog without running scripts.
            // "2" stores 2, and text that does not convert stores 0.
            String alertButtonOption = this.dataObject.FieldPropertyValue (tag, OPTION_TAGS[0]);

            if (! TextUtils.isEmpty (alertButtonOption)) {
                af.setMessageBoxButtonClick (ValueConverter.toIntOr (alertButtonOption, 0));
                dismiss();

                return ;
            }

            this.dispatchButtonClick (view);
        } catch (Exception ex) {
            this.reportError (ex);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // No frame is drawn, so the page supplies all visible chrome.
        setStyle (STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Override
    public void onAttach (Context activity) {
        super.onAttach (activity);
        // The hosting context must be an XoneBaseActivity; any other context fails here with a
        // ClassCastException.
        this.xoneActivity = (XoneBaseActivity) activity;
    }

    public XoneBaseActivity getBaseActivity () {
        return (XoneBaseActivity) this.getActivity ();
    }

    public final void setFocusedView (final View newFocusedView) {
        this.focusedView = newFocusedView;
    }

    public final void prepareBaseActivity () {
        // Measures the screen first, because getScreenWidth and getScreenHeight read the
        // activity's maximum sizes.
        XoneBaseActivity activity = this.getBaseActivity ();

        if (activity == null) {
            throw new IllegalStateException ("Cannot obtain base activity");
        }

        activity.measureScreenSize();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        if (xoneApp.getAppData () == null) {
            return null;
        }

        final Context activityContext = this.getContext();
        // The shown flag is set before the build, so it stays set even if building fails and null
        // is returned.
        xoneApp.getInstance().setMessageBoxShown (true);

        try {
            // Only the first page of the layout is built; a layout with no pages throws here and
            // is logged.
            String pageName = this.layoutData.getPages().getNames().get(0);
            PageSource layoutSource = this.layoutData.getPages().getPage(pageName);
            // The container's context is used only when the fragment has no context of its own.
            Context context = (activityContext == null) ? container.getContext() : activityContext;

            this.prepareBaseActivity ();

            EditFramePage p =
                    new EditFramePage (context);

            p.initialize (layoutSource,
                    this,
                    this.dataObject,
                    false,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    this.getScreenWidth (),
                    this.getScreenHeight (),
                    1,
                    100,
                    100);

            p.buildLayout();

            return p;
        } catch (Exception ex) {
            reportError (ex);

            return null;
        }
    }

    @Override
    public void onStart () {
        super.onStart ();
        Dialog dialog = this.getDialog ();

        if (dialog != null) {
            Window window = dialog.getWindow ();

            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes ();

                // Dim the background only slightly
                params.dimAmount = 0.1f;
                window.setAttributes(params);
                window.setBackgroundDrawableResource (android.R.color.transparent);
            }

            // The outside-touch setting is applied only when the dialog is cancelable at all.
            dialog.setCancelable (this.cancelable);

            if (this.cancelable) {
                dialog.setCanceledOnTouchOutside (this.cancelableOutside);
            }
        }
    }

    @Override
    public void onCheckedChanged (
            final CompoundButton buttonView,
            final boolean isChecked) {
        XoneBaseActivity activity;

        try {
            activity = this.getBaseActivity ();

            if (activity == null) {
                return ;
            }

            // The checkbox is disabled while the change is handled. The finally block re-enables
            // it on every path, including the early return.
            buttonView.setEnabled (false);

            // The field tag sits on the checkbox's parent view, not on the checkbox itself.
            String tag = (String) ((View) buttonView.getParent ()).getTag();
            activity.handleFieldChange (this.dataObject, tag, new Object[] {isChecked});
        } catch (Exception ex) {
            this.reportError (ex);
        } finally {
            buttonView.setEnabled (true);
        }
    }

    /**
     * The WebViewHost operations from here through setTouchLocked do nothing in this dialog.
     * getWebView and getWebViewVideoPlayers return null.
     */
    @Override
    public void openItemDialog(Context ctx, View view, IXoneObject dataObject, String selectedField, boolean useTransitionEffect, int enterOverrideAnimation) {

    }

    @Override
    public void openItem(Context ctx, View view, IXoneObject dataObject, String selectedField, boolean useTransitionEffect, int enterOverrideAnimation) {

    }

    @Override
    public void openUrl(Context ctx, View view, String selectedField) {

    }

    @Override
    public void setTouchLocked(boolean status, boolean executeScripts) {

    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public XoneBaseActivity getXoneActivity() {
        return this.xoneActivity;
    }

    @Override
    public int getScreenWidth () {
        XoneBaseActivity activity = this.getBaseActivity ();

        if (activity == null) {
            throw new IllegalStateException ("Cannot obtain base activity");
        }

        return activity.getMaxScreenWidth ();
    }

    @Override
    public int getScreenHeight () {
        XoneBaseActivity activity = this.getBaseActivity ();

        if (activity == null) {
            throw new IllegalStateException ("Cannot obtain base activity");
        }

        return activity.getMaxScreenHeight ();
    }

    @Override
    public Handler getUiHandler() {
        return this.uiHandler;
    }

    @Override
    public List getWebViewVideoPlayers() {
        return null;
    }
}
