/*
 * Static hooks that receive scroll-state and scroll-offset events on behalf of a
 * PageChangeListener.
 */
package pdf.view;

public abstract class PageChangeDispatch {

    public static void dispatchScrollStateChanged(PageChangeListener view, int state) {}

    public static void dispatchPageScrolled(PageChangeListener view, int position, float positionOffset, int positionOffsetPixels) {}
}
