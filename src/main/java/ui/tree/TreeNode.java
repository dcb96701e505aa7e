/*
 * A mutable tree node that holds a value, its children in insertion order, and an expanded flag
 * that starts as true. Visibility is worked out, not stored. getVisibleNodes walks the subtree in
 * pre-order and keeps the nodes whose ancestors are all expanded. getVisibleNode and
 * getVisibleCount build on that list and can leave this node out.
 */
package ui.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tree-node.
 */
public final class TreeNode implements Iterable<TreeNode> {
    public final List<TreeNode> children = new ArrayList<>();
    public final Object value;
    public TreeNode parent;
    public boolean expanded = true;
    public int index;

    public TreeNode(final Object value) {
        this.value = value;
        this.index = -1;
    }

    /**
     * Links the child back to this node; getDepth and isVisible depend on that parent link.
     */
    public TreeNode addChild(final Object value) {
        final TreeNode child = new TreeNode(value);
        child.parent = this;
        children.add(child);
        return child;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /**
     * Counts ancestors: a root gives 0 and its children give 1.
     */
    public int getDepth() {
        int result = 0;
        TreeNode node = parent;
        while (node != null) {
            ++result;
            node = node.parent;
        }
        return result;
    }

    /**
     * A node with two children, one of which has three leaves, gives 2 + 3 = 5.
     */
    public int countDescendants() {
        if (children.isEmpty()) {
            return 0;
        }
        int count = children.size();
        for (int i = 0, l = children.size(); i < l; i++) {
            count += children.get(i).countDescendants();
        }
        return count;
    }

    public TreeNode getParent() {
        return parent;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    /**
     * changeIndex skips this node, which comes first whenever the list is not empty. The list is
     * rebuilt on each call.
     */
    public TreeNode getVisibleNode(final int index, final boolean changeIndex) {
        final int segment;
        if (changeIndex) {
            segment = index + 1;
        } else {
            segment = index;
        }
        final List<TreeNode> result = getVisibleNodes();
        return result.get(segment);
    }

    public int getVisibleCount(final boolean fromLevelBelow) {
        int result = getVisibleNodes().size();
        // The guard keeps the count at 0 when a collapsed ancestor hides this node and the list is
        // empty.
        if (fromLevelBelow && result > 0) {
            result = result - 1;
        }
        return result;
    }

    public final boolean isNodeExpanded(final TreeNode node) {
        if (node == null) {
            return false;
        }
        return node.isExpanded();
    }

    /**
     * Test whether none of the node's ancestors is collapsed.
     */
    public final boolean isVisible(final TreeNode node) {
        // Climbs all the way to the top of the tree. The node's own flag is ignored, so a
        // collapsed node stays visible while its children are hidden.
        TreeNode parent = node.getParent();
        if (parent == null) {
            return true;
        }
        boolean expanded = isNodeExpanded(parent);
        while (expanded && parent != null) {
            parent = parent.getParent();
            if (parent == null) {
                continue;
            }
            expanded = isNodeExpanded(parent);
        }
        return expanded;
    }

    public List<TreeNode> getVisibleNodes() {
        final List<TreeNode> result = new ArrayList<>();
        for (final TreeNode node : this) {
            if (isVisible(node)) {
                result.add(node);
            }
        }
        return result;
    }

    @Override
    public Iterator<TreeNode> iterator() {
        return new NodeIterator(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    public void setIndex(final int index) {
        this.index = index;
    }
}
