/*
 * Wraps a PageChangeListener as a ViewPager2 page-change callback, forwarding each of the three
 * events with its arguments unchanged, so code written against the interface can be registered on
 * a ViewPager2.
 */
package pdf.view;

import androidx.viewpager2.widget.ViewPager2;

public final class PageChangeListenerAdapter extends ViewPager2.OnPageChangeCallback {

    /**
     * Receives every forwarded call, so it must be set before the callback is registered.
     */
    public final PageChangeListener listener;

    public PageChangeListenerAdapter(PageChangeListener listener) {

        this.listener = listener;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        listener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {

        listener.onPageSelected(position);
    }
}
