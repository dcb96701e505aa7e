/*
 * Tree adapter that renders database browser nodes as single text rows: table and view nodes show
 * their name, and row nodes show their column values. Every view holder it creates is an
 * ItemViewHolder carrying the shared click listener. Any failure while binding goes to the hosting
 * activity's error display instead of propagating.
 */
package app.database.browser;

import ui.tree.NodeClickListener;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.Set;

import app.activity.BaseDialogActivity;

import ui.tree.TreeAdapter;
import ui.tree.TreeNode;

public final class DatabaseItemAdapter extends TreeAdapter {
    public final NodeClickListener clickListener;

    public DatabaseItemAdapter(@NonNull BaseDialogActivity activity, @NonNull NodeClickListener clickListener) {
        super(activity);

        this.clickListener = clickListener;
    }

    /**
     * The cast holds because onCreateViewHolder only ever produces ItemViewHolder instances.
     */
    @Override
    public void bindNode(RecyclerView.ViewHolder holder, @NonNull TreeNode node, int depth, int position) {
        bindItem((ItemViewHolder) holder, node, depth, position);
    }

    public void bindItem(@NonNull ItemViewHolder holder, @NonNull TreeNode node, int depth, int position) {
        try {
            // Stored first so that a tap on this holder reports the node now shown, even if
            // building the text below fails.
            holder.setItem(node);

            DatabaseItem item = (DatabaseItem) node.getValue();

            TextView textView = holder.getTextView();

            if (item instanceof TableItem) {
                TableItem tableItem = ((TableItem) item);

                String name = tableItem.getName();

                if (tableItem.isView()) {
                    name = "[VIEW] " + name;
                }

                textView.setText(name);
            } else if (item instanceof RowItem) {
                RowItem rowItem = (RowItem) item;

                Set<Map.Entry<String, String>> entrySet = rowItem.getValues().entrySet();
                StringBuilder sb = new StringBuilder();

                for (Map.Entry<String, String> entry : entrySet) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    // Each column becomes "[key]: value "; for example {ID=1, name=Ann} yields
                    // "[ID]: 1 [name]: Ann" after the trailing space is trimmed. A null value is
                    // appended as the text null.
                    sb.append("[").append(key).append("]: ").append(value).append(" ");
                }

                String text = sb.toString().trim();

                textView.setText(text);
            } else {
                throw new IllegalArgumentException("Unknown database item type");
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because all rows share one view layout.
        return ItemViewHolder.create(getContext(), clickListener);
    }

    /**
     * Relies on the adapter's activity being a BaseDialogActivity, which is the type the
     * constructor requires.
     */
    public void reportError(Throwable throwable) {
        BaseDialogActivity activity = (BaseDialogActivity) getActivity();

        activity.showError(throwable);
    }
}
