/*
 * Callback contract reporting page scroll progress, page selection and scroll-state changes by
 * position.
 */
package app.map.listener;

public interface PageChangeListener {
    void onPageScrolled(
        int position,
        float positionOffset,
        int positionOffsetPixels
    );

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

}
