/*
 * Feeds the rows or cells of a list, grid or gallery from ScriptObject items kept in a
 * copy-on-write list that addItem fills. getView asks the paging view for more records when it
 * nears the end and records each shown position as a section. It then either rebinds a recycled
 * frame whose tag still matches the item or builds and sizes a new ContentFramePage. Cell sizes
 * are worked out once in the constructor from the collection's size properties. nCurrentPosition
 * marks the one item bound read-only, and history keeps earlier current positions saved by
 * pushPosition.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import com.pelvera.android.framework.ItemHelper;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskExecutors;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppContext;
import app.core.ListPagingView;
import app.core.PropertyNamed;
import app.core.ReadyCheck;
import app.core.ScriptObject;
import app.core.WebViewHost;
import app.core.ItemList;

import app.list.ListItemCache;

import app.style.ViewStyler;

import app.page.PageSource;

public final class CollectionAdapter extends BaseAdapter implements SectionIndexer, ItemList
{
    public final IXoneCollection collection;
	public final PageSource dataSource;
	public final ListPagingView objListView;
    /**
     * When true, pages are built and refreshed with expand off, because createPageView and
     * rebindView both pass !reversed.
     */
    public boolean reversed;
	/**
	 * Holds positions as decimal strings, in the order getView first saw them. Section i is
	 * therefore the i-th distinct position shown, not a sorted index.
	 */
	public final List<String> arrSections = new ArrayList<>();
	public final Context context;
    public int nSelection;
    /**
     * This is the one position whose item is set read-only on each bind; every other item is set
     * writable.
     */
    public int nCurrentPosition;
    /**
     * Highest position that has already played the cell animation; see refreshIfNewMax.
     */
    public int maxPosition;

    /**
     * Earlier values of nCurrentPosition as strings, appended by pushPosition and emptied only by
     * clearHistory.
     */
    public final List<String> history;
    /**
     * A copy-on-write list iterates over a snapshot, so the loop in setItemProperty does not fail
     * if addItem adds items meanwhile.
     */
    public final List<ScriptObject> objlItems = new CopyOnWriteArrayList<>();

    public final int nVSpacing;
    public final int nHSpacing;
    public final int nColWidth;
    public final int nColHeight;

    public final int nStyle;
    public final int nActiveGap;
    public final int nMarginWidth;

    /**
     * Raw cell-width and cell-height properties. When one is empty, getView sizes new pages by
     * nColWidth or nColHeight instead of the pixel value below.
     */
    public String cellWidth;
    public String cellHeight;

    /**
     * Pixel sizes from computeCellSize. applyLayoutParams uses these even when the raw properties
     * are empty.
     */
    public int cellWidthPx;
    public int cellHeightPx;

    public final boolean cellMargins;
    /**
     * Positions that isEnabled reports as disabled. Because areAllItemsEnabled returns false, the
     * list asks isEnabled for each row.
     */
    public final Set<Integer> disabledPositions = new HashSet<>();

    public CollectionAdapter( final Context context, final IXoneCollection collection,
    						  final PageSource dataSource, final ListPagingView listPagingView,
                              final boolean reversed, final int nPosition, final int nColumnWidth,
                              final int nColumnHeight, final int nActiveGap, final int nHSpacing,
                              final int nVSpacing, final int nStyle, final int nMarginWidth,
                              final boolean cellMargins ) {

		this.collection = collection;
		this.dataSource = dataSource;
		objListView = listPagingView;
        setReversed( reversed );
		this.context = context;
        nCurrentPosition = nPosition;
        history = new ArrayList<>();
        this.nColWidth = nColumnWidth;
        this.nColHeight = nColumnHeight;
        this.nActiveGap = nActiveGap;
        this.nHSpacing = nHSpacing;
        this.nVSpacing = nVSpacing;
        this.nStyle = nStyle;
        this.nMarginWidth = nMarginWidth;
        this.cellMargins = cellMargins;

        // computeCellSize reads the column sizes, gap, spacing, margin width and cellMargins, so
        // it must run after all of them are assigned.
        computeCellSize();
    }
    
    /**
     * Clears focus from an EditText inside a view about to be rebound, so that focus does not stay
     * on a row now showing another item. If the list view implements ReadyCheck, focus is cleared
     * only once it reports ready.
     */
    private void clearEditFocus( final View view ) {
    	if (view == null) {
    		return;
    	}
    	
    	final View focusedView = view.findFocus();
    	if (focusedView instanceof EditText) {
			if ( !(objListView instanceof ReadyCheck) ) {
				focusedView.clearFocus();
			} else {
				if ( ((ReadyCheck) objListView).isReady() ) {
					focusedView.clearFocus();
				}
			}
    	}
	}
    
    /**
     * This blank view is returned for missing items and after errors, so the list always gets a
     * non-null view.
     */
    private View createEmptyView() {
		return new View( context );		
	}
    
    private void reportError( final Throwable thr ) {
        if (thr == null) {
            return;
        }

		objListView.logError( thr );
	}

    /**
     * Sets cellWidthPx and cellHeightPx from the collection's properties. Width falls back from
     * cell-width to width to full width, and height from cell-height to height to -2, the
     * wrap-content value.
     */
    private void computeCellSize() {
        cellWidth = collection.CollPropertyValue( "cell-width" );
        String cellWidthSizeStr = ViewStyler.firstNonEmpty(cellWidth, collection.CollPropertyValue( "width" ), "100%");

        if (cellWidthSizeStr == null) {
            cellWidthSizeStr = "";
        }

        cellWidthSizeStr = cellWidthSizeStr.trim();
        // Full width is passed on as the MATCH_PARENT value, -1, not as a percentage.
        if( cellWidthSizeStr.compareTo( "100%" ) == 0 ) {
            cellWidthSizeStr = String.valueOf( ViewGroup.LayoutParams.MATCH_PARENT );
        }

        final AppContext app = getAppState();
        cellWidthPx = Utils.parseSizeScaled(context,
                cellWidthSizeStr, app.getVersionCode(),
                nColWidth, nActiveGap );

        // When margins are on, a width that reaches a positive column width is cut to two pixels
        // under it. For example, nColWidth 300 and a parsed 320 give 298, and the next step with
        // nMarginWidth 10 leaves 288.
        if (cellWidthPx > 0 && (cellWidthPx >= nColWidth && nColWidth > 0)) {
            if (cellMargins) {
                cellWidthPx = nColWidth - 2;
            }
        }

        // Leave room for the cell margins
        if (cellMargins) {
            cellWidthPx -= nMarginWidth;
        }

        final String cellHeightSizeStr;
        cellHeight = collection.CollPropertyValue( "cell-height" );
        cellHeightSizeStr = ViewStyler.firstNonEmpty(
                cellHeight,
                collection.CollPropertyValue( "height" ),
                "-2"
        );

        int nCellHeight = Utils.parseSizeScaled(context,
                ViewStyler.firstNonEmpty(cellHeightSizeStr,
                        String.valueOf("90%".equals(cellHeightSizeStr)
                                ? ViewGroup.LayoutParams.MATCH_PARENT
                                : ViewGroup.LayoutParams.WRAP_CONTENT)
                ),
                app.getStackSize(), nColHeight, nHSpacing );

        // Heights above a positive column height are clamped to it: nColHeight 200 and a parsed
        // 250 give 200. Zero or negative values such as -1 or -2 are left unchanged.
        if (nCellHeight > 0 && (nCellHeight > nColHeight && nColHeight > 0)) {
            nCellHeight = nColHeight;
        }

        cellHeightPx = nCellHeight;
    }

    public void setSelection( final int nItem ) {
    	this.nSelection = nItem;
	}
    
    /**
     * Saves the old current position before replacing it, so callers can read the trail back
     * through getHistory.
     */
    public void pushPosition( final int nPosition ) {
    	history.add( String.valueOf( nCurrentPosition ) );
    	nCurrentPosition = nPosition;
    }
    
    @Override
    public int getItemCount() {
    	return getCount();
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    @Override
    public void notifyItemInsertedAtPosition( final int nPosition ) {
        // This adapter supports only flat appends through addItem; inserts and the child-item
        // operations throw.
        throw new UnsupportedOperationException( "Method notifyItemInsertedAtPosition(int nPosition) not implemented on "
        		+ CollectionAdapter.class.getSimpleName() );
    }

    @Override
    public void addChildItem( final ScriptObject objValue, final int nPostion ) {
        throw new UnsupportedOperationException( "Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on "
		        + CollectionAdapter.class.getSimpleName() );
    }
    
    @Override
    public void clear() {
    	// No change notification is sent here, unlike the pager adapter's clear.
    	objlItems.clear();
    }
    
    @Override
    public void clearChildItems( final int nItem ) {
        throw new UnsupportedOperationException( "Method clearChildItems(int nGroupPosition) not implemented on "
                		+ CollectionAdapter.class.getSimpleName() );
    }
    
    @Override
    public boolean isExpandable() {
    	return false;
    }
    
    @Override
    public void addItem( final ScriptObject objValue ) {
        // On the main thread the item is added at once; from any other thread the add is handed to
        // TaskExecutors.
        if( Utils.isMainThread() ) {
            loadItem( objValue );
        } else {
            final CollectionAdapter objListAdapter = this;
            TaskExecutors.submitRunnable( () -> objListAdapter.loadItem( objValue ) );
        }
    }

    @Override
    public void setItemProperty( final Object key, final String sPropertyName, final Object oValue ) {
        // Sets the property on the first ListItemCache item whose id matches key, then stops.
        // Other item types are skipped, and if nothing matches nothing changes.
        for( final ScriptObject item : objlItems ) {
            if( item instanceof ListItemCache ) {
                if( ((ListItemCache) item).isCurrentId( key ) ) {
                    ((IXoneObject) item).SetPropertyValue( sPropertyName, oValue );
                    break;
                }
            }
        }
	}

	@Override
    public int getCount() {
		return objlItems.size();
	}
    
    @Override
    public long getItemId( final int position ) {
        // Ids are plain positions, so they do not stay with an item across inserts or removals.
        return position;
    }
    
    @Override
    public int getPositionForSection( final int sectionIndex ) {
    	// Section names are stringified positions, so parsing gives the position back. An index
    	// past arrSections throws IndexOutOfBoundsException.
    	return Integer.parseInt( arrSections.get( sectionIndex ) );
    }
    
    @Override
    public int getSectionForPosition( final int position ) {
    	// Every position reports section 0.
    	return 0;
    }
    
    @Override
    public Object[] getSections() {
    	return arrSections.toArray();
    }
    
    @Override
    public View getView( final int position, View view, final ViewGroup viewGroup ) {
    	try {
            // Ask for more records when getting close to the last loaded one
            if (!objListView.getRecordsEof() &&
                    position > (objListView.getLastIndexObjectView() - 4) && !objListView.getIsListViewRefreshing()) {
                objListView.getMoreRecords();
            }

            final String posFormatted = String.valueOf(position);

            if (!arrSections.contains(posFormatted)) {
                arrSections.add(posFormatted);
            }

            clearEditFocus(view);
            // Positions beyond the loaded items, such as while more records are still arriving,
            // get a blank view.
            if (position >= objlItems.size()) {
                return createEmptyView();
            }

            final ScriptObject objItem = objlItems.get(position);
            if (objItem == null) {
                return createEmptyView();
            }

            objItem.setReadOnly(position == nCurrentPosition);
            // The tag is the item's hint, or its index when the hint is empty. A recycled view is
            // reused only if it carries the very same tag object, since the comparison uses ==.
            final Object viewTag = StringUtils.isEmpty(objItem.getHint()) ? objItem.getIndex() : objItem.getHint();
            if (view != null && viewTag == view.getTag()) {
                return rebindView(position, view);
            }

            // These locals shadow the fields. If the raw property is set, the computed pixels are
            // used; otherwise the column size given to the constructor is used.
            final int cellWidth = !TextUtils.isEmpty(this.cellWidth) ? cellWidthPx : this.nColWidth;
            final int cellHeight = !TextUtils.isEmpty(this.cellHeight) ? cellHeightPx : this.nColHeight;
            final ContentFramePage page = createPageView(position, viewTag, view, objItem, cellWidth, cellHeight);

            final AppContext app = getAppState();
            final String imagePath = Utils.resolveFilesPath( app.getVersionName(), app.getLanguage(),
                    objListView.getCellBackgroundImage(), false );
            if( !TextUtils.isEmpty( imagePath ) ) {
                page.setBackground( Drawable.createFromPath( imagePath ) );
            }

            page.setId( app.getId() );
            viewGroup.setPadding( 0, 0, 0, 0 );
            applyLayoutParams(viewGroup, page);

            refreshIfNewMax( page, position );

            return page;
        } catch(Exception e) {
            reportError(e);
		}
        return createEmptyView();
    }
    
    /**
     * Reuses the given view when it already is a ContentFramePage and creates a frame otherwise;
     * either way the frame is reinitialized. It is then refreshed if already configured, or filled
     * in place at the given size. The bound variable is looked up by the name of the data source's
     * definition.
     */
    private ContentFramePage createPageView( final int pos, Object tag, View contentView, final ScriptObject ixObj, final int viewWidth, final int viewHeight ) {
        final ContentFramePage frame;
        if( contentView instanceof ContentFramePage ) {
            frame = (ContentFramePage) contentView;
        } else {
            final boolean keepContentWhenNotVisible = dataSource.isKeepContentWhenNotVisible();
            frame = ContentFramePage.createFrame( context, keepContentWhenNotVisible );
        }

        final AppContext appContext = getAppState();
        frame.initialize( appContext.getMainHandler(), dataSource, (WebViewHost) objListView, tag, nActiveGap,
                        nHSpacing, 1, false, true, nVSpacing, nStyle );

        final PropertyNamed bindDef = ixObj.getVariable( dataSource.getDefinition().getName() );
        final boolean expand = !isReversed();
        if( frame.isConfigured() ) {
            frame.refresh( (IXoneObject) ixObj, bindDef, expand, 1, nVSpacing, nStyle, null );
        } else {
            frame.populateFrameInPlace( (IXoneObject) ixObj, bindDef, viewWidth, viewHeight, expand, nVSpacing, nStyle, true );
        }
        frame.setTag( tag );

		return frame;
	}

    public void addDisabledPosition( final int position ) {
        disabledPositions.add( position );
    }

    @Override
    public boolean isEnabled( final int position ) {
        if( !disabledPositions.contains( position ) ) {
            return super.isEnabled( position );
        }

        return false;
    }

    public void clearHistory() {
        history.clear();
    }

    /**
     * True only for 0 <= position < item count, so an empty list rejects every position.
     */
    public boolean isValidPosition( final int position ) {
        if( position < 0 )  {
            return false;
        }

        if( objlItems.isEmpty() ) {
            return false;
        }

        return position < objlItems.size();
    }

    public final AppContext getAppState() {
        // Throws ClassCastException if the application object is not an AppContext.
        return (AppContext) context.getApplicationContext();
    }

    public List getHistory() {
        return history;
    }

    public int getSelection() {
        return nSelection;
    }

    public int getCurrentPosition() {
        return nCurrentPosition;
    }

    public boolean isReversed() {
        return reversed;
    }

    public final void loadItem( ScriptObject objValue ) {
        ItemHelper.addItem( context, this, objlItems, objValue, true );
    }

    /**
     * Sizes the page to cellWidthPx by cellHeightPx. A Gallery gets Gallery.LayoutParams and any
     * other container gets AbsListView.LayoutParams. An existing params object is also updated in
     * place before it is replaced.
     */
    public final void applyLayoutParams(final View container, final View pageView) {
        final ViewGroup.LayoutParams layout = pageView.getLayoutParams();
        ViewGroup.LayoutParams params;
        if (layout != null) {
            layout.width = cellWidthPx;
            layout.height = cellHeightPx;

            if (container instanceof Gallery) {
                params = new Gallery.LayoutParams(layout.width, layout.height);
            } else if (container instanceof GridView) {
                params = new AbsListView.LayoutParams(layout.width, layout.height);
            } else if (container instanceof LinearLayout) {
                params = new AbsListView.LayoutParams(layout.width, layout.height);
            } else {
                params = new AbsListView.LayoutParams(layout.width, layout.height);
            }
        } else {
            if (container instanceof Gallery) {
                params = new Gallery.LayoutParams(cellWidthPx, cellHeightPx);
            } else if (container instanceof GridView) {
                params =  new AbsListView.LayoutParams( cellWidthPx, cellHeightPx);
            } else if (container instanceof LinearLayout) {
                params =  new AbsListView.LayoutParams( cellWidthPx, cellHeightPx );
            } else {
                params =  new AbsListView.LayoutParams(cellWidthPx, cellHeightPx);
            }
        }

        pageView.setLayoutParams(params);
    }

    /**
     * Rebinds a recycled frame to the item at position. Unlike getView, it throws when the
     * position is out of range, the item is null, or the view's tag is not the item's tag object.
     * The background path is resolved through the xoneApp instance rather than getAppState.
     */
    public View rebindView(int position, View view) {
        clearEditFocus(view);
        if (position >= objlItems.size()) {
            throw new IllegalArgumentException("Incorrect list item data. Position: " + position + " Size: " + objlItems.size());
        }
        final ScriptObject objItem = objlItems.get(position);
        if (objItem == null) {
            throw new NullPointerException("Cannot find list item data for position " + position);
        }
        objItem.setReadOnly(position == nCurrentPosition);
        final Object viewTag = StringUtils.isEmpty(objItem.getHint()) ? objItem.getIndex() : objItem.getHint();
        if (view.getTag() != viewTag) {
            throw new NullPointerException("Cannot find list item data for position " + position);
        }

        final ContentFramePage pageView = (ContentFramePage ) view;

        final PropertyNamed bindDef = objItem.getVariable(dataSource.getDefinition().getName());
        final boolean expand = !isReversed();

        if (TextUtils.isEmpty(cellHeight)) {
            pageView.refresh((IXoneObject) objItem, bindDef, expand,
                    1, nVSpacing, nStyle, null);
        } else {
            pageView.refresh((IXoneObject) objItem, bindDef, expand,
                    1, nVSpacing, nStyle, null);
        }

        final String imagePath = Utils.resolveFilesPath( xoneApp.getInstance().getVersionName(), xoneApp.getInstance().getLanguage(),
                objListView.getCellBackgroundImage(), false );
        if( !TextUtils.isEmpty( imagePath ) ) {
            view.setBackground( Drawable.createFromPath( imagePath ) );
        }

        return view;
    }

    public void removeDisabledPosition( final int position ) {
        disabledPositions.remove( position );
    }

    public void resetMaxPosition() {
        maxPosition = 0;
    }

    /**
     * Plays the cell animation only for positions past the highest one seen. Showing 0, 1, 2 and
     * then 1 again animates only 1 and 2; position 0 never animates while maxPosition is 0.
     */
    public final void refreshIfNewMax( final ContentFramePage framePage, final int position ) {
        if( position > maxPosition ) {
            framePage.startCellAnimation();
            maxPosition = position;
        }
    }

    public void setReversed( final boolean reversed ) {
        this.reversed = reversed;
    }

    @Override
    public ScriptObject getItem( int position ) {
        // Throws IndexOutOfBoundsException for positions outside the list, unlike getView, which
        // returns a blank view.
        return objlItems.get( position );
    }
}
