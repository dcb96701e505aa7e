/*
 * Binds the nodes of a TreeAdapter tree to rows of an XOneMultiLevelExpandView, and each row is a
 * ContentFramePage frame. bindNode hands off to bindItemView, which checks the root, records the
 * flat position on the node, fills the frame in bindPage and attaches a click handler that calls
 * expandView.toggleNode. bindPage reads the ListItemCache stored in the node and the
 * CollectionCellSize at items[nodeIndex - 1], then either refreshes a frame that is already
 * configured or populates a new one. An exception during binding goes to expandView.showError
 * instead of propagating.
 */
package app.expand.view;

import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppContext;
import app.list.ListItemCache;
import app.page.PageSource;
import app.style.BaseStyle;

import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;
import com.pelvera.android.framework.xoneApp;

import java.util.List;

import ui.tree.CollectionCellSize;
import ui.tree.NodeClickHandler;
import ui.tree.NodeClickListener;
import ui.tree.NodeViewHolder;
import ui.tree.TreeAdapter;
import ui.tree.TreeNode;

public final class ExpandItemAdapter
    extends TreeAdapter {

    /**
     * Owning view: it supplies the context, receives click toggles and shows binding errors.
     */
    public final XOneMultiLevelExpandView expandView;
    /**
     * Holds one CollectionCellSize per node, looked up at nodeIndex - 1.
     */
    public final List items;
    /**
     * Its negation is passed to both refresh and populateFrameInPlace.
     */
    public final boolean multiLevel;

    /**
     * Page size and offsets, passed unchanged to every frame on each bind.
     */
    public final int pageWidth;
    public final int pageHeight;
    public final int pageOffsetX;
    public final int pageOffsetY;

    // region Initialization

    public ExpandItemAdapter(XOneMultiLevelExpandView expandView, List items, boolean multiLevel, int pageWidth,
                             int pageHeight, int pageOffsetX, int pageOffsetY) {
        super(expandView.getContext());

        this.expandView = expandView;
        this.items = items;
        this.multiLevel = multiLevel;

        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;

        this.pageOffsetX = pageOffsetX;
        this.pageOffsetY = pageOffsetY;
    }

    // endregion

    @Override public void
    bindNode(RecyclerView.ViewHolder holder, TreeNode node, int nodeIndex, int flatPosition) {
        bindItemView((NodeViewHolder)holder, node, nodeIndex, flatPosition);
    }

    /**
     * Verificar si el adaptador esta orientado a nivel.
     *
     * @return Si el adaptador esta orientado a nivel.
     */
    public boolean
    isMultiLevel() {
        return this.multiLevel;
    }

    /**
     * nodeIndex 1 reads items.get(0). nodeIndex 0 makes items.get throw, and bindItemView reports
     * the exception.
     */
    public final void
    bindPage(ContentFramePage pageView, TreeNode treeNodeHolder, int nodeIndex) {
        ListItemCache listItem;
        String firstValue;
        Object valueKey;
        AppContext appContext;
        Handler uiHandler;
        CollectionCellSize cellSize;
        int cellWidth;
        int cellHeight;
        PageSource hostPage;
        BaseStyle style;

        listItem = ((ListItemCache)treeNodeHolder.getValue());

        // A node with no value leaves the frame as it was, and the caller still attaches the click
        // handler.
        if (null == listItem) {
            return;
        }

        firstValue = listItem.getFirstValue();
        // Example: first value "" and index 4 give the Integer key 4, while first value "A" gives
        // the key "A". The key goes to initialize and to the frame's tag.
        valueKey = TextUtils.isEmpty(firstValue) ? Integer.valueOf(listItem.getIndex()) : firstValue;

        appContext = xoneApp.getAppContext();
        uiHandler = appContext.getMainHandler();
        cellSize = (CollectionCellSize)items.get(nodeIndex - 1);
        hostPage = cellSize.getHost();

        // Configure the page frame
        cellWidth = cellSize.getCellWidth();
        // Cell width and height are used only when the frame is populated for the first time.
        cellHeight = cellSize.getCellHeight();
        pageView.initialize(uiHandler, hostPage, expandView, valueKey, this.pageWidth, this.pageHeight, 1, false, true,
            this.pageOffsetX, this.pageOffsetY);

        // Bind page contents
        style = listItem.getVariable(hostPage.getCurrentItem().getName());

        // A recycled frame that is already configured is refreshed in place instead of being built
        // again.
        if (pageView.isConfigured()) {
            pageView.refresh(listItem, style, !multiLevel, 1, this.pageOffsetX, this.pageOffsetY, null);
        } else {
            pageView.populateFrameInPlace(listItem, style, cellWidth, cellHeight, !multiLevel, this.pageOffsetX,
                this.pageOffsetY, true);
        }

        // Attach the item key and the id to the page
        pageView.setTag(valueKey);
        pageView.setId(appContext.getId());
    }

    public void
    bindItemView(NodeViewHolder itemViewHolder, TreeNode treeNodeHolder, int nodeIndex, int flatPosition) {
        ContentFramePage pageView;
        NodeClickListener onNodeClicked;

        try {
            // A missing root is turned into an exception, so it reaches showError like other
            // failures.
            if (null == getRoot()) {
                throw new NullPointerException("List item data not found");
            }

            pageView = (ContentFramePage)itemViewHolder.itemView;
            // Set before binding, so the node carries its current flat position when the click
            // handler receives it.
            treeNodeHolder.setIndex(flatPosition);

            bindPage(pageView, treeNodeHolder, nodeIndex);

            // Listen for click events on the modified page
            onNodeClicked = expandView::toggleNode;

            pageView.setOnClickListener(new NodeClickHandler(treeNodeHolder, onNodeClicked));
        } catch (Exception ex) {
            expandView.showError(ex);
        }
    }

    @Override public NodeViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every row is a ContentFramePage, and the cast in bindItemView
        // relies on that.
        return new NodeViewHolder(ContentFramePage.createFrame(getContext(), false));
    }

}
