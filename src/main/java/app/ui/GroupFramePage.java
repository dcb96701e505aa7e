/*
 * A view that shows one group of a record's fields inside an edit page and sends the user's
 * actions on those fields back to the hosting activity. bindFrame stores the handler, group tag,
 * page model, record and offsets, then builds the layout and background; later, refreshFramesFor
 * either rebuilds the whole frame or refreshes only the child pages named in a tag set. The click,
 * focus, check, long-press and touch listeners each set the activity's selected property, view and
 * scroll position before writing to the record or starting script callbacks. Slower work (saving
 * text, reloading a value, opening a linked list) runs through CallbackJob with one of the three
 * nested callback classes.
 */
package app.ui;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.WebViewHost;
import app.events.EventArg;
import app.messaging.MessageDispatcher;
import app.script.ScriptSpec;
import app.sound.SoundManager;
import app.style.FieldStyle;
import app.style.ViewStyler;
import app.task2.ExecuteNodeTask;
import app.task3.CallbackJob;
import app.task3.TaskEvents;
import app.util.StringUtils;
import app.page.PageSource;
import app.layout.ViewLayout;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class GroupFramePage extends EditFramePage implements WebViewHost {
    /**
     * Handler returned by getUiHandler and used to post error messages when committing a check or
     * text value fails.
     */
    public Handler uiHandler;
    /**
     * Group name used with the owner collection to read the group properties bgcolor and imgbk.
     */
    public String frameTag;
    /**
     * The record every handler reads field properties and event scripts from and writes values
     * into; it must be set by bindFrame before any refresh or event.
     */
    public IXoneObject dataObject2;
    /**
     * Page model rebuilt by refreshFrame and searched by refreshLinkedFrames for child pages by
     * tag.
     */
    public PageSource frameModel;
    /**
     * Copy of the most recent press, kept by onTouch and handed to click and long-press script
     * events; it is null until the first press.
     */
    public MotionEvent lastTouchEvent2;
    /**
     * Offsets and extra sizes kept from bindFrame so that each refreshFrame passes the same values
     * to initialize.
     */
    public int offsetX;
    public int offsetY;
    public int extraWidth;
    public int extraHeight;

    public GroupFramePage(Context context) {
        super(context);
    }

    private static AppContext getApp() {
        return xoneApp.getAppContext();
    }

    private static IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    @Override
    public void handleClick(View view) {
    }

    /**
     * Rebuilds the frame from the stored page model and record, using this page as the host and
     * the activity's maximum screen size, then lays out the children; it needs bindFrame to have
     * set frameModel first.
     */
    public final void refreshFrame() {
        PageSource page = frameModel;
        initialize(page, this, dataObject2, page.getLayoutData(), offsetX, offsetY,
                getScreenWidth(), getScreenHeight(), 1, extraWidth, extraHeight);
        buildLayout();
    }

    @Override
    public void openUrl(Context context, View view, String name) {
    }

    /**
     * Every field is stored before refreshFrame runs, because refreshFrame and applyBackground
     * read frameModel, dataObject2, frameTag and the offsets from these fields.
     */
    public void bindFrame(Handler handler, String tag, PageSource srcPage, IXoneObject ds,
            int width, int x, int y, boolean isDialog, int extraWidthPx,
            int extraHeightPx) {
        uiHandler = handler;
        frameTag = tag;
        dataObject2 = ds;
        frameModel = srcPage;
        offsetX = x;
        offsetY = y;
        extraWidth = extraWidthPx;
        extraHeight = extraHeightPx;
        refreshFrame();
        applyBackground();
    }

    /**
     * Walks up the parents of v and returns the first view, v itself included, that is the root
     * view, an EditFramePage or a PageGroupLayout; it returns null when the chain ends without
     * one. The root check comes first, so the walk stops before the cast of getParent is tried
     * above the root.
     */
    public View findEnclosingFrame(View v) {
        if (v == null) return null;
        if (v == v.getRootView()) return v;
        if (v instanceof EditFramePage) return v;
        if (v instanceof PageGroupLayout) return v;
        return findEnclosingFrame((View)v.getParent());
    }

    /**
     * Clears focus from whichever view holds it in the same window as anchor, not only inside this
     * page; nothing happens when no view is focused.
     */
    public synchronized void clearFocusIn(View anchor) {
        View root = anchor.getRootView();
        if (root == null) return;

        View focusedDescendant = root.findFocus();
        if (focusedDescendant == null) return;
        focusedDescendant.clearFocus();
    }

    /**
     * A background image takes priority, and the colour is applied only when no image path is set
     * or the image fails to load.
     */
    public final void applyBackground() {
        boolean usedImage = applyBackgroundImage();
        if (usedImage) return;

        applyBgColor();
    }

    /**
     * Reads bgcolor from the group's properties on the owner collection; if the read throws, the
     * error is printed and the background is left as it was.
     */
    public final void applyBgColor() {
        IXoneCollection collection = dataObject2.getOwnerCollection();
        String bgColor;
        try {
            bgColor = collection.GroupPropertyValue(frameTag, "bgcolor");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A value that Color.parseColor cannot read is logged, and no colour is set.
        if (TextUtils.isEmpty(bgColor)) return;

        try {
            setBackgroundColor(Color.parseColor(bgColor));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the imgbk group property, with an empty default, to a file path for the app's
     * version and language and loads it as a drawable. It returns true only when a drawable was
     * set, which tells applyBackground to skip the colour.
     */
    public final boolean applyBackgroundImage() {
        IXoneCollection collection = dataObject2.getOwnerCollection();
        String imagePath = XoneBaseActivity.getGroupPropertyOrDefault(collection, frameTag, "imgbk", "");
        if (TextUtils.isEmpty(imagePath)) return false;

        AppContext app = getApp();
        String externalPath = Utils.resolveFilePath(app.getVersionName(), app.getLanguage(), imagePath);
        Drawable background = app.loadDrawable(externalPath, 0);
        if (background == null) return false;

        setBackground(background);
        return true;
    }

    /**
     * Refreshes each child page named in linkedTags that is shown in this frame, then removes the
     * names of the refreshed pages from the caller's set. Empty tags, tags with no page, and this
     * frame's own page are skipped.
     */
    public final void refreshLinkedFrames(Set linkedTags, boolean fullReload, int param3, int param4) {
        if (linkedTags == null || linkedTags.isEmpty()) return;

        List refreshedTags = new ArrayList<>();
        Iterator iterator = linkedTags.iterator();
        do {
            if (!iterator.hasNext()) break;

            String tag = (String)iterator.next();
            if (TextUtils.isEmpty(tag)) continue;

            PageSource childPage = ViewLayout.findPage(frameModel, tag);
            if (childPage == null || frameModel.equals(childPage)) continue;

            // Views of frame pages are found by the tag "##FRAME##" plus the page name, and other
            // pages by the bare name; for example, a frame page named Detail is looked up as
            // "##FRAME##Detail".
            StringBuilder viewTag = new StringBuilder();
            if (childPage.isFrame()) {
                viewTag.append("##FRAME##");
            }
            String pageName = childPage.getDescriptor().getName();

            viewTag.append(pageName);
            View childView = findViewWithTag(viewTag.toString());
            if (childView == null) continue;

            // The name is recorded as soon as a view is found, even if that view turns out to be
            // neither kind handled below. Because removeAll later uses these descriptor names, a
            // set entry is dropped only where the tag equals the page's name.
            refreshedTags.add(pageName);
            int width;
            int height;
            if (childView instanceof EditFramePage) {
                EditFramePage childFrame = (EditFramePage) childView;
                // A full reload refreshes the child frame completely; otherwise only initFrame is
                // called with the triggering tag.
                if (fullReload) {
                    childFrame.refresh(1, null, param3, param4);
                    continue;
                }
                childFrame.initFrame(tag, param3, param4);
            } else if (childView instanceof IXoneView) {
                IXoneView ixview = (IXoneView) childView;
                // The size handed to Refresh comes from the nearest enclosing frame's real size,
                // or else from a PageGroupLayout's measured size, or else from the direct parent's
                // size.
                View container = findEnclosingFrame(childView);
                if (container instanceof EditFramePage) {
                    EditFramePage gotFrame = (EditFramePage) container;
                    width = gotFrame.getRealWidth();
                    height = gotFrame.getRealHeight();
                } else if (container instanceof PageGroupLayout) {
                    width = container.getWidth();
                    height = container.getHeight();
                } else {
                    ViewGroup parent = (ViewGroup) childView.getParent();
                    width = parent.getWidth();
                    height = parent.getHeight();
                }
                ixview.Refresh(getContext(), getApp(), this, dataObject2, childPage, Boolean.FALSE, null,
                        width, height, getScreenWidth(), getScreenHeight(), 1, null, param3, param4);
            }
        } while (true);
        linkedTags.removeAll(refreshedTags);
    }

    /**
     * With no linked tags the whole frame is refreshed; otherwise only the linked child pages are.
     * In both cases the background is applied again afterwards.
     */
    public void refreshFramesFor(Context context, PageSource page, int width, int height,
            boolean fullReload, Set linkedTags, int param7, int param8) {
        if (linkedTags == null || linkedTags.isEmpty()) {
            refresh(1, null, param7, param8);
            applyBackground();
            return;
        }

        refreshLinkedFrames(linkedTags, fullReload, param7, param8);
        applyBackground();
    }

    @Override
    public void openItem(Context source, View from, IXoneObject dsItem,
                         String itemField, boolean loadDetail, int detailWidthPercent) {
        getBaseActivity().openItem(source, from, dsItem, itemField, loadDetail, detailWidthPercent);
    }

    /**
     * The view's context is assumed to be the hosting XoneBaseActivity; openItem, the screen size
     * getters and every listener rely on this cast.
     */
    public XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject2;
    }

    @Override
    public int getScreenHeight() {
        return getBaseActivity().getMaxScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        return getBaseActivity().getMaxScreenWidth();
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public java.util.List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public ActivityHost2 getXoneActivity() {
        return (ActivityHost2) getContext();
    }

    @Override
    public void setTouchLocked(boolean lockEntireContainer, boolean lockDescendantsOnly) {
    }

    @Override
    public void openItemDialog(Context source, View from, IXoneObject dsItem,
                               String itemField, boolean loadDetail, int detailWidthPercent) {
        getBaseActivity().openItemDialog(source, from, dsItem, itemField, loadDetail, detailWidthPercent);
    }

    /**
     * Writes a checkbox change into the record, but only while the activity is open and not
     * cancelled or closing, and only when allowsBackNavigation returns false.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) return;
        if (activity.isCancelled()) return;
        if (activity.isClosing()) return;
        if (!activity.allowsBackNavigation()) {
            try {
                // The button stays disabled while the value is written, and the finally block
                // enables it again whether the write succeeds or fails.
                button.setEnabled(false);

                if (activity.updateLastFocusedView2()) {
                    // The field name comes from the tag of the checkbox's parent view, not from
                    // the checkbox itself.
                    String fieldTag = (String) ((View) button.getParent()).getTag();
                    activity.setSelectedPropName(fieldTag);
                    activity.setSelectedView(button);
                    activity.setScrollPosition(getScrollX(), getScrollY());
                    try {
                        // An update failure is posted as a message through uiHandler; other errors
                        // in this block go to the activity's handleError.
                        activity.updateCheckValue(dataObject2, fieldTag, new Object[]{Boolean.valueOf(checked)});
                    } catch (Exception e) {
                        MessageDispatcher.postErrorMessage(uiHandler, "", e, getAppData());
                    }
                }
            } catch (Exception runError) {
                activity.handleError(runError);
            } finally {
                button.setEnabled(true);
            }
        }
    }

    /**
     * Sends each kind of button in the group to its action: action buttons run scripts or methods,
     * reload, map-link and save buttons start background jobs, and the clear-link and restore-link
     * buttons reset a linked value. Any exception is passed to the activity's handleError.
     */
    @Override
    public void onClick(View view) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) return;
        if (activity.isCancelled()) return;
        try {
            int viewId = view.getId();
            if (viewId == ViewIds.actionButton) {
                XOneButton button = (XOneButton) view;
                String fieldTag = (String) button.getTag();
                clearFocusIn(button);
                // The action button is made unclickable for the rest of the handling, and each
                // early return below makes it clickable again.
                button.setClickable(false);

                if (!activity.updateLastFocusedView2()) {
                    button.setClickable(true);
                    return;
                }
                if (StringUtils.isEmpty(fieldTag)) {
                    button.setClickable(true);
                    return;
                }
                View selectedView = activity.getLastEditView();
                if (selectedView != null) {
                    // Before the action runs, the soft input state is updated for the view edited
                    // last, if any.
                    XOneContentPager.updateSoftInput(selectedView, dataObject2, fieldTag);
                }
                activity.setSelectedPropName(fieldTag);
                activity.setSelectedView(button);
                activity.setScrollPosition(getScrollX(), getScrollY());
                SoundManager.playFile(button.getSound());

                // Scripts bound to onclick take priority over a method property. When they exist
                // they run serially with the touch position, and the button is handed to the task
                // rather than being made clickable here.
                List<ScriptSpec> clickCallHolderList = dataObject2.getEventCallback("onclick", fieldTag);
                if (clickCallHolderList != null) {
                    EventOnClick clickEvent = new EventOnClick(dataObject2.getOwnerApp(), dataObject2, fieldTag, lastTouchEvent2);
                    Object[] eventArgs = {new EventArg("e", clickEvent)};
                    new EventCallbackTask.Builder().setActivity(activity).setDataObject(dataObject2).setHandler(activity.getHandler()).setEventHolders(clickCallHolderList).setArguments(eventArgs).setButton(button).build().runSeriallyAsyncTask();
                    return;
                }
                String callbackMethod = dataObject2.FieldPropertyValue(fieldTag, "method");
                if (StringUtils.isEmpty(callbackMethod)) {
                    button.setClickable(true);
                    return;
                }
                callbackMethod = callbackMethod.trim();
                // A method such as "executenode(save)" has "(" at index 11 and ")" at index 16, so
                // the node name is "save". The test openBracket > 10 requires the bracket to come
                // after the eleven-letter prefix.
                if (callbackMethod.toLowerCase(Locale.US).startsWith("executenode")) {
                    activity.beginAction(10);
                    int openBracket = callbackMethod.indexOf("(");
                    int closeBracket = callbackMethod.lastIndexOf(")");
                    if (openBracket > 10 && openBracket < closeBracket) {
                        String nodeName = callbackMethod.substring(openBracket + 1, closeBracket);
                        if (!StringUtils.isEmpty(nodeName)) {
                            new ExecuteNodeTask.Builder().activity(activity).target(dataObject2).handler(activity.getHandler()).methodName(nodeName).button(button).build().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
                            return;
                        }
                    }
                    // No usable node name was found, so the busy state set by beginAction is set
                    // back with setBusyState(0) before the button is enabled again.
                    activity.setBusyState(0);
                }
                button.setClickable(true);
            } else if (viewId == ViewIds.reloadButton) {
                new CallbackJob(new ReloadCallback(this, view)).runParallel();
            } else if (viewId == ViewIds.clearLinkButton) {
                // Clears a linked field, but only when the linked field and linked-to properties
                // are both set and the target has a mapping collection and field.
                if (getBaseActivity().updateLastFocusedView2()) {
                    EditText et = (EditText) Utils.findAncestorById(view, ViewIds.linkedTextField);
                    if (et != null) {
                        String fieldTag = (String) ((ViewGroup) view.getParent()).getTag();
                        getBaseActivity().setSelectedPropName(fieldTag);
                        getBaseActivity().setSelectedView(et);
                        getBaseActivity().setScrollPosition(getScrollX(), getScrollY());
                        String linkedField = dataObject2.FieldPropertyValue(fieldTag, "linkedfield");
                        String linkedTo = dataObject2.FieldPropertyValue(fieldTag, "linkedto");
                        if (!StringUtils.isEmpty(linkedField) && !StringUtils.isEmpty(linkedTo)) {
                            String mapcol = dataObject2.FieldPropertyValue(linkedTo, "mapcol");
                            String mapfld = dataObject2.FieldPropertyValue(linkedTo, "mapfld");
                            if (!StringUtils.isEmpty(mapcol) && !StringUtils.isEmpty(mapfld)) {
                                String linkedType = dataObject2.FieldPropertyValue(linkedTo, "type");
                                // A target with no type is treated as text. A type starting with
                                // N, such as "N2", is cleared to the integer 0, and any other type
                                // to an empty string.
                                if (TextUtils.isEmpty(linkedType)) {
                                    linkedType = "T";
                                }
                                if (linkedType.startsWith("N")) {
                                    getBaseActivity().updateLinkedValue(dataObject2, linkedTo, new Object[]{Integer.valueOf(0)}, true);
                                } else {
                                    getBaseActivity().updateLinkedValue(dataObject2, linkedTo, new String[]{""}, true);
                                }
                            }
                        }
                    }
                }
            } else if (viewId == ViewIds.restoreLinkButton) {
                // Puts the linked target back to its stored old value, or to its current value
                // when no old value is kept.
                if (getBaseActivity().updateLastFocusedView2()) {
                    EditText et = (EditText) Utils.findAncestorById(view, ViewIds.linkedTextField);
                    if (et != null) {
                        String fieldTag = (String) ((ViewGroup) view.getParent()).getTag();
                        getBaseActivity().setSelectedPropName(fieldTag);
                        getBaseActivity().setSelectedView(et);
                        getBaseActivity().setScrollPosition(getScrollX(), getScrollY());
                        String linkedField = dataObject2.FieldPropertyValue(fieldTag, "linkedfield");
                        String linkedTo = dataObject2.FieldPropertyValue(fieldTag, "linkedto");
                        if (!StringUtils.isEmpty(linkedField) && !StringUtils.isEmpty(linkedTo)) {
                            String mapcol = dataObject2.FieldPropertyValue(linkedTo, "mapcol");
                            String mapfld = dataObject2.FieldPropertyValue(linkedTo, "mapfld");
                            if (!StringUtils.isEmpty(mapcol) && !StringUtils.isEmpty(mapfld)) {
                                Object oldValue;
                                if (dataObject2.getOldItem(linkedTo) != null) {
                                    oldValue = dataObject2.getOldItem(linkedTo);
                                } else {
                                    oldValue = dataObject2.get(linkedTo);
                                }
                                getBaseActivity().updateLinkedValue(dataObject2, linkedTo, new Object[]{oldValue}, true);
                            }
                        }
                    }
                }
            } else if (viewId == ViewIds.mapLinkButton) {
                new CallbackJob(new GroupFramePage.MapLinkCallback(this, view)).runParallel();
            } else if (viewId == ViewIds.editSaveButton || viewId == ViewIds.linkedSaveButton || viewId == ViewIds.valueSaveButton) {
                TextView et_field = null;
                if (viewId == ViewIds.editSaveButton) {
                    et_field = (TextView) Utils.findAncestorById(view, ViewIds.editTextField);
                } else if (viewId == ViewIds.linkedSaveButton) {
                    et_field = (TextView) Utils.findAncestorById(view, ViewIds.linkedTextField);
                } else {
                    et_field = (TextView) Utils.findAncestorById(view, ViewIds.valueTextField);
                }
                if (et_field != null) {
                    String fieldTag = (String) et_field.getTag();
                    GroupFramePage.TextSaveCallback callback = new GroupFramePage.TextSaveCallback(et_field, fieldTag);
                    new CallbackJob(callback).runParallel();
                }
            }
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    /**
     * Handles focus on plain edit fields and linked fields and ignores other views; nothing runs
     * once the activity is cancelled or closing.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) return;
        if (activity.isCancelled()) return;
        if (activity.isClosing()) return;
        try {
            if (view.getId() == ViewIds.editTextField) {
                String fieldTag = (String) view.getTag();
                FieldStyle fa = new FieldStyle(dataObject2, fieldTag, 1);
                if (hasFocus) {
                    String clearOnEdit = dataObject2.FieldPropertyValue(fieldTag, "clear-on-edit");
                    // With clear-on-edit set to true, the text is emptied when the field gains
                    // focus. This listener is removed during setText and then put back on this
                    // page.
                    if (Boolean.parseBoolean(clearOnEdit)) {
                        EditText editText = (EditText) view;
                        editText.setOnFocusChangeListener(null);
                        editText.setText("");
                        editText.setOnFocusChangeListener(this);
                    }
                    activity.setSelectedView(view);
                    activity.setSelectedPropName(fieldTag);
                    activity.setScrollPosition(getScrollX(), getScrollY());
                    ViewStyler.applyFocusStyle(activity, (EditText) view, fa, true);
                } else {
                    // On focus loss the text is read and the normal style restored before the
                    // value is committed. A commit error is posted through uiHandler, so the
                    // onfocuschanged scripts below still run.
                    String fieldText = ((EditText) view).getText().toString();
                    ViewStyler.applyFocusStyle(activity, (EditText) view, fa, false);
                    try {
                        activity.commitFieldText(dataObject2, fieldTag, fieldText);
                    } catch (Exception e) {
                        MessageDispatcher.postErrorMessage(uiHandler, "", e, getAppData());
                    }
                }
                // Scripts bound to onfocuschanged run on both gaining and losing focus, with
                // hasFocus passed in the event.
                List<ScriptSpec> focusChangedCallbaksHolder = dataObject2.getEventCallback("onfocuschanged", fieldTag);
                if (focusChangedCallbaksHolder != null) {
                    EventOnFocusChanged focusChangedEvent = new EventOnFocusChanged(dataObject2.getOwnerApp(), dataObject2, fieldTag, hasFocus);
                    Object[] eventArgs = {new EventArg("e", focusChangedEvent)};
                    new EventCallbackTask.Builder().setActivity(activity).setDataObject(dataObject2).setHandler(activity.getHandler()).setEventHolders(focusChangedCallbaksHolder).setArguments(eventArgs).build().runSeriallyAsyncTask();
                }
            } else if (view.getId() == ViewIds.linkedTextField) {
                String fieldTag = (String) view.getTag();
                FieldStyle fa = new FieldStyle(dataObject2, fieldTag, 1);
                if (hasFocus) {
                    activity.setSelectedView(view);
                    activity.setSelectedPropName(fieldTag);
                    activity.setScrollPosition(getScrollX(), getScrollY());
                    // A linked field only changes selection state and style on focus; its text is
                    // not committed here.
                    ViewStyler.applyFocusStyle(activity, (EditText) view, fa, true);
                } else {
                    ViewStyler.applyFocusStyle(activity, (EditText) view, fa, false);
                }
            }
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    /**
     * Only action buttons with onlongpress scripts use the long press. Returning true then
     * consumes it, and returning false in every other case leaves it to the normal click handling.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == ViewIds.actionButton) {
            String fieldTag = (String) view.getTag();
            ActivityHost2 activity = getXoneActivity();
            List<ScriptSpec> callbackList = dataObject2.getEventCallback("onlongpress", fieldTag);
            if (callbackList == null) return false;
            EventOnClick clickEvent = new EventOnClick(dataObject2.getOwnerApp(), dataObject2, fieldTag, lastTouchEvent2);
            Object[] eventArgs = {new EventArg("e", clickEvent)};
            new EventCallbackTask.Builder().setActivity(activity).setDataObject(dataObject2).setHandler(activity.getHandler()).setEventHolders(callbackList).setArguments(eventArgs).setButton((Button)view).build().runSeriallyAsyncTask();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the press is kept, and click and long-press events carry the
        // point where the touch began. Returning false lets the touch reach the view's other
        // handlers.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.lastTouchEvent2 = MotionEvent.obtain(motionEvent);
        }
        return false;
    }

    /**
     * Background callback for the map-link button: it saves the text being edited, then opens the
     * list of the linked collection, filtered by the text in the linked field.
     */
    public static class MapLinkCallback implements CallbackJob.Callback {
        public final GroupFramePage owner;
        public final View anchor;

        public MapLinkCallback(GroupFramePage owner, View anchor) {
            this.owner = owner;
            this.anchor = anchor;
        }

        // Builds a filter from the typed text; quotes in the text are doubled so it stays inside the SQL literal.
        public final String buildFilter(String template, String fieldTag, CharSequence value, String keyField) {
            IXoneObject dataObject = owner.getDataObject();
            if (!TextUtils.isEmpty(template)) {
                String currentValue = dataObject.GetRawStringField(fieldTag);

                // When the value is empty or unchanged, the placeholder is replaced by nothing
                // instead of being filtered on.
                if (TextUtils.equals(currentValue, value) || TextUtils.isEmpty(value)) {
                    return template.replace("##VAL##", "");
                }
                return template.replace("##VAL##", value.toString().replace("'", "''"));
            }
            String currentValue = dataObject.GetRawStringField(fieldTag);
            if (TextUtils.equals(currentValue, value) || TextUtils.isEmpty(value)) {
                return null;
            }
            return keyField + " like '%" + value.toString().replace("'", "''") + "%'";
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            XoneBaseActivity activity = owner.getBaseActivity();
            View et = activity.getLastEditView();
            if (et == null || et.getId() != ViewIds.editTextField) {
                return;
            }
            EditText edit = (EditText) et;
            String fieldText = edit.getText().toString();
            activity.updateFieldValue(
                    activity.getDataObject(),
                    activity.getSelectedPropName(),
                    new Object[]{fieldText},
                    false,
                    false
            );
        }

        @Override
        public void onSuccess() {
            TextView et = (TextView) Utils.findAncestorById(anchor, ViewIds.linkedTextField);
            if (et == null) {
                return;
            }
            String fieldTag = (String) ((ViewGroup) anchor.getParent()).getTag();
            XoneBaseActivity activity = owner.getBaseActivity();
            activity.setSelectedPropName(fieldTag);
            activity.setSelectedView(et);
            activity.setScrollPosition(owner.getScrollX(), owner.getScrollY());
            IXoneObject dataObject = owner.getDataObject();
            String linkedField = dataObject.FieldPropertyValue(fieldTag, "linkedfield");
            String linkedTo = dataObject.FieldPropertyValue(fieldTag, "linkedto");
            if (TextUtils.isEmpty(linkedField)) {
                throw new IllegalArgumentException(
                        "Empty linkedfield attribute for property " + fieldTag
                );
            }
            if (TextUtils.isEmpty(linkedTo)) {
                throw new IllegalArgumentException("Empty linkedto attribute for property " + fieldTag);
            }
            String mapCollName = dataObject.FieldPropertyValue(linkedTo, "mapcol");
            String mapFldName = dataObject.FieldPropertyValue(linkedTo, "mapfld");
            String filter = dataObject.FieldPropertyValue(linkedTo, "filter", false);
            if (TextUtils.isEmpty(mapCollName)) {
                throw new IllegalArgumentException("Empty mapcol attribute for property " + linkedTo);
            }
            if (TextUtils.isEmpty(mapFldName)) {
                throw new IllegalArgumentException("Empty mapfld attribute for property " + linkedTo);
            }
            IXoneApp appData = xoneApp.getAppData();

            if (appData == null) {
                return;
            }
            IXoneCollection linkedCollection = appData.GetCollection(mapCollName);
            if (linkedCollection == null) {
                throw new IllegalArgumentException("Collection " + mapCollName + " doesn't exist");
            }
            String linkFilter = dataObject.FieldPropertyValue(linkedTo, "linkfilter", false);

            if (!StringUtils.isEmpty(filter)) {
                filter = dataObject.PrepareSqlString(filter);
            }
            // The nomenmask collection property is used first, and mask is used when it is empty.
            // A value that is not an integer is printed and left out of the intent.
            String nomenMaskStr = linkedCollection.CollPropertyValue("nomenmask");
            if (TextUtils.isEmpty(nomenMaskStr)) {
                nomenMaskStr = linkedCollection.CollPropertyValue("mask");
            }
            Intent intent = XoneBaseActivity.createListActivityIntent(linkedCollection);
            intent.setAction("android.intent.action.MAIN");
            intent.putExtra("collname", mapCollName);
            intent.putExtra("isMapCollListExtended", true);
            if (!TextUtils.isEmpty(nomenMaskStr)) {
                try {
                    intent.putExtra("mask", Integer.valueOf(nomenMaskStr));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The same view text and key field feed both the filter and the linkfilter, so each
            // follows the same empty or unchanged-value rules in buildFilter.
            CharSequence fieldValue = Utils.getViewText(et);
            filter = buildFilter(filter, fieldTag, fieldValue, linkedField);
            linkFilter = buildFilter(linkFilter, fieldTag, fieldValue, linkedField);

            if (!TextUtils.isEmpty(filter)) {
                intent.putExtra("filter", dataObject.PrepareSqlString(filter));
            }
            if (!TextUtils.isEmpty(linkFilter)) {
                intent.putExtra("linkfilter", dataObject.PrepareSqlString(linkFilter));
            }
            intent.putExtra("mapfld", mapFldName);
            // The picked row comes back to the activity's result handling with request code 506,
            // and focus is then cleared from the page's window.
            activity.startActivityForResult(intent, 506);
            owner.clearFocusIn(owner);
        }

        @Override
        public void onError(Exception e) {
            Context ctx = owner.getContext();
            if (ctx instanceof ActivityHost2) {
                ((ActivityHost2) ctx).handleError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background callback for the reload button: it saves the text being edited, then asks the
     * activity to reload the property the button belongs to.
     */
    public static class ReloadCallback implements CallbackJob.Callback {

        public final GroupFramePage owner;
        public final View anchor;

        public ReloadCallback(GroupFramePage owner, View anchor) {
            this.owner = owner;
            this.anchor = anchor;
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {
            // Nothing is reloaded unless a valueTextField view is found from the anchor; the field
            // name comes from the tag of the anchor's parent.
            View parentView = Utils.findAncestorById(anchor, ViewIds.valueTextField);
            if (parentView == null) return;
            String fieldTag = (String) ((View) anchor.getParent()).getTag();
            XoneBaseActivity activity = owner.getBaseActivity();
            activity.setSelectedPropName(fieldTag);
            activity.setSelectedView(parentView);
            activity.setScrollPosition(owner.getScrollX(), owner.getScrollY());
            activity.reloadProperty(fieldTag, owner.getDataObject());
            owner.clearFocusIn(owner);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            XoneBaseActivity activity = owner.getBaseActivity();
            View et = activity.getLastEditView();
            if (et == null) {
                return;
            }
            if (et.getId() != ViewIds.editTextField) {
                return;
            }
            EditText edit = (EditText) et;
            String fieldText = edit.getText().toString();
            activity.updateFieldValue(
                    activity.getDataObject(),
                    activity.getSelectedPropName(),
                    new Object[]{fieldText},
                    false,
                    false
            );
        }

        @Override
        public void onError(Exception e) {
            MessageDispatcher.postErrorMessage(owner.getBaseActivity().getHandler(), "", e, xoneApp.getAppData());
        }
    }

    /**
     * Background callback for the save buttons, which writes a text view's content into the given
     * field of the activity's record and then reports the saved text back to the activity.
     */
    public static class TextSaveCallback implements CallbackJob.Callback {

        public final TextView textView;
        public final String tag;

        public TextSaveCallback(TextView textView, String tag) {
            this.textView = textView;
            this.tag = tag;
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            XoneBaseActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            String fieldText = textView.getText().toString();
            activity.updateFieldValue(
                    activity.getDataObject(),
                    tag,
                    new Object[]{fieldText},
                    false,
                    false
            );
        }

        @Override
        public void onStart() {
            // Focus is cleared from the text view's window before the job starts.
            clearFocus(textView);
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {
            XoneBaseActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            String fieldText = textView.getText().toString();
            // The text is read again here, so the activity receives the view's content as it is at
            // the end of the job.
            activity.onFieldTextSaved(textView, fieldText);
        }

        @Override
        public void onError(Exception err) {
            ErrorReporter errorReporter = getActivity();
            if (errorReporter != null) {
                errorReporter.logError(err);
            } else {
                err.printStackTrace();
            }
        }

        /**
         * Unwraps the chain of ContextWrapper base contexts until an XoneBaseActivity is found,
         * and returns null if the chain ends without one.
         */
        public XoneBaseActivity getActivity() {
            Context ctx = textView.getContext();
            if (ctx instanceof XoneBaseActivity) {
                return (XoneBaseActivity) ctx;
            }
            while (ctx instanceof ContextWrapper) {
                if (ctx instanceof XoneBaseActivity) {
                    return (XoneBaseActivity) ctx;
                }
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }
            return null;
        }

        public void clearFocus(View view) {
            View root = view.getRootView();
            if (root == null) return;
            View focused = root.findFocus();
            if (focused == null) return;
            focused.clearFocus();
        }

    }
}
