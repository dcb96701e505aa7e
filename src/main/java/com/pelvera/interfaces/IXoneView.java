/*
 * Declares a view bound to an IXoneObject. createView builds the view from a page source, flags,
 * debug geometry and CSS classes, and Refresh rebuilds it with current and new paging values.
 * isCreated, getDataObject and getPropName expose its state.
 */
package com.pelvera.interfaces;

import android.content.Context;

import androidx.annotation.Keep;

import app.task4.ViewInfo;

import java.util.List;

import app.core.WebViewHost;
import app.core.AppContext;
import app.core.PropertyNamed;

import app.page.PageSource;

@Keep
public interface IXoneView {
    /**
     * The Boolean wrapper parameters accept null, but the int parameters do not.
     */
    void createView(Context context, AppContext aActivity,
                    WebViewHost anActivity,
                    IXoneObject aCreatePageName, PageSource e, Boolean createPageName,
                    Boolean toInflate, Boolean isTestMode, Boolean isVisualDebugMode, PropertyNamed anItem,
                    int debugLeft, int debugTop, int debugWidth, int debugHeight, int weight,
                    List<ViewInfo> cssClasses, int targetPageNumber, int pageToSkip);

    /**
     * Takes the current page number and skip together with their new values, so an implementation
     * can compare them.
     */
    void Refresh(Context context, AppContext appContext, WebViewHost hostActivity,
                 IXoneObject originatingObject,
                 PageSource e, Boolean createPageName, PropertyNamed clickedItem,
                 int pageNumber, int pageSkip, int newPageNumber,
                 int newPageSkip, int targetPageNumber, List<ViewInfo> templateStrings,
                 int debugLeft, int middleRow) ;

    PropertyNamed getCssItem();

    String getPropName();

    boolean isCreated();

    IXoneObject getDataObject();

    void setExternalEnabled(boolean enabled);
}
