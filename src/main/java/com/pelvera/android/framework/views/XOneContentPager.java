/*
 * Hosts the pages of a data object's edit layout in an adapter-backed pager and turns taps, long
 * presses, focus changes and checkbox or switch toggles on the controls inside those pages into
 * work on the record and its hosting XoneBaseActivity. The expected order is configure (screen
 * size, listeners), then initialize (handler, layout, record, zoom, background, adapter); page
 * selection and refresh methods rely on both having run. onClick dispatches on the tapped view's
 * id: some branches act on the spot, others wrap a CallbackJob.Callback whose doInBackground step
 * first commits the selected EditText's text to the record and whose onSuccess step then does the
 * UI work, such as launching a picker. Shared state is the record, the list of controls registered
 * for touch hit testing, the list of video web views, and the last ACTION_DOWN copy that is handed
 * to script click events.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.EditFramePagerAdapter;
import app.events.EventArg;
import app.callbacks3.ItemSelectTask;
import app.core.ActivityHost;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.WebViewHost;
import app.dispatch.ViewDispatcher;
import app.editview2.MediaPreview;
import app.error.ResIdsGroupD;
import app.page.PageSource;
import app.layout.ViewLayout;
import app.messaging.MessageDispatcher;
import androidx.viewpager.widget.PagerAdapter;
import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.script.ScriptSpec;
import app.sound.SoundManager;
import app.style.FieldStyle;
import app.style.ViewStyler;
import app.task2.ExecuteNodeTask;
import app.task3.CallbackJob;
import app.task3.TaskEvents;
import gridpage.BaseContentView;
import app.ui.DrawerGroupView;
import app.ui.PageChangeForwarder;
import app.ui.PageGroupLayout;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class XOneContentPager extends BaseContentView implements WebViewHost {

    /**
     * Copy of the most recent ACTION_DOWN seen by onTouch, made with MotionEvent.obtain. Script
     * click and long-click events receive it, so handlers can read where the press began. It stays
     * null until the first press reaches onTouch.
     */
    public MotionEvent lastTouchEvent;

    /**
     * Record whose field values and field properties drive every branch of this view; the property
     * getters and most click branches read it. initialize sets it, and nearly every method
     * dereferences it without a null check.
     */
    public IXoneObject dataObject;

    /**
     * Layout source of the whole pager; refreshLinkedPages searches it for named pages and skips
     * any page equal to it.
     */
    public PageSource dataLayout;
    /**
     * Controls registered through handleClick, held as a raw list that is created on first use;
     * hitTestChildren scans it and setTouchLocked empties it.
     */
    public List childViews;
    /**
     * Video web views whose playback this pager controls. When getWebViewVideoPlayers creates the
     * list it is a CopyOnWriteArrayList, so a loop over it sees a snapshot even if players are
     * added meanwhile.
     */
    public List webViewVideoPlayers;
    /**
     * Index of the selected page and the one selected before it; onPageSelected moves the first
     * into the second before storing the new index, and refreshPreviousPage reads the second.
     */
    public int currentPage;
    public int oldPageSelected;
    /**
     * Zoom factors passed to the page adapter. onInterceptTouchEvent treats a value above 100 on
     * either axis as a reason to leave touches to the children.
     */
    public int zoomX;
    public int zoomY;
    /**
     * Screen size stored by configure and passed to the adapter by initialize, so configure has to
     * run first or the adapter gets zeros.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Main-thread handler supplied to initialize. It runs deferred work: the refresh of the
     * previously selected page, delayed media previews and error messages from onClick.
     */
    public Handler uiHandler;
    /**
     * While true, onPageSelected ignores every selection; setIsMoving sets it and configure clears
     * it.
     */
    public boolean moving;

    public XOneContentPager(Context context) {
        super(context);
    }

    /**
     * Runs the selection dialog task for an inline edit control in parallel; both the combo button
     * and a click-anywhere container end up here.
     */
    private void runComboButtonTask(View button) {
        ItemSelectTask task = new ItemSelectTask(this, button);
                new CallbackJob(task).runParallel();
    }

    /**
     * Handles a tap on a script-driven action button whose tag names a field. Script onclick
     * handlers on that field win; without them the field's method property is read, and only a
     * value of the form executenode(name) runs anything. Each path that starts a task hands the
     * button to that task's builder and returns with the button still unclickable; each path that
     * starts nothing makes it clickable again before returning.
     */
    private void runButtonAction(final Button button) {

        final String tag = (String) button.getTag();
        releaseFocus(button);

        // Made unclickable before any lookup, so further taps are ignored while this action is
        // dispatched; every early return below that starts no task undoes it.
        button.setClickable(false);

        if (StringUtils.isNullOrEmpty(tag)) {
            button.setClickable(true);
            return;
        }

        final XoneBaseActivity activityEditView = getBaseActivity();

        // The previously selected view gets its soft keyboard shown or hidden according to the new
        // button's field properties, before the activity's key and selection move to the button.
        if (activityEditView.getSelectedView() != null) {
            updateSoftInput(activityEditView.getSelectedView(), dataObject, tag);
        }

        activityEditView.setCurrentKey(tag);
        activityEditView.setSelectedView(button);
        activityEditView.saveScrollPosition(getScrollX(), getScrollY());

        if (button instanceof XOneButton) {
            SoundManager.playFile(((XOneButton) button).getSound());
        }

        // Field property execute-async picks how the script or node task runs: in parallel when
        // true, queued serially otherwise; it defaults to false.
        boolean asyncExec = getBooleanProperty(tag, "execute-async", false);

        // Scripted onclick handlers take precedence; when any exist, the method property below is
        // never consulted for this tap.
        List<ScriptSpec> eventHolders = dataObject.getEventCallback("onclick", tag);
        if (eventHolders != null) {
            IXoneApp xoneApp = dataObject.getOwnerApp();

            EventOnClick event = new EventOnClick(xoneApp, dataObject, tag, lastTouchEvent);
            Object[] arguments = new Object[] {new EventArg("e", event)};

            EventCallbackTask task = new EventCallbackTask.Builder()
                    .setActivity(activityEditView)
                    .setDataObject(dataObject)
                    .setHandler(activityEditView.getHandler())
                    .setEventHolders(eventHolders)
                    .setArguments(arguments)
                    .setButton(button)
                    .build();

            // runParallel lets the handlers run alongside other jobs, while runSeriallyAsyncTask
            // queues them behind earlier serial work.
            if (asyncExec) {
                task.runParallel();
            } else {
                task.runSeriallyAsyncTask();
            }

            return;
        }

        // The default "" means a missing or empty method property arrives as an empty string, so
        // the next check ends the tap with the button re-enabled.
        String methodProperty = getStringProperty(tag, "method", "");
        if (methodProperty == null) {
            methodProperty = "";
        }

        if (StringUtils.isNullOrEmpty(methodProperty)) {
            button.setClickable(true);
            return;
        }

        final String msg = methodProperty.trim();

        // Execute method
        if ( msg.toLowerCase(Locale.US).startsWith( "executenode" ) ) {
            // The busy state is set before the argument is parsed; every branch below that does
            // not launch the node task resets it to 0.
            activityEditView.setBusyState(0xa);

            int ro = msg.indexOf("(");
            int colocon = msg.lastIndexOf(")");


            // "executenode" is 11 characters long, so "(" must sit past index 10, after the whole
            // keyword. The argument is whatever lies between the first "(" and the last ")". For
            // "executeNode(save)", ro is 11, colocon is 16 and elem is "save". If ")" is missing,
            // lastIndexOf returns -1, nothing is executed and the busy state ends below.
            if ( ro > 10 && ro < colocon ) {
                final String elem = msg.substring(ro + 1, colocon);
                if (StringUtils.isNullOrEmpty(elem)) {
                    // An empty argument such as "executenode()" stops here without starting any
                    // task, so the busy state ends here too.
                    activityEditView.setBusyState(0);
                    button.setClickable(true);
                    return;
                }

                final Handler handler = activityEditView.getHandler();
                ExecuteNodeTask executeNodeTask =
                        new ExecuteNodeTask.Builder()
                                .activity(activityEditView)
                                .target(dataObject)
                                .handler(handler)
                                .methodName(elem)
                                .button(button)
                                .build();

                // THREAD_POOL_EXECUTOR lets the node task run beside other AsyncTasks, while
                // SERIAL_EXECUTOR queues it behind any serially executed AsyncTask in the process.
                Executor executor = (asyncExec ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR);
                executeNodeTask.executeOnExecutor(executor);
                return;
            }
            // Reached when the parentheses are missing or misplaced, as in "executenode save" or
            // "executenode)(", so no task starts and the busy state ends.
            activityEditView.setBusyState(0);
        }
        // Reached when the method value names anything other than executenode, or after a
        // malformed executenode call; nothing runs and the button takes taps again.
        button.setClickable(true);
    }

    /**
     * Hides the soft keyboard attached to the given view's window, using the input method service
     * of the application context; a null view is ignored.
     */
    public static void hideSoftInput(View view) {
        if (view == null) return;
        Context app = xoneApp.getContext();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears focus from whatever view currently holds it in the given view's hierarchy, not
     * necessarily from the view passed in. Each missing link (null view, root or focused view)
     * ends the call quietly. Being static synchronized, concurrent calls serialize on the class.
     */
    public static synchronized void releaseFocus(View view) {
        if (view == null) {
            return;
        }

        View viewInner = view.getRootView();
        if (viewInner == null) {
            return;
        }
        viewInner = viewInner.findFocus();
        if (viewInner == null) {
            return;
        }
        viewInner.clearFocus();
    }

    /**
     * Input method service taken from the application context rather than the activity; onClick
     * uses it to show the keyboard after clearing a field.
     */
    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager)
                getContext().getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Static entry point that forwards to selectPage on the given pager.
     */
    public static void selectPageOf(XOneContentPager pager, int pageIndex) {
        pager.selectPage(pageIndex);
    }

    /**
     * Callback that stores a new checked state in the record after a checkbox or switch toggles.
     * The activity and the control are held by weak references, so a pending job does not keep
     * them reachable. onStart disables the control and onSuccess or onError enable it again. Every
     * step bails out once the activity is gone or reports itself cancelled.
     */
    public static final class CheckedChangeTask implements CallbackJob.Callback {

        public final boolean isChecked;

        public final IXoneObject dataObject;

        public final int scrollX;

        public final int scrollY;

        public final WeakReference activityEditViewReference;

        public final WeakReference checkBoxOrSwitchReference;

        public CheckedChangeTask(final XoneBaseActivity activityEditView,
                                 final CompoundButton view,
                                 final IXoneObject dataObject,
                                 final boolean isChecked,
                                 final int scrollX,
                                 final int scrollY) {

            this.activityEditViewReference = new WeakReference(activityEditView);
            this.checkBoxOrSwitchReference = new WeakReference(view);
            this.dataObject = dataObject;
            this.isChecked = isChecked;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
        }

        /**
         * Returns null both when the activity has been collected and when it reports cancellation,
         * so callers treat the two cases alike.
         */
        private XoneBaseActivity getActivityEditView() {

            final XoneBaseActivity activityEditView = (XoneBaseActivity)
                    activityEditViewReference.get();

            if (activityEditView == null) {
                return null;
            }

            if (activityEditView.isCancelled()) {
                return null;
            }

            return activityEditView;
        }

        public final CompoundButton getCheckBoxOrSwitch() {
            return (CompoundButton)
                    checkBoxOrSwitchReference.get();
        }

        /**
         * Without a live activity the error is only printed and the control's enabled state is
         * left unchanged.
         */
        @Override
        public void onError(final Exception e) {

            final XoneBaseActivity activityEditView = getActivityEditView();

            if (activityEditView == null) {
                e.printStackTrace();
                return;
            }

            activityEditView.logError(e);

            final View checkBoxOrSwitch = getCheckBoxOrSwitch();
            if (checkBoxOrSwitch == null) {
                return;
            }

            checkBoxOrSwitch.setEnabled(true);
        }

        @Override
        public void onStart() {

            final XoneBaseActivity activityEditView = getActivityEditView();

            if (activityEditView == null) {
                return;
            }

            final View checkBoxOrSwitch = getCheckBoxOrSwitch();
            if (checkBoxOrSwitch == null) {
                return;
            }

            checkBoxOrSwitch.setEnabled(false);
        }

        /**
         * Re-enables the control whether or not the activity still exists, since only the control
         * reference is checked here.
         */
        @Override
        public void onSuccess() {

            final View checkBoxOrSwitch = getCheckBoxOrSwitch();
            if (checkBoxOrSwitch == null) {
                return;
            }

            checkBoxOrSwitch.setEnabled(true);
        }

        /**
         * Writes the toggled value. If updateLastFocusedView2 reports failure, the value is not
         * written and the activity's key and selection are left unchanged.
         */
        @Override
        public void doInBackground() {

            final XoneBaseActivity activityEditView = getActivityEditView();
            if (activityEditView == null) {
                return;
            }

            final CompoundButton checkBoxOrSwitch = getCheckBoxOrSwitch();
            if (checkBoxOrSwitch == null) {
                return;
            }

            boolean success = activityEditView.updateLastFocusedView2();
            if (!success) {
                return;
            }

            // The field name sits on the control's parent container, not on the checkbox or switch
            // itself, so the control is expected to live directly inside a tagged container.
            final View parent = (View) checkBoxOrSwitch.getParent();
            final String tag = (String) parent.getTag();

            activityEditView.setCurrentKey(tag);
            activityEditView.setSelectedView(checkBoxOrSwitch);
            activityEditView.saveScrollPosition(scrollX, scrollY);
            activityEditView.setCheckedValue(
                    dataObject,
                    tag,
                    new Object[] { isChecked },
                    false);
        }
    }

    /**
     * Shows or hides the soft keyboard for the given view from the properties of one field.
     * show-softinput or autofocus true shows it; otherwise hide-softinput true hides it; with none
     * set nothing changes. Example: autofocus "true" and hide-softinput "true" gives a shown
     * keyboard, because the show test comes first.
     */
    public static void updateSoftInput(View activeView, IXoneObject DataObject, String actualkey) {

        Context app = xoneApp.getContext();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {

            // The single | evaluates both property reads even when the first is already true.
            if (
                    StringUtils.parseBoolean(
                            DataObject.FieldPropertyValue(actualkey, "show-softinput"), false) |
                    StringUtils.parseBoolean(
                            DataObject.FieldPropertyValue(actualkey, "autofocus"), false)) {

                imm.showSoftInput(
                        activeView,
                        InputMethodManager.SHOW_IMPLICIT);

            } else if (
                    StringUtils.parseBoolean(
                            DataObject.FieldPropertyValue(actualkey, "hide-softinput"), false)) {

                imm.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Stops the video players like stopWebViewsAndClear but keeps them in the list.
     */
    public void stopWebViews(boolean autyplay) {
        stopWebViewsAndClear(autyplay, false);
    }

    /**
     * Loads an empty HTML document into each registered player, which replaces whatever it was
     * showing. With autyplay false that is all. With autyplay true, a visible player whose field
     * has autoplay set gets a fresh MediaPreview posted 50 ms later to load it again, and a player
     * without autoplay is set to GONE. Null entries are skipped. With clear true the list is
     * emptied after the loop.
     */
    public void stopWebViewsAndClear(boolean autyplay, boolean clear) {
        if (webViewVideoPlayers != null) {
            for (WebView webView : (List<WebView>) webViewVideoPlayers) {
                if (webView == null) {
                    continue;
                }
                webView.loadData("", "text/html", "utf-8");

                if (!autyplay) {
                    continue;
                }

                String tag = (String) webView.getTag();

                if (getBooleanProperty(tag, "autoplay", false)) {

                    if (webView.getVisibility() == View.VISIBLE) {
                        // Reads the field into a local so the null check and the post use the same
                        // handler; without a handler no preview is scheduled and the player stays
                        // blank.
                        final Handler handler = this.uiHandler;
                        if (handler != null) {
                            MediaPreview mediaPreview = new MediaPreview(getBaseActivity(), dataObject,
                                    webViewVideoPlayers, (ViewGroup) webView.getParent(), tag, false, true, "", false);
                            handler.postDelayed(mediaPreview, 50L);
                        }
                    }
                } else {
                    webView.setVisibility(View.GONE);
                }
            }

            // Emptied only after the loop finishes, so players handled above are not dropped
            // mid-iteration.
            if (clear)
                webViewVideoPlayers.clear();
        }
    }

    /**
     * Binds this pager to its record and layout. The page's group properties come from the
     * record's owner collection: imgbk, when set, becomes the background image; otherwise bgcolor
     * is parsed, falling back to white, or to transparent when the parent is a DrawerGroupView.
     * Last, an EditFramePagerAdapter is installed with the layout size, the screen size stored by
     * configure and the zoom factors.
     */
    public void initialize(Handler uiHandler, String pageName, PageSource dataLayout,
                           IXoneObject dataObject, int pageIndex, int layoutWidth, int layoutHeight,
                           boolean readOnly, int zoomX, int zoomY) {

        this.dataLayout = dataLayout;
        this.dataObject = dataObject;
        this.uiHandler = uiHandler;
        this.zoomX = zoomX;
        this.zoomY = zoomY;

        IXoneCollection coll = dataObject.getOwnerCollection();
        String imgbk = coll.GroupPropertyValue(pageName, "imgbk");

        if (!StringUtils.isNullOrEmpty(imgbk)) {
            // loadBackgroundImage defers the drawable load with post, so the image is fetched
            // later on the UI queue rather than inside this call.
            loadBackgroundImage(imgbk);
        } else {
            String color = coll.GroupPropertyValue(pageName, "bgcolor");
            int defaultColor = Color.WHITE;
            ViewParent parent = getParent();
            // Inside a drawer the default is transparent, so the drawer's own background shows
            // through unless bgcolor says otherwise.
            if (parent instanceof DrawerGroupView) {
                defaultColor = Color.TRANSPARENT;
            }
            setBackgroundColor(StringUtils.parseColor(color, defaultColor));
        }

        setAdapter(
                new EditFramePagerAdapter(
                        getBaseActivity(),
                        this.dataObject,
                        this.dataLayout,
                        layoutWidth,
                        layoutHeight,
                        screenWidth,
                        screenHeight,
                        zoomX,
                        zoomY));
    }

    /**
     * Clears the image field of the tapped control through ClearImageTask, run in parallel.
     */
    public final void runClearImageTask(View view) {
        new CallbackJob(new ClearImageTask(view)).runParallel();
    }

    /**
     * Registers the view as a touchable child for hitTestChildren; the list is created on first
     * use and duplicates are not filtered.
     */
    @Override
    public void handleClick(View v) {

        if (childViews == null) {
            childViews = new ArrayList();
        }

        childViews.add(v);
    }

    /**
     * Opens a file chooser for the tapped control through FileBrowseTask, run in parallel.
     */
    public final void runFileBrowseTask(View view) {
                new CallbackJob(new FileBrowseTask(view)).runParallel();
    }

    /**
     * Finds the nearest EditFramePage that encloses the view, or null when there is none below the
     * root view.
     */
    public final EditFramePage findEditFramePage(View v) {
        return findEditFrameParent(v.getParent(), v.getRootView());
    }

    /**
     * Walks up the parent chain one step per call and stops at null, at the root view or at the
     * first EditFramePage. The root itself is never tested, so a root that is an EditFramePage
     * yields null.
     */
    public final EditFramePage findEditFrameParent(ViewParent parent, View root) {

        if (parent == null) {
            return null;
        }

        if (parent == root) {
            return null;
        }

        if (parent instanceof EditFramePage) {
            return (EditFramePage) parent;
        }

        return findEditFrameParent(parent.getParent(), root);
    }

    /**
     * Reads a field property as a boolean. An empty key or property name, an empty value or any
     * exception all yield the default; otherwise StringUtils.parseBoolean decides, with the same
     * default as its fallback. Example: show-search "true" yields true, an unset one yields false
     * when the default is false.
     */
    public boolean getBooleanProperty(String actualkey, String propName, boolean defaultVal) {

        boolean result = defaultVal;

        if (!TextUtils.isEmpty(actualkey) &&
            !TextUtils.isEmpty(propName)) {

            try {
                String propertyValue = dataObject.FieldPropertyValue(actualkey, propName);
                if (TextUtils.isEmpty(propertyValue)) {
                    return result;
                }
                result = StringUtils.parseBoolean(propertyValue, defaultVal);
            }
            catch (Exception ex) {
                // Doing nothing
            }
        }

        return result;
    }

    /**
     * Integer version of getBooleanProperty: the same empty and exception cases give the default,
     * and ValueConverter.toIntOr converts the rest with the default as fallback. Example: an unset
     * version property yields 1 from the file and picture branches.
     */
    public int getIntProperty(String actualkey, String propName, int defaultVal) {

        int result = defaultVal;

        if (!TextUtils.isEmpty(actualkey) &&
            !TextUtils.isEmpty(propName)) {

            try {
                String propertyValue = dataObject.FieldPropertyValue(actualkey, propName);
                if (TextUtils.isEmpty(propertyValue)) {
                    return result;
                }
                result = ValueConverter.toIntOr(propertyValue, defaultVal);
            }
            catch (Exception ex) {
                // Doing nothing
            }
        }

        return result;
    }

    /**
     * Returns the property value, or the default when either name is empty, the value is empty or
     * the lookup throws; with a "" default an empty string comes back rather than null.
     */
    public String getStringProperty(String actualkey, String propName, String defaultVal) {

        String result = defaultVal;

        if (!TextUtils.isEmpty(actualkey) &&
            !TextUtils.isEmpty(propName)) {

            try {
                String propertyValue = dataObject.FieldPropertyValue(actualkey, propName);
                result = (TextUtils.isEmpty(propertyValue) ? defaultVal : propertyValue);
            }
            catch (Exception ex) {
                // Doing nothing
            }
        }

        return result;
    }

    /**
     * True only when the view and every ancestor View are VISIBLE; the recursion stops at the
     * first parent that is not a View, such as the window root, or at a null parent, which counts
     * as visible.
     */
    public final boolean isVisibleInHierarchy(View v) {

        if (v.getVisibility() != View.VISIBLE)
            return false;

        final ViewParent parent = v.getParent();

        if (parent instanceof View)
            return isVisibleInHierarchy((View)parent);

        return true;
    }

    public void onPageReset() {
    }

    /**
     * Logs through the hosting activity when there is one, otherwise prints the stack trace.
     */
    public void reportError(Exception ex) {

        ErrorReporter activity = getXoneActivity();

        if (activity != null) {
            activity.logError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Prepares the pager before initialize. It clears the moving flag, stores the screen size,
     * starts transparent and vertical, forwards page changes through a PageChangeForwarder and,
     * inside an EditViewHyper activity, passes drag events to it.
     */
    public void configure(int screenWidth, int screenHeight) {

        moving = false;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.VERTICAL);

        addOnPageChangeListener(new PageChangeForwarder(this));

        Context context = this.getContext();

        if (context instanceof EditViewHyper) {
            EditViewHyper hyperContext = (EditViewHyper)context;
            // The drag listener returns what handleDragEvent returns, so the activity decides
            // whether the drag is consumed.
            setOnDragListener((view, event) -> hyperContext.handleDragEvent(view, event));
        }
    }

    /**
     * Opens the URL through the modal frame of an enclosing PageGroupLayout; with any other parent
     * the call does nothing.
     */
    @Override
    public void openUrl(Context ctx, View anchor, String viewKey) {

        if (getParent() instanceof PageGroupLayout) {
            PageGroupLayout pageGroup = (PageGroupLayout) getParent();
            pageGroup.showModalFrame(this, anchor, viewKey);
        }
    }

    /**
     * Reports whether a touch point falls on a registered control, so onInterceptTouchEvent can
     * leave it to that control. Content lists and grid views are skipped, so touches over them
     * never count as hits. A failure during the scan is printed and the result found so far is
     * returned.
     */
    public final boolean hitTestChildren(float x, float y) {
        boolean result = false;

        try {

            if (childViews == null) {
                return false;
            }

            // The event's x and y are relative to this pager, the rectangles below to the window
            int[] origin = new int[2];
            getLocationInWindow(origin);

            for (View button : (List<View>) childViews) {
                if (button instanceof XOneContentNormalView ||
                        button instanceof XOneContentRecyclerView ||
                        button instanceof XOneGridView) {
                    continue;
                }

                if (!isVisibleInHierarchy(button))
                    continue;

                Rect rect = new Rect();
                // The event's point in the window is tested against each control's global visible
                // rectangle. A control counts only while it and all its ancestors are VISIBLE.
                button.getGlobalVisibleRect(rect);
                if (rect.contains((int) x + origin[0], (int) y + origin[1])) {
                    result = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Loads the background at the pager's current width and height; a null drawable keeps the
     * existing background and errors are only printed.
     */
    public final void applyBackground(AppContext ctx, String backgroundImage) {
        try {

            Drawable backDrawable =
                    ctx.loadStyledDrawable(backgroundImage, 0, getWidth(), getHeight(), false);

            if (backDrawable != null) {
                setBackground(backDrawable);
            }

        } catch (Exception otx) {
            otx.printStackTrace();
        }
    }

    /**
     * Refreshes the page that was selected before the current one; onPageSelected posts this to
     * run after its own refresh, and errors go to reportError.
     */
    public final void refreshPreviousPage(int w, int h) {

        try {
            refreshPage(getOldPageSelected(), w, h);
        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Starts a file pick whose result comes back to the base activity. Version 2 and above opens
     * the system content chooser for any type with single selection, ignoring extensions and
     * pictureonly. Lower versions open the built-in browser, chosen by orientation mode, with the
     * extension filter, the picture flag, the search flag and, when asked, the long-tap menu with
     * read and write allowed.
     */
    public void startFileChooser(String extensions, boolean pictureonly, boolean showLongTapMenu,
                          boolean showSearch, int version) {

        final XoneBaseActivity baseActivity = getBaseActivity();

        if (version >= 2) {

            final Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            getContentIntent.setType("*/*");

            final String chooseTitle = baseActivity.getString(StringIds.chooseTitle);

            baseActivity.startActivityForResult(
                    Intent.createChooser(getContentIntent, chooseTitle),
                    512);

            return;
        }

        final int orientationMode = baseActivity.getOrientationMode();

        Context app = xoneApp.getContext();

        // Orientation mode 1 picks the portrait browser, 2 the landscape one, any other value the
        // default browser.
        Class<?> clazz =
                orientationMode == 1 ? XoneFileBrowserPortrait.class :
                orientationMode == 2 ? XoneFileBrowserLandscape.class :
                        XoneFileBrowser.class;

        final Intent fileChooserIntent = new Intent(app, clazz);
        fileChooserIntent.setAction("android.intent.action.MAIN");
        fileChooserIntent.putExtra("extensions", extensions);
        fileChooserIntent.putExtra("pictureonly", pictureonly);

        if (showLongTapMenu) {
            fileChooserIntent.putExtra("showLongTapMenu", true);
            fileChooserIntent.putExtra("readAllowed", true);
            fileChooserIntent.putExtra("writeAllowed", true);
        }

        fileChooserIntent.putExtra("showSearch", showSearch);
        baseActivity.startActivityForResult(fileChooserIntent, XoneBaseActivity.REQUEST_PICK_FILE);
    }

    /**
     * Opens the signature screen. Each optional file is put in the intent as a Serializable extra
     * only when present, so a null path leaves that extra out.
     */
    public final void startSignActivity(File pathFile, File deleteFile) {

        Intent signIntent = new Intent(
                xoneApp.getAppContext(),
                XoneSignActivity.class);
        signIntent.setAction("android.intent.action.MAIN");

        if (pathFile != null) {
            signIntent.putExtra("img-save", pathFile);
        }

        if (deleteFile != null) {
            signIntent.putExtra("img-delete", deleteFile);
        }

        getBaseActivity().startActivityForResult(signIntent, XoneBaseActivity.REQUEST_SIGNATURE);
    }

    /**
     * Decides the pager height from the measure spec and the first child. EXACTLY returns the spec
     * size, AT_MOST caps the child's measured height at it, UNSPECIFIED returns the child's
     * height. Example: AT_MOST 800 with a 1200-pixel child gives 800; UNSPECIFIED gives 1200; no
     * child gives 0 unless the spec is EXACTLY.
     */
    public final int measureChildHeight(int heightMeasureSpec, View childView) {

        final int specMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        }

        int childHeight = 0;

        if (childView != null) {
            childHeight = childView.getMeasuredHeight();
        }

        if (specMode == MeasureSpec.AT_MOST) {
            childHeight = Math.min(childHeight, specSize);
        }

        return childHeight;
    }

    /**
     * Selects a page by index. When the adapter yields an EditFramePage for it, the view
     * dispatcher only receives a tick keyed by that page's hash code and the method returns.
     * Otherwise the page goes through onPageSelected and the video players are stopped with
     * autoplay restart. Errors go to reportError.
     */
    public final void selectPage(final int pageIndex) {

        try {

            final PagerAdapter adapter = getAdapter();

            if (adapter != null) {
                Object item = adapter.instantiateItem(this, pageIndex);
                if (item instanceof EditFramePage) {
                    final ViewDispatcher viewDispatcher =
                            getBaseActivity().getViewDispatcher();

                    if (viewDispatcher != null) {
                        viewDispatcher.onTick(item.hashCode());
                    }

                    return;
                }
            }

            onPageSelected(pageIndex, getZoomX(), getZoomY());

            stopWebViews(true);

        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Refreshes what the current page shows. Nothing happens without an adapter or when the
     * current item is not an EditFramePage. A non-empty extension set is handed to
     * refreshLinkedPages, which removes the names it refreshed from that set; otherwise the page
     * itself is refreshed in mode 1.
     */
    public void refreshCurrentPage(
            final Context ctx,
            final PageSource dataLayout,
            final int w,
            final int h,
            final boolean allowNavProperties,
            final Set<String> extensions,
            final int screenWidth,
            final int screenHeight) {

        final PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        final int current = getCurrentItem();
        final Object pageObject = adapter.instantiateItem(this, current);
        if (!(pageObject instanceof EditFramePage)) {
            return;
        }

        if (extensions != null && !extensions.isEmpty()) {
            refreshLinkedPages(allowNavProperties, extensions, screenWidth, screenHeight);
            return;
        }

        final EditFramePage childPage = (EditFramePage) pageObject;
        childPage.refresh(1, null, screenWidth, screenHeight);
    }

    /**
     * Refreshes one page in mode 1 when the adapter yields an EditFramePage for the index; other
     * items are left alone.
     */
    public void refreshPage(int pageIndex, int screenWidth, int screenHeight) {

        final PagerAdapter adapter = getAdapter();

        if (adapter != null) {

            Object item = adapter.instantiateItem(this, pageIndex);

            if (item instanceof EditFramePage) {
                ((EditFramePage) item).refresh(
                        1,
                        null,
                        screenWidth,
                        screenHeight);
            }
        }
    }

    /**
     * Refreshes the view built for a layout, found by tag: a frame's tag is "##FRAME##" plus the
     * layout name, any other is just the name, so a frame layout Details is looked up as
     * "##FRAME##Details". An EditFramePage is re-initialized and, when navigation properties are
     * allowed, each child layout is refreshed the same way. An IXoneView is refreshed with the
     * real size of its enclosing frame. A tag that matches neither changes nothing.
     */
    public void refreshViews(boolean allowNavProperties, PageSource parentLayout,
                             String pageName, int mode, int screenWidth, int screenHeight) {

        final StringBuilder builder = new StringBuilder();

        if (parentLayout.isFrame()) {
            builder.append("##FRAME##");
        }

        builder.append(parentLayout.getLayout().getName());
        final String nameTag = builder.toString();

        final View pageView = findViewWithTag(nameTag);

        if (pageView instanceof EditFramePage) {

            final EditFramePage editFramePage = (EditFramePage) pageView;
            editFramePage.initFrame(pageName, screenWidth, screenHeight);

            if (allowNavProperties) {
                final List<String> childNames = parentLayout.getChildNames();
                for (String childName : childNames) {
                    PageSource childLayout = ViewLayout.findLayout(parentLayout, childName);
                    if (childLayout != null) {
                        refreshViews(true, childLayout, childName, mode, screenWidth, screenHeight);
                    } else {
                        // A child name with no matching layout aborts the recursion with a
                        // NullPointerException that propagates to the caller.
                        throw new NullPointerException("Empty child layout");
                    }
                }
            }
        } else if (pageView instanceof IXoneView) {
            final EditFramePage frame = findEditFramePage(pageView);
            final int frameWidth = frame.getRealWidth();
            final int frameHeight = frame.getRealHeight();
            final IXoneView xoneView = (IXoneView) pageView;

            xoneView.Refresh(
                    getContext(),
                    xoneApp.getAppContext(),
                    this,
                    dataObject,
                    parentLayout,
                    Boolean.FALSE,
                    null,
                    frameWidth,
                    frameHeight,
                    this.screenWidth,
                    this.screenHeight,
                    mode,
                    null,
                    screenWidth,
                    screenHeight);
        }
    }

    /**
     * Records a page change and refreshes pages. Negative indexes and changes while moving are
     * ignored. The new page is refreshed at once and the old one after a post on uiHandler.
     * Example: going from page 0 to page 2 sets oldPageSelected to 0 and currentPage to 2,
     * refreshes page 2 now and page 0 once the posted task runs.
     */
    public void onPageSelected(int pageIndex, int screenWidth, int screenHeight) {

        if (pageIndex < 0) {
            return;
        }

        if (moving) {
            return;
        }

        oldPageSelected = currentPage;
        currentPage = pageIndex;

        if (oldPageSelected >= 0) {
            refreshPage(pageIndex, screenWidth, screenHeight);
        }

        uiHandler.post(() -> refreshPreviousPage(screenWidth, screenHeight));
    }

    /**
     * Opens the file named by a field's raw value in an external viewer. Empty names and files
     * that do not exist are ignored. The MIME type comes from the lowercased extension and may be
     * null when MimeTypeMap does not know it. Read access to the URI is granted to the receiving
     * app, and the intent is started through the app's settings host, which must exist.
     */
    public final void openFile(String propName) {

        if (TextUtils.isEmpty(propName)) {
            return;
        }

        String fileName = dataObject.GetRawStringField(propName);
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        final xoneApp app = xoneApp.getAppContext();
        final File file = app.getFile(fileName);
        if (!file.exists()) {
            return;
        }

        final String extension = Utils.getExtensionLower(file.getAbsolutePath());
        final String contentType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        final Uri URI = Utils.getFileUri(app, file);

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(URI, contentType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final ActivityHost settings = app.getSettings();

        if (settings == null) {
            throw new NullPointerException("Cannot obtain mainEntryActivity");
        }

        settings.startActivity(intent);
    }

    @Override
    public void openItem(Context ctx, View anchor, IXoneObject descriptor,
                         String actualkey, boolean readOnly, int pagerWidth) {
        getBaseActivity().openItem(ctx, anchor, descriptor, actualkey, readOnly, pagerWidth);
    }

    /**
     * The context is cast directly, so this pager must be created inside a XoneBaseActivity.
     */
    public XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) this.getContext();
    }

    public PageSource getDataLayout() {
        return dataLayout;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public int getOldPageSelected() {
        return oldPageSelected;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * The pager has no web view of its own, so null is returned.
     */
    @Override
    public WebView getWebView() {
        return null;
    }

    /**
     * Reports no horizontal scrolling in either direction, so parents that ask this view whether
     * it can scroll horizontally treat it as fixed.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    /**
     * Creates the player list on first request, so callers can add players before any player
     * exists.
     */
    @Override
    public List<WebView> getWebViewVideoPlayers() {

        if (webViewVideoPlayers == null) {
            webViewVideoPlayers = new CopyOnWriteArrayList<WebView>();
        }

        return webViewVideoPlayers;
    }

    @Override
    public ActivityHost2 getXoneActivity() {
        return this.getBaseActivity();
    }

    public int getZoomX() {
        return zoomX;
    }

    public int getZoomY() {
        return zoomY;
    }

    /**
     * Stops the video players, emptying their list when full is true, and forgets every control
     * registered for hit testing; errors are only printed. onDetachedFromWindow calls it with
     * autoplay false and full true.
     */
    @Override
    public void setTouchLocked(boolean autoplay, boolean full) {

        try {
            stopWebViewsAndClear(autoplay, full);

            if (childViews != null) {
                childViews.clear();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void openItemDialog(Context ctx, View anchor, IXoneObject descriptor,
                               String actualkey, boolean readOnly, int position) {
        getBaseActivity().openItemDialog(ctx, anchor, descriptor, actualkey, readOnly, position);
    }

    /**
     * Clears a field from its clear-value button. doInBackground commits the text of the selected
     * EditText, if one is selected, to the activity's current field; onSuccess then sets the
     * tapped field to null, refreshes the display and clears focus. Unlike the inner tasks it
     * holds its activity and pager directly, as passed to the constructor.
     */
    public static class ClearValueTask implements CallbackJob.Callback {

        public final View view;

        public final XOneContentPager pager;

        public final XoneBaseActivity activity;

        public ClearValueTask(final XoneBaseActivity activityEditView, final XOneContentPager pager, final View view) {
            this.activity = activityEditView;
            this.pager = pager;
            this.view = view;
        }

        @Override
        public void onError(final Exception e) {
            activity.logError(e);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {

            // The field name is on the button's grandparent, so the button is expected to sit two
            // levels below the tagged field container.
            final ViewParent parent = view.getParent();
            final View parent2 = (View) parent.getParent();
            final String tag = (String) parent2.getTag();

            activity.setCurrentKey(tag);
            activity.setSelectedView(null);

            // With an empty tag only the key and selection are reset; the record and display are
            // left as they were.
            if (!TextUtils.isEmpty(tag)) {
                final IXoneObject dataObject = activity.getDataObject();
                activity.invokeItemMethod(
                        dataObject,
                        tag,
                        new Object[] {null});
                activity.updateDisplay(true, null);
            }

            releaseFocus(this.pager);
        }

        /**
         * Only an EditText with the standard edit text id is committed; any other selection, or
         * none, skips the write.
         */
        @Override
        public void doInBackground()
                throws InterruptedException, ParseException {

            View cachedView = activity.getSelectedView();
            if (cachedView == null) {
                return;
            }
            if (cachedView.getId() != ViewIds.editTextId) {
                return;
            }

            final String newValue = ((EditText) cachedView).getText().toString();
            final IXoneObject dataObject = activity.getDataObject();
            final String firstFieldName = activity.getFieldName();
            activity.setFieldValue(
                    dataObject,
                    firstFieldName,
                    new Object[]{ newValue },
                    false,
                    false);
        }
    }

    /**
     * Commits an edited text to the pager's record when its EditText loses focus. The key and text
     * are captured when focus is lost, so later edits do not change what is written. The value
     * goes in as a one-element String array.
     */
    public class FocusSaveTask implements CallbackJob.Callback {

        public final String key;

        public final String newValue;

        public FocusSaveTask(final String key, final String newValue) {
            this.key        = key;
            this.newValue   = newValue;
        }

        @Override
        public void onError(final Exception e) {
            final XoneBaseActivity activityEditView = getBaseActivity();
            activityEditView.logError(e);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {
            TaskEvents.success(this);
        }

        @Override
        public void doInBackground()
                throws InterruptedException, ParseException {

            final XoneBaseActivity activityEditView = getBaseActivity();
            activityEditView.setFieldValue(
                    dataObject,
                    key,
                    new String[]{ newValue },
                    false,
                    false);
        }
    }

    /**
     * Opens the list of a mapped collection so the user can pick a value for a linked field. The
     * tapped field names a linkedfield and a linkedto field, and the linkedto field names the
     * collection (mapcol), the column (mapfld) and optional filter and linkfilter properties. A
     * missing link or mapping is thrown as IllegalArgumentException, while a missing current app
     * ends the step silently. The list's result comes back to the base activity.
     */
    public class MapCollectionTask implements CallbackJob.Callback {

        public final View view;

        public MapCollectionTask(final View view) {
            this.view = view;
        }

        @Override
        public void onError(final Exception e) {
            final Context context = getContext();
            if (context instanceof ActivityHost2) {
                ActivityHost2 activityHost2 = (ActivityHost2) context;
                activityHost2.logError(e);
            } else {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {

            TextView editText = (TextView)
                    Utils.findAncestorById(view, ViewIds.textFieldId);

            if (editText == null) {
                return;
            }

            // The field name is on the button's parent group, and the button has to sit inside it
            // for the text control lookup above to succeed.
            final ViewGroup group = (ViewGroup) view.getParent();
            final String tag      = (String) group.getTag();

            getBaseActivity().setCurrentKey(tag);
            getBaseActivity().setSelectedView(editText);
            getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());

            final String linkedField = dataObject.FieldPropertyValue(tag, "linkedfield");
            final String linkedTo = dataObject.FieldPropertyValue(tag, "linkedto");

            if (TextUtils.isEmpty(linkedField)) {
                throw new IllegalArgumentException("Empty linkedfield attribute for property " + tag);
            }

            if (TextUtils.isEmpty(linkedTo)) {
                throw new IllegalArgumentException("Empty linkedto attribute for property " + tag);
            }

            final String mapCollection = dataObject.FieldPropertyValue(linkedTo, "mapcol");
            final String mapField = dataObject.FieldPropertyValue(linkedTo, "mapfld");
            final String filter = dataObject.FieldPropertyValue(linkedTo, "filter", false);

            if (TextUtils.isEmpty(mapCollection)) {
                throw new IllegalArgumentException("Empty mapcol attribute for property " + linkedTo);
            }

            if (TextUtils.isEmpty(mapField)) {
                throw new IllegalArgumentException("Empty mapfld attribute for property " + linkedTo);
            }

            IXoneApp ownerApp = xoneApp.getCurrentApp();
            if (ownerApp == null) {
                return;
            }

            final IXoneCollection collection =
                    ownerApp.GetCollection(mapCollection);

            if (collection == null) {
                throw new IllegalArgumentException("Collection " + mapCollection + " doesn't exist");
            }

            final String linkedFilter = dataObject.FieldPropertyValue(linkedTo, "linkfilter", false);

            // A non-empty filter goes through PrepareSqlString here, and the completed clause goes
            // through it again when put in the intent; an empty one is kept as it is.
            final String filterSql = StringUtils.isNullOrEmpty(filter) ? filter : dataObject.PrepareSqlString(filter);

            final String listMask =
                    collection.CollPropertyValue("nomenmask");

            // The collection's nomenmask takes precedence over its mask; the result has to parse
            // as an integer, otherwise the error is printed and no mask extra is sent.
            final String mask =
                    TextUtils.isEmpty(listMask) ?
                            collection.CollPropertyValue("mask") :
                            listMask;

            final Intent collectionListIntent =
                    XoneBaseActivity.createListActivityIntent(collection);

            collectionListIntent.setAction("android.intent.action.MAIN");
            collectionListIntent.putExtra("collname", mapCollection);
            collectionListIntent.putExtra("isMapCollListExtended", true);

            if (!TextUtils.isEmpty(mask)) {
                try {
                    collectionListIntent.putExtra("mask", Integer.valueOf(mask));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            final CharSequence text = Utils.getViewText(editText);
            // Both clauses use the text currently shown in the field. Example: filter "city =
            // '##VAL##'" with text Rome, which differs from the stored value, gives "city =
            // 'Rome'", and with the text equal to the stored value gives "city = ''".
            String filterSqlClause = buildFilterClause(filterSql, tag, text, linkedField);
            String linkedFilterSqlClause = buildFilterClause(linkedFilter, tag, text, linkedField);

            if (!TextUtils.isEmpty(filterSqlClause))
                collectionListIntent.putExtra(
                        "filter",
                        dataObject.PrepareSqlString(filterSqlClause));

            if (!TextUtils.isEmpty(linkedFilterSqlClause))
                collectionListIntent.putExtra(
                        "linkfilter",
                        dataObject.PrepareSqlString(linkedFilterSqlClause));

            collectionListIntent.putExtra("mapfld", mapField);
            getBaseActivity().startActivityForResult(collectionListIntent, 506);

            releaseFocus(XOneContentPager.this);
        }

        /**
         * Commits the selected EditText's text to the activity's current field before the list
         * opens.
         */
        @Override
        public void doInBackground()
                throws InterruptedException, ParseException {
            final XoneBaseActivity baseActivity = getBaseActivity();
            View view = baseActivity.getSelectedView();
            if (view == null) {
                return;
            }
            if (view.getId() != ViewIds.editTextId) {
                return;
            }

            final String firstFieldValue = ((EditText) view).getText().toString();
            baseActivity.setFieldValue(
                    baseActivity.getDataObject(),
                    baseActivity.getFieldName(),
                    new Object[] { firstFieldValue },
                    false,
                    false);
        }
    }

    /**
     * Opens a chooser for any file type for a file field. doInBackground commits the selected
     * EditText's text to the activity's current field. onSuccess reads show-long-tap-menu,
     * show-search and version from the field named on the button's parent, then opens the chooser
     * with pictureonly false. Nothing opens when no file name view is found or the tag is empty.
     */
    public class FileBrowseTask implements CallbackJob.Callback {

        public final View view;

        public FileBrowseTask(final View view) {
            this.view = view;
        }

        /**
         * The context is cast straight to ActivityHost2 for logging, as in ClearImageTask.
         */
        @Override
        public void onError(final Exception e) {
            final ActivityHost2 activityEditView = (ActivityHost2)
                    getContext();
            activityEditView.logError(e);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {

            final View imageViewOrEditText =
                    Utils.findAncestorById(this.view, ViewIds.fileNameView);

            if (imageViewOrEditText == null) {
                return;
            }

            final View parent = (View) view.getParent();
            final String tag = (String) parent.getTag();

            final boolean showLongTapMenu = getBooleanProperty(tag, "show-long-tap-menu", false);
            final boolean showSearch = getBooleanProperty(tag, "show-search", false);
            final int version = getIntProperty(tag, "version", 1);

            getBaseActivity().setCurrentKey(tag);
            getBaseActivity().setSelectedView(imageViewOrEditText);

            if (!TextUtils.isEmpty(tag)) {
                startFileChooser("*.*", false, showLongTapMenu, showSearch, version);
            }
        }

        @Override
        public void doInBackground()
                throws InterruptedException, ParseException {

            // The text of the selected EditText is written into the activity's current field name;
            // other selections skip the write.
            final XoneBaseActivity activityEditView;
            activityEditView = getBaseActivity();

            if (activityEditView == null) {
                return;
            }

            View editText = activityEditView.getSelectedView();
            if (editText == null) {
                return;
            }
            if (editText.getId() != ViewIds.editTextId) {
                return;
            }

            final String firstFieldName = ((EditText) editText).getText().toString();
            final IXoneObject dataObject = activityEditView.getDataObject();
            final String firstFieldValue = activityEditView.getFieldName();
            getBaseActivity().setFieldValue(
                    dataObject,
                    firstFieldValue,
                    new Object[]{ firstFieldName },
                    false,
                    false);
        }
    }

    /**
     * Empties a file or image field. doInBackground commits the selected EditText's text to the
     * current field. onSuccess sets the field named on the button's parent to null, blanks the
     * file name view and hides the clear button, then clears focus. The file name view must be a
     * TextView for the cast to succeed.
     */
    public class ClearImageTask implements CallbackJob.Callback {

        public final View view;

        public ClearImageTask(final View view) {
            this.view = view;
        }

        @Override
        public void onError(final Exception e) {
            final ActivityHost2 activityEditView = (ActivityHost2)
                    getContext();
            activityEditView.logError(e);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {

            View fileNameView = Utils.findAncestorById(view, ViewIds.fileNameView);

            if (fileNameView == null)
                return;

            final View parent1 = (View) view.getParent();
            final String tag = (String) parent1.getTag();

            getBaseActivity().setCurrentKey(tag);
            getBaseActivity().setSelectedView(fileNameView);

            // With an empty tag, only the key and the selected view change; the field, the
            // displayed text and the clear button are left as they were.
            if (!TextUtils.isEmpty(tag)) {
                getBaseActivity().invokeItemMethod(
                        dataObject,
                        tag,
                        new Object[] {null});

                TextView descriptionView = (TextView) fileNameView;
                descriptionView.setText(null);

                ImageView clearImageView = (ImageView)
                        Utils.findAncestorById(descriptionView, ViewIds.clearImageButton);
                if (clearImageView != null) {
                    clearImageView.setVisibility(View.GONE);
                }
            }

            releaseFocus(XOneContentPager.this);
        }

        @Override
        public void doInBackground()
                throws InterruptedException, ParseException {

            View view = getBaseActivity().getSelectedView();
            if (view == null) {
                return;
            }
            if (view.getId() != ViewIds.editTextId) {
                return;
            }

            final String firstValue = ((EditText) view).getText().toString();
            getBaseActivity().setFieldValue(
                    getBaseActivity().getDataObject(),
                    getBaseActivity().getFieldName(),
                    new Object[]{firstValue},
                    false,
                    false);
        }
    }

    /**
     * Hands the text of a related control to the activity's dialPhoneNumber. The button id picks
     * the control: copyButton reads the edit text, copyEditButton the text field, any other id the
     * display text. Empty text is skipped, and focus is cleared either way. doInBackground first
     * commits the selected EditText, as the other tasks do.
     */
    public static class TextCopyTask implements CallbackJob.Callback {

        public final View view;

        public final int id;

        public final XOneContentPager pager;

        public TextCopyTask(final XOneContentPager pager, final int id, final View view) {
            this.pager       = pager;
            this.id         = id;
            this.view       = view;
        }

        @Override
        public void onError(final Exception e) {
            pager.getBaseActivity().logError(e);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {

            final XoneBaseActivity activityEditView = pager.getBaseActivity();

            final View textControlView;

            if (id == ViewIds.copyButton) {
                textControlView = Utils.findAncestorById(view, ViewIds.editTextId);
            } else if (id == ViewIds.copyEditButton) {
                textControlView = Utils.findAncestorById(view, ViewIds.textFieldId);
            } else {
                textControlView = Utils.findAncestorById(view, ViewIds.displayTextId);
            }

            final CharSequence textValue = Utils.getViewText(textControlView);
            if (!TextUtils.isEmpty(textValue)) {

                activityEditView.dialPhoneNumber(
                        view,
                        textValue);
            }

            releaseFocus(pager);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {

            final XoneBaseActivity activityEditView = pager.getBaseActivity();

            final View editTextView = activityEditView.getSelectedView();
            if (editTextView == null) {
                return;
            }
            if (editTextView.getId() != ViewIds.editTextId) {
                return;
            }

            final String firstFieldValue = ((EditText) editTextView).getText().toString();
            final IXoneObject dataObject = activityEditView.getDataObject();
            final String firstFieldName = activityEditView.getFieldName();
            activityEditView.setFieldValue(
                    dataObject,
                    firstFieldName,
                    new Object[]{firstFieldValue},
                    false,
                    false);
        }
    }

    /**
     * Launches video recording for a field. doInBackground commits the selected EditText's text to
     * the current field. onSuccess creates a unique .3gp path in the temp folder, registers it
     * with setDataFile and starts ACTION_VIDEO_CAPTURE, or the built-in camera screen when asked,
     * with optional limits. Failures are logged and the recording is not started.
     */
    public static class VideoCaptureTask implements CallbackJob.Callback {

        public final boolean useInternalCamera;

        public final String tag;

        public final int maxDuration;

        public final int maxFilesize;

        public final XoneBaseActivity activity;

        public VideoCaptureTask(
                final XoneBaseActivity activityEditView,
                final String fieldValue,
                final boolean useInternalCamera,
                final int maxDuration,
                final int maxFilesize) {

            this.activity   = activityEditView;
            this.tag        = fieldValue;
            this.useInternalCamera = useInternalCamera;
            this.maxDuration = maxDuration;
            this.maxFilesize = maxFilesize;
        }

        @Override
        public void onError(final Exception e) {
            activity.logError(e);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {

            try {

                activity.setCurrentKey(tag);
                activity.setSelectedView(null);

                final File tempDir = XoneGlobalUI.getTempFolder(activity);

                final String guid       = UUID.randomUUID().toString();
                final String fileExt    = ".3gp";
                // Each capture gets a new random name, for example vd_ followed by a UUID and
                // .3gp, so earlier captures in the same folder are not overwritten.
                final String fileName   = "vd_" + guid + fileExt;
                final File file         = new File(tempDir, fileName);
                final File parentDir    = file.getParentFile();

                // Creates the temp folder when it is missing; failure to create it ends the step
                // through the logged IOException.
                if (parentDir != null) {
                    if (!parentDir.exists()) {
                        if (!parentDir.mkdirs()) {
                            throw new IOException("Cannot create parent folder " + parentDir.getAbsolutePath());
                        }
                    }
                }

                activity.setDataFile(file);

                final Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                // Limits are added only when positive, so the -1 that onClick uses for an unset
                // max-duration or max-filesize leaves the recorder's own limit in place;
                // max-duration "30" sends 30 as the duration limit.
                if (maxDuration > 0) {
                    takeVideoIntent.putExtra(
                            MediaStore.EXTRA_DURATION_LIMIT,
                            maxDuration);
                }

                if (maxFilesize > 0) {
                    takeVideoIntent.putExtra(
                            MediaStore.EXTRA_SIZE_LIMIT,
                            maxFilesize);
                }

                if (useInternalCamera) {
                    takeVideoIntent.setClass(
                            activity,
                            CameraActivity.class);
                }

                // The result of the recording returns to the activity under its video request
                // code, with the data file registered above.
                activity.startActivityForResult(takeVideoIntent, XoneBaseActivity.REQUEST_VIDEO);
                XOneContentPager.releaseFocus(
                        activity.findViewOfId(android.R.id.content));

            } catch (Exception ex) {
                activity.logError(ex);
                return;
            }
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {

            View view = activity.getSelectedView();
            if (view == null) {
                return;
            }
            if (view.getId() != ViewIds.editTextId) {
                return;
            }

            String fieldValue = ((EditText) view).getText().toString();
            IXoneObject dataObject = activity.getDataObject();
            final String firstFieldName = activity.getFieldName();
            activity.setFieldValue(
                    dataObject,
                    firstFieldName,
                    new Object[]{ fieldValue },
                    false,
                    false);
        }
    }

    /**
     * Ignored while the activity is busy. Otherwise the scroll offsets and the current record are
     * captured now and the value is written by a serially run CheckedChangeTask, so toggles are
     * applied in the order they happen.
     */
    @Override
    public void onCheckedChanged(final CompoundButton checkBoxOrSwitch, final boolean isChecked) {

        final XoneBaseActivity activityEditView = getBaseActivity();

        if (activityEditView.isBusy()) {
            return;
        }

        final int scrollX = getScrollX();
        final int scrollY = getScrollY();

        final IXoneObject dataObject = this.dataObject;

        final CallbackJob.Callback checkedChangeTask;
        checkedChangeTask = new CheckedChangeTask(activityEditView, checkBoxOrSwitch, dataObject, isChecked, scrollX, scrollY);

        new CallbackJob(checkedChangeTask)
                .runSeriallyAsyncTask();
    }

    /**
     * Central click handler, choosing its action by the tapped view's id; ids not listed do
     * nothing. Any exception is printed and posted through uiHandler as an error message for the
     * current app, so a failure in one branch does not escape the click.
     */
    @Override
    public void onClick(View view) {

        try {

            final int id = view.getId();

            // The collapse button's grandparent must be an XOneContentSlider; the cast fails
            // otherwise and the error is posted.
            if (id == ViewIds.collapseButton) {
                final ViewParent parent = view.getParent();
                final XOneContentSlider xOneContentSlider = (XOneContentSlider) parent.getParent();
                xOneContentSlider.toggleCollapsed();

            } else if (id == ViewIds.undoButton) {
                // Undo restores the field's old value when one is recorded, else its stored raw
                // value, and moves the cursor to the end. Example: old item 42 shows "42" with the
                // cursor at 2; a null from both sources clears the text.
                View cachedView = Utils.findAncestorById(
                        view,
                        ViewIds.editTextId);

                if (cachedView == null) {
                    return;
                }

                String key = (String) cachedView.getTag();
                String val = null;

                if (StringUtils.isNullOrEmpty(key)) {
                    return;
                }

                if (dataObject.getOldItem(key) != null) {
                    val = String.valueOf(dataObject.getOldItem(key));
                } else {
                    val = dataObject.GetRawStringField(key);
                }

                if (val != null) {

                    ((EditText) cachedView).setText(val);
                    ((EditText) cachedView).setSelection(val.length());

                } else {
                    ((EditText) cachedView).setText(null);
                }

                getBaseActivity().showMessage(dataObject, key, val);
                cachedView.requestFocus();

            } else if (id == ViewIds.clearButton) {
                View editTextView = Utils.findAncestorById(
                        view,
                        ViewIds.editTextId);

                // Only an edit text tagged with a field name is cleared. The clear button then
                // hides and the undo button appears with its background, and the keyboard is
                // requested on the emptied field.
                if ((editTextView != null) &&
                        !StringUtils.isNullOrEmpty((String) editTextView.getTag())) {

                    ((EditText) editTextView).setText(null);
                    ImageButton undoButton = (ImageButton) Utils.findAncestorById(view, ViewIds.undoButton);
                    if (undoButton == null) {
                        throw new NullPointerException("Cannot find undo button");
                    }
                    undoButton.setBackgroundResource(Drawables.undoBackground);
                    view.setVisibility(View.GONE);
                    undoButton.setVisibility(View.VISIBLE);
                    undoButton.setClickable(true);

                    editTextView.requestFocus();
                    getInputMethodManager().showSoftInput(editTextView, InputMethodManager.SHOW_IMPLICIT);
                }

            } else if (id == ViewIds.actionButton) {
                runButtonAction((Button) view);

            } else if (id == ViewIds.cameraButton) {

                // Camera: if updateLastFocusedView2 reports failure the tap is dropped; otherwise
                // the field named on the grandparent container becomes current and selected, and
                // use-internal-camera decides which camera starts.
                boolean success = getBaseActivity().updateLastFocusedView2();
                if (!success) {
                    return;
                }

                final ViewParent parent = view.getParent();
                final View parent2 = (View) parent.getParent();
                final String fieldValue = (String) parent2.getTag();
                final XoneBaseActivity activityEditView = getBaseActivity();

                activityEditView.setCurrentKey(fieldValue);
                activityEditView.setSelectedView(parent2);

                final IXoneDataCommon dataObject = activityEditView.getDataObject();
                boolean useInternalCamera = (dataObject != null) ?
                        StringUtils.parseBoolean(dataObject.FieldPropertyValue(fieldValue, "use-internal-camera"), false) :
                        false;

                startCamera(useInternalCamera);

            } else if (id == ViewIds.videoButton) {

                // Video: max-duration and max-filesize default to -1 when the record or a property
                // is missing, which VideoCaptureTask treats as no limit.
                final XoneBaseActivity activityEditView = getBaseActivity();
                final ViewParent parent = view.getParent();
                final View parent2 = (View) parent.getParent();
                final String fieldValue = (String) parent2.getTag();

                boolean useInternalCamera = false;
                int maxDuration = -1;
                int maxFilesize = -1;

                final IXoneDataCommon dataObject = activityEditView.getDataObject();

                if (dataObject != null) {
                    useInternalCamera = StringUtils.parseBoolean(
                            dataObject.FieldPropertyValue(fieldValue, "use-internal-camera"),
                            false);
                    maxDuration = ValueConverter.toIntOr(
                            dataObject.FieldPropertyValue(fieldValue, "max-duration"),
                            -1);
                    maxFilesize = ValueConverter.toIntOr(
                            dataObject.FieldPropertyValue(fieldValue, "max-filesize"),
                            -1);
                }

                startVideoCapture(fieldValue, useInternalCamera, maxDuration, maxFilesize);

            } else if (id == ViewIds.clearValueButton) {

                // Clear value runs ClearValueTask in parallel with the activity, this pager and
                // the tapped button.
                final XoneBaseActivity activityEditView = getBaseActivity();
                ClearValueTask task = new ClearValueTask(activityEditView, this, view);
                new CallbackJob(task).runParallel();

            } else if (id == ViewIds.pictureButton) {

                // Picture: opens the chooser limited to jpg, png, bmp and gif with the
                // picture-only flag, using the same version and menu properties as file browsing;
                // an empty field name opens nothing.
                boolean success = getBaseActivity().updateLastFocusedView2();
                if (!success) {
                    return;
                }

                final ViewParent parent = view.getParent();
                final View parent2 = (View) parent.getParent();
                final String fieldValue = (String) parent2.getTag();

                boolean showLongTapMenu = getBooleanProperty(fieldValue, "show-long-tap-menu", false);
                boolean showSearch = getBooleanProperty(fieldValue, "show-search", false);
                int version = getIntProperty(fieldValue, "version", 1);

                getBaseActivity().setCurrentKey(fieldValue);
                getBaseActivity().setSelectedView(null);

                if (!TextUtils.isEmpty(fieldValue)) {
                    startFileChooser(
                            "*.jpg;*.png;*.bmp;*.gif",
                            true,
                            showLongTapMenu,
                            showSearch,
                            version);
                }
            }
            else if (id == ViewIds.signButton) {

                // Signature: img-save and img-delete are resolved through
                // resolveLowerCasePathOfType with the image filter; an empty property or an
                // unresolved path leaves that file out, and without a field, record or current app
                // the screen opens with neither.
                boolean success = getBaseActivity().updateLastFocusedView2();
                if (!success) {
                    return;
                }

                final ViewParent parent = view.getParent();
                final View parent2 = (View) parent.getParent();
                final String fieldValue = (String) parent2.getTag();

                getBaseActivity().setCurrentKey(fieldValue);
                getBaseActivity().setSelectedView(null);

                File pathFile = null;
                File deleteFile = null;

                IXoneApp app = xoneApp.getCurrentApp();

                if (!TextUtils.isEmpty(fieldValue) &&
                    dataObject != null &&
                    app != null) {

                    final String saveImgPath =
                            dataObject.FieldPropertyValue(fieldValue, "img-save");
                    final String deleteImgPath =
                            dataObject.FieldPropertyValue(fieldValue, "img-delete");
                    final int filterImages = 2;

                    if (!TextUtils.isEmpty(saveImgPath)) {
                        final String iconPath =
                                Utils.resolveLowerCasePathOfType(
                                        app.getApplicationName(),
                                        app.getAppPath(),
                                        saveImgPath,
                                        filterImages);

                        if (!TextUtils.isEmpty(iconPath)) {
                            pathFile = new File(iconPath);
                        }
                    }

                    if (!TextUtils.isEmpty(deleteImgPath)) {
                        final String deleteImgIconPath =
                                Utils.resolveLowerCasePathOfType(
                                        app.getApplicationName(),
                                        app.getAppPath(),
                                        deleteImgPath,
                                        filterImages);

                        if (!TextUtils.isEmpty(deleteImgIconPath)) {
                            deleteFile = new File(deleteImgIconPath);
                        }
                    }
                }

                startSignActivity(pathFile, deleteFile);
            } else if (id == ViewIds.resetButton) {
                // Reset sets the field named on the grandparent container to null through the
                // activity.
                boolean success = getBaseActivity().updateLastFocusedView2();
                if (!success) {
                    return;
                }

                final ViewParent parent = view.getParent();
                final View parent2 = (View) parent.getParent();
                final String fieldValue = (String) parent2.getTag();

                getBaseActivity().setCurrentKey(fieldValue);
                getBaseActivity().setSelectedView(null);

                if (!TextUtils.isEmpty(fieldValue)) {

                    getBaseActivity().invokeItemMethod(
                            dataObject,
                            fieldValue,
                            new Object[]{null});
                }
            } else if (id == ViewIds.mediaPreviewView) {

                // Media preview rebuilds the preview in the tapped container after 50 ms on
                // uiHandler; without a handler nothing happens.
                final Handler handler = this.uiHandler;
                if (handler != null) {
                    MediaPreview mediaPreview = new MediaPreview(getBaseActivity(), dataObject,
                            webViewVideoPlayers, (ViewGroup) view, null, false, true, "", false);
                    handler.postDelayed(mediaPreview, 50L);
                }
            } else if (id == ViewIds.browseButton) {
                runFileBrowseTask(view);
            } else if (id == ViewIds.clearImageButton) {
                runClearImageTask(view);
            } else if (id == ViewIds.fileNameView) {

                // File name tap opens the stored file in an external viewer, after the same
                // updateLastFocusedView2 check as the picker branches.
                boolean success = getBaseActivity().updateLastFocusedView2();

                if (!success) {
                    return;
                }

                View descriptionView = Utils.findAncestorById(view, ViewIds.fileNameView);

                if (descriptionView == null)
                    return;

                final View parent = (View) view.getParent();
                final String fieldValue = (String) parent.getTag();

                getBaseActivity().setCurrentKey(fieldValue);
                getBaseActivity().setSelectedView(descriptionView);

                if (!TextUtils.isEmpty(fieldValue)) {
                    openFile(fieldValue);
                }

            } else if (id == ViewIds.editInlineButton) {
                runComboButtonTask(view);
            }
            else if (id == ViewIds.editInlineContainer) {
                // The container starts the selection dialog only when configured to accept taps
                // anywhere; the dialog is then run for its combo button.
                XOneEditInline xOneEditInline = (XOneEditInline) view;
                if (xOneEditInline.isClickAnywhere()) {
                    runComboButtonTask(xOneEditInline.getComboButton());
                }
            }
            else if (id == ViewIds.linkFieldButton) {

                // Link field button clears the linked value: a linkedto field whose type starts
                // with N is set to 0, any other type to "", and a missing type counts as T.
                // Example: type N2 gives 0. Missing link or mapping properties end the tap
                // silently, unlike MapCollectionTask, which throws.
                boolean success = getBaseActivity().updateLastFocusedView2();
                if (!success) {
                    return;
                }

                IXoneObject dataObject = getDataObject();
                EditText editText = (EditText) Utils.findAncestorById(
                        view,
                        ViewIds.textFieldId);

                if (editText == null) {
                    return;
                }

                ViewGroup parent = (ViewGroup) view.getParent();
                final String controlName = (String) parent.getTag();

                getBaseActivity().setCurrentKey(controlName);
                getBaseActivity().setSelectedView(editText);
                getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());

                String linkedField = dataObject.FieldPropertyValue(
                        controlName,
                        "linkedfield");

                String linkedTo = dataObject.FieldPropertyValue(
                        controlName,
                        "linkedto");

                if (StringUtils.isNullOrEmpty(linkedField) || StringUtils.isNullOrEmpty(linkedTo)) {
                    return;
                }

                String mapColl = dataObject.FieldPropertyValue(
                        linkedTo,
                        "mapcol");

                String mapFld = dataObject.FieldPropertyValue(
                        linkedTo,
                        "mapfld");

                if (StringUtils.isNullOrEmpty(mapColl) || StringUtils.isNullOrEmpty(mapFld)) {
                    return;
                }

                String propertyType = dataObject.FieldPropertyValue(linkedTo, "type");
                if (TextUtils.isEmpty(propertyType))
                    propertyType = "T";

                if (propertyType.startsWith("N")) {
                    getBaseActivity().invokeItemMethodFlagged(
                            dataObject,
                            linkedTo,
                            new Object[]{0},
                            true);
                } else {
                    getBaseActivity().invokeItemMethodFlagged(
                            dataObject,
                            linkedTo,
                            new String[]{""},
                            true);
                }
            } else if (id == ViewIds.linkObjectButton) {

                // Link object button writes the linked field's old value back when one is
                // recorded, otherwise its current value, flagged like the link field reset.
                boolean success = getBaseActivity().updateLastFocusedView2();
                if (!success) {
                    return;
                }

                IXoneObject dataObject = getDataObject();
                EditText editText = (EditText) Utils.findAncestorById(
                        view,
                        ViewIds.textFieldId);

                if (editText == null) {
                    return;
                }

                ViewGroup parent = (ViewGroup) view.getParent();
                final String controlName = (String) parent.getTag();

                getBaseActivity().setCurrentKey(controlName);
                getBaseActivity().setSelectedView(editText);
                getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());

                String linkedField = dataObject.FieldPropertyValue(
                        controlName,
                        "linkedfield");

                String linkedTo = dataObject.FieldPropertyValue(
                        controlName,
                        "linkedto");

                if (StringUtils.isNullOrEmpty(linkedField) || StringUtils.isNullOrEmpty(linkedTo)) {
                    return;
                }

                String mapColl = dataObject.FieldPropertyValue(
                        linkedTo,
                        "mapcol");

                String mapFld = dataObject.FieldPropertyValue(
                        linkedTo,
                        "mapfld");

                if (StringUtils.isNullOrEmpty(mapColl) || StringUtils.isNullOrEmpty(mapFld)) {
                    return;
                }

                Object oldValue;

                if (dataObject.getOldItem(linkedTo) != null) {
                    oldValue = dataObject.getOldItem(linkedTo);
                } else {
                    oldValue = dataObject.get(linkedTo);
                }

                getBaseActivity().invokeItemMethodFlagged(
                        dataObject,
                        linkedTo,
                        new Object[]{oldValue},
                        true);
            } else if (id == ViewIds.mapButton) {
                // Start async task
                new CallbackJob(new MapCollectionTask(view)).runParallel();

            } else if (id == ViewIds.copyButton || id == ViewIds.copyEditButton ||
                    id == ViewIds.copyTextButton) {
                // Start async task
                TextCopyTask task = new TextCopyTask(this, id, view);
                new CallbackJob(task).runParallel();

            } else if (id == ViewIds.eventView || id == ViewIds.eventButton) {
                // Script-only views run their onclick handlers serially; unlike action buttons, no
                // button is passed and clickability is not touched, and without handlers the tap
                // does nothing.
                String controlName = (String) view.getTag();

                List<ScriptSpec> eventHolders = dataObject.getEventCallback("onclick", controlName);
                if (eventHolders != null) {

                    IXoneApp xoneApp = dataObject.getOwnerApp();

                    EventOnClick event = new EventOnClick(xoneApp, dataObject, controlName, lastTouchEvent);
                    Object[] arguments = new Object[]{new EventArg("e", event)};

                    ActivityHost2 activityEditView = getBaseActivity();

                    EventCallbackTask task = new EventCallbackTask.Builder()
                            .setActivity(activityEditView)
                            .setDataObject(dataObject)
                            .setHandler(activityEditView.getHandler())
                            .setEventHolders(eventHolders)
                            .setArguments(arguments)
                            .build();

                    task.runSeriallyAsyncTask();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            MessageDispatcher.postErrorMessage(
                    uiHandler,
                    "",
                    e,
                    xoneApp.getCurrentApp());
        }
    }

    /**
     * Detaching stops every player without autoplay restart, empties the player list and drops
     * hit-test registrations.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setTouchLocked(false, true);
    }

    /**
     * Tracks focus on edit text and text field controls. For an edit text, gaining focus applies
     * clear-on-edit, makes the field current and applies the focus style; losing focus restores
     * the style and saves the text with FocusSaveTask; then onfocuschanged scripts run. A text
     * field only updates selection and style. Errors go to reportError.
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        try {

            final XoneBaseActivity baseActivity;
            baseActivity = getBaseActivity();

            if (v.getId() == ViewIds.editTextId) {

                String tag = (String) v.getTag();
                FieldStyle fieldStyle = new FieldStyle(dataObject,
                        tag, 1);

                if (hasFocus) {

                    // Boolean.parseBoolean accepts only "true" in any case, so values such as "1"
                    // or an unset property leave the text as it is.
                    boolean isClearOnEdit = Boolean.parseBoolean(
                            dataObject.FieldPropertyValue(
                                    tag,
                                    "clear-on-edit"));

                    if (isClearOnEdit) {
                        EditText editText = (EditText) v;
                        // The listener is detached while the text is emptied and reattached to
                        // this pager afterwards.
                        editText.setOnFocusChangeListener(null);
                        editText.setText("");
                        editText.setOnFocusChangeListener(this);
                    }

                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setLastEditText(v);
                    getBaseActivity().setCurrentKey(tag);
                    getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());
                    ViewStyler.applyFocusStyle(
                            xoneApp.getAppContext(),
                            (EditText) v,
                            fieldStyle,
                            true);

                } else {

                    String newValue = ((EditText) v).getText().toString();
                    ViewStyler.applyFocusStyle(
                            xoneApp.getAppContext(),
                            (EditText) v,
                            fieldStyle,
                            false);

                    // Start async task
                    if (baseActivity.isBusy()) {
                        return;
                    }

                    new CallbackJob(new FocusSaveTask(tag, newValue))
                            .runSeriallyAsyncTask();
                }

                // Also applies on gaining focus: while busy no focus script runs.
                if (baseActivity.isBusy()) {
                    return;
                }

                List<ScriptSpec> eventHolders =
                        dataObject.getEventCallback("onfocuschanged", tag);

                if (eventHolders != null) {

                    IXoneApp xoneApp = dataObject.getOwnerApp();

                    EventOnFocusChanged event =
                        new EventOnFocusChanged(xoneApp, dataObject, tag, hasFocus);

                    Object[] arguments = new Object[] {new EventArg("e", event)};

                    EventCallbackTask task = new EventCallbackTask.Builder()
                            .setActivity(baseActivity)
                            .setDataObject(dataObject)
                            .setHandler(baseActivity.getHandler())
                            .setEventHolders(eventHolders)
                            .setArguments(arguments)
                            .build();

                    task.runSeriallyAsyncTask();
                }

            } else if (v.getId() == ViewIds.textFieldId) {
                String tag = (String) v.getTag();
                FieldStyle fieldStyle = new FieldStyle(dataObject, tag, 1);
                // Text fields only move the selection and toggle the focus style; no save or
                // script runs for them.
                if (hasFocus) {
                    getBaseActivity().setSelectedView(v);
                    getBaseActivity().setCurrentKey(tag);
                    getBaseActivity().saveScrollPosition(getScrollX(), getScrollY());
                    ViewStyler.applyFocusStyle(xoneApp.getAppContext(),(EditText)v, fieldStyle, true);

                } else {
                    ViewStyler.applyFocusStyle(xoneApp.getAppContext(),(EditText)v, fieldStyle, false);
                }
            }
        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * When a touch falls on a registered control or either zoom exceeds 100, parents are asked not
     * to intercept and the pager declines the event itself, leaving it to the child; otherwise the
     * pager's default interception applies. This is checked for every event that reaches here, not
     * just the first press.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        boolean result = hitTestChildren(event.getX(), event.getY());
        result = result || zoomX > 100 || zoomY > 100;

        if (result) {
            requestDisallowInterceptTouchEvent(result);
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Long press on an action button or script view runs its onlongclick handlers, falling back to
     * onlongpress when none exist. Returning false when neither exists lets the long press go
     * unconsumed; otherwise the handlers run serially and true is returned. Only the action button
     * branch passes the button to the task.
     */
    @Override
    public boolean onLongClick(View view) {

        final int id = view.getId();

        if (id == ViewIds.actionButton) {
            final Button button = (Button) view;
            String controlName = (String) view.getTag();

            List<ScriptSpec> eventHolders =
                    dataObject.getEventCallback("onlongclick", controlName);

            if (eventHolders == null) {
                eventHolders = dataObject.getEventCallback("onlongpress", controlName);
            }

            if (eventHolders == null) {
                return false;
            }

            IXoneApp xoneApp = dataObject.getOwnerApp();

            EventOnClick event =
                    new EventOnClick(xoneApp, dataObject, controlName, lastTouchEvent);
            Object[] arguments = new Object[] {
                    new EventArg("e", event)
            };

            ActivityHost2 activityEditView = getBaseActivity();

            EventCallbackTask task = new EventCallbackTask.Builder()
                    .setActivity(activityEditView)
                    .setDataObject(dataObject)
                    .setHandler(activityEditView.getHandler())
                    .setEventHolders(eventHolders)
                    .setArguments(arguments)
                    .setButton(button)
                    .build();

            task.runSeriallyAsyncTask();

            return true;
        }

        // Single | checks both ids even when the first matches; the outcome is the same as with
        // ||.
        if ((id == ViewIds.eventView) |
            (id == ViewIds.eventButton)) {

            String controlName = (String) view.getTag();

            List<ScriptSpec> eventHolders =
                    dataObject.getEventCallback("onlongclick", controlName);

            if (eventHolders == null) {
                eventHolders = dataObject.getEventCallback("onlongpress", controlName);
            }

            if (eventHolders == null) {
                return false;
            }

            IXoneApp xoneApp = dataObject.getOwnerApp();

            EventOnClick event =
                    new EventOnClick(xoneApp, dataObject, controlName, lastTouchEvent);
            Object[] arguments = new Object[] {
                    new EventArg("e", event)
            };

            ActivityHost2 activityEditView = getBaseActivity();

            EventCallbackTask task = new EventCallbackTask.Builder()
                    .setActivity(activityEditView)
                    .setDataObject(dataObject)
                    .setHandler(activityEditView.getHandler())
                    .setEventHolders(eventHolders)
                    .setArguments(arguments)
                    .build();

            task.runSeriallyAsyncTask();

            return true;
        }

        return false;
    }

    /**
     * Width comes from the standard measure. The first child is then measured with the same specs
     * so measureChildHeight can read its height. Example: an AT_MOST 800 height spec and a child
     * measuring 1200 give a height of 800.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View childView = getChildAt(0);

        if (childView != null) {
            childView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        final int width = getMeasuredWidth();
        final int height = measureChildHeight(heightMeasureSpec, childView);

        setMeasuredDimension(width, height);
    }

    /**
     * Keeps a copy of each ACTION_DOWN for script events and returns false, so the touched view
     * still handles the touch itself.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {

        final int actionMasked = motionEvent.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouchEvent = MotionEvent.obtain(motionEvent);
        }

        return false;
    }

    public void setIsMoving(boolean isMoving) {
        moving = isMoving;
    }

    /**
     * Refreshes the named pages found under this pager's layout in mode 1, skipping unknown names
     * and the pager's own layout. Refreshed names are removed from the caller's set, so what
     * remains lists the pages not handled. Example: {A, B} with B unknown leaves {B}. Names are
     * collected and removed after the loop, because removing from a fail-fast set such as HashSet
     * inside its for-each loop throws ConcurrentModificationException.
     */
    public void refreshLinkedPages(boolean allowNavProperties, Set<String> linkedPages,
                            int screenWidth, int screenHeight) {

        if (linkedPages == null) {
            return;
        }

        if (linkedPages.isEmpty()) {
            return;
        }

        final Set<String> processedPages = new HashSet<>();

        for (String pageName : linkedPages) {
            PageSource parentLayout = ViewLayout.findLayout(dataLayout, pageName);

            if (parentLayout == null) {
                continue;
            }

            if (dataLayout.equals(parentLayout)) {
                continue;
            }

            processedPages.add(pageName);
            int mode = 1;

            refreshViews(
                    allowNavProperties,
                    parentLayout,
                    pageName,
                    mode,
                    screenWidth,
                    screenHeight);
        }

        linkedPages.removeAll(processedPages);
    }

    /**
     * Builds the image path from the app version, language and image name, then posts
     * applyBackground to the UI queue, so the drawable is loaded with the width and height the
     * pager has when the posted task runs.
     */
    public final void loadBackgroundImage(String imgbk) {

        final AppContext ctx = xoneApp.getAppContext();
        final String version  = ctx.getVersionName();
        final String languageId  = ctx.getLanguage();
        final String imageName  = Utils.getIconPath(version, languageId, imgbk);

        post(() -> applyBackground(ctx, imageName));
    }

    /**
     * Builds a SQL condition from the text typed into a linked field. With a filter, ##VAL## is
     * replaced by the escaped text, or by "" when the text is empty or equals the stored value.
     * Without a filter, a like condition on the map field is returned only for text that is
     * non-empty and differs from the stored value; otherwise null. Example: text Rome on mapField
     * name gives name like '%Rome%'.
     */
    public String buildFilterClause(String filter, String fieldValue, CharSequence value, String mapField) {

        if (!TextUtils.isEmpty(filter)) {

            if (TextUtils.equals(dataObject.GetRawStringField(fieldValue), value) ||
                    TextUtils.isEmpty(value)) {
                value = "";
            }

            return filter.replace("##VAL##", escapeSqlText(value));

        } else {

            if (!TextUtils.equals(dataObject.GetRawStringField(fieldValue), value) &&
                    !TextUtils.isEmpty(value)) {
                return mapField + " like '%" + escapeSqlText(value) + "%'";
            }

        }
        return null;
    }

    /**
     * Null becomes "", and each single quote is doubled so the value stays inside one quoted
     * literal; it's becomes it''s.
     */
    private static String escapeSqlText(CharSequence value) {
        if (value == null) {
            return "";
        }
        return value.toString().replace("'", "''");
    }

    /**
     * Starts the photo capture at once when CAMERA is granted. Otherwise it builds a non-mandatory
     * request with a rationale whose grant callback starts the same capture and logs any failure;
     * the request is registered with the activity before the permission prompt is shown.
     */
    public final void startCamera(final boolean useInternalCamera) {

        final XoneBaseActivity activityEditView = getBaseActivity();

        if (PermissionsManager.isSingleGranted(
                activityEditView,
                "android.permission.CAMERA")) {

            XoneGlobalUI.startPhotoIntent(
                    activityEditView,
                    useInternalCamera,
                    0,
                    -1,
                    -1,
                    90,
                    null,
                    null,
                    null);

        } else {

            final String permission = "android.permission.CAMERA";

            final String rationaleStringId = activityEditView.getString(ResIdsGroupD.secondId);

            final PermissionRequest permissionRequest =
                    new PermissionRequest.Builder()
                            .setMandatory(false)
                            .setRequestCode(8005)
                            .setRationale(rationaleStringId)
                            .setOnGranted(permissions -> {

                                try {

                                    XoneGlobalUI.startPhotoIntent(
                                            activityEditView,
                                            useInternalCamera,
                                            0,
                                            -1,
                                            -1,
                                            90,
                                            null,
                                            null,
                                            null);

                                } catch (Exception e) {
                                    activityEditView.logError(e);
                                }
                            })
                            .setPermissions(permission)
                            .build();

            activityEditView.onPermissionsGranted(permissionRequest);

            PermissionsManager.requestPermissions(
                    activityEditView,
                    permissionRequest);
        }
    }

    /**
     * Same permission flow as startCamera, but what runs on grant, or at once when already
     * granted, is a VideoCaptureTask in parallel with the given field, camera choice and limits.
     */
    public final void startVideoCapture(
            final String tag,
            final boolean useInternalCamera,
            final int maxDuration,
            final int maxFilesize) {

        final XoneBaseActivity activityEditView = getBaseActivity();

        if (PermissionsManager.isSingleGranted(
                activityEditView,
                "android.permission.CAMERA")) {

            VideoCaptureTask task = new VideoCaptureTask(
                    activityEditView,
                    tag,
                    useInternalCamera,
                    maxDuration,
                    maxFilesize);

            new CallbackJob(task).runParallel();

        } else {

            final String permission = "android.permission.CAMERA";

            final String rationaleStringId =
                    activityEditView.getString(ResIdsGroupD.secondId);

            final PermissionRequest permissionRequest =
                    new PermissionRequest.Builder()
                            .setMandatory(false)
                            .setRequestCode(8005)
                            .setRationale(rationaleStringId)
                            .setOnGranted(permissions -> {

                                try {

                                    VideoCaptureTask task = new VideoCaptureTask(
                                            activityEditView,
                                            tag,
                                            useInternalCamera,
                                            maxDuration,
                                            maxFilesize);

                                    new CallbackJob(task).runParallel();

                                } catch (Exception e) {
                                    activityEditView.logError(e);
                                }
                            })
                            .setPermissions(permission)
                            .build();

            activityEditView.onPermissionsGranted(permissionRequest);

            PermissionsManager.requestPermissions(
                    activityEditView,
                    permissionRequest);
        }
    }
}
