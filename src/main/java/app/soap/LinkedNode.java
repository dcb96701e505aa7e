/*
 * Immutable link that stores a value, the node before it and a caller-given depth, so a chain can
 * be walked back through parent to its start.
 */
package app.soap;

public final class LinkedNode {
    public final LinkedNode parent;
    public final Object value;
    public final int depth;

    public LinkedNode(LinkedNode parent, Object value, int depth) {
        this.parent = parent;
        this.value = value;
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public LinkedNode getParent() {
        return parent;
    }

    public Object getValue() {
        return value;
    }
}
