/*
 * Declares a paged list view that is also a ListHost, a ScriptCaller and a selection container. It
 * loads more records, tracks the refreshing state, the end of records and the last shown index,
 * and reports the selected object and property. Its default methods pass selection and scrolling
 * to ListViewHelper and route the collection command and date/time calls to ScriptCaller, so
 * implementers need not write them.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface ListPagingView extends ListHost, ScriptCaller, SelectableContainer {
    default void setSelectedIndex(int idx) {
        ListViewHelper.onScrolled(this, idx);
    }

    default void scrollTo2(int position) {
        ListViewHelper.onPageChanged(this, position);
    }

    void startIntent(Intent intent);
    void refreshList();
    void logError(Throwable tr);
    void setRowSelected(int index, boolean selected);
    String getCellBackgroundImage();
    String getFilter();
    /**
     * The cast to T is unchecked, so a caller asking for the wrong View subtype gets a
     * ClassCastException at its own assignment rather than here; a null result passes any cast.
     */
    default <T extends View> T getFooterView() {
        return (T) ListViewHelper.getFooterView(this);
    }
	boolean getIsListViewRefreshing();
    int getLastIndexObjectView();
    List getListPropData();
    /**
     * Declares the checked exceptions of a timed Future.get, so callers must handle interruption,
     * failure and timeout.
     */
    void getMoreRecords() throws InterruptedException, ExecutionException, TimeoutException;
    boolean getRecordsEof();
    IXoneObject getSelectedObject();
    String getSelectedProperty();
    void setIsListViewRefreshing(boolean refreshing);
    void setLastIndexObjectView(int index);
    void setRecordsEof(boolean eof);
    void onLoadComplete();

    /**
     * The collection command and the date/time selection of ListHost are the named and the
     * string-argument calls of ScriptCaller.
     */
    @Override
    default void COLCMD(String cmd, Object[] args, boolean refreshAfter) {
        invokeNamed(cmd, args, refreshAfter);
    }

    @Override
    default void setDateTime(String date, String time, boolean refreshAfter) {
        invokeMethod(date, time, refreshAfter);
    }
}
