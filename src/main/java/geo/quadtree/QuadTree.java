package geo.quadtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.maps.android.geometry.Point;
import com.google.maps.android.geometry.Bounds;

/**
 * QuadTree implementation
 */
public class QuadTree {

    /**
     * Items expose their position through this. Split and query read it again, so it should not
     * change while the item is stored.
     */
    public static interface Positioned {

        public Point getPoint();
    }
    public final Bounds bounds;
    public final int depth;
    /**
     * Null while this node is a leaf. After a split it holds four children: 0 = x and y below
     * centre, 1 = x at/above and y below, 2 = x below and y at/above, 3 = both at/above.
     */
    public List children = null;
    /**
     * Created on the first insert and set to null on split, so an internal node holds no items.
     */
    public Set items;

    public QuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY));
    }

    public QuadTree(Bounds bounds) {
        this(bounds, 0);
    }

    public QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this(new Bounds(minX, maxX, minY, maxY), depth);
    }

    public QuadTree(Bounds bounds, int depth) {
        this.bounds = bounds;
        this.depth = depth;
    }

    /**
     * Insert an Item in the quadtree. Only Points within the bounds of the quad
     * tree will be inserted.
     */
    public void insert(final Positioned item) {
        Point point = item.getPoint();
        // Points outside the bounds are dropped silently, because insertAt does no bounds check.
        if (bounds.contains(point.x, point.y)) {
            insertAt(point.x, point.y, item);
        }
    }

    /**
     * Clear the QuadTree. Removes all points from the quad tree.
     */
    public void reset() {
        // Dropping the children discards every item below. This node's own set is emptied but kept
        // for reuse.
        children = null;
        if (items != null) {
            items.clear();
        }
    }

    public final void insertAt(double x, double y, final Positioned item) {
        if (children != null) {
            // Existing node, not a leaf: pick the child by comparing with the centre
            if (y < bounds.midY) {
                // A point exactly on a centre line goes to the higher-index child, matching
                // split's child order.
                if (x < bounds.midX) {
                    ((QuadTree) children.get(0)).insertAt(x, y, item);
                } else {
                    ((QuadTree) children.get(1)).insertAt(x, y, item);
                }
            } else {
                if (x < bounds.midX) {
                    ((QuadTree) children.get(2)).insertAt(x, y, item);
                } else {
                    ((QuadTree) children.get(3)).insertAt(x, y, item);
                }
            }
        } else {
            // No existing children, leaf node
            if (items == null) {
                items = new LinkedHashSet(); // Lazy init
            }
            items.add(item);

            // Time to convert to an internal node? Let's break it up
            if (items.size() > 50 && depth < 40) {
                split();
            }
        }
    }

    /**
     * Query the QuadTree for items within the specified bounds, returns all
     * items contained within that area.
     *
     * @param area The bounds to check
     * @return An ArrayList containing the items within the bounds. Empty list
     * if nothing is found.
     */
    public Collection query(final Bounds area) {
        // Builds a new list on every call. Use collectInto to gather into an existing collection
        // instead.
        Collection collected = new ArrayList();
        collectInto(area, collected);
        return collected;
    }

    public final void collectInto(final Bounds area, final Collection collector) {
        if (bounds.intersects(area)) { // Bounds intersect?
            if (children != null) {
                for (QuadTree child : (List<QuadTree>) children) {
                    child.collectInto(area, collector);
                }
            } else if (items != null) {
                // When the whole leaf lies inside the area, all items are copied without testing
                // each point.
                if (area.contains(bounds)) {
                    // Every item is in area
                    collector.addAll(items);
                } else {
                    // Check every point
                    for (Positioned item : (Set<Positioned>) items) {
                        if (area.contains(item.getPoint())) {
                            collector.add(item);
                        }
                    }
                }
            }
        }
    }

    public final void split() {
        Bounds b;

        b = bounds;
        // The child order must match the index choice in insertAt.
        children = new ArrayList(4);
        children.add(new QuadTree(b.minX, b.midX, b.minY, b.midY, depth + 1));
        children.add(new QuadTree(b.midX, b.maxX, b.minY, b.midY, depth + 1));
        children.add(new QuadTree(b.minX, b.midX, b.midY, b.maxY, depth + 1));
        children.add(new QuadTree(b.midX, b.maxX, b.midY, b.maxY, depth + 1));

        Set oldPoints = items;
        // Internal nodes hold no items. The old items are reinserted, and insertAt now routes each
        // one to a child.
        items = null;

        for (Positioned point : (Set<Positioned>) oldPoints) {
            insertAt(point.getPoint().x, point.getPoint().y, point);
        }

    }
}
