/*
 * Callback contract for page selection, scroll offset and scroll-state changes in a paged view.
 */
package pdf.view;

public interface PageChangeListener {

    void onPageSelected(int position);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageScrollStateChanged(int state);
}
