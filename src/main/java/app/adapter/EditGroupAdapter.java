/*
 * Provides ViewPager pages where each position is a group key and each page is a PageGroupLayout
 * that is set up for that group and then shown. When cacheEnabled is true, built views are kept by
 * position and destroyItem leaves them attached. The first instantiation to get past the cache
 * tells the activity's ViewDispatcher which group is active, and then needsRefresh is cleared. Off
 * the main thread, attaching, showing and tagging the view are posted to the container, so they
 * run later on its UI thread.
 */
package app.adapter;

import app.ui.PageGroupLayout;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.page.PageSource;

import app.dispatch.ViewDispatcher;

import androidx.viewpager.widget.PagerAdapter;

public final class EditGroupAdapter extends PagerAdapter {

    public final int pageWidth, pageHeight, marginLeft, marginTop, gravityX, gravityY;
    public final Handler handler;
    public final IXoneObject ownerObject;
    public final PageSource ownerLayout;
    public final List<String> groupKeys;
    public final boolean cacheEnabled;
    /**
     * Starts true; instantiateItem clears it after the first uncached instantiation.
     */
    public boolean needsRefresh;
    /**
     * Created on first use, and only when caching is on; keys are pager positions, not group keys.
     */
    public Map<Integer, PageGroupLayout> positionViews;

    public EditGroupAdapter(Handler handler, IXoneObject ownerObject,
                            PageSource ownerLayout, List<String> groupKeys,
                            boolean cacheEnabled,
                            int pageWidth, int pageHeight, int marginLeft,
                            int marginTop, int gravityX, int gravityY) {
        this.handler = handler;
        this.ownerObject = ownerObject;
        this.ownerLayout = ownerLayout;
        this.groupKeys = groupKeys;
        this.cacheEnabled = cacheEnabled;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.gravityX = gravityX;
        this.gravityY = gravityY;
        this.needsRefresh = true;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public PageGroupLayout instantiateItem(@NonNull ViewGroup container, int position) {
        PageGroupLayout view = null;
        try {
            // A position outside groupKeys throws IndexOutOfBoundsException and an empty key
            // throws NullPointerException; both are caught below and produce a blank layout.
            final String GROUP_KEY = groupKeys.get(position);
            if (TextUtils.isEmpty(GROUP_KEY))
                throw new NullPointerException("EditGroupAdapter.instantiateItem(): Cannot find group in position" + position);

            view = getCachedView(position);
            if (null != view)
                return view;

            if (needsRefresh) {
                // The container's context must be a XoneBaseActivity, or the cast throws and the
                // blank layout is returned.
                XoneBaseActivity mainActivity = (XoneBaseActivity) container.getContext();
                ViewDispatcher viewDispatcher = mainActivity.getViewDispatcher();
                if (null != viewDispatcher) {
                    viewDispatcher.setActiveTag(GROUP_KEY);
                }
            }

            needsRefresh = false;

            // Reuses a group view already in the container with this "##GROUP##" tag before
            // building a new one.
            view = (PageGroupLayout) container.findViewWithTag(Utils.concatStrings("##GROUP##", GROUP_KEY));
            if (null == view) {
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, 0, 0, 0);
                layoutParams.gravity = Gravity.FILL;

                view = new PageGroupLayout(container.getContext());
                PageSource subLayouts = ownerLayout.getGroup(GROUP_KEY);

                view.setupPager(handler, ownerObject, subLayouts, GROUP_KEY, pageWidth, pageHeight, marginLeft, marginTop);

                // On the main thread the view is added, shown and tagged at once; otherwise the
                // same steps run in addGroupView after a post, and the view is returned before it
                // is attached.
                if (Utils.isMainThread()) {
                    container.addView(view, layoutParams);
                    view.showPages(-1, -1, gravityX, gravityY);
                    view.setTag(Utils.concatStrings("##GROUP##", GROUP_KEY));
                } else {
                    final PageGroupLayout currentRendered = view;
                    container.post(() -> addGroupView(container, currentRendered, layoutParams, gravityX, gravityY, GROUP_KEY));
                }
            }

            // Does nothing unless cacheEnabled is true.
            cacheView(position, view);

            return view;
        } catch (Exception e) {
            reportError(container, e);
            // The blank layout returned after an error is never added to the container.
            return new PageGroupLayout(container.getContext());
        }
    }

    /**
     * Logs through the activity when the container's context is a XoneBaseActivity, and otherwise
     * prints the stack trace.
     */
    public static void reportError(View container, Exception e) {
        if (null == container)
            e.printStackTrace();
        else {
            Context context = container.getContext();
            if (context instanceof XoneBaseActivity)
                ((XoneBaseActivity) context).logError(e);
            else
                e.printStackTrace();
        }
    }

    /**
     * Runs as the posted task: it adds the view, shows its pages and tags it, in that order.
     * Errors are reported instead of being thrown, because nothing catches an exception thrown
     * from a posted task.
     */
    public static void addGroupView(ViewGroup container, PageGroupLayout view,
                                     FrameLayout.LayoutParams layoutParams, int gravityX,
                                     int gravityY, String GROUP_KEY) {
        try {
            container.addView(view, layoutParams);
            view.showPages(-1, -1, gravityX, gravityY);

            view.setTag(Utils.concatStrings("##GROUP##", GROUP_KEY));
        } catch (Exception e) {
            reportError(container, e);
        }
    }

    @Override
    public int getCount() {
        return groupKeys.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // With caching on, pages are kept attached so they can be returned from the cache later.
        if (cacheEnabled)
            return;

        if (Utils.isMainThread()) {
            container.removeView((View) object);
        } else {
            container.post(() -> container.removeView((View) object));
        }
    }

    /**
     * Clears the cache first, because cached positions would otherwise point at views of the old
     * groups. The stored key list is changed in place, so it must be mutable, and the caller's
     * list is changed too. No data-change notification is sent.
     */
    public void setGroups(List<String> groups) {
        if (null != positionViews)
            positionViews.clear();
        groupKeys.clear();
        groupKeys.addAll(groups);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            // Uses the group's "name" property from the owner's collection; any failure, including
            // an out-of-range position, gives an empty title.
            String groupKey = groupKeys.get(position);
            return ownerObject.getOwnerCollection().GroupPropertyValue(groupKey, "name");
        } catch (Exception ex) {
            return "";
        }
    }

    public final void cacheView(int position, PageGroupLayout view) {
        if (!cacheEnabled)
            return;

        if (null == positionViews)
            positionViews = new HashMap<>();

        positionViews.put(position, view);
    }

    /**
     * Returns null when caching has never stored a view or when this position has no entry.
     */
    public final PageGroupLayout getCachedView(int position) {
        if (null == positionViews)
            return null;

        if (!positionViews.containsKey(position))
            return null;

        return positionViews.get(position);
    }

    public String getGroupKey(int currentItem) {
        return groupKeys.get(currentItem);
    }
}
