/*
 * Page change listener that ignores scroll events and forwards only page selection. It passes the
 * wrapped content pager and the selected position to the pager's static selectPageOf handler.
 */
package app.ui;

import com.pelvera.android.framework.views.XOneContentPager;

import androidx.viewpager.widget.ViewPager;

/**
 * App ui page change forwarder.
 */
public final class PageChangeForwarder implements ViewPager.OnPageChangeListener {
    public final XOneContentPager view;

    public PageChangeForwarder(XOneContentPager view) {
        super();
        this.view = view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        XOneContentPager.selectPageOf(view, position);
    }
}
