package state;

/**
 * Where the last child of a frame was placed while its children are laid out one after another in
 * a RelativeLayout: the ids of the last child, of the child above the current row and of the
 * child the next one goes to the right of, the id of the tallest child of the row, and the child
 * indexes the row spans.
 */
public final class LayoutState {
    public int groupId;
    public int lastId;
    public int prevId;
    public int anchorId;
    public int startIndex;
    public int endIndex;
}
