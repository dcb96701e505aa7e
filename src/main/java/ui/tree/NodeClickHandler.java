/*
 * Click listener tied to one tree node that passes each click, with that node, to an optional
 * NodeClickListener. When the listener is null, clicks are ignored.
 */
package ui.tree;

import android.view.View;

import androidx.annotation.Nullable;

public final class NodeClickHandler implements View.OnClickListener {
    @Nullable
    public final NodeClickListener listener;
    public final TreeNode node;

    @Override
    public void onClick(final View view) {
        if (listener != null) {
            listener.onNodeClick(node);
        }
    }

    public NodeClickHandler(final TreeNode node, @Nullable final NodeClickListener listener) {
        this.node = node;
        this.listener = listener;
    }
}
