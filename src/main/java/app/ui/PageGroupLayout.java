/*
 * Lays out one page group in a CoordinatorLayout: a content pager fills the group, positioned
 * frame pages sit above it, and one modal frame with a close button can cover everything.
 * setupPager must run first: it stores the data object, page tree, base size and offsets that
 * later methods read, and creates or reuses the pager. showPages then initializes the pager and
 * adds the frames. refreshPages updates only what a set of page ids names, trying frames, then
 * tagged child views, before falling back to the pager and the modal. Sizes are parsed from node
 * properties and frame styles, then scaled by percentages.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;

import com.pelvera.android.framework.Colors;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.Floatable;
import app.core.WebViewHost;

import app.style.FrameStyle;
import app.style.ViewStyler;

import errors.ErrorFactory;

import app.page.PageSource;
import app.layout.ViewLayout;

public class PageGroupLayout extends CoordinatorLayout implements View.OnClickListener
{
    public IXoneObject xoneObject;

    /**
     * Horizontal offset passed to every size parse and on to the pager and frame pages; set by
     * setupPager.
     */
    public int offsetX;

    public int offsetY;

    public Handler handler;
    public int baseWidth;
    public int baseHeight;
    public XOneContentPager groupPager;
    public String groupId;
    public PageSource pageTree;
    /**
     * Non-null only while a modal is shown; showModalFrame returns early while it is set, and the
     * close button clears it.
     */
    public FrameLayout modalFrame;

    /**
     * Set by showPages once the pager and frames are in place; nothing here resets it.
     */
    public boolean rendered;

    private ActivityHost2 getActivity()
    {
        // A plain cast, so a context that is not an ActivityHost2 throws ClassCastException here.
        return (ActivityHost2)this.getContext();
    }

    private AppContext getApp()
    {
        return xoneApp.getInstance();
    }

    public PageGroupLayout(Context context)
    {
        super(context);
    }

    public final void layoutPageFrame(EditFramePage target, String idFrame, PageSource framePage, int widthPercent, int heightPercent)
    {
        // Frame position comes from the data object's frame node properties; the "0" fallback
        // below places a frame with no left or top at the group's origin.
        String left = this.xoneObject.NodePropertyValue("frame", idFrame, "left");
        String top = this.xoneObject.NodePropertyValue("frame", idFrame, "top");

        left = ViewStyler.firstNonEmpty(left, "0");
        top = ViewStyler.firstNonEmpty(top, "0");

        // This layout's own requested size is the bound that left and top are parsed against, so
        // it needs layout params before this runs, which addFramePages makes sure of.
        ViewGroup.LayoutParams lp = getLayoutParams();
        addFrameView(target, target.getCssFrame(), idFrame, left, top, lp.width, lp.height, widthPercent, heightPercent);

        // Hidden frames are still added to the layout, only as GONE, so they take no space.
        target.setVisibility(framePage.isHidden() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean canScrollHorizontally(int direction)
    {
        // Reports no horizontal scrolling in either direction, whatever the content.
        return false;
    }

    public final void addFramePages(int widthPercent, int heightPercent)
    {
        ViewGroup.LayoutParams frameLayoutParams;
        for (final PageSource framePage : this.pageTree.getFrames().values())
        {
            // Only entries that report isFrame become views; other entries in the frames map are
            // skipped.
            if (!framePage.isFrame())
            {
                continue;
            }

            frameLayoutParams = getLayoutParams();
            // With no layout params yet, WRAP_CONTENT params are installed so the width and height
            // read below are -2 each rather than a null dereference.
            if (frameLayoutParams == null)
            {
                frameLayoutParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                );
                setLayoutParams(frameLayoutParams);
            }

            EditFramePage target = new EditFramePage(getContext());
            target.initialize(framePage, groupPager, xoneObject, pageTree.isHidden(), frameLayoutParams.width, frameLayoutParams.height, offsetX, offsetY, 1, widthPercent, heightPercent);
            // buildLayout runs before layoutPageFrame, so the frame already has its content when
            // it is added and positioned.
            target.buildLayout();
            this.layoutPageFrame(target, framePage.getNode().getId(), framePage, widthPercent, heightPercent);
        }
    }

    public final void addFrameView(View view, FrameStyle cssFrame, String idFrame, String left, String top, int maxWidth, int maxHeight, int widthPercent, int heightPercent)
    {
        CoordinatorLayout.LayoutParams lp;
        final AppContext app = getApp();
        final Context context = getContext();
        // The app's getVersionCode and getStackSize values are the screen bounds used for every
        // size parse in this class.
        final int maxScreenWidth = app.getVersionCode();
        final int maxScreenHeight = app.getStackSize();

        // The left and top strings become pixels against those bounds and this group's size,
        // shifted by the offsets, and buildFrameParams turns them into margins.
        lp = buildFrameParams(
                cssFrame,
                Utils.parseSizeScaled(context, left, maxScreenWidth, maxWidth, offsetX),
                Utils.parseSizeScaled(context, top, maxScreenHeight, maxHeight, offsetY),
                widthPercent,
                heightPercent
        );
        EditFramePage.applyBehavior(lp, view, this.xoneObject, idFrame, offsetY, offsetY);
        // START|TOP makes those margins act as an offset from the top-start corner.
        lp.gravity = Gravity.START | Gravity.TOP;
        final int zOrder = cssFrame.zOrder;
        // zOrder picks the child index: with 5 children, zOrder 2 inserts at index 2, below later
        // children, while -1 or 7 appends the view on top.
        if ((zOrder >= 0) && (zOrder < getChildCount()))
        {
            addView(view, zOrder, lp);
        }
        else
        {
            addView(view, lp);
        }
    }

    public final void addCornerButton(ViewGroup parent, int viewId, int resourceId)
    {
        // 60dp in pixels is the side of the square button.
        int defaultSize = Utils.scaleByPercent(
                (int)Utils.dpToPxCtx(this.getContext(), 60),
                100);

        final ViewGroup.LayoutParams lp;
        // An existing button with this id anywhere in this layout's tree is reused, so repeated
        // calls do not stack buttons; only a new one gets background, id, gravity and margins.
        ImageButton result = findViewById(viewId);
        if (result == null)
        {
            result = new ImageButton(this.getContext());
            result.setBackgroundResource(resourceId);
            result.setId(viewId);

            // END|TOP pins a new button to its parent's top-end corner, with a 5dp margin on every
            // side.
            lp = new CoordinatorLayout.LayoutParams(defaultSize, defaultSize);
            ((CoordinatorLayout.LayoutParams)lp).gravity =
                    GravityCompat.END | Gravity.TOP;

            int margin = Utils.scaleByPercent(
                    (int)Utils.dpToPxCtx(this.getContext(), 5),
                    100);

            ((CoordinatorLayout.LayoutParams)lp).setMargins(margin, margin, margin, margin);
            parent.addView(result, lp);
        }

        // These steps run for new and reused buttons alike, so a hidden button becomes visible
        // again and its clicks reach onClick here.
        result.setMinimumWidth(defaultSize);
        result.setMinimumHeight(defaultSize);
        result.setOnClickListener(PageGroupLayout.this);
        result.setVisibility(VISIBLE);
    }

    public final void addCloseButtonContainer(FrameLayout frame)
    {
        // The id lookup covers this layout's whole subtree, including a modal frame that has been
        // added to it.
        LinearLayout container = findViewById(ViewIds.closeButtonContainer);
        if (container != null)
        {
            // El boton ya existe
            return;
        }

        int margin;
        container = new LinearLayout(this.getContext());
        container.setId(ViewIds.closeButtonContainer);

        ViewGroup.LayoutParams lp;
        // The container wraps its button and sits at the frame's top-end corner, 5dp in from each
        // edge.
        lp = new CoordinatorLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((CoordinatorLayout.LayoutParams)lp).gravity =
                GravityCompat.END | Gravity.TOP;

        margin = (int)Utils.dpToPxCtx(this.getContext(), 5);
        ((CoordinatorLayout.LayoutParams)lp).setMargins(margin, margin, margin, margin);

        frame.addView(container, lp);

        // The button goes inside the container, so its own END|TOP gravity applies within that
        // wrapper.
        addCornerButton(container, ViewIds.closeButton,
                Drawables.closeButton
        );
    }

    public String getGroup()
    {
        return groupId;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public XOneContentPager getPagesView()
    {
        return groupPager;
    }


    public void showPages(int widthPercent, int heightPercent, int maxResWidth, int maxResHeight)
    {
        // The context must be an XoneBaseActivity as well as an ActivityHost2, or one of the two
        // casts throws.
        final XoneBaseActivity activity = (XoneBaseActivity)getActivity();

        // -1 asks for a derived percentage: baseWidth minus the activity's getVisibleCount(), e.g.
        // 100 - 10 = 90; height does the same with getLayoutMode().
        if (widthPercent == -1)
        {
            widthPercent = baseWidth - activity.getVisibleCount();
        }

        if (heightPercent == -1)
        {
            heightPercent = baseHeight - activity.getLayoutMode();
        }

        // The pager created in setupPager is initialized with the group node id and the resolved
        // percentages, so setupPager must have run first.
        groupPager.initialize(
                handler,
                this.pageTree.getNode().getId(),
                pageTree,
                xoneObject,
                0,
                widthPercent,
                heightPercent,
                false,
                maxResWidth,
                maxResHeight
        );

        // Frames are added after the pager, which is already a child, so they draw above it.
        addFramePages(maxResWidth, maxResHeight);

        this.rendered = true;
    }

    /**
     * A null or empty filter matches every page. Otherwise a page matches if its own node id is in
     * the set or, recursively, if any child page matches: with filter {"b"}, page "a" holding
     * child "b" matches, while a childless page with another id does not.
     */
    public final boolean hasMatchingPage(PageSource page, Set<String> validPages)
    {
        boolean result = true;
        if ((validPages != null) && (!validPages.isEmpty()))
        {
            if (!validPages.contains(page.getNode().getId()))
            {
                result = false;
                for (PageSource framePage : page.values())
                {
                    if (hasMatchingPage(framePage, validPages))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Walks up from the child, never testing the child itself, and returns the first ancestor that
     * is a WebViewHost; a null child, the end of the chain or a parent that is not a View yields
     * null.
     */
    public final ViewGroup findContainerParent(final View child)
    {
        if (child == null)
        {
            return null;
        }
        else if (child.getParent() == null)
        {
            return null;
        }

        return (child.getParent() instanceof WebViewHost)
                ? (ViewGroup) child.getParent()
                : (child.getParent() instanceof View ? findContainerParent((View) child.getParent()) : null);
    }

    /**
     * Sizes and margins are parsed against the screen bound and the group or parent frame size,
     * then scaled by the percentages; left and top are added onto the start and top margins to
     * position the frame.
     */
    public final CoordinatorLayout.LayoutParams buildFrameParams(
            FrameStyle frameStyle, int left, int top,
            int widthPercent, int heightPercent
    )
    {
        final Context context = getContext();
        final int maxScreenWidth, maxScreenHeight, width, height, lm, tm, rm, bm;
        int maxWidth, maxHeight;
        CoordinatorLayout.LayoutParams result;


        // The group's base size is the default bound for relative values in the style.
        maxWidth = this.baseWidth;
        maxHeight = this.baseHeight;

        // A style that names a parent frame is measured against that frame instead of the group
        if (!TextUtils.isEmpty(frameStyle.frame))
        {
            ViewGroup parent = findViewWithTag("##FRAME##" + frameStyle.frame);
            if (parent != null)
            {
                // These are the parent's requested layout sizes, not measured ones, so they can be
                // MATCH_PARENT (-1) or WRAP_CONTENT (-2).
                maxWidth = parent.getLayoutParams().width;
                maxHeight = parent.getLayoutParams().height;
            }
        }

        final AppContext app = getApp();
        maxScreenWidth = app.getVersionCode();
        maxScreenHeight = app.getStackSize();

        // With no width in the style, the fallback passed is the string of WRAP_CONTENT, "-2",
        // since an empty width never equals "100%"; height works the same way.
        final String frameWidth = ViewStyler.firstNonEmpty(frameStyle.width, String.valueOf("100%".equals(frameStyle.width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        final String frameHeight = ViewStyler.firstNonEmpty(frameStyle.height, String.valueOf("100%".equals(frameStyle.height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));

        width = Utils.parseSizeScaled(
                context,
                frameWidth,
                maxScreenWidth,
                maxWidth,
                this.offsetX
        );

        height = Utils.parseSizeScaled(
                context,
                frameHeight,
                maxScreenHeight,
                maxHeight,
                this.offsetY
        );

        // Each dimension is scaled by its own percentage, so a frame can be stretched unevenly.
        result = new CoordinatorLayout.LayoutParams(
                Utils.scaleByPercent(width, widthPercent),
                Utils.scaleByPercent(height, heightPercent)
        );

        // Each margin is parsed against its own axis: left and right against widths and offsetX,
        // top and bottom against heights and offsetY.
        lm = Utils.parseSizeScaled(context, frameStyle.lMargin, maxScreenWidth, maxWidth, this.offsetX);
        tm = Utils.parseSizeScaled(context, frameStyle.tMargin, maxScreenHeight, maxHeight, this.offsetY);
        rm = Utils.parseSizeScaled(context, frameStyle.rMargin, maxScreenWidth, maxWidth, this.offsetX);
        bm = Utils.parseSizeScaled(context, frameStyle.bMargin, maxScreenHeight, maxHeight, this.offsetY);

        // The position term uses integer division: widthPercent/100/2 is 0 for any percentage
        // below 200, so a left of 30 adds 30 to the scaled start margin, while at 250 it is 1 and
        // 29 is added.
        result.setMargins(
                Utils.scaleByPercent(lm, widthPercent) + (int)((float)left - widthPercent/100/2),
                Utils.scaleByPercent(tm, heightPercent) + (int)((float)top - heightPercent/100/2),
                Utils.scaleByPercent(rm, widthPercent),
                Utils.scaleByPercent(bm, heightPercent)
        );

        return result;
    }

    public void setGroup(String group)
    {
        this.groupId = group;
    }

    public void setupPager(Handler h, IXoneObject xoneObject, PageSource pageTree, String group, int baseWidth, int baseHeight, int offsetX, int offsetY)
    {
        this.handler = h;
        this.pageTree = pageTree;
        this.xoneObject = xoneObject;
        this.groupId = group;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.setBackgroundColor(Color.TRANSPARENT);

        // The pager is found by the tag "##GROUPPAGER##" plus the group id, so a repeat call for
        // the same group reuses it; configure, and with it the new offsets, applies only to a
        // newly created pager.
        XOneContentPager container = findViewWithTag(Utils.concatStrings("##GROUPPAGER##", group));
        if (container == null)
        {
            container = new XOneContentPager(getContext());
            container.configure(offsetX, offsetY);

            addView(container, new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Swiping between pages follows the owner collection's "page-swipe" property,
            // defaulting to false.
            container.setGroupSwipe(StringUtils.toBoolean(
                    XoneBaseActivity.getCollectionProperty(xoneObject.getOwnerCollection(), "page-swipe"),
                    false
            ));

            container.setTag(Utils.concatStrings("##GROUPPAGER##", group));
        }

        groupPager = container;
    }

    public boolean isRendered()
    {
        return rendered;
    }

    /**
     * Frames are tried first, then tagged child views; only when neither accounts for every filter
     * id are the pager's current page and the modal frame page refreshed. Both steps remove the
     * ids they handle from pageFilters, so the caller's set shrinks and refreshViews only sees
     * what frames left. A null or empty filter makes both return false, so that case always takes
     * the fallback path.
     */
    public void refreshPages(Context context, PageSource groupSource, int keyPosition, int keyRange, boolean isLazy, Set<String> pageFilters, int widthPercent, int heightPercent)
    {
        if (!refreshPageFrames(context, pageFilters) && !refreshViews(pageFilters, widthPercent, heightPercent))
        {
            // Here the pager tag is built from the page tree's node id.
            XOneContentPager container = findViewWithTag(Utils.concatStrings("##GROUPPAGER##", pageTree.getNode().getId()));
            if (container != null)
            {
                container.refreshCurrentPage(context, groupSource, keyPosition, keyRange, isLazy, pageFilters, widthPercent, heightPercent);
            }

            if ((modalFrame != null) && (modalFrame.getChildCount() > 0))
            {
                // Only the modal's first child, the frame page added by showModalFrame, is
                // refreshed, with the fixed arguments 1, no filter, 200 and 200.
                View target = modalFrame.getChildAt(0);
                if (target instanceof EditFramePage)
                {
                    ((EditFramePage)target).refresh(1, null, 200, 200);
                }
            }
        }
    }

    /**
     * Returns true only when a non-empty filter is used up entirely by frame ids; a null or empty
     * filter refreshes every frame and returns false.
     */
    public final boolean refreshPageFrames(Context context, Set<String> pageFilters)
    {
        IXoneObject xoneObject;
        PageSource framePage;
        String pageId;
        ViewGroup currentView;
        int widthPercent, heightPercent;
        boolean pageHidden;
        FrameStyle frameStyle;
        final List<String> frameFilters;
        AppContext app;
        Iterator<PageSource> framePageIterator = this.pageTree.getFrames().values().iterator();
        // Frame styles are read from the page tree's own data object, not from the xoneObject
        // field.
        xoneObject = pageTree.getDataObject();
        frameFilters = new ArrayList<>();
        while (framePageIterator.hasNext())
        {
            framePage = framePageIterator.next();
            pageId = framePage.getNode().getId();
            if (!hasMatchingPage(framePage, pageFilters))
            {
                continue;
            }

            // The frame id is recorded even when it matched only through a child page; removeAll
            // later drops only ids actually present in the filter.
            frameFilters.add(pageId);
            // A frame page that has been built is found by the "##FRAME##" tag plus its id.
            currentView = findViewWithTag("##FRAME##" + pageId);
            pageHidden = framePage.isHidden();
            if (currentView instanceof EditFramePage)
            {
                // Frame pages always refresh at 100%, whatever percentages the caller passed,
                // along with the group's hidden state.
                widthPercent = 100;
                heightPercent = 100;
                boolean groupHidden = this.pageTree.isHidden();

                ((EditFramePage)currentView).refreshWithFlag(1, pageFilters, widthPercent, heightPercent, groupHidden);
            }
            else
            {
                // Any other view under that tag gets the frame's style re-applied instead of a
                // refresh.
                frameStyle = new FrameStyle(xoneObject, pageId, 1);
                app = getApp();
                ViewStyler.applyGroupStyle(context, app.getVersionName(), app.getAppPath(), currentView, frameStyle, true, false, pageHidden, app.getVersionCode(), app.getStackSize());
            }
        }

        // Worked case: filter {"f1","p9"} with frame f1 leaves {"p9"} and returns false, so
        // refreshViews receives the rest.
        if ((pageFilters != null) && (!pageFilters.isEmpty()))
        {
            pageFilters.removeAll(frameFilters);
            return pageFilters.isEmpty();
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onClick(View view)
    {
        // Only the close button is handled: it empties and detaches the modal, clears the field so
        // showModalFrame can open a new one, and lets the pager intercept touches again.
        if (view.getId() == ViewIds.closeButton)
        {
            if (modalFrame != null)
            {
                modalFrame.removeAllViews();
                this.removeView(modalFrame);

                modalFrame = null;

                groupPager.requestDisallowInterceptTouchEvent(false);
            }
        }
    }


    /**
     * Refreshes direct children that are IXoneView and either not Floatable or currently floating,
     * when their string tag equals a filter id that resolves to a page in the tree; returns true
     * when no ids remain, false for a null or empty filter.
     */
    public final boolean refreshViews(Set<String> pageFilters, int widthPercent, int heightPercent)
    {
        boolean result = false;
        AppContext app;
        if ((pageFilters != null) && (!pageFilters.isEmpty()))
        {
            app = getApp();
            View child;
            PageSource selectedPage;
            final int count;
            count = getChildCount();

            // Matches are collected and removed after the loop, since removing from pageFilters
            // while iterating it would throw ConcurrentModificationException.
            final List<String> removedPages = new ArrayList<>();
            for (int index = 0; index < count; index++)
            {
                child = getChildAt(index);
                if (child instanceof IXoneView)
                {
                    if (!(child instanceof Floatable) || ((Floatable)child).isFloating())
                    {
                        final Object tag = child.getTag();
                        if (tag instanceof CharSequence)
                        {
                            final String sTag = tag.toString();
                            for (String viewTag : pageFilters)
                            {
                                if ((viewTag != null) && (sTag.equals(viewTag)))
                                {
                                    selectedPage = ViewLayout.findPage(pageTree, sTag);
                                    if (selectedPage == null)
                                    {
                                        // An id with no page in the tree is skipped and stays in
                                        // the filter.
                                        continue;
                                    }

                                    try
                                    {
                                        // The id is recorded before Refresh, so a view whose
                                        // refresh throws still counts as handled.
                                        removedPages.add(viewTag);
                                        ((IXoneView)child).Refresh(getContext(), app, groupPager, xoneObject, selectedPage, false, null, baseWidth, baseHeight, offsetX, offsetY, 0, null, widthPercent, heightPercent);
                                    }
                                    catch (Exception e)
                                    {
                                        // A failed refresh is reported with its page and data
                                        // object, and the scan goes on with the remaining views.
                                        ErrorReporter activity = this.getActivity();
                                        if (activity != null)
                                        {
                                            activity.logError(
                                                    ErrorFactory.create(selectedPage, xoneObject, e)
                                            );
                                        }
                                        else
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            pageFilters.removeAll(removedPages);
            result = pageFilters.isEmpty();
        }
        return result;
    }

    public void showModalFrame(WebViewHost webViewHost, View sourceElement, String idFrame)
    {
        // Only one modal exists at a time; a second call while one is open does nothing.
        if (modalFrame != null)
        {
            return;
        }

        modalFrame = new FrameLayout(getContext());
        modalFrame.setId(ViewIds.modalFrame);

        modalFrame.setBackgroundColor(getResources().getColor(Colors.modalForms));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.FILL;

        addView(modalFrame, lp);

        // Consume touches so they don't reach the views below the modal frame
        modalFrame.setOnTouchListener((v, event) -> true);

        final PageSource framePage = ViewLayout.findPage(pageTree, idFrame);

        // The size bound is the nearest WebViewHost ancestor of the source element, or the group's
        // base size when there is none.
        final ViewGroup containerParent = findContainerParent(sourceElement);
        final int maxWidth = containerParent == null ? baseWidth : containerParent.getWidth();
        final int maxHeight = containerParent == null ? baseHeight : containerParent.getHeight();

        String width = xoneObject.NodePropertyValue("frame", idFrame, "width");
        String height = xoneObject.NodePropertyValue("frame", idFrame, "height");
        width = ViewStyler.firstNonEmpty(width, String.valueOf("100%".equals(width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        height = ViewStyler.firstNonEmpty(height, String.valueOf("100%".equals(height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));

        final AppContext app = getApp();
        final Context context = getContext();
        final int maxScreenWidth = app.getVersionCode();
        final int maxScreenHeight = app.getStackSize();

        final int finalWidth = Utils.parseSizeScaled(context, width, maxScreenWidth, maxWidth, this.offsetX);
        final int finalHeight = Utils.parseSizeScaled(context, height, maxScreenHeight, maxHeight, this.offsetY);

        int resultPercent;
        // The percent scales the frame so its larger side matches the base size: width 500, height
        // 300 and baseWidth 1000 give 100 / 0.5 = 200.
        if (finalWidth >= finalHeight)
        {
            resultPercent = (int)(100 / ((float)finalWidth / baseWidth));
        }
        else
        {
            resultPercent = (int)(100 / ((float)finalHeight / baseHeight));
        }

        final EditFramePage target = new EditFramePage(getContext());
        // The web view host takes the pager's place in the frame page, and both percentages get
        // the same value so proportions are kept.
        target.initialize(framePage, webViewHost, xoneObject, pageTree.isHidden(), containerParent == null ? baseWidth : containerParent.getWidth(),
                containerParent == null ? baseHeight : containerParent.getHeight(), this.offsetX, this.offsetY,
                1, resultPercent, resultPercent);
        target.setModalView(true);

        // Layout params set during initialize decide the modal page's size; without any, it wraps
        // its content.
        ViewGroup.LayoutParams pageParams = target.getLayoutParams();
        if (pageParams == null)
        {
            pageParams = new CoordinatorLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        lp = new FrameLayout.LayoutParams(pageParams.width, pageParams.height);
        lp.gravity = Gravity.CENTER;

        modalFrame.addView(target, lp);

        // The close button goes in after the page, so it sits above it in the modal frame.
        addCloseButtonContainer(modalFrame);

        // buildLayout runs only once the page is attached to the modal frame.
        target.buildLayout();

        // Disallowing interception on the pager, and through it on its ancestors, stops them from
        // taking over touch gestures while the modal is shown; onClick turns this off again.
        groupPager.requestDisallowInterceptTouchEvent(true);
    }
}
