/*
 * RecyclerView adapter that shows a TreeNode tree as a flat list of its visible nodes and leaves
 * row binding to bindNode. Positions leave out the root itself, so position 0 is the root's first
 * visible node. Nodes are found by identity or by a path of child indexes. Expand and collapse set
 * a node's flag and then request a full refresh.
 */
package ui.tree;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.task3.TaskExecutors;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeAdapter extends RecyclerView.Adapter {
    public final Context context;

    @Nullable
    public TreeNode root;

    public TreeAdapter(final Context context) {
        super();
        this.context = context;
    }

    @Override
    public final int getItemViewType(final int position) {
        // Depth serves as the view type, so the root's children are type 1 and their children type
        // 2. Like onBindViewHolder, this assumes a root is set; getItemCount reports 0 without
        // one.
        return getRoot().getVisibleNode(position, true).getDepth();
    }

    @Override
    public final int getItemCount() {
        // A root with two expanded leaf children gives a count of 2, because the root itself is
        // not counted.
        return root == null ? 0 : root.getVisibleCount(true);
    }

    public abstract void bindNode(@NonNull RecyclerView.ViewHolder holder,
                                  @NonNull TreeNode node,
                                  int itemViewType,
                                  int position);

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                       final int position) {
        final TreeNode node = getRoot().getVisibleNode(position, true);
        bindNode(holder, node, node.getDepth(), position);
    }

    @Nullable
    public final TreeNode findNode(@NonNull final Object value) {
        return findNodeRecursive(getRoot(), value);
    }

    /**
     * Searches in pre-order and returns the first match. Values are compared by identity (==), not
     * equals, and the root is tested too.
     */
    @Nullable
    public final TreeNode findNodeRecursive(
            @Nullable final TreeNode parent,
            @NonNull final Object value) {
        if (parent == null) {
            return null;
        }
        if (parent.getValue() == value) {
            return parent;
        }
        for (final TreeNode childNode : parent.getChildren()) {
            final TreeNode foundNode = findNodeRecursive(childNode, value);
            if (foundNode != null) {
                return foundNode;
            }
        }
        return null;
    }

    @Nullable
    public TreeNode findNodeAt(@NonNull final int[] path) {
        return findNodeAtPath(getRoot(), path, 0);
    }

    /**
     * Treats path as child indexes starting below parent: {1, 0} picks the second child, then that
     * child's first child. Returns null for an empty path, a leaf reached too early, or an index
     * past the end.
     */
    @Nullable
    public TreeNode findNodeAtPath(
            @NonNull final TreeNode parent,
            @NonNull final int[] path,
            final int index) {
        if (path.length <= index) {
            return null;
        }
        final List<TreeNode> childNodes = parent.getChildren();
        if (childNodes.isEmpty()) {
            return null;
        }
        final int childIndex = path[index];
        if (childIndex >= childNodes.size()) {
            return null;
        }
        final TreeNode node = childNodes.get(childIndex);
        if (path.length == (index + 1)) {
            return node;
        }
        return findNodeAtPath(node, path, index + 1);
    }

    public final void collapse(@NonNull final TreeNode node) {
        node.setExpanded(false);
        // The refresh is handed to TaskExecutors.submitRunnable instead of being called directly.
        TaskExecutors.submitRunnable(this::notifyDataSetChanged);
    }

    public final void expand(@NonNull final TreeNode node) {
        node.setExpanded(true);
        TaskExecutors.submitRunnable(this::notifyDataSetChanged);
    }

    public final void collapseAt(@NonNull final int[] path) {
        final TreeNode node = findNodeAtPath(getRoot(), path, 0);
        if (node != null) {
            node.setExpanded(false);
            TaskExecutors.submitRunnable(this::notifyDataSetChanged);
        }
    }

    /**
     * Expands only the nodes on the path, not the target's descendants: {1, 0} expands the root's
     * second child and that child's first child. A path that breaks off part way still expands the
     * nodes reached so far; with no nodes found, no refresh is requested.
     */
    public final void expandSubtree(@NonNull final int[] fromPath) {
        final List<TreeNode> nodes = collectNodes(fromPath);
        for (final TreeNode node : nodes) {
            node.setExpanded(true);
        }
        if (nodes.isEmpty()) {
            return;
        }
        TaskExecutors.submitRunnable(this::notifyDataSetChanged);
    }

    @NonNull
    public final List<TreeNode> collectNodes(@NonNull final int[] fromPath) {
        final List<TreeNode> nodes = new ArrayList<>();
        collectNodesRecursive(getRoot(), fromPath, 0, nodes);
        return nodes;
    }

    /**
     * Adds the node at each step from the top down and stops quietly at the first step that cannot
     * be resolved.
     */
    public final void collectNodesRecursive(
            @NonNull final TreeNode parent,
            @NonNull final int[] fromPath,
            final int fromIndex,
            @NonNull final List<TreeNode> pathNodes
    ) {
        if (fromPath.length <= fromIndex) {
            return;
        }
        final List<TreeNode> childNodes = parent.getChildren();
        if (childNodes.isEmpty()) {
            return;
        }
        final int childIndex = fromPath[fromIndex];
        if (childIndex >= childNodes.size()) {
            return;
        }
        final TreeNode node = childNodes.get(childIndex);
        pathNodes.add(node);
        collectNodesRecursive(node, fromPath, fromIndex + 1, pathNodes);
    }

    public final Activity getActivity() {
        return (Activity) getContext();
    }

    public final Context getContext() {
        return context;
    }

    public final TreeNode getRoot() {
        return root;
    }

    public final void setRoot(@Nullable final TreeNode root) {
        this.root = root;
        // Refreshes with a direct call, not through TaskExecutors.
        this.notifyDataSetChanged();
    }
}
