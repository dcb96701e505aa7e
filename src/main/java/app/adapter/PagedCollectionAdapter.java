/*
 * Supplies ViewPager pages from ScriptObject items kept in a copy-on-write list, building one new
 * ContentFramePage per page. instantiateItem asks the record source for more data as the end nears
 * and records the position as a section. It then creates and binds a frame sized from the cell
 * sizes worked out in the constructor and adds it to the pager; destroyItem removes it again.
 * getItemPosition uses each item's visible flag as a one-time marker, so a data change rebuilds
 * that page once. currentPosition marks the item bound read-only.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.framework.ItemHelper;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskExecutors;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ItemList;
import app.core.ListPagingView;
import app.core.PropertyNamed;
import app.core.ScriptObject;
import app.core.WebViewHost;

import app.list.ListItemCache;

import app.page.PageSource;

import app.style.ViewStyler;

public final class PagedCollectionAdapter extends PagerAdapter implements SectionIndexer, ItemList {
    public final IXoneCollection collection;
	public final PageSource dataSource;
	public final ListPagingView recordSource;
    /**
     * Fixed at construction; pages are built with expand set to its negation.
     */
    public final boolean reversed;
    /**
     * Positions as decimal strings, in the order instantiateItem first built them;
     * getPositionForSection parses them back.
     */
    public final List<String> sectionNames = new ArrayList<>();
    public final Context context;
    public final xoneApp app;
    public final int columnWidth;
    public final int columnHeight;
    /**
     * This position's item is set read-only on bind. setCurrentPosition changes it but does not
     * rebuild existing pages.
     */
    public int currentPosition;

    /**
     * A copy-on-write list iterates over a snapshot, so the loops in setItemProperty and
     * getItemPosition do not fail while items are being added.
     */
    public final List<ScriptObject> items = new CopyOnWriteArrayList<>();

    public final int verticalSpacing;
    public final int horizontalSpacing;
    public final int gap;

    public final int itemStyle;
    public final int marginWidth;

    /**
     * Raw cell-width and cell-height; when one is empty, pages are sized by columnWidth or
     * columnHeight instead.
     */
    public String cellWidth;
    public String cellHeight;

    public int cellWidthPx;
    public int cellHeightPx;

    public final boolean cellMargins;

    public PagedCollectionAdapter(Context context, xoneApp app, IXoneCollection collection, PageSource pageSource,
                                  ListPagingView listPagingView, boolean reversed, int currentPosition, int cellWidth,
                                  int cellHeight, int activeGap, int hSpacing, int vSpacing, int pageFrameStyle,
                                  int marginWidth, boolean cellMargins) {
        this.collection = collection;
        this.dataSource = pageSource;
        this.recordSource = listPagingView;
        this.reversed = reversed;
        this.context = context;
        this.app = app;
        this.currentPosition = currentPosition;
        this.columnWidth = cellWidth;
        this.columnHeight = cellHeight;
        this.gap = activeGap;
        this.horizontalSpacing = hSpacing;
        this.verticalSpacing = vSpacing;
        this.itemStyle = pageFrameStyle;
        this.marginWidth = marginWidth;
        this.cellMargins = cellMargins;

        computeCellSize();
    }

    private View createEmptyView() {
        return new View(context);
    }

    /**
     * Applies the same size rules as the list adapter. Width comes from cell-width, then width,
     * then 100% as MATCH_PARENT, and height from cell-height, then height, then -2.
     */
    private void computeCellSize() {
        cellWidth = collection.CollPropertyValue( "cell-width" );
        String cellSizeStr = ViewStyler.firstNonEmpty(cellWidth, collection.CollPropertyValue("width"), "100%");

        if (cellSizeStr == null) {
            cellSizeStr = "";
        }

        cellSizeStr = cellSizeStr.trim();
        if( cellSizeStr.compareTo( "100%" ) == 0 ) {
            cellSizeStr = String.valueOf( ViewGroup.LayoutParams.MATCH_PARENT );
        }

        final int nCellWidth = Utils.parseSizeScaled( context,
                cellSizeStr, app.getVersionCode(),
                columnWidth, gap );

        cellWidthPx = nCellWidth;
        // For example, with margins on, columnWidth 400 and a parsed 400 give 398; marginWidth 8
        // then leaves 390.
        if (nCellWidth > 0 && (nCellWidth >= columnWidth && columnWidth > 0)) {
            if (cellMargins) {
                cellWidthPx = columnWidth - 2;
            }
        }

        // Leave room for the cell margins
        if (cellMargins) {
            cellWidthPx -= marginWidth;
        }

        final String cellHeightStr;
        cellHeight = collection.CollPropertyValue( "cell-height" );
        cellHeightStr = ViewStyler.firstNonEmpty(cellHeight,
                collection.CollPropertyValue( "height" ),
                "-2"
        );

        final int cellHeightPxi = Utils.parseSizeScaled( context,
                ViewStyler.firstNonEmpty(cellHeightStr,
                        String.valueOf( ("90%".equals(cellHeightStr) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT))
                ),
                app.getStackSize(), columnHeight, horizontalSpacing );

        cellHeightPx = cellHeightPxi;
        // A parsed 500 against columnHeight 480 becomes 480; non-positive values pass through
        // unchanged.
        if (cellHeightPxi > 0 && (cellHeightPxi > columnHeight && columnHeight > 0)) {
            cellHeightPx = columnHeight;
        }
    }

    private void loadItem(ScriptObject objValue){
        ItemHelper.addItem(context, this, items, objValue, true );
    }

    /**
     * There is no ReadyCheck test here: any focused EditText inside the view loses focus.
     */
    private static void clearEditFocus(final View view ) {
        if (view == null) {
            return;
        }

        final View focusedView = view.findFocus();
        if (focusedView instanceof EditText) {
            focusedView.clearFocus();
        }
    }

    /**
     * True only for 0 <= position < size.
     */
    public boolean isValidPosition(int position) {
        if (position < 0) {
            return false;
        }

        if (items == null || items.isEmpty()) {
            return false;
        }

        return position < items.size();
    }

    /**
     * Rebinds an existing page in place. It throws when the position is out of range, the item is
     * null, or the view's tag is not the same object as the item's hint or index.
     */
    public void rebindView(int position, View view) {
        clearEditFocus(view);
        if (position >= items.size()) {
            throw new IllegalArgumentException("Incorrect list item data. Position: " + position + " Size: " + items.size());
        }
        final ScriptObject objItem = items.get(position);
        if (objItem == null) {
            throw new NullPointerException("Cannot find list item data for position " + position);
        }
        objItem.setReadOnly(position == currentPosition);
        final String hint = objItem.getHint();
        final Object viewTag = StringUtils.isEmpty(hint) ? objItem.getIndex() : hint;
        if (view.getTag() != viewTag) {
            throw new NullPointerException("Cannot find list item data for position " + position);
        }

        final ContentFramePage pageView = (ContentFramePage ) view;

        final PropertyNamed bindDef = objItem.getVariable(dataSource.getDefinition().getName());
        final boolean expand = !reversed;

        pageView.refresh((IXoneObject) objItem, bindDef, expand,
                1, verticalSpacing, itemStyle, null);

        final String imagePath = Utils.resolveFilesPath( xoneApp.getInstance().getVersionName(), xoneApp.getInstance().getLanguage(),
                recordSource.getCellBackgroundImage(), false );
        if( !TextUtils.isEmpty( imagePath ) ) {
            view.setBackground( Drawable.createFromPath( imagePath ) );
        }
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public void notifyItemInsertedAtPosition(int index) {
        // Only flat appends are supported; these ItemList operations throw.
        throw new UnsupportedOperationException( "Method notifyItemInsertedAtPosition(int nPosition) not implemented on "
                + PagedCollectionAdapter.class.getSimpleName() );
    }

    @Override
    public void addChildItem(ScriptObject item, int index) {
        throw new UnsupportedOperationException( "Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on "
                + PagedCollectionAdapter.class.getSimpleName() );
    }

    @Override
    public void clear() {
        items.clear();
        // The notification makes the pager call getItemPosition for each page, which returns
        // POSITION_NONE for pages whose item is no longer in items.
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int index) {
        throw new UnsupportedOperationException( "Method clearChildItems(int nGroupPosition) not implemented on "
                + PagedCollectionAdapter.class.getSimpleName() );
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public void addItem(ScriptObject item) {
        // Adds at once on the main thread; otherwise the add is handed to TaskExecutors.
        if (Utils.isMainThread()) {
            loadItem(item);
        } else {
            final PagedCollectionAdapter contentAdapterHelper = this;
            TaskExecutors.submitRunnable( () -> contentAdapterHelper.loadItem(item) );
        }
    }

    @Override
    public void setItemProperty(Object idValue, String name, Object value) {
        // Updates the first ListItemCache item whose id matches and stops; if nothing matches,
        // nothing changes.
        for (final ScriptObject item : items) {
            if (item instanceof ListItemCache) {
                if (((ListItemCache) item).isCurrentId(idValue)) {
                    ((IXoneObject) item).SetPropertyValue(name, value);
                    break;
                }
            }

        }
    }

    @Override
    public ScriptObject getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getPositionForSection( final int section ) {
        // An index past the recorded sections throws IndexOutOfBoundsException.
        return Integer.parseInt(sectionNames.get( section ) );
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return  sectionNames.toArray();
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
        // The object is the page view itself, because instantiateItem returns the view it added.
        parent.removeView((View)object);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {

        // Pages that are not frames, or whose data object is not a ScriptObject, get the base
        // class answer.
        if (!(object instanceof ContentFramePage)) {
            return super.getItemPosition(object);
        }

        final ContentFramePage framePage = (ContentFramePage) object;
        final IXoneObject ixObj = framePage.getDataObject();
        if( ixObj instanceof ScriptObject ) {
            final ScriptObject scriptObject = (ScriptObject) ixObj;
            // A visible item counts as changed once: its flag is cleared, and POSITION_NONE makes
            // the pager recreate the page. On the next check the item reports unchanged. Items no
            // longer in the list are dropped.
            if( items.contains( scriptObject ) ) {
                if (scriptObject.isVisible()) {
                    scriptObject.setVisible( false );
                    return POSITION_NONE;
                } else {
                    return POSITION_UNCHANGED;
                }
            } else {
                return PagedCollectionAdapter.POSITION_NONE;
            }
        } else {
            return super.getItemPosition(object);
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup parent, int position) {
        try {
            // Ask for more records when getting close to the last loaded one
            if ( !recordSource.getRecordsEof()
                    && position > recordSource.getLastIndexObjectView() - 4
                    && !recordSource.getIsListViewRefreshing() ) {
                recordSource.getMoreRecords();
            }

            if(items == null) {
                throw new NullPointerException("List item data not found");
            }

            final String posFormatted = String.valueOf(position);

            if( !sectionNames.contains( posFormatted ) ) {
                sectionNames.add( String.valueOf( posFormatted ) );
            }

            // Positions not yet loaded get a blank view.
            if (position >= items.size()) {
                return createEmptyView();
            }

            final ScriptObject objItem = items.get(position);
            if (objItem == null) {
                return createEmptyView();
            }

            objItem.setReadOnly(position == currentPosition);
            // The tag is the hint, or the index when the hint is empty; rebindView later compares
            // against this same object with !=.
            final Object viewTag = StringUtils.isEmpty(objItem.getHint()) ? objItem.getIndex() : objItem.getHint();

            // These locals shadow the fields. The computed pixels apply only when the raw property
            // is set.
            final int cellWidth = !TextUtils.isEmpty( this.cellWidth ) ? cellWidthPx : columnWidth;
            final int cellHeight = !TextUtils.isEmpty( this.cellHeight ) ? cellHeightPx : columnHeight;
            final ContentFramePage view = createPageView(position, viewTag, objItem, cellWidth, cellHeight);

            view.setTag( viewTag );
            final String imagePath = Utils.resolveFilesPath( xoneApp.getInstance().getVersionName(), xoneApp.getInstance().getLanguage(),
                    recordSource.getCellBackgroundImage(), false );
            if( !TextUtils.isEmpty( imagePath ) ) {
                view.setBackground( Drawable.createFromPath( imagePath ) );
            }

            view.setId( this.app.getId() );
            parent.setPadding(0,0,0,0);
            // The frame joins the pager container here; destroyItem removes it again.
            parent.addView(view);

            return view;
        } catch(Exception e) {
            // Errors are logged and a blank view is returned instead of a page.
            recordSource.logError(e);
        }

        return createEmptyView();

    }

    /**
     * Always builds a new frame, unlike the list adapter, which reuses recycled ones. The frame is
     * filled in place at width by height, or refreshed if it already reports itself configured.
     * The bound variable is found by the data source definition's name.
     */
    private ContentFramePage createPageView( int i, Object tag, final ScriptObject ixObj, final int width, final int height) {
        final boolean keepContentWhenNotVisible = dataSource.isKeepContentWhenNotVisible();
        final ContentFramePage viewPage = ContentFramePage.createFrame( context, keepContentWhenNotVisible );
        viewPage.initialize( this.app.getMainHandler(), dataSource, (WebViewHost) recordSource, tag, gap,
                horizontalSpacing, 1, false, true, verticalSpacing, itemStyle );

        final PropertyNamed bindDef = ixObj.getVariable( dataSource.getDefinition().getName() );
        final boolean expand = !reversed;
        if( viewPage.isConfigured() ) {
            viewPage.refresh( (IXoneObject) ixObj, bindDef, expand, 1, verticalSpacing, itemStyle, null );
        } else {
            viewPage.populateFrameInPlace( (IXoneObject) ixObj, bindDef, width, height, expand, verticalSpacing, itemStyle, true );
        }

        return viewPage;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key object, so matching is plain equality.
        return view.equals(object);
    }
}
