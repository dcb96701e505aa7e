/*
 * Walks a TreeNode subtree in pre-order without recursion, using the deque as a stack. For a root
 * with children a and b, where a has a child c, the order is root, a, c, b. Calling next when
 * hasNext is false throws from ArrayDeque.removeLast.
 */
package ui.tree;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public final class NodeIterator implements Iterator<TreeNode> {
    public final Deque<TreeNode> pending = new ArrayDeque<>();

    public NodeIterator(final TreeNode root) {
        super();
        pending.addLast(root);
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public TreeNode next() {
        final TreeNode node = pending.removeLast();
        // Children are pushed in reverse so the first child is visited next (pre-order).
        for (final TreeNode child : new ReversedChildren(node.getChildren())) {
            pending.addLast(child);
        }
        return node;
    }

    public static class ReversedChildren implements Iterable<TreeNode> {
        public final LinkedList<TreeNode> childList;

        /**
         * Copies the children when constructed, so later changes to the node's list do not affect
         * this view.
         */
        public ReversedChildren(final Collection<TreeNode> values) {
            super();
            this.childList = new LinkedList<>(values);
        }

        @NonNull
        @Override
        public Iterator<TreeNode> iterator() {
            return childList.descendingIterator();
        }
    }
}
