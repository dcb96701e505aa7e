/*
 * RecyclerView holder that only wraps a row view for the tree adapter.
 */
package ui.tree;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class NodeViewHolder extends RecyclerView.ViewHolder {
    public NodeViewHolder(@NonNull final View view) {
        super(view);
    }
}
