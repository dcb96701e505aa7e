/*
 * Builds and refreshes an Android RelativeLayout frame from a PageSource definition and a data
 * object. populateFrame first resolves and applies the frame's FrameStyle in setupFrame. It then
 * walks the definition's children, building nested frames recursively and field views through
 * ViewFactory, either in place or by handing a ViewCreateRequest to the host activity's result
 * handler. Children are chained with RelativeLayout rules tracked in one shared LayoutState, and
 * inline children are grouped into horizontal LinearLayout rows. refresh later restyles the frame
 * and reaches each child again through the tags set at creation. initialize must run before
 * populateFrame, because it stores the definition, host, reference sizes and ##FRAME## tag that
 * everything else reads.
 */
package com.pelvera.android.framework.views;

import app.task2.ContentImageLoadTask;

import ui.AltFramePage;
import app.ui.FramePage;
import app.ui.ViewFactory;

import app.style.FrameStyle;
import app.style.ViewStyler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventBinder;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.task4.ViewInfo;
import app.task4.ViewCreateRequest;

import errors.ErrorFactory;

import app.error.ColorUtils;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import app.core.StringFilter;
import app.core.WebViewHost;
import app.core.Floatable;
import app.core.ScriptObject;
import app.core.ListPagingView;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.ViewFinder;
import app.core.NamedObject;
import app.core.ResultCallback;

import app.list.ListItemCache;

import app.image.ViewLayoutHelper;

import app.anim.AnimationHelper;

import app.events.EventArg;

import app.css.CssStyle;

import app.page.PageSource;

import app.drawable.RoundedDrawable;

import state.LayoutState;

import app.script.ScriptSpec;

/**
 * Abstract base for page frames; createFrame picks FramePage or AltFramePage as the concrete
 * subclass. The frame acts as its own click and long-click listener, and setupFrame registers it
 * only when the data object has matching callbacks and the frame is not embedded.
 */
@ScriptAllowed
public abstract class ContentFramePage extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, NamedObject, ViewFinder {

    /**
     * Copied from the definition's style name in populateFrame; getName, onClick, onLongClick and
     * the frame events use it.
     */
    public String frameName;
    /**
     * Set in setupFrame only for frames other than ##MAINFRAME##, and only while no FrameStyle was
     * assigned yet; refresh reads it to decide whether to apply the root colour rules.
     */
    public boolean isFrameRootOnly;
    public IXoneObject dataObject;
    public PageSource frameDefinition;
    /**
     * When true, setupFrame registers no click listeners and fireFrameEvent binds no events.
     */
    public boolean embedded;

    /**
     * Layout height clamped at 0, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) both store 0;
     * populateFrame sums sub-frame heights into predictedHeight only while this is 0, and refresh
     * restarts predictedHeight from it.
     */
    public int frameHeightValue;
    public FrameStyle cssFrame;
    public WebViewHost host;

    /**
     * Reference width and height from initialize, passed to every Utils.parseSizeScaled and
     * Utils.scaleValue call here and handed unchanged to sub-frames and field views.
     */
    public int refWidth;

    public int refHeight;
    /**
     * False while populateFrame runs and true only after its loop completes; refreshChildFrame
     * populates a sub-frame that is not configured instead of refreshing it.
     */
    public boolean configured;
    public int predictedHeight;
    /**
     * Pixel size set by setupFrame: the passed size for root-only frames, otherwise the parsed CSS
     * width and height; children are measured against these values.
     */
    public int frameWidth, frameHeight;

    /**
     * When true, applyCssStyle returns at once, so no background, border or elevation is applied.
     */
    public boolean skipBackground;

    public Handler handler;
    public Animation cellAnimation;
    /**
     * Set from the last two initialize arguments, which populateFrame fills with xRatio and
     * yRatio; z-order, elevation and padding are scaled by them.
     */
    public int horizontalLimit, verticalLimit;

    /**
     * Reset to null by initialize; when non-null, setupFrame adds a ViewInfo for a bitmap
     * background, and field views receive the same list.
     */
    public List drawList;

    /**
     * populateFrame passes 2 to each sub-frame when this value is above 1 and 1 otherwise, so a
     * frame with 5 passes 2 and one with 1 passes 1.
     */
    public int siblingCount;
    /**
     * Passed on to every sub-frame, ORed with that sub-frame's own modal property.
     */
    public boolean showModal;

    public boolean expanded;

    /**
     * Set from initialize and overwritten by populateFrame's updateFrameHeight; setupFrame applies
     * the root colour rules only when this is true.
     */
    public boolean rootFrame;

    public ContentFramePage(Context context) {
        super(context);
    }

    /**
     * Returns the numeric text of a layout constant: "100%" gives String.valueOf(MATCH_PARENT),
     * which is "-1", and any other value, empty or null included, gives "-2", the value of
     * WRAP_CONTENT.
     */
    public static String layoutSizeValue(String layoutSize) {
        final int mode = isFullSize(layoutSize) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        return String.valueOf(mode);
    }

    /**
     * The flag only chooses the concrete subclass; the caller must still call initialize and then
     * populateFrame.
     */
    public static ContentFramePage createFrame(@NonNull Context context, boolean alternativeVersion) {
        return alternativeVersion ? new AltFramePage(context) : new FramePage(context);
    }

    /**
     * False when there is no data object or definition; otherwise true when the data object
     * returns any onclick callback list for this frame's style name, even an empty one.
     */
    private boolean hasClickCallback() {
        if ((null == dataObject) || (null == frameDefinition))
            return false;

        final String frameName = this.frameDefinition.getStyle().getName();
        final List<ScriptSpec> callback = dataObject.getEventCallback("onclick", frameName);

        return null != callback;
    }

    /**
     * Same test as hasClickCallback, but either an onlongclick or an onlongpress list counts,
     * matching the fallback that onLongClick uses.
     */
    private boolean hasLongClickCallback() {
        if ((null == dataObject) || (null == frameDefinition))
            return false;

        final String frameName = this.frameDefinition.getStyle().getName();
        final List<ScriptSpec> callback1 = dataObject.getEventCallback("onlongclick", frameName);

        return (null != callback1) || (null != dataObject.getEventCallback("onlongpress", frameName));
    }

    /***
     * Devuelve true si el layoutSize es full size (100%)
     * @param layoutSize Dimensión a evaluar
     * @return true en caso de ser 100% el size indicado
     */
    public static boolean isFullSize(String layoutSize) {
        // Exact, case-sensitive match, so null, "100 %" or " 100%" all give false.
        return "100%".equals(layoutSize);
    }

    public boolean isConfigured() {
        return this.configured;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @NonNull
    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    private Context getApplicationContext() {
        return this.getContext().getApplicationContext();
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Aplica propiedades top, left y zorder si existen en la collection del frame
     * @param field Vista a aplicar las propiedades
     * @param fieldName Nombre de frame/view (para leer las properties)
     */
    private void applyPosition(View field, String fieldName, int frameWidth, int frameHeight) {

        final AppContext app = getApp();
        final Context context = this.getContext();

        // getVersionCode() and getStackSize() are passed as the app's logical width and height,
        // each paired with this frame's size and reference size on the same axis.
        final int appLogicalWidth = app.getVersionCode();
        final int appLogicalHeight = app.getStackSize();

        final String top = dataObject.FieldPropertyValue(fieldName, "top");
        final String left = dataObject.FieldPropertyValue(fieldName, "left");

        // top is scaled on the vertical axis and left on the horizontal one; they become the left
        // and top margins, and the right and bottom margins are set to 0.
        final int topInt = Utils.parseSizeScaled(context, top, appLogicalHeight, frameHeight, this.refHeight);
        final int leftInt = Utils.parseSizeScaled(context, left, appLogicalWidth, frameWidth, this.refWidth);

        // toRelativeLayoutParams returns the view's own params object when it already is
        // RelativeLayout.LayoutParams, so the margins land on it directly; otherwise they land on
        // a converted copy.
        final RelativeLayout.LayoutParams lp = toRelativeLayoutParams(field.getLayoutParams());
        lp.setMargins(leftInt, topInt, 0, 0);

        if (field instanceof Floatable)
            ((Floatable)field).setFloating(true);

        final String szZOrder = dataObject.FieldPropertyValue(fieldName, "zorder");
        if (!TextUtils.isEmpty(szZOrder)) {

            // z-order is parsed with the width references and then scaled by horizontalLimit
            // before setZ; an empty zorder leaves Z unchanged.
            final int zOrderVal = Utils.parseSizeScaled(context, szZOrder, appLogicalWidth, frameWidth, this.refWidth);

            field.setZ(Utils.scaleByPercent(zOrderVal, horizontalLimit));
        }

        // Adding is posted to the UI queue, so the view joins this frame, with these params, only
        // after the current pass.
        this.post(() -> addChild(field, lp));
    }

    /**
     * Binds a data object and builds the frame's children. initialize must have set
     * frameDefinition first, because its style name is read right away. configured is false during
     * the build and becomes true only when the loop finishes; an exception from a field view built
     * in place leaves it false. updateFrameHeight becomes rootFrame, which setupFrame checks for
     * the root colour rules.
     */
    public void populateFrame (IXoneObject dataObject, PropertyNamed oScriptVariable,
                               int frameWidth, int frameHeight, boolean embedded,
                               int xRatio, int yRatio, boolean rootOnly, boolean updateFrameHeight) {

        this.dataObject = dataObject;
        this.embedded = embedded;
        this.rootFrame = updateFrameHeight;

        this.configured = false;
        // frameName must be set before setupFrame runs, because setupFrame compares it with
        // ##MAINFRAME## and reads the script variable under it.
        this.frameName = this.frameDefinition.getStyle().getName();

        // cssFrame is replaced only when the variable is a FrameStyle. Otherwise the earlier value
        // stays, and setupFrame fills it in if it is still null.
        if (oScriptVariable instanceof FrameStyle)
            this.cssFrame = (FrameStyle)oScriptVariable;

        // setupFrame must run before the children are built: it fixes cssFrame, frameWidth and
        // frameHeight, which the loop reads for row gravity and child sizes.
        setupFrame(frameWidth, frameHeight, xRatio, yRatio, rootOnly);

        if (null != cssFrame)
            ViewLayoutHelper.applyViewGravity(this, cssFrame.align);

        // Padding comes from the frame's lpadding, rpadding, tpadding and bpadding properties; a
        // failure there leaves 1 pixel on each side.
        applyPadding(this, dataObject, this.frameName);

        loadCellAnimation(dataObject);

        // One LayoutState serves the whole loop: addToGroup records the last placed id, the
        // previous row's id, the anchor for the next view to the right, and the child index range
        // of the current row.
        final LayoutState lastState = new LayoutState();
        final AppContext app = getApp();

        if (null != frameDefinition) {

            final List frames = frameDefinition.getChildNames();
            final int framesSize = frames.size();

            // vg is the container for the next child, either this frame or a horizontal row opened
            // by an inline child; isFirstInRow is true only while no row is open.
            boolean isFirstInRow = true;
            ViewGroup vg = this;

            for (int k = 0; k < framesSize; k++) {
                final PageSource eachSubFrameSource = frameDefinition.getChild((String) frames.get(k));
                final CssStyle subFrameStyle = eachSubFrameSource.getStyle();
                final String subFrameName = subFrameStyle.getName();
                // isInline() is stored as newLine; an inline child opens a row when none is open
                // and otherwise joins the open one.
                final boolean newLine = eachSubFrameSource.isInline();

                // The row is placed through addToGroup with isFirstInRow true, so it goes below
                // the last placed view and becomes lastId; later children go into the
                // LinearLayout, where addToGroup sets no rules.
                if (newLine && isFirstInRow) {
                    final LinearLayout rowLayout = new LinearLayout(this.getContext());
                    vg = rowLayout;
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    vg.setId(this.getApp().getId());

                    // setupFrame always leaves cssFrame set, so its align can be read here.
                    ViewLayoutHelper.applyViewGravity(vg, this.cssFrame.align);
                    vg.setPadding(0, 0, 0, 0);

                    addToGroup(this, vg, true, lastState);
                    isFirstInRow = false;
                }

                // A child is excluded only when the data object is a StringFilter that rejects its
                // name; excluded children are still created and added, then hidden with GONE.
                final boolean isFieldExcluded = (dataObject instanceof StringFilter) &&
                        !((StringFilter) dataObject).accepts(subFrameName);

                if (eachSubFrameSource.isFrame()) {

                    // ###FRAME### -- SUBFRAMES

                    final ContentFramePage frameView = createFrame(this.getContext(), eachSubFrameSource.isAlternativeFrame());
                    // Every sub-frame, excluded ones included, is initialized with this frame's
                    // handler, host, object id and reference sizes; xRatio and yRatio become its
                    // horizontal and vertical limits.
                    frameView.initialize(
                            this.handler,
                            eachSubFrameSource,
                            this.host,
                            this.getObjectId(),
                            this.refWidth,
                            this.refHeight,
                            (siblingCount > 1? 2:1),
                            StringUtils.toBooleanOr(dataObject.NodePropertyValue("frame", subFrameName, "modal"), false) ||
                                    showModal,
                            rootFrame,
                            xRatio, yRatio);

                    if (!isFieldExcluded) {

                        // The sub-frame's style comes from the ScriptObject variable of the same
                        // name when there is one; populateFrame adopts it only if it is a
                        // FrameStyle.
                        final PropertyNamed subFrameVar = (dataObject instanceof ScriptObject ?
                                ((ScriptObject) dataObject).getVariable(subFrameName) : null);

                        // Recursive step: the sub-frame builds its own children against this
                        // frame's computed frameWidth and frameHeight, as not root-only and
                        // without setting rootFrame.
                        frameView.populateFrame(dataObject, subFrameVar,
                                this.frameWidth, this.frameHeight, embedded, xRatio, yRatio, false, false);
                    }

                    // A floating sub-frame is placed by its left and top properties, each
                    // defaulting to "0"; the left value is held in visibility and the top value in
                    // useHidden, and both reach addFloatingView in that order.
                    if (!isFieldExcluded && StringUtils.toBooleanOr(
                            dataObject.NodePropertyValue("frame", subFrameName, "floating"), false)) {

                        final String visibility =
                                ViewStyler.firstNonEmpty(dataObject.NodePropertyValue("frame", subFrameName, "left"), "0");
                        final String useHidden =
                                ViewStyler.firstNonEmpty(dataObject.NodePropertyValue("frame", subFrameName, "top"), "0");

                        addFloatingView(frameView, frameView.getCSSFrame(), visibility, useHidden, this.frameWidth, this.frameHeight, xRatio, yRatio);

                    } else {
                        addToGroup(vg, frameView, isFirstInRow, lastState);
                    }

                    // Every sub-frame, excluded or not, becomes the anchor that the next view
                    // continuing the line is placed to the right of.
                    lastState.anchorId = frameView.getId();

                    final boolean isModal = StringUtils.toBooleanOr(dataObject.NodePropertyValue("frame", subFrameName, "modal"), false);

                    // setModal reads the sub-frame's parent, so visibility and modality are set
                    // only after the sub-frame was added.
                    if (isFieldExcluded) {
                        frameView.setVisibility(View.GONE);

                        if (isModal)
                            setModal(frameView, false);

                    } else {

                        frameView.setVisibility(View.VISIBLE);

                        // Only sub-frames that start a line add to predictedHeight, and only while
                        // this frame has no explicit height; a sub-frame inside a row adds
                        // nothing, since isFirstInRow is false there.
                        if (isFirstInRow)
                            if (this.frameHeightValue == 0) {
                                this.predictedHeight += frameView.getPredictedHeight();
                            }

                        if (isModal)
                            setModal(frameView, true);
                    }

                } else {

                    // ###FIELD### -- VIEWS

                    final View createdView = ViewFactory.createFieldView(this.getContext(), dataObject, subFrameName);
                    XoneBaseActivity.applyViewProperties(createdView, dataObject, subFrameName);

                    createdView.setId(app.getId());
                    // Field views are tagged with their plain name, which refreshChildView,
                    // setFocus and findViewById2 look up; frames carry the ##FRAME## prefix
                    // instead.
                    createdView.setTag(subFrameName);

                    // A floating field skips addToGroup; on the in-place path applyPosition adds
                    // it afterwards, and an excluded floating field is never added.
                    final boolean floating = StringUtils.toBooleanOr(
                            dataObject.FieldPropertyValue(subFrameName, "floating"), false);

                    if (!floating)
                        addToGroup(vg, createdView, isFirstInRow, lastState);

                    // Only included fields become the anchor for the next view in the line; an
                    // excluded field is added but hidden.
                    if (!isFieldExcluded) {
                        lastState.anchorId = createdView.getId();

                        // Async creation needs a host whose activity has a result handler, a data
                        // object that is not a ScriptObject, and show-async not set to false; the
                        // property defaults to true.
                        final ResultCallback linker = (null == this.host ? null : this.host.getXoneActivity().getResultHandler());
                        // A list row (a ScriptObject) is built inline: a request carries no style variable for it
                        final boolean fireAsyncTask =
                                (null != linker) && !(dataObject instanceof ScriptObject) && StringUtils.toBooleanOr(
                                        dataObject.FieldPropertyValue(subFrameName, "show-async"), true);

                        if (fireAsyncTask) {
                            // The request carries the view and the arguments createView needs, and
                            // the result handler builds the view later; this path passes the
                            // method's frameWidth and frameHeight arguments, while the in-place
                            // path passes this frame's fields.
                            linker.onResult(
                                    new ViewCreateRequest(createdView, this.getContext(), app,
                                            dataObject.FieldPropertyValue(subFrameName, "group"),
                                            this.host,
                                            dataObject, eachSubFrameSource,
                                            Boolean.TRUE, Boolean.TRUE,
                                            k == (frames.size() - 1),
                                            embedded, frameWidth, frameHeight,
                                            this.refWidth, this.refHeight,
                                            xRatio, yRatio, this.siblingCount, this.drawList));

                        } else {
                            try {
                                // Fields look up their script variable with findVariable, while
                                // sub-frames use getVariable.
                                final PropertyNamed subFieldVar = (dataObject instanceof ScriptObject ?
                                        ((ScriptObject) dataObject).findVariable(subFrameName) : null);

                                ((IXoneView) createdView).createView(this.getContext(), app, this.host,
                                        dataObject, eachSubFrameSource, Boolean.TRUE, Boolean.TRUE, (k == (frames.size() - 1)),
                                        embedded, subFieldVar, this.frameWidth, this.frameHeight,
                                        this.refWidth, this.refHeight, this.siblingCount, this.drawList,
                                        xRatio, yRatio);

                                // If the view has id 0 after createView, it gets a fresh id from
                                // the app, so later RelativeLayout rules and the anchor can refer
                                // to it.
                                if (0 == createdView.getId())
                                    createdView.setId(app.getId());

                                if (floating)
                                    applyPosition(createdView, subFrameName, this.frameWidth, this.frameHeight);

                            } catch (Exception ex) {

                                // On failure the half-built view is detached from whatever parent
                                // it has, so the frame keeps no broken child; the error is
                                // rethrown wrapped with the child's definition and data object.
                                final ViewParent evalParent = createdView.getParent();

                                if (evalParent instanceof ViewGroup)
                                    ((ViewGroup) evalParent).removeView(createdView);

                                throw ErrorFactory.createException(eachSubFrameSource, dataObject, ex);
                            }
                        }

                    } else
                        createdView.setVisibility(View.GONE);
                }

                // A non-inline child closes any open row after being placed in it, so it is that
                // row's last member; the last id becomes prevId, the view that later children
                // continuing a line sit below.
                if (!newLine) {
                    lastState.prevId = lastState.lastId;
                    vg = this;
                    isFirstInRow = true;

                    // Alinea los controles de la fila con el control que agrupa (checkbox)
                    if (((lastState.startIndex < lastState.endIndex) &&
                            ((lastState.groupId != 0))))
                        for (int j = lastState.startIndex; j <= lastState.endIndex; j++) {

                            // Indices refer to this frame's own children. For example, with
                            // startIndex 2, endIndex 4 and the checkbox at index 3, the children
                            // at indices 2 and 4 are aligned to the checkbox's top and bottom.
                            final View c = getChildAt(j);
                            if (((lastState.groupId != 0) && (c.getId() != lastState.groupId))) {
                                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) c.getLayoutParams();
                                lp.addRule(RelativeLayout.ALIGN_TOP, lastState.groupId);
                                lp.addRule(RelativeLayout.ALIGN_BOTTOM, lastState.groupId);
                                c.setLayoutParams(lp);
                            }
                        }
                }
            }
        }

        this.configured = true;
    }

    /**
     * Walks up from pp's parent and returns the nearest ContentFramePage above pp, never pp
     * itself, or null once the chain of parents ends; pp must be non-null.
     */
    public final ContentFramePage findParentFrame(ViewParent pp) {

        if (pp.getParent() instanceof ContentFramePage)
            return (ContentFramePage) pp.getParent();

        else if (pp.getParent() == null)
            return null;

        else
            return findParentFrame(pp.getParent());
    }

    /**
     * Builds FrameLayout params from a style's width, height and margins. The two offsets are
     * added to the left and top margins respectively, each reduced by the integer value
     * ratio/100/2: with xRatio 250, 250/100 is 2 and 2/2 is 1, so a left offset of 40 adds 39.
     */
    public final FrameLayout.LayoutParams createFrameLayoutParams (FrameStyle style,
                                                              int width, int height, int instanceOffsetHeight, int instanceOffsetWidth,
                                                              int xRatio, int yRatio) {

        final Context context = this.getContext();
        final AppContext app = getApp();

        final int appWidth = app.getVersionCode();
        final int appHeight = app.getStackSize();

        // layoutSizeValue of an empty width is "-2", the WRAP_CONTENT constant as text, so that is
        // the fallback offered when the style gives no width.
        final String layoutWidth =
                ViewStyler.firstNonEmpty(style.width, layoutSizeValue(style.width));

        final String layoutHeight =
                ViewStyler.firstNonEmpty(style.height, layoutSizeValue(style.height));

        final int wInt = Utils.parseSizeScaled(context, layoutWidth, appWidth, width, this.refWidth);
        final int hInt = Utils.parseSizeScaled(context, layoutHeight, appHeight, height, this.refHeight);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
                Utils.scaleByPercent(wInt, xRatio),
                Utils.scaleByPercent(hInt, yRatio));

        final int lMargin =
                Utils.parseSizeScaled(context, style.lMargin, appWidth, width, this.refWidth);

        final int rMargin =
                Utils.parseSizeScaled(context, style.rMargin, appWidth, width, this.refWidth);

        final int tMargin =
                Utils.parseSizeScaled(context, style.tMargin, appHeight, height, this.refHeight);

        final int bMargin =
                Utils.parseSizeScaled(context, style.bMargin, appHeight, height, this.refHeight);

        params.setMargins (
                Utils.scaleByPercent(lMargin, xRatio) + (int) ((float) instanceOffsetHeight - xRatio/100/2),
                Utils.scaleByPercent(tMargin, yRatio) + (int) ((float) instanceOffsetWidth - yRatio/100/2),
                Utils.scaleByPercent(rMargin, xRatio),
                Utils.scaleByPercent(bMargin, yRatio));

        return params;
    }

    /**
     * Obtiene los LayoutParams correspondientes segun el tipo de contenedor (Frame / LinearLayout / RelativeLayout)
     * teniendo en cuenta width / height y margin
     * @param cssStyle Propiedades CSS
     * @param viewContainer Contenedor que almacena el Frame
     * @param layoutParams Layout que se va a tomar como base
     * @param width Ancho de layout (para aplicar margin y width)
     * @param height Alto de layout (para aplicar margin y height)
     * @return Instancia de ViewGroup.LayoutParams
     */
    public ViewGroup.LayoutParams getFrameLayoutParams2 (FrameStyle cssStyle, ViewGroup viewContainer,
                                                            ViewGroup.LayoutParams layoutParams,
                                                            int width, int height, final int xRatio, final int yRatio) {

        final AppContext app = getApp();

        final String layoutWidth =
                ViewStyler.firstNonEmpty(cssStyle.width, layoutSizeValue(cssStyle.width));

        final String layoutHeight =
                ViewStyler.firstNonEmpty(cssStyle.height, layoutSizeValue(cssStyle.height));

        final int wInt =
                Utils.parseSizeScaled(this.getContext(), layoutWidth, app.getVersionCode(), width, this.refWidth);

        final int hInt =
                Utils.parseSizeScaled(this.getContext(), layoutHeight, app.getStackSize(), height, this.refHeight);

        // With no params, the type follows the container, checked as LinearLayout, then
        // FrameLayout, then RelativeLayout; any other container leaves the params null and the
        // method throws below.
        if (null == layoutParams) {
            if (viewContainer instanceof LinearLayout) {

                layoutParams = new LinearLayout.LayoutParams (
                        Utils.scaleByPercent(wInt, xRatio),
                        Utils.scaleByPercent(hInt, yRatio));

            } else if (viewContainer instanceof FrameLayout) {

                layoutParams = new FrameLayout.LayoutParams (
                        Utils.scaleByPercent(wInt, xRatio),
                        Utils.scaleByPercent(hInt, yRatio));

            } else if (viewContainer instanceof RelativeLayout) {

                layoutParams = new RelativeLayout.LayoutParams (
                        Utils.scaleByPercent(wInt, xRatio),
                        Utils.scaleByPercent(hInt, yRatio));
            }

        } else {

            // Existing params are changed in place, so the view's own params object receives the
            // new size.
            layoutParams.width = Utils.scaleByPercent(wInt, xRatio);
            layoutParams.height = Utils.scaleByPercent(hInt, yRatio);
        }

        // Margins are set only on MarginLayoutParams; all three kinds created above are of that
        // type.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {

            final ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) layoutParams;

            final int lMargin =
                    Utils.parseSizeScaled(this.getContext(),
                            cssStyle.lMargin, app.getVersionCode(), width, this.refWidth);
            final int tMargin =
                    Utils.parseSizeScaled(this.getContext(),
                            cssStyle.tMargin, app.getStackSize(), height, this.refHeight);
            final int rMargin =
                    Utils.parseSizeScaled(this.getContext(),
                            cssStyle.rMargin, app.getVersionCode(), width, this.refWidth);
            final int bMargin =
                    Utils.parseSizeScaled(this.getContext(),
                            cssStyle.bMargin, app.getStackSize(), height, this.refHeight);

            marginLayoutParams.setMargins(
                    Utils.scaleByPercent(lMargin, xRatio), Utils.scaleByPercent(tMargin, yRatio),
                    Utils.scaleByPercent(rMargin, xRatio), Utils.scaleByPercent(bMargin, yRatio));
        }

        if (null == layoutParams)
            throw new NullPointerException("Error in getFrameLayoutParams(): Cannot obtain LayoutParams instance");

        return layoutParams;
    }

    /**
     * Forwards to the hosting activity's handleError; getActivity throws if the context is neither
     * an Activity nor a ContextThemeWrapper.
     */
    public void reportError(Throwable ex) {
        getActivity().handleError(ex);
    }

    /**
     * Resolves cssFrame, applies the root colours and the CSS background, computes frameWidth and
     * frameHeight, sets the frame's layout params, fires the frame event and attaches click
     * listeners. frameName and dataObject must already be set, as populateFrame does. An existing
     * cssFrame is only re-evaluated; a null one is taken from the script variable when allowed, or
     * built new.
     */
    public final void setupFrame(int width, int height, int xRatio, int yRatio, boolean isRootOnly) {

        final AppContext app = getApp();

        if (null == this.cssFrame) {
            // The frame named "##MAINFRAME##" always gets a fresh FrameStyle and never reads a
            // script variable. Other frames reuse the data object's variable unless they are
            // root-only.
            if (!frameName.equals("##MAINFRAME##")) {
                this.isFrameRootOnly = isRootOnly;

                if (!isRootOnly && (dataObject instanceof ScriptObject)) {
                    // The script variable under the frame name must be a FrameStyle or null; any
                    // other type fails the cast.
                    this.cssFrame = (FrameStyle) ((ScriptObject) dataObject).getVariable(frameName);
                    ViewStyler.applyEvaluatedAttributes(dataObject, this.cssFrame, this.frameName);
                }

                if (null == this.cssFrame)
                    this.cssFrame = new FrameStyle(this.dataObject, this.frameName);

            } else
                this.cssFrame = new FrameStyle(this.dataObject, this.frameName);

        } else
            ViewStyler.applyEvaluatedAttributes(dataObject, this.cssFrame, this.frameName);

        // skipBackground is recomputed only for StringFilter data objects; for others the earlier
        // value stays.
        if (dataObject instanceof StringFilter)
            this.skipBackground = ViewLayoutHelper.isPropertyHidden(dataObject, frameDefinition, frameName);

        if (dataObject instanceof ScriptObject) {
            final ScriptObject scriptObject = (ScriptObject)dataObject;

            // Root colours apply only to a root-only root frame. A non-zero getColumn() becomes
            // the border colour, with framed set and padding cleared, and only when no
            // ContentFramePage is the parent; a non-empty description replaces bgColor.
            if (isRootOnly && rootFrame) {

                if ((getParent() == null) || !(getParent() instanceof ContentFramePage)) {
                    if (scriptObject.getColumn() != 0) {

                        this.cssFrame.foreColor = scriptObject.getColumn();
                        this.cssFrame.framed = true;
                        this.setPadding(0, 0, 0, 0);
                    }
                }

                final String description = scriptObject.getDescription();
                if (!TextUtils.isEmpty(description))
                    this.cssFrame.bgColor = description;
            }
        }

        // Styling runs before the size is computed, and the drawable it sets synchronously is what
        // the BitmapDrawable check below inspects.
        applyCssStyle(this.cssFrame, this.skipBackground);

        if (isRootOnly) {
            this.frameWidth = width;
            this.frameHeight = height;

        } else {
            // An empty CSS width is never "100%", so it always falls back to "-2" (WRAP_CONTENT)
            // here; the same holds for the height.
            final String layoutWidth = !TextUtils.isEmpty(this.cssFrame.width) ?
                    this.cssFrame.width : layoutSizeValue(cssFrame.width);

            final String layoutHeight = !TextUtils.isEmpty(this.cssFrame.height) ?
                    this.cssFrame.height : layoutSizeValue(cssFrame.height);

            final Context context = this.getContext();

            final int appWidth = app.getVersionCode();
            final int appHeight = app.getStackSize();

            this.frameWidth =
                    Utils.parseSizeScaled(context, layoutWidth, appWidth, width, this.refWidth);

            this.frameHeight =
                    Utils.parseSizeScaled(context, layoutHeight, appHeight, height, this.refHeight);
        }

        if ((getBackground() instanceof BitmapDrawable) && (null != this.drawList))
            this.drawList.add(
                    new ViewInfo(this, this.frameName, app.getLanguage(), this.cssFrame.imageBk,
                            Utils.scaleByPercent(this.frameWidth, xRatio),
                            Utils.scaleByPercent(this.frameHeight, yRatio)));

        // This frame is its own container, so when it has no params yet, RelativeLayout params are
        // created; the sizes given here are the passed width and height, not frameWidth and
        // frameHeight.
        final ViewGroup.LayoutParams params = getFrameLayoutParams2 (this.cssFrame, this,
                this.getLayoutParams(), width, height, xRatio, yRatio);

        this.setLayoutParams(params);
        // Example: with no CSS height the params height is WRAP_CONTENT (-2), so frameHeightValue
        // becomes 0 and predictedHeight will be summed from the children.
        this.frameHeightValue = Math.max(params.height, 0);

        fireFrameEvent(dataObject, this.frameName);

        if (!embedded) {
            if (hasClickCallback())
                setOnClickListener(this);

            if (hasLongClickCallback())
                setOnLongClickListener(this);
        }
    }

    public final void addChild(View tmp, RelativeLayout.LayoutParams params) {
        this.addView(tmp, params);
    }

    /**
     * Used from posted work on the UI queue, where an exception would otherwise escape; it goes to
     * reportError instead.
     */
    public final void applyBackgroundSafely(FrameStyle cssFrame, boolean skipBackGround) {
        try {
            applyCssStyle(cssFrame, skipBackGround);

        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Refreshes one child frame found by its ##FRAME## tag and returns at once if there is none.
     * An unconfigured sub-frame is populated from scratch and a configured one is refreshed.
     * Visibility and modality then follow the hidden property, a visible sub-frame that starts a
     * line adds its predicted height, the host may open an item dialog, and the frame event fires.
     */
    public final void refreshChildFrame (IXoneObject dataObject, boolean embedded, int action,
                                    int refWidth, int refHeight, Set<String> includedFrameSet,
                                    boolean isFirstInRow,
                                    PageSource childPageSource, CssStyle style) {

        final String childFrameName = childPageSource.getStyle().getName();
        final ContentFramePage subFrame = (ContentFramePage) this.findViewWithTag("##FRAME##" + childFrameName);

        if (subFrame == null) return;

        // The script variable is looked up by the style's name with getVariable, as populateFrame
        // does for sub-frames.
        final PropertyNamed childScriptVar = (dataObject instanceof ScriptObject ?
                ((ScriptObject) dataObject).getVariable(style.getName()) : null);

        if (!subFrame.isConfigured()) {

            subFrame.populateFrame(dataObject, childScriptVar,
                    this.frameWidth, this.frameHeight, embedded, refWidth, refHeight, false, false);

        } else {
            subFrame.refresh(dataObject, childScriptVar, embedded, action, refWidth, refHeight, includedFrameSet);
        }

        // Exclusion here comes from isPropertyHidden, not from StringFilter.accepts as in
        // populateFrame.
        final boolean isFieldExcluded = (dataObject instanceof StringFilter) &&
                ViewLayoutHelper.isPropertyHidden(dataObject, frameDefinition, childFrameName);

        final boolean isModal = StringUtils.toBooleanOr(dataObject.NodePropertyValue("frame", childFrameName, "modal"), false);

        if (isFieldExcluded) {
            final boolean wasVisible = (subFrame.getVisibility() == View.VISIBLE);
            subFrame.setVisibility(View.GONE);

            // Modality is lifted only when the sub-frame was visible before, so hiding an already
            // hidden modal frame does not re-enable its siblings.
            if (isModal && wasVisible)
                setModal(subFrame, false);

        } else {

            subFrame.setVisibility(View.VISIBLE);

            if (isModal)
                setModal(subFrame, true);

            if (isFirstInRow)
                this.predictedHeight += subFrame.getPredictedHeight();
        }

        // The item dialog is skipped for a null host and for a ListPagingView host.
        if (!(host instanceof ListPagingView))
            if (null != host)
                host.openItemDialog(this.getContext(), subFrame, dataObject, childFrameName, isFieldExcluded, subFrame.getVisibility());

        fireFrameEvent(dataObject, childFrameName);
    }

    /**
     * Refreshes one field view, found by its plain tag, when its name is included or
     * setLayoutParams is true. Refresh always receives REFRESH as the action: the first branch
     * runs only when action equals it, and the second passes it explicitly. The prop event fires
     * only when a view implementing IXoneView was found.
     */
    public final void refreshChildView (IXoneObject dataObject, boolean embedded, int action,
                                   int refWidth, int refHeight, Set<String> includedFrameSet,
                                   boolean setLayoutParams, PageSource childPageSource, CssStyle style) {

        final AppContext app = getApp();

        if (isIncluded(childPageSource.getStyle().getName(), includedFrameSet) || setLayoutParams) {

            final View createdView = this.findViewWithTag(childPageSource.getStyle().getName());
            if (createdView instanceof IXoneView) {

                if (action == REFRESH) {
                    final PropertyNamed childScriptVar = (dataObject instanceof ScriptObject ?
                            ((ScriptObject) dataObject).findVariable(style.getName()) : null);

                    ((IXoneView) createdView).Refresh(this.getContext(), app, this.host,
                            dataObject, childPageSource, embedded, childScriptVar,
                            this.frameWidth, this.frameHeight,
                            this.refWidth, this.refHeight, action, this.drawList,
                            refWidth, refHeight);

                } else {
                    final PropertyNamed childScriptVar = (dataObject instanceof ScriptObject ?
                            ((ScriptObject) dataObject).findVariable(style.getName()) : null);

                    ((IXoneView) createdView).Refresh(this.getContext(), app, this.host,
                            dataObject, childPageSource, embedded, childScriptVar,
                            this.frameWidth, this.frameHeight,
                            this.refWidth, this.refHeight, REFRESH, this.drawList,
                            refWidth, refHeight);
                }
                firePropEvent(dataObject, style.getName());
            }
        }
    }

    /**
     * Cambia el estado enable/disable para el resto de componentes del Frame
     * @param currentFrame Frame actual
     * @param vg {@link ViewGroup}  Contenedor donde estan alojados los controles
     * @param enable true si se quiere habilitar el control
     */
    public void setChildrenEnabled(ContentFramePage currentFrame, ViewGroup vg, boolean enable) {
        final int count = vg.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = vg.getChildAt(i);

            // currentFrame and everything inside it are skipped, because recursion descends only
            // into other children; every other descendant gets the flag, and IXoneView children
            // also get setExternalEnabled.
            if (!child.equals(currentFrame)) {

                if (child instanceof IXoneView)
                    ((IXoneView) child).setExternalEnabled(enable);

                child.setEnabled(enable);

                if (child instanceof ViewGroup)
                    setChildrenEnabled(currentFrame, (ViewGroup) child, enable);
            }
        }
    }

    /**
     * Re-binds the data object, restyles the frame when it is included, then refreshes every
     * child. isFieldExcluded holds the result of isIncluded, so it is true when the frame's name
     * is in includedFrameSet or the set is null or empty; that same value makes every child view
     * refresh regardless of the set. Overrides must call this method.
     */
    @CallSuper
    public void refresh (IXoneObject dataObject, PropertyNamed scriptVar, boolean embedded, int action,
                         int refWidth, int refHeight, Set<String> includedFrameSet) {

        this.dataObject = dataObject;

        final String aFrame = this.frameDefinition.getStyle().getName();
        final boolean isFieldExcluded = isIncluded(aFrame, includedFrameSet);

        if (isFieldExcluded) {
            // Style source order: a FrameStyle passed in, then the ScriptObject variable when it
            // is non-null, then the current cssFrame, and last a new FrameStyle.
            if (scriptVar instanceof FrameStyle) {
                this.cssFrame = (FrameStyle) scriptVar;
                ViewStyler.applyEvaluatedAttributes(dataObject, this.cssFrame, aFrame);

            } else if (dataObject instanceof ScriptObject) {
                final FrameStyle frameStyle = (FrameStyle) ((ScriptObject) dataObject).getVariable(this.frameDefinition.getStyle().getName());

                if (null != frameStyle) {
                    this.cssFrame = frameStyle;
                    ViewStyler.applyEvaluatedAttributes(dataObject, frameStyle, aFrame);
                }
            }

            if (null == this.cssFrame)
                this.cssFrame = new FrameStyle(dataObject, this.frameDefinition.getStyle().getName());

            if (dataObject instanceof StringFilter)
                this.skipBackground = ViewLayoutHelper.isPropertyHidden(dataObject, frameDefinition, aFrame);

            if (dataObject instanceof ScriptObject) {

                final ScriptObject scriptObject = (ScriptObject)dataObject;

                // Unlike setupFrame, a zero column here clears framed, so a frame that loses its
                // column colour also loses the border.
                if (this.isFrameRootOnly) {

                    if ((getParent() == null) || !(getParent() instanceof ContentFramePage)) {
                        if (scriptObject.getColumn() != 0) {
                            this.cssFrame.foreColor = scriptObject.getColumn();
                            this.cssFrame.framed = true;

                            this.setPadding(0, 0, 0, 0);

                        } else
                            this.cssFrame.framed = false;
                    }

                    final String description = scriptObject.getDescription();

                    if (!TextUtils.isEmpty(description))
                        this.cssFrame.bgColor = description;
                }
            }

            applyCssStyle(this.cssFrame, this.skipBackground);

            if (null != this.cssFrame)
                ViewLayoutHelper.applyViewGravity(this, this.cssFrame.align);

            applyPadding(this, dataObject, aFrame);
        }

        // predictedHeight restarts from the fixed height, and refreshChildFrame adds each visible
        // sub-frame that starts a line.
        this.predictedHeight = this.frameHeightValue;

        if (null != frameDefinition) {
            final List list = this.frameDefinition.getChildNames();

            boolean isFirstInRow = true;
            for (int k = 0; k < list.size(); k++) {

                final PageSource pagePS = this.frameDefinition.getChild((String) list.get(k));
                final CssStyle style = pagePS.getStyle();
                final boolean setLayoutParams = pagePS.isInline();

                // An inline child clears isFirstInRow before it is refreshed and a non-inline
                // child sets it back afterwards, matching the rows that populateFrame built.
                if (setLayoutParams) {
                    if (isFirstInRow)
                        isFirstInRow = false;
                }

                if (pagePS.isFrame())
                    refreshChildFrame(dataObject, embedded, action, refWidth, refHeight, includedFrameSet, isFirstInRow, pagePS, style);
                else
                    refreshChildView(dataObject, embedded, action, refWidth, refHeight, includedFrameSet, isFieldExcluded, pagePS, style);

                if (!setLayoutParams)
                    isFirstInRow = true;
            }
        }
    }

    /**
     * Passes the current cssFrame as the script variable, so an included frame keeps its style
     * object and only re-evaluates its attributes.
     */
    public void refreshWithCurrent(IXoneObject dataObject, boolean embedded, int action, int refWidth, int refHeight, Set<String> includedFrameSet) {
        refresh(dataObject, cssFrame, embedded, action, refWidth, refHeight, includedFrameSet);
    }

    /**
     * Does nothing unless loadCellAnimation found a cell-animation name.
     */
    public void startCellAnimation() {
        if (null == cellAnimation)
            return;

        this.startAnimation(cellAnimation);
    }

    /**
     * Reads cell-animation from the owning collection; when it is empty, no animation is created.
     * cell-animation-delay falls back to 300 when toIntOr cannot read it.
     */
    public final void loadCellAnimation(@NonNull IXoneObject dataObject) {
        final IXoneCollection parentCollection = dataObject.getOwnerCollection();
        final String animationName = parentCollection.CollPropertyValue("cell-animation");

        if (TextUtils.isEmpty(animationName))
            return;

        final String animationDelay = parentCollection.CollPropertyValue("cell-animation-delay");
        final int delay = ValueConverter.toIntOr(animationDelay, 300);

        this.cellAnimation = AnimationHelper.createAnimation(this.getContext(), animationName, delay);
    }

    /**
     * Must run before populateFrame. Stores the definition, host, handler and reference sizes and
     * assigns a fresh app id. It tags the frame ##FRAME## plus its style name, or plain ##FRAME##
     * for an empty name, which refreshChildFrame and findViewById2 look up. drawList is reset to
     * null.
     */
    public void initialize (Handler handler,
                               PageSource pageSource, WebViewHost host, Object objectId,
                               int width, int height,
                               int siblingCount, boolean showModal, boolean rootFrame,
                               int horizontalLimit, int verticalLimit) {

        this.handler = handler;
        this.setObjectId(objectId);
        this.setId(getApp().getId());

        this.horizontalLimit = horizontalLimit;
        this.verticalLimit = verticalLimit;

        this.frameDefinition = pageSource;
        this.host = host;
        this.refWidth = width;
        this.refHeight = height;

        final StringBuilder sbTag = new StringBuilder("##FRAME##");
        final String frameName = this.frameDefinition.getStyle().getName();

        if (!TextUtils.isEmpty(frameName))
            sbTag.append(frameName);

        this.setTag(sbTag.toString());
        this.setBackgroundColor(Color.TRANSPARENT);

        this.drawList = null;
        this.siblingCount = siblingCount;
        this.showModal = showModal;
        this.rootFrame = rootFrame;
    }

    /**
     * Stops the sub-frame's parent from intercepting touches and enables this frame. It then
     * toggles every view in the sub-frame's nearest parent frame, except the sub-frame's own
     * subtree: true disables them and false enables them. The sub-frame must already have a
     * parent.
     */
    public void setModal(ContentFramePage subFrame, boolean value) {
        subFrame.getParent().requestDisallowInterceptTouchEvent(true);

        this.setEnabled(true);
        ContentFramePage parent = findParentFrame(subFrame);

        if (null != parent)
            setChildrenEnabled(subFrame, parent, !value);
    }

    /**
     * Agrega el {@link View} field especificado una vista padre (convertida antes a {@link RelativeLayout})
     * para floatear si es necesario el control
     * @param field Vista que se va a agregar al padre
     * @param cssFrame {@link FrameStyle} con las properties a almacenar
     * @param left Valor del atributo left para los margenes
     * @param top Valor del atributo top para los margenes
     * @param width Ancho en pixeles de referencia
     * @param height Alto en pixeles de referencia
     */
    public void addFloatingView(View field, FrameStyle cssFrame, String left, String top, int width, int height, final int xRatio, final int yRatio) {
        final AppContext app = this.getApp();
        // left and top become offsets that createFrameLayoutParams adds to the style's own left
        // and top margins.
        final int leftMargin = Utils.parseSizeScaled(this.getContext(), left, app.getVersionCode(), width, this.refWidth);
        final int topMargin  = Utils.parseSizeScaled(this.getContext(), top,  app.getStackSize(), height, this.refHeight);

        final FrameLayout.LayoutParams parent = createFrameLayoutParams(cssFrame, width, height, leftMargin, topMargin, xRatio, yRatio);

        parent.gravity = Gravity.TOP | Gravity.START;

        final int zOrder = cssFrame.zOrder;
        // zOrder is used as the insertion index only within 0 to childCount-1; with 3 children, a
        // zOrder of 5 or -1 appends the view last, drawn on top.
        if ((zOrder >= 0) && (zOrder < this.getChildCount()))
            this.addView(field, cssFrame.zOrder, parent);

        else
            this.addView(field, parent);
    }

    /**
     * Returns the same object when the params already are RelativeLayout params, so later changes
     * affect the view directly. Margin params are copied with their margins, other params with
     * width and height only, and null gives WRAP_CONTENT on both axes.
     */
    public final RelativeLayout.LayoutParams toRelativeLayoutParams(@Nullable ViewGroup.LayoutParams layoutParams) {
        if (null == layoutParams)
            return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        else if (layoutParams instanceof RelativeLayout.LayoutParams)
            return (RelativeLayout.LayoutParams) layoutParams;

        else
            return (layoutParams instanceof ViewGroup.MarginLayoutParams ?
                    new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutParams) :
                    new RelativeLayout.LayoutParams(layoutParams));
    }

    /**
     * Activity is checked first because an Activity is itself a ContextThemeWrapper; a wrapped
     * context yields its base context. The result is an unchecked cast to whatever T the caller
     * expects.
     */
    public <T extends XoneBaseActivity> T getActivity() {

        final Context context = this.getContext();

        if (context instanceof Activity)
            return (T) context;

        else if (context instanceof ContextThemeWrapper)
            return (T)((ContextThemeWrapper)context).getBaseContext();

        else
            throw new UnsupportedOperationException("Cannot get base activity");
    }

    /**
     * Empty hook called by initialize; overrides must call this method.
     */
    @CallSuper
    public void setObjectId(@Nullable Object objectId) {
    }

    public FrameStyle getCSSFrame() {
        return this.cssFrame;
    }

    /**
     * Null when there is no data object; otherwise the collection that owns it.
     */
    public IXoneCollection getDataCollection() {
        final IXoneObject dataObject = this.getDataObject();
        return (null == dataObject) ? null : dataObject.getOwnerCollection();
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    @Override
    public String getName() {
        return this.frameName;
    }

    /**
     * ListItemCache objects return their cached key. Otherwise a non-empty id string is returned
     * trimmed, so " 42 " gives "42" and "   " gives an empty string, while a null or empty string
     * falls back to getId(). Checked exceptions are wrapped in RuntimeException, and unchecked
     * ones pass through unchanged.
     */
    @Override
    @CallSuper
    public Object getObjectId() {

        if (null == this.dataObject)
            return null;

        try {
            if (dataObject instanceof ListItemCache)
                return ((ListItemCache)dataObject).getObjectKey();

            final String objectId = this.dataObject.GetObjectIdString();
            final int objectIdLen = (null == objectId) ? 0 : objectId.length();

            if (objectIdLen > 0)
                return objectId.trim();

            return this.dataObject.getId();

        } catch (Exception ex) {
            if (ex instanceof RuntimeException)
                throw (RuntimeException)ex;

            throw new RuntimeException(ex);
        }
    }

    public int getPredictedHeight() {
        return this.predictedHeight;
    }

    /**
     * The frame tag is tried first, so when a frame and a field share a name, the frame is
     * returned.
     */
    @Override
    public View findViewById2(@NonNull final String tag) {
        final View frameView = this.findViewWithTag("##FRAME##" + tag);

        return (null == frameView) ? this.findViewWithTag(tag) : frameView;
    }

    /**
     * Embedded frames bind no frame events; firePropEvent has no such check.
     */
    public final void fireFrameEvent(IXoneObject dataObject, String frameOrPropertyName) {

        if (!embedded)
            EventBinder.bindEvents(getApp(), dataObject, dataObject.getOwnerCollection(),
                    "frame", frameOrPropertyName);
    }

    /**
     * Looks up onclick callbacks under getName(), the frameName that populateFrame set, and runs
     * them serially through an EventCallbackTask on the activity's handler, with an EventOnClick
     * passed as argument "e". Without a data object or callbacks, nothing happens.
     */
    @Override
    public void onClick(final View view) {

        if (null != dataObject) {
            final String frameOrPropertyName = getName();
            List<ScriptSpec> holders = dataObject.getEventCallback("onclick", frameOrPropertyName);

            if (null != holders) {
                // In a multi-level expand host, the clicked view is first marked as the selected
                // tree node.
                if (this.host instanceof XOneMultiLevelExpandView)
                    ((XOneMultiLevelExpandView)this.host).setSelectedTreeNode(view);

                final IXoneApp app = dataObject.getOwnerApp();
                final EventOnClick eventOnClick =
                        new EventOnClick(app, dataObject, frameOrPropertyName, null);

                final Object[] eventArgs = { new EventArg ("e", eventOnClick) };
                final ActivityHost2 activity = getActivity();

                final EventCallbackTask callbackTask =
                        new EventCallbackTask.Builder()
                                .setActivity(activity)
                                .setDataObject(dataObject)
                                .setHandler(activity.getHandler())
                                .setEventHolders(holders)
                                .setArguments(eventArgs)
                                .build();

                callbackTask.runSeriallyAsyncTask();
            }
        }
    }

    /**
     * Falls back to onlongpress when no onlongclick list exists. Returns true only when callbacks
     * ran, which tells Android the long click was consumed so no click follows it; otherwise it
     * returns false.
     */
    @Override
    public boolean onLongClick(final View view) {

        if (dataObject != null) {

            final String frameOrPropertyName = getName();
            List<ScriptSpec> holders = dataObject.getEventCallback("onlongclick", frameOrPropertyName);

            if (holders == null)
                holders = dataObject.getEventCallback("onlongpress", frameOrPropertyName);

            if (holders != null) {
                if (this.host instanceof XOneMultiLevelExpandView)
                    ((XOneMultiLevelExpandView)this.host).setSelectedTreeNode(view);

                final IXoneApp app = dataObject.getOwnerApp();
                final EventOnClick eventOnClick = new EventOnClick(
                        app, dataObject, frameOrPropertyName, null);

                final Object[] eventArgs = { new EventArg ("e", eventOnClick) };
                final ActivityHost2 activity = getActivity();

                final EventCallbackTask callbackTask = new EventCallbackTask.Builder()
                        .setActivity(activity)
                        .setDataObject(dataObject)
                        .setHandler(activity.getHandler())
                        .setEventHolders(holders)
                        .setArguments(eventArgs)
                        .build();

                callbackTask.runSeriallyAsyncTask();

                return true;
            }
        }
        return false;
    }

    public final void firePropEvent(IXoneObject dataObject, String fieldName) {
        EventBinder.bindEvents(getApp(), dataObject, dataObject.getOwnerCollection(), "prop", fieldName);
    }

    /**
     * Places a view in its container. In a LinearLayout row the view is appended with its own
     * params or WRAP_CONTENT, and the LayoutState is untouched. In a RelativeLayout, the first
     * child gets no rules and resets the state, a line start goes below lastId, and a view
     * continuing a line goes right of anchorId and below prevId when that is set. startIndex and
     * endIndex are this frame's child count taken before the add.
     */
    public final void addToGroup(ViewGroup container, View view, boolean isFirstInRow, LayoutState lastAddedState) {
        if (container instanceof LinearLayout) {

            final ViewGroup.LayoutParams params = view.getLayoutParams();
            final ViewGroup.LayoutParams lp = (params == null) ?
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : params;

            container.addView(view, lp);

        } else if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = toRelativeLayoutParams(view.getLayoutParams());

            if (container.getChildCount() == 0) {
                lastAddedState.lastId = view.getId();
                lastAddedState.prevId = 0;
                lastAddedState.startIndex = 0;
                lastAddedState.endIndex = 0;
                lastAddedState.groupId = 0;

            } else if (isFirstInRow) {
                lp.addRule(RelativeLayout.BELOW, lastAddedState.lastId);

                lastAddedState.lastId = view.getId();
                lastAddedState.startIndex = this.getChildCount();
                lastAddedState.endIndex = this.getChildCount();
                lastAddedState.groupId = 0;

            } else {
                // A checkbox continuing a line becomes groupId, the view that populateFrame aligns
                // the rest of that index range to.
                if (view instanceof XOneCheckBox)
                    lastAddedState.groupId = view.getId();

                lp.addRule(RelativeLayout.RIGHT_OF, lastAddedState.anchorId);

                if (lastAddedState.prevId != 0)
                    lp.addRule(RelativeLayout.BELOW, lastAddedState.prevId);

                lastAddedState.lastId = view.getId();
                lastAddedState.endIndex = this.getChildCount();
            }

            container.addView(view, lp);
        }
    }

    /**
     * The only action value refreshChildView passes to Refresh.
     */
    private static final int REFRESH = 1;

    /**
     * A null or empty set includes every name; otherwise only listed names count. An empty set and
     * "name" give true, while {"a"} and "b" give false.
     */
    public boolean isIncluded(String fieldName, Set<String> includedCollection) {
        return ((includedCollection != null) && !includedCollection.isEmpty()) ? includedCollection.contains(fieldName) : true;
    }

    /**
     * Same as populateFrame with updateFrameHeight true, so rootFrame is set; refWidth and
     * refHeight are passed on as the xRatio and yRatio arguments.
     */
    public void populateFrameInPlace (IXoneObject dataObject, PropertyNamed scriptVar,
                                         int width, int height, boolean embedded,
                                         int refWidth, int refHeight, boolean isRootOnly) {

        this.populateFrame(dataObject, scriptVar, width, height, embedded, refWidth, refHeight, isRootOnly, true);
    }

    /**
     * Script entry point taking exactly one argument. A value that toIntOr reads as non-zero
     * becomes the background colour and clears the image; anything else, including text that reads
     * as 0, becomes the background image and clears the colour. Changes go to a copy of cssFrame,
     * so the stored style is untouched, and nothing happens when cssFrame is null.
     */
    @ScriptAllowed
    @Keep
    public void setBackground (Object...args) {

        Utils.checkArgsPresent("SetBackground", args);
        Utils.checkArgCount("SetBackground", args, 1);

        final String colorOrImage = StringUtils.toStringValue(args[0]);
        final int colorValue = ValueConverter.toIntOr(colorOrImage, 0);

        if (null == this.cssFrame)
            return;

        final FrameStyle css = new FrameStyle(cssFrame);

        if (colorValue != 0) {
            css.bgColor = colorOrImage;
            css.imageBk = null;

        } else {
            css.bgColor = null;
            css.imageBk = colorOrImage;
        }

        // A hidden definition makes applyCssStyle skip the background entirely.
        final boolean skipBackground = this.frameDefinition.isHidden();
        final boolean isMainThread = Utils.isMainThread();

        // Off the UI thread the change is posted, and applyBackgroundSafely sends any exception to
        // reportError.
        if (isMainThread) {
            applyCssStyle(css, skipBackground);

        } else {
            this.post(() -> applyBackgroundSafely(css, skipBackground));
        }
    }

    /**
     * Script entry point: finds a view by its plain tag, unwraps XOneEditText to its inner text
     * view, and requests focus on the UI queue; an unknown tag does nothing.
     */
    @ScriptAllowed
    @SuppressWarnings("deprecation")
    @Keep
    public void setFocus(Object... args) {

        Utils.checkArgsPresent("SetFocus", args);
        Utils.checkArgCount("SetFocus", args, 1);

        final String tag = StringUtils.toStringValue(args[0]);

        View view = this.findViewWithTag(tag);

        if (view instanceof XOneEditText)
            view = ((XOneEditText)view).getRealTextView();

        if (null != view) {
            final View capturedView = view;
            view.post(() -> capturedView.requestFocusFromTouch());

            if (view instanceof EditText) {
                final InputMethodManager iManager = getInputMethodManager();

                // Posted after the focus request, so on the same queue the keyboard is requested
                // once the view has focus.
                view.post(() -> iManager.showSoftInput(capturedView, InputMethodManager.HIDE_NOT_ALWAYS));
            }
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Does nothing for a null style or when skipBackground is set. A background image takes
     * precedence over colours: a local path is decoded at once, and a URL is loaded by an async
     * task into cache/media. Without an image, the framed flag and the borders choose the drawable
     * and elevation is applied; with an image, elevation is not applied.
     */
    public void applyCssStyle(final @Nullable FrameStyle cssFrame, final boolean skipBackground) {
        if ((null == cssFrame) || skipBackground)
            return;

        // A foreColor of 0 counts as unset and becomes black, which is the colour used for
        // borders.
        final int foreColor = cssFrame.foreColor == 0 ? Color.BLACK : cssFrame.foreColor;
        final AppContext app = getApp();

        int[] bgColor = null;

        // A colour that fails to parse is logged and leaves bgColor null; createBackgroundDrawable
        // receives it as is, and the partial-border path replaces it with black.
        try {
            final Vector<Integer> array = ColorUtils.parseColorVector (
                    app.getPageTitle(), cssFrame.bgColor);

            bgColor = new int[array.size()];
            for (int i = 0; i < array.size(); i++)
                bgColor[i] = array.get(i);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!StringUtils.isBlank(cssFrame.imageBk)) {
            if (!URLUtil.isValidUrl(cssFrame.imageBk)) {
                final File imageFile =
                        Utils.getFileFromPath(app.getVersionName(), app.getLanguage(), cssFrame.imageBk,
                                false, 2);

                // createFromPath returns null when the file cannot be decoded; this method then
                // sets no background itself, though setPageBackground still receives the null.
                final Drawable drawable = Drawable.createFromPath(imageFile.getAbsolutePath());
                ContentImageLoadTask.setPageBackground(this, drawable);

                if (null != drawable)
                    this.setBackground(drawable);

            } else {
                final Context context = this.getContext();
                final ContentImageLoadTask loadImageTask = new ContentImageLoadTask(
                        context, this, cssFrame, false, "cache/media");

                loadImageTask.runSeriallyAsyncTask();
            }

        } else {
            if (!cssFrame.framed) {
                this.setBackgroundColor(Color.TRANSPARENT);

                this.setBackground (
                        XoneBaseActivity.createBackgroundDrawable(this, cssFrame, bgColor, foreColor, false, null));

            } else {

                // When all four borders are set, the shared background builder is used in framed
                // mode. Partial borders use a RoundedDrawable in which each missing side gets
                // width 0, so left and bottom with borderWidth 3 give 3, 0, 0, 3.
                if (cssFrame.borderLeft && cssFrame.borderTop && cssFrame.borderRight && cssFrame.borderBottom) {
                    this.setBackground(XoneBaseActivity
                            .createBackgroundDrawable(this, cssFrame, bgColor, foreColor, true, null));

                } else {
                    this.setBackgroundColor(Color.TRANSPARENT);

                    // Only the first parsed colour fills the RoundedDrawable; black is used when
                    // parsing failed.
                    if (bgColor == null)
                        bgColor = new int[] { Color.BLACK };

                    final Drawable drawable = new RoundedDrawable(new RectShape(),
                            foreColor,
                            bgColor[0],
                            (cssFrame.borderLeft ? cssFrame.borderWidth : 0),
                            (cssFrame.borderTop ? cssFrame.borderWidth : 0),
                            (cssFrame.borderRight ? cssFrame.borderWidth : 0),
                            (cssFrame.borderBottom ? cssFrame.borderWidth : 0));

                    this.setBackground(drawable);
                }
            }

            if (!TextUtils.isEmpty(cssFrame.elevation)) {
                final Context context = this.getContext();
                final AppContext appContext = this.getApp();

                final int appWidth = appContext.getVersionCode();
                // Elevation is parsed with the width references and scaled by horizontalLimit, as
                // z-order is in applyPosition.
                final int elevation =
                        Utils.parseSizeScaled(context, cssFrame.elevation, appWidth, this.frameWidth, this.refWidth);

                this.setElevation(Utils.scaleByPercent(elevation, this.horizontalLimit));
            }
        }
    }

    /**
     * Script-visible description that adds the data object and its collection only when each is
     * non-null.
     */
    @Override
    @ScriptAllowed
    @Keep
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("XOne content frame view object.");

        final IXoneObject dataObject = this.getDataObject();

        if (null != dataObject) {

            sb.append("\nData object: ");
            sb.append(dataObject);
        }

        final IXoneCollection dataCollection = this.getDataCollection();

        if (null != dataCollection) {

            sb.append("\nData collection: ");
            sb.append(dataCollection);
        }

        return sb.toString();
    }

    // Padding view
    public void applyPadding(View view, IXoneObject dataObject, String frameOrPropertyName) {
        try {
            // Each padding property is read as a number, defaults to 0, and is multiplied by 10
            // before scaling; "1.25" gives 12.5, which the int cast truncates to 12. Horizontal
            // sides scale with refWidth and horizontalLimit, vertical sides with refHeight and
            // verticalLimit.
            final double lpadding = 10 * Utils.parseDouble(dataObject.NodePropertyValue("frame", frameOrPropertyName,
                    "lpadding"), 0.0);

            final double rpadding = 10 * Utils.parseDouble(dataObject.NodePropertyValue("frame", frameOrPropertyName,
                    "rpadding"), 0.0);

            final double tpadding = 10 * Utils.parseDouble(dataObject.NodePropertyValue("frame", frameOrPropertyName,
                    "tpadding"), 0.0);

            final double bpadding = 10 * Utils.parseDouble(dataObject.NodePropertyValue("frame", frameOrPropertyName,
                    "bpadding"), 0.0);

            final AppContext app = getApp();

            view.setPadding(
                    Utils.scaleByPercent(Utils.scaleValue((int)lpadding, app.getVersionCode(), refWidth), horizontalLimit),
                    Utils.scaleByPercent(Utils.scaleValue((int)tpadding, app.getStackSize(), refHeight), verticalLimit),
                    Utils.scaleByPercent(Utils.scaleValue((int)rpadding, app.getVersionCode(), refWidth), horizontalLimit),
                    Utils.scaleByPercent(Utils.scaleValue((int)bpadding, app.getStackSize(), refHeight), verticalLimit));

		} catch (Exception e) {
            // Any failure while reading or scaling leaves a padding of 1 pixel on every side.
            e.printStackTrace();
            view.setPadding(1, 1, 1, 1);
        }
    }
}
