/*
 * Provides ViewPager pages built as EditFramePage views for an edit layout. The constructor
 * decides once, through isSingleLayout, whether each pager position maps to its own page or
 * whether the whole layout fills a single page. instantiateItem initializes the page, attaches it,
 * wrapped in a FrameLayout when the pager sits in a DrawerGroupView, notifies the activity's
 * ViewDispatcher and only then builds the page's layout. destroyItem and isViewFromObject work on
 * the view that instantiateItem returned, so with wrapping that view is the frame.
 */
package app.adapter;

import app.ui.DrawerGroupView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IXoneObject;

import java.util.Collection;

import app.layout.ViewLayout;
import app.page.PageSource;

import app.core.WebViewHost;
import app.dispatch.ViewDispatcher;
import app.listeners.KeyboardDismissListener;

import androidx.viewpager.widget.PagerAdapter;

public final class EditFramePagerAdapter extends PagerAdapter {
    @NonNull
    public final PageSource layout;
    public final boolean singleLayout;
    public final IXoneObject ownerObject;
    @NonNull
    public final XoneBaseActivity activity;
    public final int columns, rows, gapX, gapY, padding, tabIndex;

    public EditFramePagerAdapter(@NonNull XoneBaseActivity activity, IXoneObject ownerObject,
                          @NonNull PageSource layout, int columns, int rows, int gapX, int gapY,
                          int padding, int tabIndex) {
        this.activity = activity;
        this.ownerObject = ownerObject;
        this.layout = layout;
        this.columns = columns;
        this.rows = rows;
        this.gapX = gapX;
        this.gapY = gapY;
        this.padding = padding;
        this.tabIndex = tabIndex;
        this.singleLayout = isSingleLayout();
    }

    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        // In paged mode each position selects one page of the layout; otherwise every position
        // uses the whole layout.
        PageSource pageLayout = singleLayout ?
                ViewLayout.getPage(layout, position) :
                layout;
        // A page already in the container under this "##FRAME##" tag is returned as it is, even
        // when new pages are being wrapped in frames.
        EditFramePage view = (EditFramePage) container.findViewWithTag("##FRAME##" + pageLayout.getElement().getName());
        if (null != view)
            return view;

        try {
            EditFramePage page = new EditFramePage(container.getContext());

            // The container itself is passed as the WebViewHost, so the pager must implement that
            // interface or the cast throws ClassCastException.
            page.initialize(pageLayout, (WebViewHost) container,
                    ownerObject,
                    layout.getLayoutMode(),
                    columns, rows, gapX, gapY, 1, padding, tabIndex);

            // Pages that have no click listener get one that dismisses the keyboard, with the
            // click sound turned off.
            if (null == page.getOnClickListener()) {
                page.setOnClickListener(new KeyboardDismissListener(activity));
                page.setSoundEffectsEnabled(false);
            }

            View pageView = wrapInFrame(container, page);
            container.addView(pageView);

            ViewDispatcher viewDispatcher = activity.getViewDispatcher();
            if (null != viewDispatcher)
                viewDispatcher.onTick(page.hashCode());

            // Runs after the page has been added to the container and the dispatcher has been
            // notified.
            page.buildLayout();

            return pageView;
        } catch (Exception e) {
            // Runtime exceptions are rethrown unchanged, and checked exceptions are wrapped,
            // because instantiateItem cannot declare them.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;

            throw new RuntimeException(e);
        }
    }

    /**
     * True when the layout is paged, or when it has exactly one child and that child is a page.
     */
    public final boolean isSingleLayout() {
        if (layout.isPaged())
            return true;

        boolean singleLayout = (1 == layout.size());
        if (singleLayout) {
            PageSource pageSource = layout.values().iterator().next();
            return pageSource.isPage();
        }

        return false;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public final View wrapInFrame(ViewGroup container, View page) {
        // Wraps the page in a FrameLayout only when the container is a ViewPager whose parent is a
        // DrawerGroupView.
        if (container instanceof ViewPager && container.getParent() instanceof DrawerGroupView) {
            FrameLayout frame = new FrameLayout(page.getContext());
            frame.addView(page);
            return frame;
        }

        return page;
    }

    @Override
    public int getCount() {
        // Returns 1 when pages are not split out.
        if (!singleLayout)
            return 1; //Only one layout

        // Each page counts once, and all non-page entries together count once: for example, 3
        // pages and 2 non-page entries give 4.
        int nPages = 0, nShared = 0;
        for (PageSource p : layout.values()) {
            if (p.isPage()) {
                ++nPages;
            } else {
                nShared = 1;
            }
        }

        // All layouts that are not pages on their own share one page
        return nPages + nShared;
    }
}
