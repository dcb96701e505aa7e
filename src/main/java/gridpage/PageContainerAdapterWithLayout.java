/*
 * Presents a flat list of script items as pager pages, each page a GridLayout of _rowCount by
 * _columnCount cells filled in item order. instantiateItem goes to createPageView, which asks
 * listPagingView for more records when nearing the last loaded item, then finds the page's grid in
 * the container by pageTag or builds a new one through fillPageGrid. fillPageGrid creates a
 * ContentFramePage for each missing cell, sized by computeCellSize, and records the page tag in
 * _completedPages once the grid holds all its cells. destroyItem releases the page's entry in the
 * shared dispatcher and empties the grid. Adding or clearing items calls notifyDataSetChanged, and
 * POSITION_NONE from getItemPosition makes the pager rebuild every page then.
 */
package gridpage;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.core.AppContext;
import app.core.ItemList;
import app.core.ListPagingView;
import app.core.ScriptObject;
import app.core.WebViewHost;
import app.list.ListItemCache;
import app.style.ViewStyler;

import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import android.widget.GridLayout;
import app.page.PageSource;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pager adapter that shows items as pages of _rowCount x _columnCount cells. Each page is a
 * GridLayout tagged with pageTag(index), and createPageView and destroyPage find it again in
 * the container by that tag.
 */
public final class PageContainerAdapterWithLayout extends PagerAdapter implements ItemList
{
    // raw items, one per cell
    public final List<ScriptObject> items;

    // dispatcher to manage background bitmaps
    public final GridPageViewDispatcherTask _dispatcher;

    // context and callbacks used when creating views
    public final Context context;
    /**
     * Collection whose "cell-width" property, when readable, sets the width of every cell.
     */
    public final IXoneCollection collectionData;
    /**
     * Supplies the frame owner and collection name used to build and fill each cell frame.
     */
    public final PageSource pageSource;
    public final ListPagingView listPagingView;
    public final GridItemListener listener;

    // selection
    public final int selectedPosition;

    // grid constraints and styles
    public final int _rowCount;
    public final int _columnCount;
    public final int max_width;
    public final int max_height;
    public final int cellWidthStyle;
    public final int cellHeightStyle;
    public final int cellWidthUnit;
    public final int cellHeightUnit;

    /**
     * Tags of pages whose grids were found holding all their cells.
     */
    public final List<String> _completedPages;

    public PageContainerAdapterWithLayout(
            final Context context,
            final GridPageViewDispatcherTask dispatcher,
            final IXoneCollection collectionData,
            final PageSource pageSource,
            final ListPagingView listPagingView,
            final GridItemListener listener,
            final int selectedPosition,
            final int innerRowCount,
            final int innerColumnCount,
            final int maxWidth,
            final int maxHeight,
            final int cellWidthStyle,
            final int cellHeightStyle,
            final int cellWidthUnit,
            final int cellHeightUnit)
    {
        super();
        this.context = context;

        this._dispatcher = dispatcher;
        this.items = new CopyOnWriteArrayList<>();

        this.collectionData = collectionData;
        this.pageSource = pageSource;
        this.listPagingView = listPagingView;
        this.listener = listener;

        this.selectedPosition = selectedPosition;

        this._rowCount = innerRowCount;
        this._columnCount = innerColumnCount;

        this.max_width = maxWidth;
        this.max_height = maxHeight;

        this.cellWidthStyle = cellWidthStyle;
        this.cellHeightStyle = cellHeightStyle;

        this.cellWidthUnit = cellWidthUnit;
        this.cellHeightUnit = cellHeightUnit;

        this._completedPages = new CopyOnWriteArrayList<>();
    }

    /**
     * Fills one page's cells starting at item startIndex, reusing parent when given, and returns
     * the grid; it returns an empty LinearLayout when startIndex is past the items or anything
     * throws.
     */
    public final View fillPageGrid(
            String tag,
            int startIndex,
            View parent,
            int rows,
            int columns)
    {
        try
        {
            if (startIndex >= this.items.size())
                return new LinearLayout(this.context);

            // A non-null parent must be a GridLayout, otherwise the cast throws and the catch
            // returns an empty LinearLayout.
            GridLayout pageGrid = (GridLayout) parent;

            if (pageGrid == null)
            {
                pageGrid = new GridLayout(context);
                pageGrid.setTag(tag);
                pageGrid.setColumnCount(columns);
            }

            final int childCount = pageGrid.getChildCount();
            final int neededCells = (rows * columns);

            // do not refresh already completed pages
            if (childCount >= neededCells)
            {
                if (!_completedPages.contains(tag))
                    _completedPages.add(tag);

                return parent;
            }

            // errored ends both loops at the first missing or null item and leaves the page partly
            // filled, so a later call can finish it.
            boolean errored = false;

            for (int row = 0; row < rows; row++)
            {
                if (errored)
                        break;

                for (int col = 0; col < columns; col++)
                {
                    if (startIndex >= this.items.size())
                    {
                        errored = true;
                        break;
                    }

                    ScriptObject item = this.items.get(startIndex);

                    if ((item == null))
                    {
                        errored = true;
                        break;
                    }

                    // Cells below childCount already exist and are skipped while startIndex still
                    // advances. Example: with 2 rows, 3 columns and 4 existing children, only idx
                    // 4 and 5 (row 1, columns 1 and 2) get new views, for items startIndex+4 and
                    // startIndex+5.
                    int idx = (row * columns) + col;

                    if (idx >= childCount)
                    {
                        // The item at selectedPosition is marked read-only and every other item
                        // writable.
                        item.setReadOnly(startIndex == this.selectedPosition);

                        Point cellSize = computeCellSize(item, rows, columns);

                        // create the mini page view for this cell
                        ContentFramePage page =
                                ContentFramePage.createFrame(this.context,
                                        this.pageSource.getFrameOwner());

                        page.initialize(xoneApp.getInstance().getMainHandler(),
                                        this.pageSource,
                                        (WebViewHost) this.listPagingView,
                                        item.getHint(),
                                        this.cellWidthStyle,
                                        this.cellHeightStyle,
                                        1,
                                        false,
                                        true,
                                        this.cellWidthUnit,
                                        this.cellHeightUnit);

                        // The frame is filled from the item and from the item's variable named
                        // after the page source collection.
                        page.populateFrameInPlace((IXoneObject) item,
                                item.getVariable(this.pageSource.getCollection().getName()),
                                0,
                                0,
                                true,
                                this.cellWidthUnit,
                                this.cellHeightUnit,
                                true);

                        // assign tag (hint or index) and background if defined in listPagingView
                        if (!TextUtils.isEmpty(item.getHint()))
                            page.setTag(item.getHint());
                        else
                            page.setTag(startIndex);

                        // set a background image if available on listPagingView
                        String pathString = Utils.resolveFilesPath(xoneApp.getInstance().getVersionName(),
                                xoneApp.getInstance().getLanguage(),
                                this.listPagingView.getCellBackgroundImage(),
                                false);
                        // Only a non-empty resolved path gets a background image.
                        if (!TextUtils.isEmpty(pathString))
                        {
                            Drawable d = Drawable.createFromPath(pathString);
                            page.setBackground(d);
                        }

                        // click handler: delegate to listener
                        page.setOnClickListener((v) -> PageContainerAdapterWithLayout.this.onPageClick(v));

                        // create layout params
                        GridLayout.Spec rowSpec = GridLayout.spec(row);
                        GridLayout.Spec colSpec = GridLayout.spec(col);
                        // Each cell is placed by its own row and column spec, at the size computed
                        // for its item.
                        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec, colSpec);

                        lp.width = cellSize.x;
                        lp.height = cellSize.y;

                        pageGrid.addView(page, lp);
                    }

                    startIndex++;
                }
            }

            // Grids still short of cells are not recorded, so a later call tries again to add the
            // rest.
            if (pageGrid.getChildCount() >= neededCells)
                _completedPages.add(tag);

            return pageGrid;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return new LinearLayout(this.context);
    }

    /**
     * findViewWithTag compares tags by equals, so each page index maps to one distinct string.
     */
    public final String pageTag(final int pageIndex)
    {
        return("##PAGE_TAG##" + pageIndex);
    }

    // compute size for a cell. uses collectionData.CollPropertyValue when available
    public final Point computeCellSize(ScriptObject item, int rows, int columns)
    {
        // A failed property read is printed and leaves the spec null.
        String pageSizesSpec = null;

        try
        {
            pageSizesSpec = this.collectionData.CollPropertyValue("cell-width");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Dimensions
        AppContext appContext = xoneApp.getInstance();

        // Width candidates go to ViewStyler.firstNonEmpty in this order: the collection's
        // "cell-width" property, the item summary, then "-1" when the summary is "98%" and "-2"
        // otherwise.
        String widthSpec =
                ViewStyler.firstNonEmpty(
                        pageSizesSpec,
                        item.getSummary(),
                        String.valueOf("98%".equals(item.getSummary()) ?
                                -1 :
                                -2));

        int dispatchWidth =
                Utils.parseSizeScaled(
                        this.context,
                        widthSpec,
                        appContext.getVersionCode(),
                        this.max_width,
                        this.cellWidthStyle);

        // A width reaching max_width is reduced to max_width minus 4 dp in pixels; a max_width of
        // 0 or less disables the clamp.
        if((dispatchWidth >= this.max_width) && (this.max_width > 0))
                dispatchWidth = (int) (this.max_width - Utils.dpToPxCtx(this.context, 4));

        // Height has no collection-level spec: the item title comes first, then "-1" when the
        // title is "90%" and "-2" otherwise.
        String heightSpec =
                ViewStyler.firstNonEmpty(
                        item.getTitle(),
                        String.valueOf("90%".equals(item.getTitle()) ?
                                -1 :
                                -2));

        int dispatchHeight =
                Utils.parseSizeScaled(
                        this.context,
                        heightSpec,
                        appContext.getStackSize(),
                        this.max_height,
                        this.cellHeightStyle);

        // Mirrors the width clamp but leaves 2 dp.
        if((dispatchHeight >= this.max_height) &&
           (this.max_height > 0))
                dispatchHeight = this.max_height - (int) Utils.dpToPxCtx(this.context, 2);

        // compute cell width and heigth per row and column
        int cellWidth = ((dispatchWidth > 0) ? (dispatchWidth / columns) : dispatchWidth);
        // Only positive sizes are divided among cells, so 900 px over 3 columns gives 300 px each,
        // while zero or negative values reach scaleByPercent unchanged.
        int cellHeight = ((dispatchHeight > 0) ? (dispatchHeight / rows) : dispatchHeight);

        return new Point(
                Utils.scaleByPercent(cellWidth, this.cellWidthUnit),
                Utils.scaleByPercent(cellHeight, this.cellHeightUnit));
    }

    /**
     * Each object returned by instantiateItem is the page view itself.
     */
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return (view.equals(object));
    }

    /**
     * Returns an empty LinearLayout when items has no entry at position or the entry is null, and
     * a FrameLayout when anything throws.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        try
        {
            if (position >= this.items.size())
                return new LinearLayout(this.context);

            ScriptObject item = this.items.get(position);

            if (item == null)
                return new LinearLayout(this.context);

            return (createPageView(position, container));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return new FrameLayout(this.context);
    }

    /**
     * Ceiling division: 23 items on 3 x 4 pages gives 23 / 12 = 1, plus 1 for the remainder 11, so
     * 2 pages; with _rowCount or _columnCount zero the item count is returned unchanged.
     */
    public final int getPageCount()
    {
        int count = this.items.size();

        if ((this._rowCount != 0) &&
            (this._columnCount != 0))
        {
            count = (count / (this._rowCount * this._columnCount)) +
                    ((count % (this._rowCount * this._columnCount)) == 0 ? 0 : 1);
        }

        return count;
    }

    // create or fill a page view for a given index
    public View createPageView(int index, ViewGroup container)
    {
        // First item index of the page, so page 2 of a 3 x 4 grid starts at item 24.
        final int currentIndex = index * (_rowCount * _columnCount);

        try
        {
            try
            {
                // More records are requested when not at end of records, not already refreshing,
                // and this page starts within four pages of the last loaded index; with last index
                // 100 and 12 cells per page that starts at currentIndex 53. Failures are printed
                // and the page is still built.
                if ((!this.listPagingView.getRecordsEof()) &&
                     (currentIndex > this.listPagingView.getLastIndexObjectView() - 4 * (this._rowCount * this._columnCount)) &&
                     (!this.listPagingView.getIsListViewRefreshing()))
                {
                    this.listPagingView.getMoreRecords();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            String tag = pageTag(index);

            // An existing grid for this page is refilled in place rather than added to the
            // container again.
            View v = container.findViewWithTag(tag);

            if (v != null)
                return fillPageGrid(
                        tag,
                        currentIndex,
                        v,
                        this._rowCount,
                        this._columnCount);

            v = fillPageGrid(
                        tag,
                        currentIndex,
                        null,
                        this._rowCount,
                        this._columnCount);

            // Even the empty LinearLayout fallback from fillPageGrid is added to the container.
            container.addView(v);
            return v;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return(new LinearLayout(this.context));
    }

    @Override
    public void destroyItem(ViewGroup container, int index, Object obj)
    {
        // The view is found by pageTag rather than taken from obj.
        View page = container.findViewWithTag(pageTag(index));

        // Only a GridLayout found by its tag is torn down. Its dispatcher entry is released
        // first, then its cells are removed.
        if (page instanceof GridLayout)
        {
            // release the page's cached bitmaps in the dispatcher
            _dispatcher.releaseEntry(index);
            ((GridLayout) page).removeAllViews();
            container.removeView(page);
        }
    }

    /**
     * Only clicks on a ContentFramePage reach the listener, always with 1 as the second argument.
     */
    public final void onPageClick(final View view)
    {
        if(view instanceof ContentFramePage)
        {
            //Handle cell click
            this.listener.onItemClick(
                    view,
                    1);
        }
    }

    // ItemList implementation
    @Override
    public void clear()
    {
        // With POSITION_NONE, this makes the pager drop every page.
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean isExpandable()
    {
        return(false);
    }

    @Override
    public void addItem(ScriptObject item)
    {
        // Each add calls notifyDataSetChanged, so with POSITION_NONE every add makes the pager
        // rebuild its pages.
        this.items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition)
    {
        // Only flat appends through addItem are supported; the positional and group operations
        // below throw.
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on PageContainerAdapterWithLayout");
    }

    @Override
    public void addChildItem(ScriptObject item, int nGroupPosition)
    {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on PageContainerAdapterWithLayout");
    }

    @Override
    public void clearChildItems(int nGroupPosition)
    {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on PageContainerAdapterWithLayout");
    }

    @Override
    public void setItemProperty(Object id, String key, Object value)
    {
        // Updates only the first ListItemCache whose current id matches, skipping other item
        // types.
        for(ScriptObject item : this.items)
        {
            if(item instanceof ListItemCache &&
               ((ListItemCache)item).isCurrentId(id))
            {
                ((IXoneObject)item).SetPropertyValue(key, value);
                break;
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Reports the page count, not the number of items.
        return(getCount());
    }

    @Override
    public ScriptObject getItem(int position)
    {
        // Always null, whatever the position.
        return(null);
    }

  @Override
  public int getCount()
  {
    // No items gives 0 pages directly.
    if(items.size() == 0)
        return(0);

    return(getPageCount());
  }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE tells ViewPager that every existing page has changed, so
        // notifyDataSetChanged destroys and re-instantiates them all.
        return(POSITION_NONE);
    }
}
