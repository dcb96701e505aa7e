package app.task4;

import android.content.Context;
import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;

import app.core.AppContext;
import app.core.WebViewHost;
import app.page.PageSource;

/**
 * A view whose createView call is deferred to ViewDispatcher, with the arguments of that call in
 * createView's order (the tenth, the field variable, is passed as null). tag names the tab the
 * view belongs to; scheduled marks a request already posted.
 */
public final class ViewCreateRequest {

    public final View view;
    public final String tag;
    public boolean scheduled;
    /** Set by ViewDispatcher when createView threw for this request. */
    public boolean failed;

    public final Context firstParam;
    public final AppContext secondParam;
    public final WebViewHost thirdParam;
    public final IXoneObject fourthParam;
    public final PageSource fifthParam;
    public final Boolean sixthParam;
    public final Boolean seventhParam;
    public final Boolean eighthParam;
    public final Boolean ninthParam;
    public final int eleventhParam;
    public final int twelfthParam;
    public final int thirteenthParam;
    public final int fourteenthParam;
    public final int fifteenthParam;
    public final List<ViewInfo> sixteenthParam;
    public final int seventeenthParam;
    public final int eighteenthParam;

    public ViewCreateRequest(View view, Context context, AppContext app, String tag, WebViewHost host,
                             IXoneObject dataObject, PageSource pageSource,
                             Boolean sixth, Boolean seventh, Boolean eighth, Boolean ninth,
                             int width, int height, int refWidth, int refHeight,
                             int xRatio, int yRatio, int siblingCount, List<ViewInfo> drawList) {
        this.view = view;
        this.tag = tag;
        this.firstParam = context;
        this.secondParam = app;
        this.thirdParam = host;
        this.fourthParam = dataObject;
        this.fifthParam = pageSource;
        this.sixthParam = sixth;
        this.seventhParam = seventh;
        this.eighthParam = eighth;
        this.ninthParam = ninth;
        this.eleventhParam = width;
        this.twelfthParam = height;
        this.thirteenthParam = refWidth;
        this.fourteenthParam = refHeight;
        this.fifteenthParam = siblingCount;
        this.sixteenthParam = drawList;
        this.seventeenthParam = xRatio;
        this.eighteenthParam = yRatio;
    }
}
