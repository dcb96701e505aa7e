/*
 * Shows the items of a data object's content collection as checkable Material chips and reports
 * the user's choices to scripts. createView reads the "contents" property to find the collection
 * and looks up the prop marked chip-value, plus an optional chip-close-enabled prop. It then adds
 * a ChipGroup and starts loading; Refresh reloads with new inputs. Loading runs on one background
 * thread that builds chips and posts each one to the UI thread, where a generation counter drops
 * chips from a superseded load. Checking or closing a chip raises the onitemschanged or
 * onitemremoved script event with ids and texts, and getCheckedValues gives scripts the checked
 * chips.
 */
package com.pelvera.android.framework.views;

import app.image.ViewLayoutHelper;

import app.javascript.JsConversions;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnItemRemoved;
import com.pelvera.android.script.events.EventOnItemsChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import app.task3.NamedThreadFactory;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import app.styles.ThemeAttrs;

import app.core.WebViewHost;
import app.core.ErrorReporter;
import app.core.ObjectBinding;
import app.core.ObjectPropertyListener;
import app.core.XmlNode;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;

import app.page.PageSource;

import app.events.EventArg;

import app.script.ScriptSpec;

@ScriptAllowed
public final class ChipsView extends LinearLayout implements IXoneView, IXoneViewInfo, ObjectPropertyListener {
    public IXoneObject dataObject;
    public String propName;
    public PageSource viewItem;
    public int marginStart;
    public int marginTop;
    public int marginEnd;
    public int marginBottom;
    public int horizontalInset;
    public int verticalInset;
    public IXoneCollection collection;
    /**
     * Name of the item field whose value becomes a chip's text, taken from the prop node marked
     * chip-value.
     */
    public String chipValueName;
    /**
     * Name of the item field that decides whether a chip shows a close icon; it stays null when no
     * prop is marked chip-close-enabled.
     */
    public String chipCloseName;
    public ChipGroup chipGroup;
    /**
     * Comes from the collection's loadall property: true loads everything and tags chips with
     * their index, false browses item by item.
     */
    public boolean loadAll;
    public boolean created;
    public ExecutorService loaderExecutor;
    /**
     * Incremented by each startLoading; a posted chip is attached only if this still equals the
     * generation it was built under.
     */
    private int loadGeneration;
    /**
     * Set by the loader thread at the start of each load task and read by addChip to stamp the
     * chips it builds.
     */
    private int loaderGeneration;
    public ObjectBinding viewInfo;

    public ChipsView(Context context) {
        super(context);
    }

    @ScriptAllowed
    public NativeArray getCheckedValues() {
        if (this.chipGroup == null) {
            return new NativeArray(0L);
        }

        List<Integer> checkedChipIds = this.chipGroup.getCheckedChipIds();
        int childCount = this.chipGroup.getChildCount();
        List<NativeObject> objects = new ArrayList<>();

        for (int i = 0; i < childCount; i++) {
            View childAt = this.chipGroup.getChildAt(i);
            if (childAt instanceof Chip) {
                Chip chip = (Chip) childAt;
                if (checkedChipIds.contains(chip.getId())) {
                    Object tag = chip.getTag();
                    if(tag != null) {
                        CharSequence text = chip.getText();
                        if (text == null) {
                            text = "";
                        }

                        long id = ValueConverter.toLongOr(tag, 0L);

                        NativeObject object = new NativeObject();
                        ScriptableObject.putProperty(object, "id", id);
                        ScriptableObject.putProperty(object, "value", text.toString());

                        objects.add(object);
                    }
                }
            }
        }
        return JsConversions.listToScriptable(objects);
    }

    private void updateLayoutParams() {
        String width = this.readProperty("width");
        String height = this.readProperty("height");

        // An empty size becomes -2, the value of ViewGroup.LayoutParams.WRAP_CONTENT.
        if (TextUtils.isEmpty(width)) {
            width = String.valueOf(-2);
        }

        if (TextUtils.isEmpty(height)) {
            height = String.valueOf(-2);
        }

        Context context = this.getContext();
        xoneApp application = xoneApp.getApp();
        int screenWidth = application.getScreenWidth();
        int screenHeight = application.getScreenHeight();
        int dimX = Utils.parseSizeScaled(context, width, screenWidth, this.marginStart, this.marginEnd);
        int dimY = Utils.parseSizeScaled(context, height, screenHeight, this.marginTop, this.marginBottom);
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // On the first call there are no params yet, so the size is set unscaled. The inset
        // percentages apply only to existing params, which are reassigned only when width or
        // height changes.
        if (layoutParams == null) {
            this.setLayoutParams(new LinearLayout.LayoutParams(dimX, dimY));
        } else {
            dimX = Utils.scaleByPercent(dimX, this.horizontalInset);
            dimY = Utils.scaleByPercent(dimY, this.verticalInset);
            if (layoutParams.width != dimX || layoutParams.height != dimY) {
                layoutParams.width = dimX;
                layoutParams.height = dimY;
                this.setLayoutParams(layoutParams);
            }
        }
    }

    private String readProperty(String propertyName) {
        // Yields an empty string when there is no data object, prop name or property name, or when
        // the lookup throws. Callers therefore only test for empty.
        if (this.dataObject != null)
            if (!TextUtils.isEmpty(this.propName))
                if (!TextUtils.isEmpty(propertyName))
                    try {
                        return StringUtils.safeString(this.dataObject.FieldPropertyValue(this.propName, propertyName), "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
        return "";
    }

    public void handleError(Throwable throwable) {
        // Errors go to the hosting context when it is an ErrorReporter, otherwise only to the
        // stack trace.
        if (this.getContext() instanceof ErrorReporter) {
            ((ErrorReporter) this.getContext()).logError(throwable);
            return;
        }
        throwable.printStackTrace();
    }

    public final void startLoading() {
        // Clears the old chips before the new load so that chips from both loads never mix.
        if (this.chipGroup.getChildCount() > 0) {
            this.chipGroup.removeAllViews();
        }

        // For example, a first load gets generation 1. A Refresh before it finishes clears the
        // group and sets 2, so chips still posted by the first task carry 1 and are dropped.
        final int generation = ++this.loadGeneration;

        if (this.loaderExecutor == null) {
            // A single thread keeps reloads in submission order; chips still pending from an
            // earlier load are not attached once a later load has started.
            this.loaderExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ChipLoaderExecutor"));
        }

        this.loaderExecutor.submit(() -> {
            this.loaderGeneration = generation;
            return this.loadChips();
        });
    }

    public final Object loadChips() {
        try {
            if (this.loadAll) this.loadAllItems();
            else this.iterateItems();
        } catch (Exception ex) {
            // Any exception, including one from loading the collection, is reported and ends only
            // this load.
            this.handleError(ex);
        }
        return null;
    }

    public final boolean isOwnerIdEmpty() {
        boolean isEmpty = false;
        // check-owner defaults to true; when it is false, the owner is never considered empty.
        // With checking on, a missing owner counts as not empty and an owner whose id string is
        // empty counts as empty.
        if (!StringUtils.parseBoolean(this.collection.CollPropertyValue("check-owner"), true)) {
            return false;
        }
        IXoneObject ownerObject = this.collection.getOwnerObject();
        if (ownerObject != null) {
            isEmpty = TextUtils.isEmpty(ownerObject.GetObjectIdString());
        }
        return isEmpty;
    }

    public final void loadAllItems() {
        // The collection is loaded only when it isn't already full, its owner id isn't empty and
        // manual-load isn't set. Otherwise, whatever it already holds is shown.
        if (!this.collection.getFull() && !this.isOwnerIdEmpty()) {
            if (!StringUtils.parseBoolean(this.collection.CollPropertyValue("manual-load"), false)) {
                this.collection.LoadAll();
            }
        }
        long count = this.collection.getCount();
        for (long i = 0; i < count; i++) {
            // The index doubles as the chip tag, so ids reported to scripts are collection
            // positions.
            this.addChip(this.collection.get(i), i);
        }
    }

    public final void iterateItems() {
        // The finally ensures EndBrowse runs even if addChip throws; chips added in this mode
        // carry -1 as their id.
        this.collection.StartBrowse();
        try {
            while (true) {
                IXoneObject currentItem = this.collection.getCurrentItem();
                if (currentItem == null) break;
                this.addChip(currentItem, -1L);
                this.collection.MoveNext();
            }
        } finally {
            this.collection.EndBrowse();
        }
    }

    public final void addChip(IXoneObject dataObject, long itemId) {
        // Runs on the loader thread, which creates and configures the chip; its text is set and it
        // is attached later on the UI thread. A null field value gives empty text.
        Object chipValueField = dataObject.get(this.chipValueName);

        String chipText = chipValueField == null ? "" : chipValueField.toString();
        boolean mayClose = false;
        if (!TextUtils.isEmpty(this.chipCloseName)) {
            // The close icon shows only when a close field is configured and this item's value
            // converts to true.
            mayClose = StringUtils.toBoolean(dataObject.get(this.chipCloseName), false);
        }

        Chip newChip = new Chip(this.chipGroup.getContext());

        newChip.setTag(itemId);

        newChip.setCheckable(true);
        newChip.setOnCheckedChangeListener(this::onChipChecked);

        if (mayClose) {
            newChip.setCloseIconVisible(true);
            newChip.setOnCloseIconClickListener(this::onChipClosed);
        }

        // Uses the generation stamped by the running task, not loadGeneration, so each chip stays
        // tied to the load that built it.
        final int generation = this.loaderGeneration;
        this.post(() -> {
            if (generation == this.loadGeneration) {
                attachChip(newChip, chipText);
            }
        });
    }

    public final void onChipChecked(CompoundButton chip, boolean isChecked) {
        try {
            // Without an onitemschanged script nothing happens; otherwise every checked chip, not
            // only this one, is collected.
            List<ScriptSpec> scriptSpecs = this.dataObject.getEventCallback("onitemschanged", this.propName);
            if (scriptSpecs == null) {
                return;
            }

            List<Long> checkedIds = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            int childCount = this.chipGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = this.chipGroup.getChildAt(i);
                if (childAt instanceof Chip) {
                    Chip resetChild = (Chip) childAt;
                    int resetId = resetChild.getId();
                    if (this.chipGroup.getCheckedChipIds().contains(resetId)) {
                        Object tag = resetChild.getTag();
                        if(tag != null) {
                            CharSequence text = resetChild.getText();
                            if (text == null) {
                                text = "";
                            }
                            // A tag that won't convert yields 0 here, while onChipClosed uses -1.
                            long id = ValueConverter.toLongOr(tag, 0L);

                            checkedIds.add(id);
                            texts.add(text.toString());
                        }
                    }
                }
            }

            IXoneApp ownerApp = this.dataObject.getOwnerApp();
            EventOnItemsChanged onItemsChanged = new EventOnItemsChanged(ownerApp, this.dataObject, this.propName, checkedIds, texts);
            Object[] eventArgs = new Object[]{new EventArg("e", onItemsChanged)};
            // The context must be an ActivityHost2, or the cast throws and the catch reports it.
            // The scripts run serially and asynchronously on the host's handler.
            ActivityHost2 host = (ActivityHost2) this.getContext();
            new EventCallbackTask.Builder().setActivity(host).setDataObject(this.dataObject).setHandler(host.getHandler()).setEventHolders(scriptSpecs).setArguments(eventArgs).build().runSeriallyAsyncTask();
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }

    public final void onChipClosed(View chipView) {
        try {
            List<ScriptSpec> scriptSpecs = this.dataObject.getEventCallback("onitemremoved", this.propName);
            // The chip is removed only when an onitemremoved script exists; without one, the close
            // icon leaves the chip in place.
            if (scriptSpecs != null) {
                if (chipView instanceof Chip) {
                    Chip closeChip = (Chip) chipView;
                    ViewParent parent = closeChip.getParent();
                    if (parent instanceof ChipGroup) {
                        ((ChipGroup) parent).removeView(closeChip);
                        Object tag = closeChip.getTag();
                        if (tag != null) {
                            CharSequence chipText = closeChip.getText();
                            if (chipText == null) {
                                chipText = "";
                            }
                            long id = ValueConverter.toLongOr(tag, -1);

                            IXoneApp ownerApp = this.dataObject.getOwnerApp();
                            EventOnItemRemoved removeEvent = new EventOnItemRemoved(ownerApp, this.dataObject, this.propName, id, chipText.toString());
                            Object[] eventArgs = new Object[]{new EventArg("e", removeEvent)};
                            ActivityHost2 host = (ActivityHost2) this.getContext();
                            new EventCallbackTask.Builder().setActivity(host).setDataObject(this.dataObject).setHandler(host.getHandler()).setEventHolders(scriptSpecs).setArguments(eventArgs).build().runSeriallyAsyncTask();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            this.handleError(ex);
        }
    }

    public final void attachChip(Chip chip, String text) {
        // Called on the UI thread from the post in addChip, so chips appear in the order the
        // loader built them.
        chip.setText(text);
        this.chipGroup.addView(chip);
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
    }

    @Override
    public void createView(Context context, AppContext appContext, WebViewHost host, IXoneObject dataObject, PageSource viewItem,
                           Boolean checkVisible, Boolean checkEnabled, Boolean checkRequired,
                           Boolean updateValues, PropertyNamed cssItem, int marginStart, int marginTop, int marginEnd, int marginBottom, int fontSize, List otherData, int horizontalInset, int verticalInset) {
        this.dataObject = dataObject;
        this.viewItem = viewItem;
        this.propName = viewItem.getProperty().getName();
        this.marginStart = marginStart;
        this.marginTop = marginTop;
        this.marginEnd = marginEnd;
        this.marginBottom = marginBottom;
        this.horizontalInset = horizontalInset;
        this.verticalInset = verticalInset;

        // The margins are applied here and also kept in fields for updateLayoutParams and Refresh.
        ViewLayoutHelper.applyMargins(this, dataObject, this.propName, marginStart, marginTop, marginEnd, marginBottom, horizontalInset, verticalInset);
        if (!TextUtils.isEmpty(this.propName)) {
            try {
                String contentName = this.readProperty("contents");
                // A missing collection, a missing chip-value prop or a chip-value prop without a
                // name all throw, and Throwables.propagate rethrows them.
                this.collection = dataObject.Contents(contentName);
                if (this.collection == null)
                    throw new IllegalStateException("Cannot obtain content collection " + contentName);
                this.loadAll = StringUtils.parseBoolean(this.collection.CollPropertyValue("loadall"), false);
                boolean visible = ViewLayoutHelper.isPropertyHidden(dataObject, viewItem, this.propName);
                // When isPropertyHidden returns true, the view is set to GONE and no chips are
                // built.
                this.setVisibility(visible ? View.GONE : View.VISIBLE);
                this.updateLayoutParams();
                // Returning here leaves created false, so the next Refresh calls createView again
                // and builds the view once it is shown.
                if (visible) {
                    return;
                }

                XmlNode node = this.collection.GetNode("prop", "chip-value", "true");
                if (node == null) {
                    throw new IllegalArgumentException("Missing chip-value property");
                } else {
                    this.chipValueName = node.getAttribute("name");
                    if (TextUtils.isEmpty(this.chipValueName)) {
                        throw new IllegalArgumentException("Missing name attribute in chip-value property");
                    }

                    node = this.collection.GetNode("prop", "chip-close-enabled", "true");
                    if (node != null) {
                        this.chipCloseName = node.getAttribute("name");
                    }

                    // The group is built from a themed context, and addChip creates chips from the
                    // group's context, so they inherit the chip theme.
                    context = new ContextThemeWrapper(context, ThemeAttrs.chipGroupTheme);
                    this.addView(this.chipGroup = new ChipGroup(context));
                    this.startLoading();
                    // Set only after the group exists and the first load is queued.
                    this.created = true;
                }
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        } else {
            throw new IllegalArgumentException("Empty prop name");
        }
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    @Override
    public void Refresh(Context context, AppContext appContext, WebViewHost host, IXoneObject dataObject, PageSource viewItem,
                        Boolean a3, PropertyNamed cssItem, int marginStart, int marginTop, int marginEnd, int marginBottom, int fontSize, List otherData, int horizontalInset, int verticalInset) {
        // Until a createView has completed, this delegates to it using the view's own context and
        // passes a3 as updateValues.
        if (!this.created) {
            this.createView(this.getContext(), appContext, host, dataObject, viewItem, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, a3, cssItem, marginStart, marginTop, marginEnd, marginBottom, fontSize, otherData, horizontalInset, verticalInset);
        } else {
            this.dataObject = dataObject;
            this.viewItem = viewItem;
            this.marginStart = marginStart;
            this.marginTop = marginTop;
            this.marginEnd = marginEnd;
            this.marginBottom = marginBottom;
            this.horizontalInset = horizontalInset;
            this.verticalInset = verticalInset;
            // The collection, chip field names and group from createView are kept; only the inputs
            // below are replaced before the reload.
            this.propName = viewItem.getProperty().getName();
            try {
                boolean visible = ViewLayoutHelper.isPropertyHidden(dataObject, viewItem, this.propName);
                this.setVisibility(visible ? GONE : VISIBLE);
                this.updateLayoutParams();
                if (visible) {
                    return;
                }

                this.startLoading();
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }
    }

    @Override
    public ObjectBinding getXoneViewInfo() {
        // Built on first use from the current prop name and data object and then reused, so later
        // changes to those fields don't reach it.
        if (this.viewInfo == null) {
            this.viewInfo = new ObjectBinding("prop", this.propName, this.dataObject);
        }
        return this.viewInfo;
    }

    @Override
    public void notifyPropertyChanged(IXoneObject dataObject, String s) {
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    @Override
    public String getPropName() {
        return this.propName;
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }
}
