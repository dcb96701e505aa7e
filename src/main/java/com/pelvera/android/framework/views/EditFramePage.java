/*
 * Renders one frame node of a page description as an Android FrameLayout bound to a data object.
 * initialize reads the frame's style and computes its pixel sizes and layout params. buildLayout
 * then creates a vertical content layout, optionally inside a horizontal or vertical scroll view,
 * and fills it with sub frames and field views. Inline children are grouped into horizontal rows.
 * refreshFrame later walks the same child nodes to refresh them against a set of pending names.
 * Backgrounds, floating placement, coordinator behaviors, modal disabling of surrounding views,
 * drag start and script events for click, long click, scroll and bottom sheet state are handled
 * here as well; initialize must run first because every other method reads the node, dataObject,
 * cssFrame and size fields it sets.
 */
package com.pelvera.android.framework.views;

import app.callbacks3.BottomSheetCallbackAdapter;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.Floatable;
import app.core.NamedObject;
import app.core.ResultCallback;
import app.core.ScrollObservable;
import app.core.ViewFinder;
import app.core.WebViewHost;
import app.css.CssStyle;
import app.drawable.RoundedDrawable;
import errors.ErrorFactory;
import app.error.ColorUtils;
import app.error.Reflect;
import app.image.DrawableHelper;
import app.image.ViewLayoutHelper;
import app.listeners.DismissActionListener;
import app.listeners.KeyboardDismissListener;
import app.page.PageSource;
import app.script.ScriptSpec;
import app.events.EventArg;
import app.listeners.BottomSheetListener;
import app.style.FrameStyle;
import app.style.ViewStyler;
import app.task4.ViewCreateRequest;
import app.task4.ViewInfo;
import app.task3.TaskExecutors;
import app.ui.GroupFramePage;
import app.ui.LockableScrollView;
import app.ui.ObservableScrollView;
import app.ui.PageGroupLayout;
import app.ui.ViewFactory;
import app.util.StringUtils;
import app.util.ValueConverter;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.behaviors.AutoCloseBottomSheetBehavior;
import com.pelvera.android.framework.behaviors.MoveBehavior;
import com.pelvera.android.framework.behaviors.PatchedSwipeDismissBehavior;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventBinder;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnBottomSheetStateChanged;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnScroll;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The class is its own click, long-click, scroll and bottom sheet listener. Methods exposed to
 * scripts carry ScriptAllowed and Keep, take an Object varargs array and check the argument count
 * before reading it.
 */
@ScriptAllowed
public class EditFramePage extends FrameLayout implements NamedObject, ViewFinder, ScrollObservable.OnScrollChangedListener, View.OnClickListener, View.OnLongClickListener, BottomSheetListener
{
    /**
     * Prefix for the tag of a frame view. initialize tags frames as this prefix plus the frame
     * name, while field views are tagged with their bare name. findViewById2 and refreshFrame
     * therefore tell a frame and a field of the same name apart by tag.
     */
    private final static String frameDivisor = "##FRAME##";

    /**
     * Height taken from the layout params in initialize, clamped at 0. WRAP_CONTENT (-2) and
     * MATCH_PARENT (-1) therefore count as 0; predictedHeight starts from this value.
     */
    public int baseHeight;
    /**
     * Estimated content height: baseHeight plus the predicted heights of visible child frames.
     * buildLayout and refreshFrame recompute it, skipping frames that sit in inline rows.
     */
    public int predictedHeight;
    public IXoneObject dataObject;
    /**
     * Width and height of the parent passed to initialize. They are the base for percentage sizes,
     * margins and paddings of this frame.
     */
    public int parentWidth;
    public int parentHeight;
    public PageSource node;
    public WebViewHost host;
    public FrameStyle cssFrame;
    public LinearLayout contentLayout;
    /**
     * Screen size passed down by the creator. It is handed to Utils.parseSizeScaled together with
     * the parent size whenever a size string is resolved.
     */
    public int screenWidth, screenHeight;
    /**
     * Set by the first buildLayout call. Any later buildLayout call turns into a refresh instead
     * of rebuilding the children.
     */
    public boolean built;
    /**
     * Resolved frame width in pixels, or a layout constant such as -2. getFrameLayoutParams leaves
     * the current width untouched when the value is -2.
     */
    public int realWidth;
    public int realHeight;
    /**
     * Percentages passed to Utils.scaleByPercent. scaleWidth holds the zoom argument and
     * scaleHeight the zoomOffset argument of initialize, initFrame and refresh.
     */
    public int scaleWidth;
    public int scaleHeight;
    /**
     * Time of the last ACTION_DOWN while zoomAllowed is on, or -1 after a double tap has been
     * consumed. Two downs less than 250 ms apart open the frame through the host.
     */
    public long lastClickTime;
    public ViewGroup scrollContainer;
    /**
     * Copy of the last ACTION_DOWN event, taken with MotionEvent.obtain. It is passed into the
     * EventOnClick of click and long-click scripts.
     */
    public MotionEvent lastTouchEvent;
    /**
     * Created lazily by getBottomSheetCallback. The same adapter instance is returned each time,
     * so setupBottomSheetBehavior can remove it before adding it again.
     */
    public BottomSheetCallbackAdapter bottomSheetCallback;
    /**
     * Index of dataObject in its owner collection, set at the end of initialize when a collection
     * exists.
     */
    public Object objectId;
    /**
     * Copy of the listener given to setOnClickListener. buildLayout reads it to pass a
     * KeyboardDismissListener on to the content layout and sub pages.
     */
    public OnClickListener clickListener;
    public boolean dragEnabled;
    public boolean zoomAllowed;
    /**
     * When true and bitmapMask is set, isTransparentTouch reports down touches on fully
     * transparent pixels of the background image.
     */
    public boolean ignoreTouchOnTransparentArea;
    /**
     * When true, loadBackgroundDrawable tints the background bitmap with bgColor through a
     * LightingColorFilter before using it.
     */
    public boolean blendBgColor;
    public boolean dragArea;
    /**
     * Read from the drop-target property. It becomes the label of the ClipData when a drag starts
     * in onTouchEvent.
     */
    public String dropTarget;
    public boolean dragOpaque;
    /**
     * Bitmap of the last loaded background image, either blended or original. isTransparentTouch
     * reads its pixels directly.
     */
    public Bitmap bitmapMask;
    /**
     * True when this frame was created or refreshed as hidden or modal. buildLayout passes it down
     * so that child frames and fields start hidden.
     */
    public boolean modalActive;
    public boolean modal;
    /**
     * Raw value of the frame's modal property, with its parsed flag stored in modal. hasModal
     * needs a non-empty raw value and a true flag.
     */
    public String modalProperty;
    /**
     * Set once applyBackground has run for a visible node. refreshFrame checks it so an invisible
     * frame does not reload its background on each refresh.
     */
    public boolean backgroundApplied;

    /**
     * Layout depth, used for including/refreshing the right items
     */
    public int layoutDepth;
    /**
     * List containing the backgrounds to apply after the view is loaded
     */
    public List<ViewInfo> pendingBackgrounds;

    /**
     * Only creates the view. initialize must be called to set node, data object and sizes before
     * any layout or refresh method runs.
     */
    public EditFramePage(Context context)
    {
        super(context);
    }

    /**
     * Reads the behavior property of the view and installs the matching CoordinatorLayout behavior
     * on lp. An empty property leaves lp untouched. Values are matched exactly and
     * case-sensitively against move, swipe-dismiss and bottom-sheet; anything else throws
     * IllegalArgumentException.
     */
    public static void applyBehavior(CoordinatorLayout.LayoutParams lp, View view, IXoneObject dataObject, String pageName, int parentWidth, int parentHeight)
    {
        // getFrameProperty reads frame node properties for EditFramePage views and field
        // properties for any other view, so one routine serves both floating frames and floating
        // fields.
        String behavior = getFrameProperty(view, dataObject, pageName, "behavior");
        if(!TextUtils.isEmpty(behavior))
        {
            if(behavior.compareTo("move") == 0)
            {
                final String behaviorTarget = getFrameProperty(view, dataObject, pageName, "behavior-target");
                lp.setBehavior(
                        new MoveBehavior(behaviorTarget)
                );
            } else if(behavior.compareTo("swipe-dismiss") == 0)
            {
                // The dismiss listener is attached only when an ondismiss script name is set.
                // Otherwise the view can still be swiped away, but nothing runs.
                final SwipeDismissBehavior<View> dismissBehavior = new PatchedSwipeDismissBehavior(view);
                lp.setBehavior(dismissBehavior);

                final String handleDismiss = getFrameProperty(view, dataObject, pageName, "ondismiss");
                if(!TextUtils.isEmpty(handleDismiss))
                    dismissBehavior.setListener(new DismissActionListener(handleDismiss));
            }
            else if(behavior.compareTo("bottom-sheet") == 0)
            {
                setupBottomSheetBehavior(lp, view, dataObject, pageName, parentWidth, parentHeight);
            }
            else
            {
                throw new IllegalArgumentException("Unknown behavior "+behavior);
            }
        }
    }

    /**
     * Installs an AutoCloseBottomSheetBehavior configured from frame or field properties. Defaults
     * are a peek-height of 400p, hideable true and initial-state hidden. on-click-outside-state
     * sets the state the behavior uses for outside clicks.
     */
    public static void setupBottomSheetBehavior(CoordinatorLayout.LayoutParams lp, View view, IXoneObject dataObject, String pageName, int parentWidth, int parentHeight)
    {
        final AutoCloseBottomSheetBehavior bottomSheetBehavior = new AutoCloseBottomSheetBehavior();
        lp.setBehavior(bottomSheetBehavior);

        String peekHeight = getFrameProperty(view, dataObject, pageName, "peek-height");
        if(TextUtils.isEmpty(peekHeight))
            peekHeight = "400p";

        final Context context = view.getContext();
        // The value from getStackSize is the reference size handed to parseSizeScaled together
        // with the parent size.
        final int height = ((AppContext)context.getApplicationContext()).getStackSize();
        int resultPeekHeight = Utils.parseSizeScaled(context, peekHeight, height, parentWidth, parentHeight);

        final String hideableString = getFrameProperty(view, dataObject, pageName, "hideable");
        final boolean hideable = StringUtils.parseBoolean(hideableString, true);
        String initialState = getFrameProperty(view, dataObject, pageName, "initial-state");
        if(TextUtils.isEmpty(initialState))
            initialState = "hidden";

        final String closeStateDescription = getFrameProperty(view, dataObject, pageName, "on-click-outside-state");
        final Integer closeState = XoneBaseActivity.getBottomSheetState(closeStateDescription);

        bottomSheetBehavior.setCloseState(closeState);

        final Integer startingState = XoneBaseActivity.getBottomSheetState(initialState);
        Integer tempState = startingState;
        // The private mState field is touched only when the starting state is STATE_COLLAPSED. A
        // fixed value is written into it before setState runs below.
        if (tempState != null && tempState == BottomSheetBehavior.STATE_COLLAPSED)
        {
            // There is no setter for mState, so it is written through reflection
            Field field = Reflect.findField(BottomSheetBehavior.class, "mState");
            // If reflection cannot find the field, the write is skipped and setState still runs
            // with the starting state.
            if (field != null)
            {
                Reflect.setFieldValue(bottomSheetBehavior, field, -666);
            }
        }
        bottomSheetBehavior.setPeekHeight(resultPeekHeight);
        bottomSheetBehavior.setHideable(hideable);
        // A description that getBottomSheetState maps to null leaves the behavior in its own
        // initial state.
        if(startingState != null)
            bottomSheetBehavior.setState(startingState);

        // The state callback is attached only when an onbottomsheetstatechanged script exists and
        // the view can supply its adapter. Removing the adapter before adding it keeps a single
        // registration when this runs again with the same adapter.
        if(dataObject.getEventCallback("onbottomsheetstatechanged", pageName) != null
                && view instanceof BottomSheetListener)
        {
            final BottomSheetListener listener = (BottomSheetListener) view;
            final BottomSheetCallbackAdapter bottomSheetCallbackListener = listener.getBottomSheetCallback();
            bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallbackListener);
            bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallbackListener);
        }
    }

    /**
     * Extracts an image path (JPG, PNG, GIF or BMP) from the given URL
     *
     * @param url The image URL
     * @return The image path, or null if none is found
     */
    private String resolveImageUrl(URL url)
    {
        String path = url.getPath().toLowerCase();
        String query = url.getQuery().toLowerCase();

        final String[] IMAGE_EXTENSIONS = {".jpg", ".png", ".gif", ".bmp"};
        final int IMAGE_EXTENSIONS_LENGTH = IMAGE_EXTENSIONS.length;
        for (int i = 0; i < IMAGE_EXTENSIONS_LENGTH; ++i)
        {
            final String extension = IMAGE_EXTENSIONS[i];

            // First pass: when the lowercased path itself ends with a known extension, that path
            // is returned unchanged.
            if (path.endsWith(extension))
            {
                return path;
            }
        }

        for (int i = 0; i < IMAGE_EXTENSIONS_LENGTH; ++i)
        {
            final String extension = IMAGE_EXTENSIONS[i];
            // Second pass looks for an extension inside the query, trying the extensions in array
            // order. For path "/img" and query "name=a.png&x=1", ".png" is at index 6. The cut is
            // 4+6+4+1 = 15 characters of "/img/name=a.png&x=1", giving "/img/name=a.png" before
            // escaping.
            final int index = query.indexOf(extension);
            if (index >= 0)
            {
                String cutPath = path + "/" + query;
                int extPos = path.length()+index+extension.length()+1;
                cutPath = cutPath.substring(0, extPos);
                cutPath = Utils.escapeName(cutPath);

                return cutPath;
            }
        }

        return null;
    }

    /**
     * Throws NullPointerException for an empty media path. The result is kept when it starts with
     * "http:" or "https:" or the file exists, otherwise the local media path is used. It never returns null; a
     * missing path comes back as "".
     */
    public static String resolveBackgroundPath(FrameStyle cssFrame)
    {
        final xoneApp app = xoneApp.getInstance();
        final String appName = app.getAppName();
        final String appPath = app.getAppPath();
        // The media path is resolved against the application name and path. If it is a local path
        // that does not exist, Utils.resolvePath is tried instead.
        String result = Utils.resolveFilePath(app, appName, appPath, cssFrame.imageBk, false, 2);
        if(TextUtils.isEmpty(result))
            throw new NullPointerException("Empty image path");

        File resultFile = new File(result);
        String resultAbsPath = resultFile.getAbsolutePath();
        if(result.startsWith("http:") || result.startsWith("https:") || resultFile.exists())
        {
            // Leave as is
        }
        else
        {
            // As it is not a URL, get local URL
            result = Utils.resolvePath(appName, appPath, cssFrame.imageBk, false, 1);
        }

        if(result == null)
            result = "";

        return result;
    }

    private boolean isBuilt()
    {
        return built;
    }

    private static AppContext getApp()
    {
        return xoneApp.getInstance();
    }

    /**
     * Builds layout params from cssFrame margins and the real size. Existing margin params are
     * updated in place, so a parent-specific subclass such as CoordinatorLayout params is kept. An
     * empty width or "-2" gives WRAP_CONTENT. Any other width takes realWidth unless that is -2.
     */
    private ViewGroup.MarginLayoutParams getFrameLayoutParams()
    {
        // Horizontal margins are resolved against the parent width and vertical margins against
        // the parent height. Each is then scaled by the zoom percentages.
        int leftMargin = resolveWidthPx(cssFrame.lMargin, parentWidth);
        int topMargin = resolveHeightPx(cssFrame.tMargin, parentHeight);
        int rightMargin = resolveWidthPx(cssFrame.rMargin, parentWidth);
        int bottomMargin = resolveHeightPx(cssFrame.bMargin, parentHeight);

        ViewGroup.MarginLayoutParams lp;

        ViewGroup.LayoutParams currentLp = getLayoutParams();
        if(currentLp instanceof ViewGroup.MarginLayoutParams)
        {
            lp = (ViewGroup.MarginLayoutParams) currentLp;

            if(TextUtils.isEmpty(cssFrame.width))
            {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else
            {
                if(cssFrame.width.compareTo("-2") == 0)
                {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                else
                {
                    if(realWidth != -2)
                        lp.width = realWidth;
                }
            }

            if(TextUtils.isEmpty(cssFrame.height))
            {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else
            {
                if(cssFrame.height.compareTo("-2") == 0)
                {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                else
                {
                    if(realHeight != -2)
                        lp.height = realHeight;
                }
            }
        }
        else
        {
            // Without margin params, new LinearLayout params take realWidth and realHeight
            // directly. -2 equals WRAP_CONTENT and -1 equals MATCH_PARENT, so those constants pass
            // through unchanged.
            lp = new LinearLayout.LayoutParams(realWidth, realHeight);
        }

        lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        return lp;
    }

    /**
     * For group nodes, replaces cssFrame align, width and height and the node's scroll flag with
     * the owner collection's group properties, keyed by the style name. Nothing changes when the
     * style or the collection is null. It must run after cssFrame is created, because it
     * overwrites cssFrame fields.
     */
    private void getGroupNodeValues()
    {
        CssStyle style = node.getStyle();
        IXoneCollection collection = dataObject.getOwnerCollection();
        if(style == null || collection == null)
            return;

        final String ownerId = style.getName();
        cssFrame.align = collection.GroupPropertyValue(ownerId, "align");
        final String scroll = collection.GroupPropertyValue(ownerId, "scroll");
        node.setScrollable(StringUtils.parseBoolean(scroll, false));
        cssFrame.width = collection.GroupPropertyValue(ownerId, "width");
        cssFrame.height = collection.GroupPropertyValue(ownerId, "height");
    }

    /**
     * EditFramePage views read the property from the frame node with this name. Any other view
     * reads the field property, which is how applyBehavior serves both frames and fields.
     */
    public static String getFrameProperty(View view, IXoneObject dataObject, String frameName, String property)
    {
        String result;
        if(view instanceof EditFramePage)
            result = dataObject.NodePropertyValue("frame", frameName, property);
        else
            result = dataObject.FieldPropertyValue(frameName, property);

        return result;
    }

    /**
     * A null or empty pending set means everything is included. For example, name "a" is included
     * for null or {}, but not for {"b"}.
     */
    public static boolean isNameIncluded(String name, Set<String> stillPendingFields)
    {
        return (stillPendingFields == null || stillPendingFields.isEmpty() || stillPendingFields.contains(name));
    }

    /**
     * Adds a sub page on top of this FrameLayout at a position resolved from the left and top
     * strings, anchored at top-start. Left uses the getVersionCode value as reference with
     * parentWidth and screenWidth; top uses the getStackSize value with parentHeight and
     * screenHeight.
     */
    public final void addFloatingPage(EditFramePage page, String leftValue, String topValue,
                                      int parentWidth, int parentHeight)
    {
        final Context context = getContext();
        final int width = ((AppContext)context.getApplicationContext()).getVersionCode();
        final int height = ((AppContext)context.getApplicationContext()).getStackSize();

        final int resultLeft = Utils.parseSizeScaled(context, leftValue, width, parentWidth, screenWidth);
        final int resultTop = Utils.parseSizeScaled(context, topValue, height, parentHeight, screenHeight);

        final FrameStyle cssFrame = page.getCssFrame();
        final FrameLayout.LayoutParams layoutParams = createLayoutParams(cssFrame, resultLeft, resultTop);

        layoutParams.gravity = Gravity.TOP | Gravity.START;

        // The page style's zOrder picks the child index. With 3 children, zOrder 1 inserts at
        // index 1, while -1 or 3 appends at the end, on top.
        final int currentZorder = cssFrame.zOrder;
        if(currentZorder < 0 || currentZorder >= this.getChildCount())
        {
            addView(page, layoutParams);
        }
        else
        {
            addView(page, cssFrame.zOrder, layoutParams);
        }
    }

    /**
     * Loads the image queued in each ViewInfo and sets it as the background of its anchorView.
     * Null entries and entries without an anchor are skipped. The list size is read once, before
     * the loop starts.
     */
    public void applyChildBackgrounds()
    {
        if(pendingBackgrounds != null)
        {
            final int size = pendingBackgrounds.size();
            for (int i = 0; i < size; ++i)
            {
                if (pendingBackgrounds == null) break;

                final ViewInfo viewInfo = pendingBackgrounds.get(i);
                if (viewInfo == null)
                    continue;

                final View view = viewInfo.anchorView;
                if (view == null)
                    continue;

                final Context context = getContext();
                final String imageBk = viewInfo.description;
                // The image source comes from the entry's description and hint. Width and height
                // come from the sizes stored in the ViewInfo.
                final String imagePathResource = Utils.getFilePathOrUrl(null, imageBk, viewInfo.hint);
                final Drawable drawable = DrawableHelper.loadImageDrawable(context, imageBk, imagePathResource, 0, viewInfo.width, viewInfo.height, 1);
                view.setBackground(drawable);
            }
        }
    }

    /**
     * Moves an already created child view out of its row into the nearest PageGroupLayout or
     * GroupFramePage ancestor and places it by top and left margins. When no such ancestor is
     * found yet, the move is posted and retried later through attachFloatingView. That later
     * attempt logs an error if there is still no ancestor.
     */
    public final void positionFloatingView(View view, String pageName, int parentWidth, int parentHeight)
    {
        // Detach the view so it can be added to the parent group
        ((ViewGroup)view.getParent()).removeView(view);

        String top = dataObject.FieldPropertyValue(pageName, "top");
        String left = dataObject.FieldPropertyValue(pageName, "left");

        Context context = getContext();
        int width = ((AppContext)context.getApplicationContext()).getVersionCode();
        int height = ((AppContext)context.getApplicationContext()).getStackSize();

        final int resultTop = Utils.parseSizeScaled(context, top, height, parentHeight, screenHeight);
        final int resultLeft = Utils.parseSizeScaled(context, left, width, parentWidth, screenWidth);
        final ViewGroup parentGroup = getParentGroup();
        if(parentGroup == null)
        {
            post(() -> postFloatingPosition(view, pageName, parentHeight, resultLeft, resultTop));
        }
        else
        {
            parentGroup.addView(view);
            final ViewGroup.MarginLayoutParams frameLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            // Coordinator behaviors apply only when the group produced CoordinatorLayout params
            // for the view.
            if(frameLayoutParams instanceof CoordinatorLayout.LayoutParams)
            {
                applyBehavior((CoordinatorLayout.LayoutParams) frameLayoutParams, view, dataObject, pageName, parentHeight, screenHeight);
            }

            // Only left and top are set; right and bottom margins are reset to 0.
            frameLayoutParams.setMargins(resultLeft, resultTop, 0, 0);
        }

        // The view is flagged as floating right away, even when its attach has only been posted.
        if (view instanceof Floatable)
        {
            ((Floatable) view).setFloating(true);
        }
    }

    public final void postFloatingPosition(View view, String pageName,
                                           int parentHeight, int resultLeft, int resultTop)
    {
        attachFloatingView(view, pageName, parentHeight, resultLeft, resultTop);
    }

    /**
     * Runs from the message queue, so failures, including a missing group, are logged through
     * handleError instead of being thrown to the caller.
     */
    public final void attachFloatingView(View view, String pageName, int parentHeight, int resultLeft, int resultTop)
    {
        try
        {
            final ViewGroup parentGroup = getParentGroup();
            if(parentGroup == null)
                throw ErrorFactory.fromMessage("Cannot find parent group view");

            parentGroup.addView(view);
            final ViewGroup.MarginLayoutParams frameLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if(frameLayoutParams instanceof CoordinatorLayout.LayoutParams)
            {
                final IXoneObject dataObject = getDataObject();
                final int screenHeight = getScreenHeight();
                applyBehavior((CoordinatorLayout.LayoutParams) frameLayoutParams, view, dataObject, pageName, parentHeight, screenHeight);
            }

            frameLayoutParams.setMargins(resultLeft, resultTop, 0, 0);
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    /**
     * Recursively enables or disables every descendant of page except the view equal to exception.
     * The loop continues past that view, so its own subtree keeps its state. IXoneView children
     * also get setExternalEnabled, and LockableScrollView children have their scrolling toggled.
     */
    public void setChildrenEnabled(ViewParent exception, ViewGroup page, boolean enabled)
    {
        final int childCount = page.getChildCount();
        for (int i = 0; i < childCount; ++i)
        {
            final View childAt = page.getChildAt(i);

            if (childAt.equals(exception))
                continue;

            if(childAt instanceof IXoneView)
            {
                final IXoneView view = (IXoneView) childAt;
                view.setExternalEnabled(enabled);
            }

            if (childAt instanceof LockableScrollView)
            {
                final LockableScrollView scrollView = (LockableScrollView) childAt;
                scrollView.setScrollingEnabled(enabled);
            }

            childAt.setEnabled(enabled);
            if (childAt instanceof ViewGroup)
            {
                setChildrenEnabled(exception, (ViewGroup) childAt, enabled);
            }
        }
    }

    /**
     * Sets a minimum width or height only when min-width or min-height is non-empty. Each is
     * resolved against this frame's parent size and the screen size.
     */
    public final void applyMinSize(FrameStyle style)
    {
        final int width = this.parentWidth;
        final int height = this.parentHeight;

        final String minWidth = style.minWidth;
        final String minHeight = style.minHeight;

        final Context context = getContext();
        final AppContext appContext = (AppContext)this.getContext().getApplicationContext();

        if (!TextUtils.isEmpty(minWidth))
        {
            final int widthPixelSize = appContext.getVersionCode();
            final int minPixelWidth = Utils.parseSizeScaled(context, ViewStyler.firstNonEmpty(minWidth, String.valueOf(-2)), widthPixelSize, width, screenWidth);
            setMinimumWidth(minPixelWidth);
        }

        if (!TextUtils.isEmpty(minHeight))
        {
            final int heightPixelSize = appContext.getStackSize();
            final int minPixelHeight = Utils.parseSizeScaled(context, ViewStyler.firstNonEmpty(minHeight, String.valueOf(-2)), heightPixelSize, height, screenHeight);
            setMinimumHeight(minPixelHeight);
        }
    }

    /**
     * Re-reads this frame's style and recomputes background, gravity, padding, real size, layout
     * params and minimum size. It builds the layout if it was never built and the node is visible,
     * then reapplies the modal state and notifies the host. Unlike initialize, the real size here
     * is not scaled by the zoom percentages.
     */
    public void initFrame(String name, int zoom, int zoomOffset)
    {
        // Zoom values are stored first, because the margin and padding helpers called below read
        // scaleWidth and scaleHeight.
        this.scaleWidth = zoom;
        this.scaleHeight = zoomOffset;

        final String pageName = this.node.getStyle().getName();
        cssFrame = new FrameStyle(dataObject, pageName, 1);
        if (this.node.isGroup())
        {
            getGroupNodeValues();
        }

        // A hidden node skips background, building and sibling disabling below, and is reported to
        // the host as hidden.
        final boolean inGroupNode = this.node.isHidden();

        applyBackground(inGroupNode);

        if (cssFrame != null)
            ViewLayoutHelper.applyViewGravity(contentLayout, cssFrame.align);

        if (contentLayout != null)
            applyPadding(contentLayout, dataObject, name);

        if (node.isGroup())
        {
            realWidth = parentWidth;
            // A root frame inside an EditViewHyper activity loses the tab height. For example, a
            // parentHeight of 1800 with a 150 pixel tab gives 1650.
            if (isInHyperActivity() && isRootFrame())
                realHeight = parentHeight - ((EditViewHyper) getActivity()).getTabHeight();
            else
                realHeight = parentHeight;
        }
        else
        {
            // An empty width or height resolves to "-2", which is WRAP_CONTENT. Any non-empty
            // value, "100%" included, is passed to parseSizeScaled as written.
            String defaultWidth = "100%".equals(cssFrame.width) ? String.valueOf(-1) : String.valueOf(-2);
            String defaultHeight = "100%".equals(cssFrame.height) ? String.valueOf(-1) : String.valueOf(-2);
            defaultWidth = ViewStyler.firstNonEmpty(cssFrame.width, defaultWidth);
            defaultHeight = ViewStyler.firstNonEmpty(cssFrame.height, defaultHeight);

            final Context context = getContext();
            final int nWidth = ((AppContext) context.getApplicationContext()).getVersionCode();
            final int nHeight = ((AppContext) context.getApplicationContext()).getStackSize();

            realWidth = Utils.parseSizeScaled(context, defaultWidth, nWidth, parentWidth, screenWidth);
            realHeight = Utils.parseSizeScaled(context, defaultHeight, nHeight, parentHeight, screenHeight);
        }

        // A floating frame keeps its current layout params and is offset by margins from its left
        // and top properties, which default to 0. Other frames get fresh params from
        // getFrameLayoutParams.
        final String floating = dataObject.NodePropertyValue("frame", name, "floating");
        if(StringUtils.parseBoolean(floating, false))
        {
            final String floatingXLeft = dataObject.NodePropertyValue("frame", name, "left");
            final String floatingYTop = dataObject.NodePropertyValue("frame", name, "top");

            final String sLeft = ViewStyler.firstNonEmpty(floatingXLeft, String.valueOf(0));
            final String sTop = ViewStyler.firstNonEmpty(floatingYTop, String.valueOf(0));

            setFloatingMargins(cssFrame, sLeft, sTop, parentWidth, parentHeight);
        }
        else
        {
            final ViewGroup.MarginLayoutParams frameLayoutParams = getFrameLayoutParams();
            setLayoutParams(frameLayoutParams);
        }

        applyMinSize(this.cssFrame);

        if (!isBuilt() && !inGroupNode)
        {
            buildLayout();
            setVisibility(VISIBLE);
            invalidate();
        }

        // A visible modal frame disables the views around it in its parent frame. A hidden one
        // re-enables them.
        if (hasModal())
        {
            setModalView(!inGroupNode);
        }

        if (host != null)
        {
            host.openItemDialog(getContext(), this, dataObject, name, inGroupNode, this.getVisibility());
        }
    }

    public void applyBackground(boolean inGroupNode)
    {
        if(cssFrame != null)
        {
            ViewLayoutHelper.applyViewGravity(getChildAt(0), cssFrame.align);

            final int foreColor = cssFrame.foreColor != 0 ? cssFrame.foreColor : Color.BLACK;
            final int[] colors;
            if (!TextUtils.isEmpty(cssFrame.bgColor))
            {
                Vector<Integer> cl = ColorUtils.parseColorVector(getApp().getPageTitle(), cssFrame.bgColor);

                colors = new int[cl.size()];
                for (int i = 0; i < cl.size(); ++i)
                    colors[i] = cl.get(i);
            }
            else
            {
                colors = null;
            }

            if (!inGroupNode)
            {
                if (!StringUtils.isEmpty(cssFrame.imageBk))
                {
                    // Load the background image
                    final String backgroundPath = resolveBackgroundPath(getCssFrame());
                    final File bkFile = new File(backgroundPath);
                    if (bkFile.exists() && bkFile.isFile())
                    {
                        loadBackgroundDrawable(bkFile.getAbsolutePath(), colors, foreColor);
                    }
                    else if (isHttpUrl(backgroundPath))
                    {
                        setMinimumSizeFromDisplay();
                        TaskExecutors.runOnSerialExecutor(() -> loadBackgroundAsync(colors, foreColor));
                    }
                } else
                {
                    if (!cssFrame.framed)
                    {
                        setBackgroundColor(Color.TRANSPARENT);
                        setBackground(XoneBaseActivity.createBackgroundDrawable(this, cssFrame, colors, foreColor, false, null));
                    } else if (cssFrame.borderLeft && cssFrame.borderTop && cssFrame.borderRight && cssFrame.borderBottom)
                    {
                        setBackgroundColor(Color.TRANSPARENT);
                        setBackground(XoneBaseActivity.createBackgroundDrawable(this, cssFrame, colors, foreColor, true, null));
                    } else
                    {
                        setBackgroundColor(Color.TRANSPARENT);

                        int borderColor;
                        if (colors == null)
                        {
                            borderColor = Color.BLACK;
                        } else
                        {
                            borderColor = colors[0];
                        }

                        setBackground(new RoundedDrawable(
                                new RectShape(),
                                foreColor,
                                borderColor,
                                cssFrame.borderLeft ? cssFrame.borderWidth : 0,
                                cssFrame.borderTop ? cssFrame.borderWidth : 0,
                                cssFrame.borderRight ? cssFrame.borderWidth : 0,
                                cssFrame.borderBottom ? cssFrame.borderWidth : 0
                        ));
                    }

                    if (!TextUtils.isEmpty(cssFrame.elevation) && !TextUtils.isEmpty(cssFrame.elevation))
                    {
                        final int height = xoneApp.getInstance().getBaseWidth();
                        final int elevation = Utils.parseSizeScaled(getContext(), cssFrame.elevation, height, parentWidth, screenWidth);
                        final int nElevation = Utils.scaleByPercent(elevation, scaleWidth);
                        setElevation(nElevation);
                    }
                }

                backgroundApplied = true;
            }
        }
    }

    /**
     * Refreshes with keep-order off and the current modalActive value.
     */
    public void refresh(int layoutDepth2, Set<String> stillPendingFields, int zoom, int zoomOffset)
    {
        refreshFrame(layoutDepth2, stillPendingFields, false, zoom, zoomOffset, modalActive);
    }

    /**
     * Runs from a posted runnable, so errors are logged rather than thrown.
     */
    public final void setModalDelayed(boolean disableAll)
    {
        try
        {
            setModalView(disableAll);
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    public void refreshWithFlag(int layoutDepth2, Set<String> stillPendingFields, int zoom, int zoomOffset, boolean modalActive)
    {
        refreshFrame(layoutDepth2, stillPendingFields, false, zoom, zoomOffset, modalActive);
    }

    /**
     * Reads the four padding properties of the frame node with this name. Left and right are
     * resolved against parentWidth, top and bottom against parentHeight, and all are zoom-scaled.
     */
    public final void applyPadding(View view, IXoneObject dataObject, String name)
    {
        String lPadding = dataObject.NodePropertyValue("frame", name, "lpadding");
        String tPadding = dataObject.NodePropertyValue("frame", name, "tpadding");
        String rPadding = dataObject.NodePropertyValue("frame", name, "rpadding");
        String bPadding = dataObject.NodePropertyValue("frame", name, "bpadding");

        int leftPadding = resolveWidthPx(lPadding, parentWidth);
        int topPadding = resolveHeightPx(tPadding, parentHeight);
        int rightPadding = resolveWidthPx(rPadding, parentWidth);
        int bottomPadding = resolveHeightPx(bPadding, parentHeight);

        view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    public void refreshWithChildFlag(int layoutDepth2, Set<String> stillPendingFields, boolean stillPendingFieldsKeepOrder,
                                     int zoom, int zoomOffset)
    {
        refreshFrame(layoutDepth2, stillPendingFields, stillPendingFieldsKeepOrder, zoom, zoomOffset, modalActive);
    }

    /**
     * Fills an existing field view through IXoneView.createView, with loading and edit mode on, no
     * copy and no forced no-click. It then moves the view into the group layer if it floats. A
     * view whose id is 0 gets a new id from the app.
     */
    public final void createChildView(PageSource node,
                                      int width, int height,
                                      View view, String pageName,
                                      boolean floating)
    {
        // The cast throws ClassCastException for views that are not IXoneView. Callers in
        // buildLayout catch exceptions on the visible path.
        final IXoneView frameView = (IXoneView) view;

        final Context context = getContext();
        final AppContext appContext = getApp();
        final Boolean mustLoad = Boolean.TRUE;
        final Boolean isEdit = Boolean.TRUE;
        final Boolean createCopy = Boolean.FALSE;
        final Boolean forceNoClick = Boolean.FALSE;

        frameView.createView(context, appContext,
                host, dataObject, node,
                mustLoad,
                isEdit,
                createCopy,
                forceNoClick,
                null,
                width, height,
                screenWidth, screenHeight,
                this.layoutDepth, pendingBackgrounds, scaleWidth, scaleHeight);

        if (floating)
        {
            positionFloatingView(view, pageName, width, height);
        }

        if (view.getId() == 0)
        {
            final AppContext app = getApp();
            final int id = app.getId();
            view.setId(id);
        }
    }

    /**
     * Refreshes this frame and its children after a data change. A visible, non-modal frame is
     * built on first use, otherwise re-initialized when included, and its child nodes are walked.
     * A hidden or modal frame only notifies the host and, if it is built and modal, re-enables the
     * views around it.
     */
    public void refreshFrame(int layoutDepth2, Set<String> stillPendingFields,
                             boolean stillPendingFieldsKeepOrder, int zoom, int zoomOffset,
                             boolean modal)
    {

        final boolean groupNode = node.isHidden();
        final String nodeName = this.node.getStyle().getName();

        // The modal argument is stored before anything else, so child frames refreshed below
        // receive the same value.
        this.modalActive = modal;
        modalProperty = dataObject.NodePropertyValue("frame", nodeName, "modal");
        this.modal = StringUtils.parseBoolean(modalProperty, false);
        if (!groupNode && !modal)
        {
            // A frame that is not visible gets its background the first time and tells the host
            // about its current visibility.
            if (getVisibility() != View.VISIBLE)
            {
                if (!backgroundApplied)
                {
                    applyBackground(false);
                }

                if (host != null)
                {
                    host.openItemDialog(getContext(), this, dataObject, nodeName, false, this.getVisibility());
                }
            }

            // The first refresh of a frame without a content layout builds it and returns without
            // walking the children, because buildLayout fills them itself.
            if (contentLayout == null)
            {
                applyBackground(node.isHidden());
                buildLayout();

                if (host != null)
                {
                    host.openItemDialog(getContext(), this, dataObject, nodeName, false, this.getVisibility());
                }

                if (hasModal())
                {
                    setModalView(true);
                }

                return;
            } else
            {
                if (hasModal())
                {
                    setModalView(true);
                }

                // The frame counts as included when the pending set is null or empty or contains
                // the frame's own name. Inclusion re-initializes the frame and forces all its
                // fields to refresh below.
                final boolean includeFrame = isNameIncluded(nodeName, stillPendingFields);
                if (includeFrame)
                {
                    initFrame(nodeName, zoom, zoomOffset);
                } else if (!isBuilt() && !node.isHidden())
                {
                    buildLayout();
                    return;
                }

                if (!node.isHidden())
                {
                    // predictedHeight is rebuilt from baseHeight plus the predicted heights of the
                    // sub frames refreshed in this walk.
                    predictedHeight = baseHeight;
                    PageSource parentNode = this.node;
                    if (parentNode == null)
                    {
                        return;
                    }

                    int actualChildWidth;
                    int actualChildHeight;

                    // Used to compute floating layouts
                    boolean widthLayoutSum = true;

                    Collection<PageSource> pages = parentNode.values();
                    for (PageSource p : pages)
                    {
                        // Once an inline layout is found, stop summing heights
                        if (p.isInline())
                        {
                            if (widthLayoutSum)
                            {
                                widthLayoutSum = false;
                            }
                        }

                        if (p.isFrame())
                        {
                            // The child is another frame
                            final String platformFrameName = frameDivisor + p.getStyle().getName();
                            // Sub frames are found among this frame's descendants by their frame
                            // tag. A ContentFramePage is refreshed with the current data object
                            // instead.
                            View view = this.findViewWithTag(platformFrameName);
                            if (view instanceof EditFramePage)
                            {
                                final EditFramePage subFrame = (EditFramePage) view;
                                subFrame.refreshFrame(layoutDepth2, stillPendingFields, stillPendingFieldsKeepOrder, zoom, zoomOffset, modalActive);
                                if (widthLayoutSum)
                                {
                                    predictedHeight += subFrame.getPredictedHeight();
                                }
                            } else if (view instanceof ContentFramePage)
                            {
                                ((ContentFramePage) view).refreshWithCurrent(dataObject, false, layoutDepth2, zoom, zoomOffset, stillPendingFields);
                                if (widthLayoutSum)
                                {
                                    predictedHeight += ((ContentFramePage) view).getPredictedHeight();
                                }
                            }
                        } else
                        {
                            // Child is not an individual object
                            final String childName = p.getStyle().getName();
                            // A field view is refreshed when its own name is pending or when the
                            // whole frame is included.
                            if (isNameIncluded(childName, stillPendingFields) || includeFrame)
                            {
                                actualChildWidth = realWidth;
                                actualChildHeight = realHeight;

                                View v = findViewWithTag(childName);
                                if (v instanceof IXoneView)
                                {
                                    // At depth 1 a Refresh exception propagates to the caller. At
                                    // other depths Refresh is called with depth 1, and its
                                    // exceptions are printed and swallowed.
                                    if (layoutDepth2 == 1)
                                        ((IXoneView) v).Refresh(getContext(), getApp(), this.host, dataObject, p, false, null, actualChildWidth, actualChildHeight, screenWidth, screenHeight, layoutDepth2, pendingBackgrounds, zoom, zoomOffset);
                                    else
                                    {
                                        try
                                        {
                                            ((IXoneView) v).Refresh(getContext(), getApp(), this.host, dataObject, p, false, null,
                                                    actualChildWidth, actualChildHeight, screenWidth, screenHeight, 1, pendingBackgrounds, zoom, zoomOffset);
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                // In keep-order mode each refreshed name is removed from the
                                // pending set, so the set must be mutable. When a removal empties
                                // a set that was not empty, the walk stops. For example, with
                                // {"x"}, refreshing x ends the walk.
                                if (stillPendingFieldsKeepOrder)
                                {
                                    boolean lastFieldRemove = false;
                                    lastFieldRemove = stillPendingFields.isEmpty();
                                    stillPendingFields.remove(childName);
                                    if (!lastFieldRemove)
                                    {
                                        lastFieldRemove = stillPendingFields.isEmpty();
                                        if (lastFieldRemove)
                                        {
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // After an inline group ends, resume summing heights
                        if (!p.isInline() && !widthLayoutSum)
                        {
                            widthLayoutSum = true;
                        }
                    }
                }
            }
        } else
        {
            if (host != null)
            {
                host.openItemDialog(getContext(), this, dataObject, nodeName, true, this.getVisibility());
            }

            if (isBuilt() && hasModal())
            {
                setModalView(false);
            }
        }
    }

    /**
     * Create the whole frame, this is the prototype of frame. It contains all records that must go inside of the frame
     */
    public void buildLayout()
    {
        // A repeated call becomes a refresh at the current depth with no pending set, so the
        // children are not created twice.
        if (isBuilt())
        {
            refresh(layoutDepth, null, scaleWidth, scaleHeight);
            return;
        }
        built = true;

        final String pageName = this.node.getStyle().getName();

        contentLayout = new LinearLayout(getContext());
        contentLayout.setPadding(0, 0, 0, 0);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        final OnClickListener listener = getOnClickListener();
        // Only a KeyboardDismissListener set on this frame is passed to the content layout and the
        // sub pages, with click sounds turned off.
        boolean listenerOnClick = listener instanceof KeyboardDismissListener;
        if (listenerOnClick)
        {
            contentLayout.setOnClickListener(listener);
            contentLayout.setSoundEffectsEnabled(false);
        }

        FrameLayout.LayoutParams lpParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A scrollable node gets a horizontal ObservableScrollView when orientation is exactly
        // "horizontal". Otherwise it gets a vertical LockableScrollView that fills the viewport.
        // The content layout then goes inside the scroll view instead of directly into the frame.
        if (this.node.isScrollable())
        {
            String orientation = dataObject.NodePropertyValue("frame", pageName, "orientation");

            // Check scrollable node
            if (orientation.equals("horizontal"))
            {
                // Create Horizontal
                scrollContainer = new ObservableScrollView(getContext());
            } else
            {
                // Create Vertical
                NestedScrollView vuc = new LockableScrollView(getContext());
                scrollContainer = vuc;
                vuc.setFillViewport(true);
            }

            ((ScrollObservable)scrollContainer).setOnScrollChangedListener(this);

            scrollContainer.setBackgroundColor(Color.TRANSPARENT);
            scrollContainer.setFadingEdgeLength(0);
            scrollContainer.setPadding(0, 0, 0, 0);

            addView(scrollContainer);
            scrollContainer.addView(contentLayout, lpParams);
        } else
            addView(contentLayout, lpParams);

        if (cssFrame != null)
        {
            ViewLayoutHelper.applyViewGravity(contentLayout, cssFrame.align);
        }

        applyPadding(contentLayout, dataObject, pageName);

        predictedHeight = baseHeight;

        // These touch and drag flags are read once at build time. Later property changes are not
        // picked up by refreshFrame.
        ignoreTouchOnTransparentArea = StringUtils.parseBoolean(dataObject.NodePropertyValue("frame", pageName, "ignore-touch-on-transparent-area"), false);
        blendBgColor = StringUtils.parseBoolean(dataObject.NodePropertyValue("frame", pageName, "blend-bgcolor-with-image"), false);

        dragEnabled = StringUtils.parseBoolean(dataObject.NodePropertyValue("frame", pageName, "drag-enable"), false);
        dragArea = StringUtils.parseBoolean(dataObject.NodePropertyValue("frame", pageName, "drag-area"), false);
        dropTarget = StringUtils.asString(dataObject.NodePropertyValue("frame", pageName, "drop-target"));
        dragOpaque = StringUtils.parseBoolean(dataObject.NodePropertyValue("frame", pageName, "drag-opaque"), false);

        // A draggable frame, a drag area or a drop target is made clickable so touches reach
        // onTouchEvent. A drag listener is attached only when the host's activity is an
        // EditViewHyper. host must be non-null on this path.
        if (dragEnabled || dragArea || !TextUtils.isEmpty(dropTarget))
        {
            this.setClickable(true);

            final ActivityHost2 xoneActivity = this.host.getXoneActivity();
            if (xoneActivity instanceof EditViewHyper)
            {
                final EditViewHyper evh = (EditViewHyper) xoneActivity;
                Objects.requireNonNull(evh);
                this.setOnDragListener((v, event) -> evh.handleDragEvent(v, event));
            }
        }

        // Row state: groupLayout is where children are added, and isFirst tells whether a new
        // inline row may open. For keys a (block), b and c (inline), d (block): a goes to the
        // content layout, b opens a row, c joins it, and d joins the same row and then closes it.
        boolean isFirst = true;
        LinearLayout groupLayout = contentLayout;

        if (node != null)
        {
            final Collection<String> keySet = node.getKeys();

            for (String key : keySet)
            {
                PageSource p = node.getChild(key);

                final String fieldPageName = p.getStyle().getName();
                // A child starts hidden when its own node is hidden or when this frame is
                // modalActive.
                boolean inGroupNode = p.isHidden() || modalActive;

                // The first inline element opens a new horizontal layout
                if (p.isInline() && isFirst)
                {
                    groupLayout = new LinearLayout(getContext());
                    groupLayout.setOrientation(LinearLayout.HORIZONTAL);
                    ViewLayoutHelper.applyViewGravity(groupLayout, this.cssFrame.align);
                    groupLayout.setPadding(0, 0, 0, 0);

                    FrameLayout.LayoutParams glParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    contentLayout.addView(groupLayout, glParams);

                    isFirst = false;
                }

                if (p.isFrame())
                {
                    // The node is a group frame
                    final EditFramePage subPage = new EditFramePage(getContext());
                    if (listenerOnClick)
                    {
                        subPage.setOnClickListener(listener);
                        subPage.setSoundEffectsEnabled(false);
                    }

                    // A sub frame is hidden when this node is hidden or modalActive. It is sized
                    // against this frame's real size and gets depth 2 below a frame whose depth is
                    // above 1.
                    subPage.initialize(p, host, dataObject, this.node.isHidden() || this.modalActive, realWidth, realHeight, screenWidth, screenHeight, layoutDepth > 1 ? 2 : 1, scaleWidth, scaleHeight);

                    // Hidden sub frames are initialized but not built. A later refreshFrame builds
                    // them once they become visible.
                    if (!inGroupNode)
                        subPage.buildLayout();

                    final String floating = dataObject.NodePropertyValue("frame", fieldPageName, "floating");
                    if(StringUtils.parseBoolean(floating, false))
                    {
                        final String floatingXLeft = dataObject.NodePropertyValue("frame", fieldPageName, "left");
                        final String floatingYTop = dataObject.NodePropertyValue("frame", fieldPageName, "top");

                        final String xLeft = ViewStyler.firstNonEmpty(floatingXLeft, String.valueOf(0));
                        final String yTop = ViewStyler.firstNonEmpty(floatingYTop, String.valueOf(0));

                        // A floating sub frame is placed on top of this FrameLayout by left and
                        // top rather than in the current row.
                        addFloatingPage(subPage,
                                xLeft, yTop, realWidth, realHeight);
                    }
                    else groupLayout.addView(subPage);

                    if (inGroupNode)
                        subPage.setVisibility(GONE);
                    else
                    {
                        subPage.setVisibility(VISIBLE);
                        // A sub frame's predicted height counts only outside inline rows and only
                        // when this frame has no explicit height.
                        if (isFirst && baseHeight == 0)
                        {
                            predictedHeight += subPage.getPredictedHeight();
                        }
                    }


                } else
                {
                    // If the node is not a group page
                    View v = null;
                    try
                    {
                        // Failures in field view creation, native link errors included, are logged
                        // with the node and data object, and the field is skipped.
                        v = ViewFactory.createFieldView(getContext(), dataObject, fieldPageName);
                        XoneBaseActivity.setupFieldView(v, dataObject, fieldPageName);
                    } catch (Exception | UnsatisfiedLinkError ex)
                    {
                        XoneBaseActivity activity = getActivity();
                        if (activity == null)
                            ex.printStackTrace();
                        else activity.logError(ErrorFactory.fromNode(p, dataObject, ex));
                        v = null;
                    }

                    if (v != null)
                    {
                        // The tag is the bare field name, which refreshFrame and findViewById2 use
                        // to find the view again.
                        v.setTag(fieldPageName);

                        ViewGroup.LayoutParams slParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        groupLayout.addView(v, slParams);

                        if (!this.node.isHidden() && !inGroupNode)
                        {
                            // refresh the view and fill data
                            if (getVisibility() != VISIBLE)
                                setVisibility(VISIBLE);

                            ResultCallback callback = host == null ? null : host.getXoneActivity().getResultHandler();

                            // With a result handler and show-async true (the default), creation is
                            // handed off as a ViewCreateRequest instead of being done here.
                            if(callback != null && StringUtils.parseBoolean(dataObject.FieldPropertyValue(fieldPageName, "show-async"), true))
                            {
                                callback.onResult(new ViewCreateRequest(v, getContext(), getApp(), dataObject.FieldPropertyValue(fieldPageName, "group"),
                                        host, dataObject, p, true, true, false, false,
                                        realWidth, realHeight,
                                        screenWidth, screenHeight,
                                        scaleWidth, scaleHeight, layoutDepth,
                                        pendingBackgrounds));
                            } else
                            {
                                try
                                {
                                    final String pageNameField = p.getStyle().getName();
                                    int actualChildWidth, actualChildHeight;
                                    String floating = dataObject.FieldPropertyValue(pageNameField, "floating");
                                    boolean isFloating = StringUtils.parseBoolean(floating, false);
                                    // A floating field is sized against the screen, because it is
                                    // moved out of this frame. Other fields are sized against the
                                    // frame's real size.
                                    if (isFloating)
                                    {
                                        actualChildWidth = screenWidth;
                                        actualChildHeight = screenHeight;
                                    }
                                    else
                                    {
                                        actualChildWidth = realWidth;
                                        actualChildHeight = realHeight;
                                    }

                                    createChildView(p, actualChildWidth, actualChildHeight, v, pageNameField, isFloating);
                                } catch (Exception ex)
                                {
                                    XoneBaseActivity activity = getActivity();
                                    if (activity == null)
                                        ex.printStackTrace();
                                    else if(ex instanceof ErrorFactory)
                                        activity.logError(ex);
                                    else activity.logError(ErrorFactory.fromNode(p, dataObject, ex));

                                    // A field that failed to fill is removed from its row, so no
                                    // empty view remains.
                                    ViewParent viewParent = v.getParent();
                                    if (viewParent instanceof ViewGroup)
                                        ((ViewGroup) viewParent).removeView(v);
                                }
                            }
                        } else if (p.isHidden())
                        {
                            String pageNameField = p.getStyle().getName();
                            int actualChildWidth, actualChildHeight;
                            String floating = dataObject.FieldPropertyValue(pageNameField, "floating");
                            boolean isFloating = StringUtils.parseBoolean(floating, false);
                            if (isFloating)
                            {
                                actualChildWidth = screenWidth;
                                actualChildHeight = screenHeight;
                            }
                            else
                            {
                                actualChildWidth = realWidth;
                                actualChildHeight = realHeight;
                            }

                            createChildView(p, actualChildWidth, actualChildHeight, v, pageNameField, isFloating);

                            v.setVisibility(GONE);
                        }
                    }
                }

                // A non inline element closes the current horizontal layout
                if (!p.isInline())
                {
                    groupLayout = contentLayout;
                    isFirst = true;
                }
            }

            // The modal flag is read again once the children exist. Sibling disabling is posted
            // and runs after the current message. A hidden or modalActive frame re-enables the
            // views around it instead.
            modalProperty = dataObject.NodePropertyValue("frame", node.getStyle().getName(), "modal");
            this.modal = StringUtils.parseBoolean(modalProperty, false);
            // Apply the modal state once the layout has been posted
            if (hasModal())
            {
                final boolean modal = this.node.isHidden() || this.modalActive;
                post(() -> setModalLater(modal));
            }
        }

    }

    /**
     * Offsets this frame's existing margin params by a floating position plus the style margins.
     * Layout params must already be set, since they are cast to MarginLayoutParams. The offset is
     * computed in integer math: scaleWidth 150 gives 150/100/2 = 0, so left is added unchanged;
     * 250 gives 1, so left is reduced by 1.
     */
    public final void setFloatingMargins(FrameStyle fStyle, String xLeft, String yTop, int parentWidth, int parentHeight)
    {
        final Context context = getContext();
        final int nWidth = ((AppContext) context.getApplicationContext()).getVersionCode();
        final int nHeight = ((AppContext) context.getApplicationContext()).getStackSize();

        final int left = Utils.parseSizeScaled(context, xLeft, nWidth, parentWidth, screenWidth);
        final int top = Utils.parseSizeScaled(context, yTop, nHeight, parentHeight, screenHeight);

        final int leftMargin = Utils.scaleByPercent(Utils.parseSizeScaled(context, fStyle.lMargin, nWidth, parentWidth, screenWidth), scaleWidth);
        final int topMargin = Utils.scaleByPercent(Utils.parseSizeScaled(context, fStyle.tMargin, nHeight, parentHeight, screenHeight), scaleHeight);
        final int rightMargin = Utils.scaleByPercent(Utils.parseSizeScaled(context, fStyle.rMargin, nWidth, parentWidth, screenWidth), scaleWidth);
        final int bottomMargin = Utils.scaleByPercent(Utils.parseSizeScaled(context, fStyle.bMargin, nHeight, parentHeight, screenHeight), scaleHeight);

        ViewGroup.MarginLayoutParams currMargins = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        currMargins.setMargins(
                leftMargin + (int) ((float) left - scaleWidth / 100 / 2),
                topMargin + (int) ((float) top - scaleHeight / 100 / 2),
                rightMargin,
                bottomMargin
        );
    }

    /**
     * Gives the frame a minimum size from the display while a remote background loads. Width is
     * the CSS width against the display width minus 10 dp, or display width minus 50 if that is
     * negative. Height is the CSS height against display height minus the status bar. For example,
     * a negative height with width 1080 and dialogWidth 1030 gives 1080*240/1030 = 251.
     */
    public final void setMinimumSizeFromDisplay()
    {
        FrameStyle fStyle = getCssFrame();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics != null)
        {
            Activity act = getActivity();

            if (act != null)
            {
                int statusBarHeight = Utils.getStatusBarHeight(act.getWindow());
                int useableHeight = metrics.heightPixels - statusBarHeight;

                int dialogWidth = Utils.parseSizeWithPercent(fStyle.width, metrics.widthPixels - (int)Utils.dpToPxCtx(act, 10.0F));
                dialogWidth = dialogWidth < 0 ? (metrics.widthPixels - 50) : dialogWidth;

                int dialogHeight = Utils.parseSizeWithPercent(fStyle.height, useableHeight);
                dialogHeight = dialogHeight < 0 ? (dialogWidth > 0 ? metrics.widthPixels * 240 / dialogWidth : 0) : dialogHeight;

                this.setMinimumHeight(dialogHeight);
                this.setMinimumWidth(dialogWidth);
            }
        }
    }

    /**
     * Starts at the parent of the given view, so the view itself is never returned. The nearest
     * EditFramePage or PageGroupLayout ancestor wins, and null means the root was reached.
     */
    public final ViewGroup findParentFrame(ViewParent parent)
    {
        ViewParent nextParent = parent.getParent();

        if(nextParent instanceof EditFramePage)
            return (EditFramePage)nextParent;

        if(nextParent instanceof PageGroupLayout)
            return (PageGroupLayout)nextParent;

        if(nextParent == null)
            return null;

        return findParentFrame(nextParent);
    }

    /**
     * A horizontal scroller scrolls fully right and a vertical one fully down. Errors are logged
     * because this runs from a posted runnable.
     */
    public final void scrollToBottomNow()
    {
        try
        {
            ViewGroup vg = getScrollContainer();
            if(vg != null)
            {
                if(vg instanceof ObservableScrollView)
                    ((ObservableScrollView)vg).fullScroll(FOCUS_RIGHT);
                else if(vg instanceof LockableScrollView)
                    ((LockableScrollView)vg).fullScroll(View.FOCUS_DOWN);
            }
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    /**
     * The search starts at this view itself, then walks up through its parents.
     */
    public ViewGroup getParentGroup()
    {
        return findParentGroup(this);
    }

    public final void scrollToTopNow()
    {
        try
        {
            ViewGroup vg = getScrollContainer();
            if(vg != null)
            {
                if(vg instanceof ObservableScrollView)
                    ((ObservableScrollView)vg).fullScroll(FOCUS_LEFT);
                else if(vg instanceof LockableScrollView)
                    ((LockableScrollView)vg).fullScroll(View.FOCUS_UP);
            }
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    /**
     * Checks the given object itself before walking up. Returns null when no PageGroupLayout or
     * GroupFramePage is found.
     */
    public final ViewGroup findParentGroup(ViewParent parent)
    {
        if(parent == null)
            return null;

        if(parent instanceof PageGroupLayout)
            return (ViewGroup)parent;

        if(parent instanceof GroupFramePage)
            return (ViewGroup)parent;

        ViewParent nextParent = parent.getParent();
        return findParentGroup(nextParent);
    }

    /**
     * Builds FrameLayout params for a floating sub page. "100%" becomes "-1" (MATCH_PARENT), an
     * empty value becomes "-2" (WRAP_CONTENT), and any other value is used as written. Sizes are
     * zoom-scaled. Left and top get the same integer offset as setFloatingMargins.
     */
    public final FrameLayout.LayoutParams createLayoutParams(FrameStyle fStyle, int left, int top)
    {
        String defaultWidth = "100%".equals(fStyle.width) ? String.valueOf(-1) : ViewStyler.firstNonEmpty(fStyle.width, String.valueOf(-2));
        String defaultHeight = "100%".equals(fStyle.height) ? String.valueOf(-1) : ViewStyler.firstNonEmpty(fStyle.height, String.valueOf(-2));

        final Context context = getContext();
        final AppContext app = xoneApp.getInstance();
        final int nWidth = app.getVersionCode();
        final int nHeight = app.getStackSize();

        final int cssWidth = Utils.parseSizeScaled(context, defaultWidth, nWidth, parentWidth, screenWidth);
        final int cssHeight = Utils.parseSizeScaled(context, defaultHeight, nHeight, parentHeight, screenHeight);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Utils.scaleByPercent(cssWidth, scaleWidth), Utils.scaleByPercent(cssHeight, scaleHeight));

        int xMargin = resolveWidthPx(fStyle.lMargin, parentWidth);
        int leftCut = xMargin + (int) ((float) left - scaleWidth / 100 / 2);
        int yMargin = resolveHeightPx(fStyle.tMargin, parentHeight);
        int topCut = yMargin + (int) ((float) top - scaleHeight / 100 / 2);
        int rightMargin = resolveWidthPx(fStyle.rMargin, parentWidth);
        int bottomMargin = resolveHeightPx(fStyle.bMargin, parentHeight);

        layoutParams.setMargins(leftCut, topCut, rightMargin, bottomMargin);
        return layoutParams;
    }

    /**
     * The margin string is resolved with the getStackSize value as reference against the parent
     * and screen heights, then scaled by scaleHeight. resolveWidthPx mirrors it using the
     * getVersionCode value and scaleWidth.
     */
    public final int resolveHeightPx(String cssMargin, int parentHeight)
    {
        final Context context = getContext();
        final int cssYPixelSize = ((AppContext)context.getApplicationContext()).getStackSize();
        return Utils.scaleByPercent(Utils.parseSizeScaled(context, cssMargin, cssYPixelSize, parentHeight, screenHeight), scaleHeight);
    }

    public final int resolveWidthPx(String cssMargin, int parentWidth)
    {
        final Context context = getContext();
        final int cssXPixelSize = ((AppContext)context.getApplicationContext()).getVersionCode();
        return Utils.scaleByPercent(Utils.parseSizeScaled(context, cssMargin, cssXPixelSize, parentWidth, screenWidth), scaleWidth);
    }

    /**
     * getActivity throws UnsupportedOperationException when the context is neither an Activity nor
     * a ContextThemeWrapper, so logging depends on the view's context.
     */
    public void handleError(Throwable e)
    {
        final XoneBaseActivity activity = getActivity();
        activity.logError(e);
    }

    /**
     * Forwards scroll changes to onscroll scripts. It returns early without a handler or without a
     * child. dx and dy are the distance still left to the end. For a 2000 pixel child in an 800
     * pixel container scrolled to 300, dy is 900. Scripts run serially on the host's UI handler.
     */
    @Override
    public void onScrollChanged(ViewGroup v, int l, int t, int oldl, int oldt)
    {
        final String fullFrameTag = this.node.getStyle().getName();
        final List<ScriptSpec> eventCallback = dataObject.getEventCallback("onscroll", fullFrameTag);
        if (eventCallback == null)
            return;

        final int childCount = v.getChildCount();
        if (childCount == 0)
            return;

        final View view = v.getChildAt(0);
        final IXoneApp ownerApp = dataObject.getOwnerApp();
        final EventOnScroll e = new EventOnScroll(ownerApp, dataObject, fullFrameTag);
        e.dx = view.getWidth() - v.getWidth() - (v.getScrollX());
        e.dy = view.getHeight() - v.getHeight() - (v.getScrollY());
        e.width = view.getWidth();
        e.height = view.getHeight();
        e.scrollX = v.getScrollX();
        e.scrollY = v.getScrollY();

        final Object[] listArguments = {
                new EventArg("e", e)
        };

        final ActivityHost2 activity = host.getXoneActivity();
        //noinspection ConstantConditions
        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(host.getUiHandler())
                .setEventHolders(eventCallback)
                .setArguments(listArguments)
                .build().runSeriallyAsyncTask();
    }

    /**
     * Slide offsets are not forwarded to scripts; only settled states are, through onStateChanged.
     */
    @Override
    public void onSlide(View view, float slideOffset)
    {
    }

    public final boolean hasClickCallback()
    {
        if (dataObject == null)
            return false;

        if (node == null)
            return false;

        final String fullFrameTag = this.node.getStyle().getName();
        final List<ScriptSpec> eventCallback = dataObject.getEventCallback("onclick", fullFrameTag);
        return (eventCallback != null);
    }

    /**
     * Settled states are mapped to a name by getBottomSheetStateName and passed to
     * onbottomsheetstatechanged scripts through the activity's handler.
     */
    @Override
    public void onStateChanged(View view, int state)
    {
        // Intermediate states are not reported
        if (state == BottomSheetBehavior.STATE_DRAGGING || state == BottomSheetBehavior.STATE_SETTLING)
            return;

        final String fullFrameTag = this.node.getStyle().getName();
        final List<ScriptSpec> eventCallback = dataObject.getEventCallback("onbottomsheetstatechanged", fullFrameTag);
        if (eventCallback == null)
            return;

        final String stateName = XoneBaseActivity.getBottomSheetStateName(state);
        final IXoneApp ownerApp = dataObject.getOwnerApp();
        final EventOnBottomSheetStateChanged event = new EventOnBottomSheetStateChanged(ownerApp, dataObject, fullFrameTag, stateName);
        final ActivityHost2 activity = getActivity();
        final Object[] listArguments = {new EventArg("e", event)};
        //noinspection ConstantConditions
        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(eventCallback)
                .setArguments(listArguments)
                .build().runSeriallyAsyncTask();
    }

    /**
     * Either an onlongclick or an onlongpress script counts, with onlongclick checked first.
     */
    public final boolean hasLongClickCallback()
    {
        if (dataObject == null)
            return false;

        if (node == null)
            return false;

        final String fullFrameTag = this.node.getStyle().getName();
        boolean result = (dataObject.getEventCallback("onlongclick", fullFrameTag) != null);

        if(!result)
            result = (dataObject.getEventCallback("onlongpress", fullFrameTag) != null);

        return result;
    }

    /**
     * Sets every field the other methods rely on. It tags the view with the frame prefix plus
     * name, builds cssFrame and the background, computes and zoom-scales the real size, sets
     * layout params, minimum size and baseHeight, binds frame events and click listeners, and
     * stores the collection index. It does not create children; buildLayout must follow. Any
     * exception is rethrown wrapped with the node and data object.
     */
    public void initialize(PageSource node, WebViewHost host, IXoneObject dataObject,
                           boolean inGroupNode, int parentWidth, int parentHeight,
                           int screenWidth, int screenHeight, int depth, int zoom, int zoomOffset)
    {
        final AppContext app = getApp();
        // Each call assigns a new id taken from the app.
        final int nId = app.getId();
        this.setId(nId);
        this.dataObject = dataObject;
        this.modalActive = inGroupNode;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.scaleWidth = zoom;
        this.scaleHeight = zoomOffset;
        this.node = node;
        this.host = host;
        this.lastClickTime = -1;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        this.pendingBackgrounds = null;
        this.layoutDepth = depth;

        try
        {
            final String fullFrameTag = node.getStyle().getName();
            final String fullTag = frameDivisor + fullFrameTag;
            this.setTag(fullTag);
            this.setBackgroundColor(Color.TRANSPARENT);
            this.cssFrame = new FrameStyle(dataObject, fullFrameTag, 1);

            if (node.isGroup())
            {
                getGroupNodeValues();
            }

            final boolean groupNode = node.isHidden();
            zoomAllowed = StringUtils.parseBoolean(dataObject.NodePropertyValue("frame", fullFrameTag, "zoom-allowed"), false);
            applyBackground(groupNode);

            final AppContext appContext = getApp();
            if (node.isGroup())
            {
                this.realWidth = parentWidth;
                if (isInHyperActivity() && isRootFrame())
                    this.realHeight = parentHeight - ((EditViewHyper) getActivity()).getTabHeight();
                else
                    this.realHeight = parentHeight;
            } else
            {
                final int nWidth = appContext.getVersionCode();
                final int nHeight = appContext.getStackSize();
                // An empty width or height falls back to "-2". A non-empty value is passed to
                // parseSizeScaled as written.
                final String defaultWidth = ViewStyler.firstNonEmpty(this.cssFrame.width, String.valueOf("100%".equals(this.cssFrame.width)
                        ? -1 : -2));
                final String defaultHeight = ViewStyler.firstNonEmpty(this.cssFrame.height, String.valueOf("100%".equals(this.cssFrame.height)
                        ? -1 : -2));

                this.realWidth = Utils.parseSizeScaled(getContext(), defaultWidth, nWidth, parentWidth, screenWidth);
                this.realHeight = Utils.parseSizeScaled(getContext(), defaultHeight, nHeight, parentHeight, screenHeight);
            }
            this.realWidth = Utils.scaleByPercent(this.realWidth, zoom);
            this.realHeight = Utils.scaleByPercent(this.realHeight, zoomOffset);

            if (getBackground() instanceof BitmapDrawable && this.pendingBackgrounds != null)
            {
                final String appPath = appContext.getLanguage();
                final String imageBk = this.cssFrame.imageBk;
                this.pendingBackgrounds.add(new ViewInfo(this, fullFrameTag,
                        appPath, imageBk, Utils.scaleByPercent(this.realWidth, zoom), Utils.scaleByPercent(this.realHeight, zoomOffset)));
            }

            final ViewGroup.MarginLayoutParams frameLayoutParams = getFrameLayoutParams();
            setLayoutParams(frameLayoutParams);
            applyMinSize(this.cssFrame);

            // For example, WRAP_CONTENT (-2) gives a baseHeight of 0 and an explicit 300 gives
            // 300.
            this.baseHeight = Math.max(frameLayoutParams.height, 0);

            EventBinder.bindEvents(appContext, dataObject, dataObject.getOwnerCollection(),
                    "frame", fullFrameTag);

            if(hasClickCallback())
            {
                this.setOnClickListener(this);
            }

            // A long-click script also installs this view as the click listener, making the frame
            // clickable. onClick then does nothing unless an onclick script exists.
            if(hasLongClickCallback())
            {
                this.setOnClickListener(this);
                this.setOnLongClickListener(this);
            }

            final IXoneCollection xoneCollection = dataObject.getOwnerCollection();
            if (xoneCollection != null)
            {
                this.setObjectId(xoneCollection.ObjectIndex(dataObject));
            }
        } catch (Exception ex)
        {
            throw ErrorFactory.fromNode(node, dataObject, ex);
        }
    }

    public boolean isDragArea()
    {
        return dragArea;
    }

    public final boolean isInHyperActivity()
    {
        Context context = getContextSafe();
        return context instanceof EditViewHyper;
    }

    /**
     * Unwraps at most one ContextThemeWrapper level. Any other context throws instead of returning
     * null. The cast to T is unchecked.
     */
    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getActivity()
    {
        Context context = getContext();
        if (context instanceof Activity)
            return (T) context;
        if (context instanceof ContextThemeWrapper)
            return (T) ((ContextThemeWrapper) context).getBaseContext();
        throw new UnsupportedOperationException("Cannot get base activity");
    }

    public boolean getBlendColor()
    {
        return blendBgColor;
    }

    @Override
    public BottomSheetCallbackAdapter getBottomSheetCallback()
    {
        if(bottomSheetCallback == null)
        {
            bottomSheetCallback = new BottomSheetCallbackAdapter(this);
        }
        return bottomSheetCallback;
    }

    /**
     * Same unwrapping as getActivity, but returns null instead of throwing.
     */
    public Context getContextSafe()
    {
        Context context = getContext();
        if (context instanceof Activity)
            return context;
        if (context instanceof ContextThemeWrapper)
            return ((ContextThemeWrapper) context).getBaseContext();
        return null;
    }

    public FrameStyle getCssFrame()
    {
        return cssFrame;
    }

    public IXoneCollection getDataCollection()
    {
        final IXoneObject dataObject = getDataObject();
        if (dataObject == null)
            return null;

        return dataObject.getOwnerCollection();
    }

    @Override
    public IXoneObject getDataObject()
    {
        return dataObject;
    }

    public String getDropTarget()
    {
        return dropTarget;
    }

    @Override
    public String getName()
    {
        return node.getStyle().getName();
    }

    @Override
    public Object getObjectId()
    {
        return objectId;
    }

    public OnClickListener getOnClickListener()
    {
        return clickListener;
    }

    public int getPredictedHeight()
    {
        return predictedHeight;
    }

    public int getRealHeight()
    {
        return realHeight;
    }

    public int getRealWidth()
    {
        return realWidth;
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public ViewGroup getScrollContainer()
    {
        return scrollContainer;
    }

    /**
     * The starting view itself is tested before its parents, and reaching a null parent ends the
     * search with false.
     */
    public final boolean isInsideCollectionLayout(ViewParent child)
    {
        if (child == null)
            return false;

        if (child instanceof GroupFramePage)
            return true;

        return isInsideCollectionLayout(child.getParent());
    }

    public final boolean hasModal()
    {
        if (TextUtils.isEmpty(modalProperty))
            return false;

        return isModal();
    }

    /**
     * Blocks the calling thread until isVisibleNow has run through TaskExecutors.callAndWait, so
     * scripts on another thread read visibility on the UI side.
     */
    @ScriptAllowed
    @Keep
    public boolean isVisible()
    {
        return (Boolean) TaskExecutors.callAndWait(this::isVisibleNow);
    }

    /**
     * Frame tags are tried before field tags, so a frame wins over a field of the same name.
     */
    @Override
    public View findViewById2(String name)
    {
        View v = findViewWithTag(frameDivisor + name);

        if (v != null)
            return v;

        return findViewWithTag(name);
    }

    public final boolean isModal()
    {
        return modal;
    }

    public final boolean isRootFrame()
    {
        return !isInsideCollectionLayout(this);
    }

    /**
     * Only ACTION_DOWN events are tested. Touch coordinates are used as bitmap pixel coordinates
     * without scaling, and border pixels are excluded. For a 100x100 mask, x and y must be
     * strictly between 0 and 99. A pixel with alpha 0 counts as transparent.
     */
    public boolean isTransparentTouch(MotionEvent e)
    {
        if (!ignoreTouchOnTransparentArea || bitmapMask == null)
            return false;

        // Allow only MotionEvent.ACTION_DOWN
        if (e.getAction() != MotionEvent.ACTION_DOWN)
            return false;

        final float x = e.getX();
        final float y = e.getY();

        if (x > 0 && x < (bitmapMask.getWidth() - 1) && y > 0 && y < (bitmapMask.getHeight() - 1))
        {
            final int pixel = this.bitmapMask.getPixel((int) x, (int) y);

            return Color.alpha(pixel) == 0;
        }

        return false;
    }

    /**
     * Gets a value indicating if the string is an Http(s) URL
     *
     * @param path The path to validate
     * @return true if is a Http(s) URL
     */
    public final boolean isHttpUrl(String path)
    {
        if(TextUtils.isEmpty(path))
            return false;

        try
        {
            // Any protocol starting with "http" matches, so both http and https URLs return true.
            return new URL(path).getProtocol().startsWith("http");
        }
        catch (MalformedURLException ex)
        {
            return false;
        }
    }

    /**
     * Runs on the serial executor started by applyBackground. The returned Void is always null.
     */
    public final Void loadBackgroundAsync(int[] colors, int foreColor)
    {
        return loadBackgroundFileAsync(colors, foreColor);
    }

    /**
     * Runs onclick scripts serially on the activity's handler, passing an EventOnClick built from
     * the last down event.
     */
    @Override
    public void onClick(View v)
    {
        if (dataObject == null)
            return;

        if (node == null)
            return;

        final String fullFrameTag = this.node.getStyle().getName();
        final List<ScriptSpec> eventCallback = dataObject.getEventCallback("onclick", fullFrameTag);
        if (eventCallback == null)
            return;

        final IXoneApp ownerApp = dataObject.getOwnerApp();
        final EventOnClick eventOnClick = new EventOnClick(ownerApp, dataObject, fullFrameTag, lastTouchEvent);

        final Object[] listArguments = {new EventArg("e", eventOnClick)};
        final ActivityHost2 activity = getActivity();
        //noinspection ConstantConditions
        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(eventCallback)
                .setArguments(listArguments)
                .build().runSeriallyAsyncTask();
    }

    /**
     * Returns true, consuming the long press, only when an onlongclick or onlongpress script was
     * started.
     */
    @Override
    public boolean onLongClick(View v)
    {
        if (dataObject == null)
            return false;

        if (node == null)
            return false;

        final String fullFrameTag = this.node.getStyle().getName();
        List<ScriptSpec> eventCallback = dataObject.getEventCallback("onlongclick", fullFrameTag);
        if (eventCallback == null)
            eventCallback = dataObject.getEventCallback("onlongpress", fullFrameTag);

        if (eventCallback == null)
            return false;

        final IXoneApp ownerApp = dataObject.getOwnerApp();
        final EventOnClick eventOnClick = new EventOnClick(ownerApp, dataObject, fullFrameTag, lastTouchEvent);

        final Object[] listArguments = {new EventArg("e", eventOnClick)};
        final ActivityHost2 activity = getActivity();
        //noinspection ConstantConditions
        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(eventCallback)
                .setArguments(listArguments)
                .build().runSeriallyAsyncTask();

        return true;
    }

    /**
     * On ACTION_DOWN the event is copied with obtain, because the framework reuses the original. A
     * drag may start, after which this view is hidden with GONE while the shadow moves. With
     * zoomAllowed, two downs less than 250 ms apart open the frame through the host. The super
     * call always runs, so click handling continues.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        try
        {
            final int action = e.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                lastTouchEvent = MotionEvent.obtain(e);

                if (dragEnabled)
                {
                    final ClipData data = ClipData.newPlainText(dropTarget, String.valueOf(getTag()));
                    final DragShadowBuilder shadow = new View.DragShadowBuilder(this);
                    final int flags;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dragOpaque)
                        flags = View.DRAG_FLAG_OPAQUE;
                    else
                        flags = 0;

                    startDrag(data, shadow, this, flags);

                    this.setVisibility(View.GONE);
                }

                if (zoomAllowed)
                {
                    final long now = System.currentTimeMillis();
                    if (now - lastClickTime < 250)
                    {
                        lastClickTime = -1;

                        if (host != null)
                            host.openUrl(getContext(), this, this.node.getStyle().getName());
                    } else
                        lastClickTime = now;
                }
            }
        } catch (Exception ex)
        {
            handleError(ex);
        }

        return super.onTouchEvent(e);
    }

    /**
     * Inverts the flag: a hidden or modalActive frame re-enables the views around it, and a
     * visible one disables them.
     */
    public final void setModalLater(boolean modal)
    {
        setModalDelayed(!modal);
    }

    public final Boolean isVisibleNow()
    {
        return getVisibility() == View.VISIBLE;
    }

    public final void applyBackgroundSafe(String filePath, int[] colors, int foreColor)
    {
        try
        {
            loadBackgroundDrawable(filePath, colors, foreColor);
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    /**
     * Takes exactly one argument, with null read as "0". A horizontal scroller resolves it against
     * the real width and scrolls sideways; a vertical one resolves it against the real height and
     * scrolls down. Without a scroll container nothing happens.
     */
    @ScriptAllowed
    @Keep
    public void scrollBy(@SuppressWarnings("unused") Object... args)
    {
        Utils.checkArgsPresent("ScrollBy", args);
        Utils.checkArgCount("ScrollBy", args, 1);

        final String value = StringUtils.asStringOrDefault(args[0], "0");

        if (scrollContainer != null)
        {
            final Context context = getContext();
            final int width = ((AppContext)context.getApplicationContext()).getVersionCode();
            final int height = ((AppContext)context.getApplicationContext()).getStackSize();
            if (scrollContainer instanceof ObservableScrollView)
            {
                final int pixels = Utils.parseSizeScaled(context, value, width, realWidth, screenWidth);
                ((ObservableScrollView) scrollContainer).smoothScrollBy(pixels, 0);
            }
            else if (scrollContainer instanceof LockableScrollView)
            {
                final int pixels = Utils.parseSizeScaled(context, value, height, realHeight, screenHeight);
                ((LockableScrollView) scrollContainer).smoothScrollBy(0, pixels);
            }
        }
    }

    /**
     * Posted so the scroll runs on the UI thread after pending layout messages. Arguments are
     * ignored.
     */
    @ScriptAllowed
    @Keep
    public void scrollToBottom(@SuppressWarnings("unused") Object... args)
    {
        if (scrollContainer == null)
            return;

        post(this::scrollToBottomNow);
    }

    @ScriptAllowed
    @Keep
    public void scrollToTop(@SuppressWarnings("unused") Object... args)
    {
        if (scrollContainer == null)
            return;

        post(this::scrollToTopNow);
    }

    /**
     * Calls in this class that pass a single Drawable resolve to View.setBackground(Drawable),
     * because Java prefers that non-varargs match over this varargs overload.
     */
    @ScriptAllowed
    @Keep
    public void setBackground(Object... args)
    {
        Utils.checkArgsPresent("SetBackground", args);
        Utils.checkArgCount("SetBackground", args, 1);

        String value = StringUtils.asString(args[0]);
        // A value that converts to a non-zero integer becomes bgColor and clears the image. Any
        // other value, 0 included, becomes the image path and clears bgColor.
        final int isText = ValueConverter.toIntOr(value, 0);

        if (cssFrame == null)
            return;

        if (isText != 0)
        {
            cssFrame.bgColor = value;
            cssFrame.imageBk = null;
        } else
        {
            cssFrame.bgColor = null;
            cssFrame.imageBk = value;
        }

        boolean inGroupNode = node.isHidden();
        // Off the UI thread, the background is applied later through a posted runnable that logs
        // any errors.
        if(Utils.isMainThread())
            applyBackground(inGroupNode);
        else
            post(() -> applyBackgroundLater(inGroupNode));
    }

    public final void applyBackgroundLater(boolean inGroupNode)
    {
        try
        {
            applyBackground(inGroupNode);
        }
        catch (Exception ex)
        {
            handleError(ex);
        }
    }

    public void setBitmapMask(Bitmap bitmapMask)
    {
        this.bitmapMask = bitmapMask;
    }

    /**
     * Stops the parent from intercepting touches, then enables or disables every view in the
     * nearest parent frame except this frame and its subtree. Nothing happens before buildLayout
     * creates the content layout.
     */
    public void setModalView(boolean disableAll)
    {
        if (contentLayout != null)
        {
            getParent().requestDisallowInterceptTouchEvent(true);

            contentLayout.setEnabled(true);

            ViewGroup parentFrame = findParentFrame(this);
            if (parentFrame != null)
            {
                setChildrenEnabled(this, parentFrame, !disableAll);
            }
        }
    }

    public void setObjectId(Object objectId)
    {
        this.objectId = objectId;
    }

    /**
     * View has no public getter for its click listener, so a copy is kept for getOnClickListener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        super.setOnClickListener(listener);
        this.clickListener = listener;
    }

    /**
     * An empty or null argument is ignored. A value parsed as false hides the frame with GONE, not
     * INVISIBLE. Off the UI thread the change is posted.
     */
    @ScriptAllowed
    @Keep
    public void setVisible(Object... args)
    {
        Utils.checkArgsPresent("SetVisible", args);
        Utils.checkArgCount("SetVisible", args, 1);

        String visible = StringUtils.asStringOrDefault(args[0], null);
        if (TextUtils.isEmpty(visible))
            return;

        final int visibility = StringUtils.parseBoolean(visible, true) ? View.VISIBLE : View.GONE;
        if(Utils.isMainThread())
            setVisibility(visibility);
        else
            post(() -> setVisibilityNow(visibility));
    }

    @Override
    @ScriptAllowed
    @Keep
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("XOne frame view object.");

        final IXoneObject dataObject = getDataObject();
        if (dataObject != null)
        {
            builder.append("\nData object: ").append(dataObject);
        }

        final IXoneCollection dataCollection = getDataCollection();
        if (dataCollection != null)
        {
            builder.append("\nData collection: ").append(dataCollection);
        }

        return builder.toString();
    }

    public final void setVisibilityNow(int visibility)
    {
        setVisibility(visibility);
    }

    /**
     * Loads the image file scaled to the CSS size against the activity's maximum screen size, with
     * width falling back to the maximum when negative. A bitmap result becomes the background and
     * also the touch mask. Other drawables only become the background.
     */
    public final void loadBackgroundDrawable(String filePath, int[] colors, int foreColor)
    {
        final XoneBaseActivity activity = getActivity();
        if(activity != null)
        {
            final FrameStyle nCssFrame = getCssFrame();
            final int maxW = activity.getMaxScreenWidth();
            final int maxH = activity.getMaxScreenHeight();
            int width = Utils.parseSizeWithPercent(nCssFrame.width, maxW);
            if(width < 0)
                width = maxW;

            final int height = Utils.parseSizeWithPercent(nCssFrame.height, maxH);
            final AppContext appInstance = getApp();
            Drawable drawable = appInstance.loadIcon(activity, filePath, Drawables.DEFAULT_IMAGE, width, height);
            if(drawable != null)
            {
                if(drawable instanceof BitmapDrawable)
                {
                    final BitmapDrawable bitmapDraw = (BitmapDrawable)drawable;

                    // Just blend the bgcolor and image.
                    Bitmap mutableBitmap;
                    // Blending copies the bitmap into a mutable ARGB_8888 one, recycles the
                    // source, and redraws it through a LightingColorFilter that multiplies by
                    // bgColor. bgColor must then be a string Color.parseColor accepts.
                    if(getBlendColor())
                    {
                        final Bitmap sourceBitmap = bitmapDraw.getBitmap();
                        mutableBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        sourceBitmap.recycle();

                        Canvas canvas = new Canvas(mutableBitmap);
                        Paint paint = new Paint();

                        paint.setColor(Color.parseColor(nCssFrame.bgColor));

                        LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor(nCssFrame.bgColor),  1);
                        paint.setColorFilter(colorFilter);

                        canvas.drawBitmap(mutableBitmap, 0f, 0f, paint);

                        drawable = new BitmapDrawable(mutableBitmap);
                        drawable = XoneBaseActivity.createBackgroundDrawable(this, nCssFrame, colors, foreColor, false, drawable);
                    }
                    else
                    {
                        drawable = XoneBaseActivity.createBackgroundDrawable(this, nCssFrame, colors, foreColor, false, drawable);
                        mutableBitmap = bitmapDraw.getBitmap();
                    }

                    this.setBackground(drawable);

                    this.setBitmapMask(mutableBitmap);
                }
                else this.setBackground(drawable);
            }
        }
    }

    /**
     * Runs off the UI thread. The background is then applied through a posted runnable, and
     * download errors are logged.
     */
    public final Void loadBackgroundFileAsync(int[] colors, int foreColor)
    {
        try
        {
            final String filePath = downloadBackgroundFile();
            post(() -> applyBackgroundSafe(filePath, colors, foreColor));
        }
        catch (Exception ex)
        {
            handleError(ex);
        }

        return null;
    }

    /**
     * Resolves the background image file, downloading it when needed
     * @return The absolute image file path
     */
    public final String downloadBackgroundFile() throws IOException
    {
        final String uri = cssFrame.imageBk;

        // Renames the executor thread currently running this task.
        Thread.currentThread().setName("EditFramePageBackgroundLoadTask");

        final AppContext appInstance = xoneApp.getInstance();
        String fileName = resolveBackgroundPath(cssFrame);

        String cache_directory = "cache/media";
        try
        {
            // An http(s) image is stored under cache/media plus the URL's file part. For example,
            // a file part of /a/b.png?x=1 becomes cache/media/a/b.png?x=1, which is then resolved
            // to a local path.
            URL url = new URL(uri);
            String protocol = url.getProtocol();
            if (protocol.startsWith("http"))
            {
                StringBuilder directory = new StringBuilder();

                if (!TextUtils.isEmpty(cache_directory))
                {
                    directory.append("/").append(cache_directory);
                }

                directory.append(url.getFile());

                fileName = Utils.resolveFilesPath(appInstance.getVersionName(), appInstance.getLanguage(), StringUtils.removePrefix(directory.toString(), "/"), false);

                if (!TextUtils.isEmpty(fileName))
                {
                    File file = new File(fileName);
                    try
                    {
                        URL aUrl = file.toURL();
                        final String file2 = aUrl.getFile();
                        final String path = aUrl.getPath();
                        // When the file URL's path and file part differ because a query is
                        // present, the name is cut down by resolveImageUrl to end at the image
                        // extension.
                        if (!TextUtils.equals(file2, path))
                            fileName = resolveImageUrl(aUrl);
                    } catch (MalformedURLException e)
                    {
                        fileName = null;
                    }
                }

                if (TextUtils.isEmpty(fileName))
                {
                    throw new NullPointerException("Empty image path");
                }

                File localFile = new File(fileName);
                // A missing file is downloaded. An empty file is deleted and downloaded again, and
                // an existing non-empty file is reused as a cache.
                if(!localFile.exists())
                {
                    Utils.downloadFromUrl(url, fileName);
                }
                else if(localFile.length() == 0)
                {
                    if(!localFile.delete())
                        throw new IOException("Cannot delete file "+localFile.getAbsolutePath());

                    // Try again
                    Utils.downloadFromUrl(url, fileName);
                }

                return fileName;
            }
        } catch (MalformedURLException e)
        {
            // Not a URL, the local file path is used
        }

        // A local path that does not exist is fetched from the app's download base URL. Without an
        // owner app, the path is returned as is.
        if(!new File(fileName).exists())
        {
            final IXoneApp ownerApp = appInstance.getXoneApp();
            if(ownerApp != null)
            {
                final String downloadBaseUrl = ownerApp.getDownloadFileURL();
                if(TextUtils.isEmpty(downloadBaseUrl))
                    throw new IllegalArgumentException("No download URL defined.");

                Utils.downloadFileFromString(downloadBaseUrl, fileName);
                return fileName;
            }
        }

        return fileName;
    }
}
