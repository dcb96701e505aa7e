package app.ui;

import com.pelvera.android.framework.views.XOneContentPager;

import pager.PageScrollDefaults;
import pager.PageScrollListener;

/**
 * App ui page change forwarder.
 */
public final class PageChangeForwarder implements PageScrollListener {
    /**
     * Page selection is forwarded to this pager; scroll state and scroll progress go to the shared
     * default handlers.
     */
    public final XOneContentPager view;

    public PageChangeForwarder(XOneContentPager view) {
        super();
        this.view = view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        PageScrollDefaults.onPageScrollStateChanged(this, state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        PageScrollDefaults.onPageScrolled(this, position, positionOffset, positionOffsetPixels);
    }

    @Override
    public final void onPageSelected(int p0) {
        XOneContentPager.handlePageSelected(view, p0);
    }
}
