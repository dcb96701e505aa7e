/*
 * Connects page-change events to an XOnePdfView2. Selecting a page updates that view's pagination
 * label with the new position. Scroll and scroll-state events go to the static PageChangeDispatch
 * hooks, with this listener passed along.
 */
package pdf.view;

import com.pelvera.android.framework.views.pdf2.XOnePdfView2;

public final class XOnePdfPageListener implements PageChangeListener {

    public final XOnePdfView2 view;

    public XOnePdfPageListener(XOnePdfView2 view) {

        this.view = view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

        PageChangeDispatch.dispatchScrollStateChanged(this, state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        PageChangeDispatch.dispatchPageScrolled(this, position, positionOffset, positionOffsetPixels);
    }

    @Override
    public final void onPageSelected(int position) {

        XOnePdfView2.updatePaginationLabel(view, position);
    }
}
