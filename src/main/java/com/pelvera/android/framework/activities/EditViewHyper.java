package com.pelvera.android.framework.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.pelvera.android.framework.views.CustomDrawerLayout;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.EditGroupViewPager;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnDrop;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.adapter.EditGroupAdapter;
import app.core.RequestResultHandler;
import app.core.ResultLauncher;
import app.dispatch.ViewDispatcher;
import app.events.EventArg;
import app.layout.ViewLayout;
import app.page.PageSource;
import app.script.ScriptSpec;
import app.style.ViewStyler;
import app.task2.CreateTabsTask;
import app.ui.DrawerGroupView;
import app.ui.GroupFramePage;
import app.ui.GroupTabButton;
import app.ui.PageGroupLayout;
import app.util.StringUtils;
import app.util.ValueConverter;

/**
 * The edit form of one object. Its collection's layout for the edit form (visibility bit 1) is
 * built off the main thread by CreateTabsTask; then each group becomes a page of a pager with a
 * tab in the tab bar, except fixed groups (fixed="true", laid around the pager by their
 * "orientation") and drawer groups (drawer-orientation="left" or "right").
 * <p>
 * The object comes from the intent: a pushed object ("pushobject" with its "parentID"), a new one
 * ("newobject"), or one of the collection named by "collname" (or of the contents "contentName" of
 * the object under "parentID") by "ID" or by "index".
 */
public class EditViewHyper extends XoneBaseActivity implements ResultLauncher {
    public static final String GROUP_TAG_PREFIX = "##GROUP##";

    private static final AtomicInteger resultKeys = new AtomicInteger();

    public ViewLayout pageHandler;
    public PageSource rootLayout;
    public boolean layoutPrepared;
    public boolean saveAndQuit;
    public CustomDrawerLayout drawerLayout;
    public FrameLayout drawerContent;
    public LinearLayout tabBar;
    public EditGroupViewPager groupPager;
    public EditGroupAdapter groupAdapter;
    public final List<String> normalGroups = new ArrayList<>();
    public final List<String> fixedGroups = new ArrayList<>();
    public final List<String> drawerGroups = new ArrayList<>();
    public final List<RequestResultHandler> resultHandlers = new ArrayList<>();
    public Snackbar snackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEventFired("onCreate");

        final Intent intent = getIntent();
        // An object opened to edit it (from a list: not "locked"; the entry point and the login
        // form come with mask 0) is saved on leaving, as "saveandquit" asks of the other openers
        saveAndQuit = intent.getBooleanExtra("saveandquit", intent.getIntExtra("mask", 255) != 0 && !intent.getBooleanExtra("locked", false));
        try {
            if (dataObject == null)
                dataObject = findIntentObject(intent);

            if (dataObject == null)
                throw new IllegalArgumentException("EditViewHyper: No data object to edit for collection " + intent.getStringExtra("collname"));

            collection = dataObject.getOwnerCollection();

            new CreateTabsTask(this).start();
        } catch (Exception e) {
            showErrorDialog(e, this::onDialogDismissed);
        }
    }

    private IXoneObject findIntentObject(Intent intent) {
        // A row of a contents: the parent object is kept under "parentID" (getRequestCode)
        final String contentName = intent.getStringExtra("contentName");
        final IXoneObject parent = contentName == null ? null : getAppConfig().getObjectById(intent.getIntExtra("parentID", 0));
        final IXoneCollection coll = parent != null ? parent.Contents(contentName) : getCollection(intent.getStringExtra("collname"));
        if (coll == null)
            return null;

        if (intent.getBooleanExtra("newobject", false))
            return coll.CreateObject();

        final String id = intent.getStringExtra("ID");
        if (!TextUtils.isEmpty(id))
            return coll.get(id);

        if (intent.hasExtra("index"))
            return coll.get(intent.getIntExtra("index", 0));

        return coll.getCurrentItem();
    }

    // ------------------------------------------------------------------------------------------
    // Building the form

    public IXoneCollection getDataCollection() {
        return dataObject == null ? null : dataObject.getOwnerCollection();
    }

    public boolean isEditViewActivity() {
        return true;
    }

    public boolean isLayoutPrepared() {
        return layoutPrepared;
    }

    public boolean isActivityClosed() {
        return isClosing() || isFinishing();
    }

    /**
     * Prepares the layout of the collection before the form is built.
     */
    public void prepareEdit() {
        final IXoneCollection coll = getDataCollection();
        if (coll == null || coll.getViewLayout() == null)
            return;

        coll.getViewLayout().prepare();
        layoutPrepared = true;
    }

    public void setPageHandler(ViewLayout pageHandler) {
        this.pageHandler = pageHandler;
        this.rootLayout = pageHandler.getPageSource();
        this.layoutPrepared = true;
    }

    @Override
    public PageSource getRootLayout() {
        return rootLayout;
    }

    /**
     * Runs on the main thread once the layout is built and bound to the object.
     */
    public void finishInitialization() {
        if (isActivityClosed() || rootLayout == null)
            return;

        try {
            sortGroups();
            // The dispatcher builds the fields of the group on screen (its active tag) and those
            // always shown: fixed and drawer groups, and fields with no group (ViewLayout puts
            // them in group 1, their views are queued with an empty tag)
            final ViewDispatcher dispatcher = getViewDispatcher();
            if (dispatcher != null) {
                dispatcher.addExtraTag("");
                for (String groupName : fixedGroups)
                    dispatcher.addExtraTag(groupName);
                for (String groupName : drawerGroups)
                    dispatcher.addExtraTag(groupName);
            }
            setContentView(buildContent());
            createFixedGroups();
            createDrawerGroups();
            showGroup(0);
        } catch (Exception e) {
            showErrorDialog(e, this::onDialogDismissed);
        }
    }

    /**
     * Hidden groups are left out. Drawer groups go to the drawers and fixed ones around the pager;
     * the rest are the pages of the pager.
     */
    private void sortGroups() {
        normalGroups.clear();
        fixedGroups.clear();
        drawerGroups.clear();
        for (String groupName : rootLayout.getGroupNames()) {
            final PageSource group = rootLayout.getGroup(groupName);
            if (group == null || group.isHidden())
                continue;

            if (!TextUtils.isEmpty(collection.GroupPropertyValue(groupName, "drawer-orientation")))
                drawerGroups.add(groupName);
            else if (StringUtils.parseBoolean(collection.GroupPropertyValue(groupName, "fixed"), false))
                fixedGroups.add(groupName);
            else
                normalGroups.add(groupName);
        }
    }

    private View buildContent() {
        drawerLayout = new CustomDrawerLayout(this, null);

        drawerContent = new FrameLayout(this);
        drawerLayout.addView(drawerContent, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        drawerContent.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        final HorizontalScrollView tabScroller = new HorizontalScrollView(this);
        tabScroller.addView(tabBar);
        column.addView(tabScroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With a single group there is nothing to switch to, so the tab bar is not shown.
        final boolean showTabs = normalGroups.size() > 1
                && !"false".equals(collection.CollPropertyValue("show-tabs"));
        for (int i = 0; i < normalGroups.size(); i++) {
            final String groupName = normalGroups.get(i);
            final GroupTabButton tab = new GroupTabButton(this);
            tab.configure(dataObject, groupName, StringUtils.defaultIfEmpty(collection.GroupPropertyValue(groupName, "name"), groupName),
                    i, collection.GroupPropertyValue(groupName, "onlostfocus"), collection.GroupPropertyValue(groupName, "onfocus"));
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        tabScroller.setVisibility(showTabs ? View.VISIBLE : View.GONE);

        groupPager = new EditGroupViewPager(this);
        groupPager.setId(View.generateViewId());
        groupPager.setGroupSwipe(StringUtils.parseBoolean(collection.CollPropertyValue("group-swipe"), false));
        column.addView(groupPager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        final int width = getMaxScreenWidth();
        final int height = getMaxScreenHeight();
        groupAdapter = new EditGroupAdapter(getHandler(), dataObject, rootLayout, new ArrayList<>(normalGroups),
                true, width, height, width, height, 100, 100);
        groupPager.setAdapter(groupAdapter);
        groupPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The dispatcher only creates the controls of the group on screen
                if (getViewDispatcher() != null)
                    getViewDispatcher().setActiveTag(normalGroups.get(position));
                highlightTab(position);
            }
        });

        return drawerLayout;
    }

    /**
     * A fixed group is a frame laid over the pager at its "orientation" (top by default).
     */
    private void createFixedGroups() {
        for (String groupName : fixedGroups) {
            final PageSource group = rootLayout.getGroup(groupName);
            final String orientation = StringUtils.defaultIfEmpty(collection.GroupPropertyValue(groupName, "orientation"), "top");
            final int width = Utils.parseSizeScaled(this, ViewStyler.firstNonEmpty(collection.GroupPropertyValue(groupName, "width"), "-1"),
                    getMaxScreenWidth(), getMaxScreenWidth(), getMaxScreenWidth());
            final int height = Utils.parseSizeScaled(this, ViewStyler.firstNonEmpty(collection.GroupPropertyValue(groupName, "height"), "-2"),
                    getMaxScreenHeight(), getMaxScreenHeight(), getMaxScreenHeight());

            final GroupFramePage framePage = new GroupFramePage(this);
            framePage.setTag(GROUP_TAG_PREFIX + groupName);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = "bottom".equals(orientation) ? Gravity.BOTTOM
                    : "left".equals(orientation) ? Gravity.START
                    : "right".equals(orientation) ? Gravity.END : Gravity.TOP;
            drawerContent.addView(framePage, lp);
            framePage.bindFrame(getHandler(), groupName, group, dataObject, 0,
                    width > 0 ? width : getMaxScreenWidth(), height > 0 ? height : getMaxScreenHeight(), true, 100, 100);
        }
    }

    /**
     * A drawer group slides in from its "drawer-orientation" side.
     */
    private void createDrawerGroups() {
        for (String groupName : drawerGroups) {
            final String orientation = collection.GroupPropertyValue(groupName, "drawer-orientation");
            final int width = Utils.parseSizeScaled(this, ViewStyler.firstNonEmpty(collection.GroupPropertyValue(groupName, "width"), "-1"),
                    getMaxScreenWidth(), getMaxScreenWidth(), getMaxScreenWidth());

            final DrawerGroupView drawer = new DrawerGroupView(this);
            drawer.setDrawerGroupId(groupName);
            drawer.setTouchScrollMargin(ValueConverter.toIntOr(collection.GroupPropertyValue(groupName, "touch-scroll-margin"), 0));
            drawer.setTag(GROUP_TAG_PREFIX + groupName);

            final DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(
                    width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = "right".equals(orientation) || "end".equals(orientation) ? Gravity.END : Gravity.START;
            drawerLayout.addView(drawer, lp);

            drawer.setupPager(getHandler(), dataObject, rootLayout.getGroup(groupName), groupName,
                    getMaxScreenWidth(), getMaxScreenHeight(), getMaxScreenWidth(), getMaxScreenHeight());
            drawer.showPages(-1, -1, 100, 100);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Groups and tabs

    public int getTabHeight() {
        if (tabBar == null || ((View) tabBar.getParent()).getVisibility() != View.VISIBLE)
            return 0;

        return tabBar.getHeight();
    }

    public ViewGroup getDrawerContentLayout() {
        return drawerContent;
    }

    public void showGroup(int index) {
        if (groupPager == null || index < 0 || index >= normalGroups.size())
            return;

        groupPager.setCurrentItem(index);
        highlightTab(index);
    }

    private void highlightTab(int index) {
        if (tabBar == null)
            return;

        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final View child = tabBar.getChildAt(i);
            if (!(child instanceof GroupTabButton))
                continue;

            final GroupTabButton tab = (GroupTabButton) child;
            final boolean selected = tab.getIndex() == index;
            tab.setAlpha(selected ? 1f : 0.6f);
            tab.setTextColor(selected ? tab.getForecolorEnabled() : tab.getForecolorDisable());
            tab.setBackgroundColor(selected ? tab.getBackgroundColorEnabled() : tab.getBackgroundColorDisable());
            if (selected && secondaryTarget == null)
                secondaryTarget = tab;
        }
    }

    /**
     * A tab asks for its group (its tag): the pager moves to it.
     */
    @Override
    public void refreshGroupField(String group, IXoneObject object) {
        final int index = normalGroups.indexOf(group);
        if (index < 0) {
            refresh(true, null);
            return;
        }
        runOnUiThread(() -> showGroup(index));
    }

    // ------------------------------------------------------------------------------------------
    // Refresh

    /**
     * Refreshes the named fields, frames or groups (all of them for null or an empty set) in every
     * group on screen.
     */
    @Override
    public void refresh(boolean reload, Set<String> fields) {
        if (rootLayout == null || groupPager == null)
            return;

        final Set<String> filters = fields == null ? null : new LinkedHashSet<>(fields);
        runOnUiThread(() -> {
            final List<String> groups = new ArrayList<>(normalGroups);
            groups.addAll(drawerGroups);
            for (String groupName : groups) {
                final View view = drawerLayout.findViewWithTag(GROUP_TAG_PREFIX + groupName);
                if (view instanceof PageGroupLayout) {
                    ((PageGroupLayout) view).refreshPages(this, rootLayout.getGroup(groupName), getMaxScreenWidth(), getMaxScreenHeight(),
                            false, filters == null ? null : new LinkedHashSet<>(filters), 100, 100);
                }
            }

            for (String groupName : fixedGroups) {
                final View view = drawerContent.findViewWithTag(GROUP_TAG_PREFIX + groupName);
                if (view instanceof GroupFramePage) {
                    ((GroupFramePage) view).refreshFramesFor(this, rootLayout.getGroup(groupName), getMaxScreenWidth(), getMaxScreenHeight(),
                            false, filters == null ? null : new LinkedHashSet<>(filters), 100, 100);
                }
            }
        });
    }

    /**
     * Called when a node finished: the fields it changed are shown again.
     */
    @Override
    public void setMenuItemsEnabled(boolean enabled, Set items) {
        refresh(true, items);
    }

    // ------------------------------------------------------------------------------------------
    // Drag and drop

    /**
     * A drop on a frame runs its "ondrop" callbacks with the drop as event "e".
     */
    public boolean handleDragEvent(View view, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED)
            return true;

        if (event.getAction() != DragEvent.ACTION_DROP || dataObject == null)
            return false;

        final String target = view instanceof EditFramePage ? ((EditFramePage) view).getName()
                : view.getTag() instanceof String ? (String) view.getTag() : null;
        if (TextUtils.isEmpty(target))
            return false;

        final List<ScriptSpec> callbacks = dataObject.getEventCallback("ondrop", target);
        if (callbacks == null)
            return false;

        final EventOnDrop dropEvent = new EventOnDrop(dataObject.getOwnerApp(), dataObject, target, event);
        new EventCallbackTask.Builder()
                .setActivity(this)
                .setDataObject(dataObject)
                .setHandler(getHandler())
                .setEventHolders(callbacks)
                .setArguments(new Object[]{new EventArg("e", dropEvent)})
                .build()
                .runSeriallyAsyncTask();
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Results, snackbar, closing

    @Override
    public void registerResultCallback(RequestResultHandler callback) {
        synchronized (resultHandlers) {
            resultHandlers.add(callback);
        }
    }

    /**
     * A launcher for an IntentSender whose result goes to the callback.
     */
    public ActivityResultLauncher registerResultCallback(ActivityResultCallback<ActivityResult> callback) {
        return getActivityResultRegistry().register("xone_result_" + resultKeys.incrementAndGet(),
                new ActivityResultContracts.StartIntentSenderForResult(), callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The row chosen in a linked field's list (XOneContentPager.MapCollectionTask) is written
        // to the field it links to
        if (requestCode == 506 && resultCode == RESULT_OK && data != null && dataObject != null)
            setLinkedValue(dataObject, dataObject.FieldPropertyValue(selectedPropName, "linkedto"), new Object[]{data.getStringExtra("ID")}, true);
        final List<RequestResultHandler> handlers;
        synchronized (resultHandlers) {
            handlers = new ArrayList<>(resultHandlers);
        }
        for (RequestResultHandler handler : handlers) {
            if (handler.getRequestCode() != requestCode)
                continue;

            synchronized (resultHandlers) {
                resultHandlers.remove(handler);
            }
            handler.onActivityResult(resultCode, data);
        }
    }

    @Override
    public boolean showSnackbar(Object... args) {
        Utils.checkArgCount("ShowSnackbar", args, 1);
        final String text = StringUtils.asString(args[0]);
        runOnUiThread(() -> {
            snackbar = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
            snackbar.show();
        });
        return true;
    }

    public boolean hideSnackbar() {
        final Snackbar current = snackbar;
        if (current == null || !current.isShown())
            return false;

        runOnUiThread(current::dismiss);
        snackbar = null;
        return true;
    }

    public void onDialogDismissed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * With "saveandquit" the object is saved before the form closes.
     */
    @Override
    public void onBackPressed() {
        if (!commitFocusedEdit())
            return;

        try {
            if (saveAndQuit && dataObject != null && !dataObject.Save())
                return;
        } catch (Exception e) {
            handleError(e);
            return;
        }
        setActivityResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }
}
