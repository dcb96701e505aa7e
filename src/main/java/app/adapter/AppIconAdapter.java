/*
 * Shows AppIcon entries in a RecyclerView as MenuItemViewHolder rows, using the launcher both as
 * the holder's context and for loading icons. onCreateViewHolder returns a holder already filled
 * from the item at index viewType, with its image decoded from that item's file path.
 * onBindViewHolder then overwrites item, title and image through bindItem, using the item at the
 * bound position.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.AppLauncherAndShortcuts;

import app.error.AppIcon;
import app.menu.MenuItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public final class AppIconAdapter extends RecyclerView.Adapter {
    public final AppLauncherAndShortcuts launcher;
    public final List<AppIcon> items;

    public AppIconAdapter(AppLauncherAndShortcuts activity) {
        launcher = activity;
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a MenuItemViewHolder.
        bindItem((MenuItemViewHolder) holder, position);
    }

    public void bindItem(MenuItemViewHolder holder, int position) {
        AppIcon item = items.get(position);

        holder.setItem(item);
        holder.setTitle(item.getName());
        Drawable icon = item.loadIcon(launcher);
        holder.setImage(icon);
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                 int viewType) {
        AppIcon appIcon = items.get(viewType);

        MenuItemViewHolder holder = new MenuItemViewHolder(launcher);

        holder.setItem(appIcon);
        holder.setTitle(appIcon.getName());
        Drawable image = Drawable.createFromPath(
            appIcon.getFile().getAbsolutePath());
        holder.setImage(image);

        return holder;
    }

    /**
     * Replaces the contents in place, so the final items reference stays the same; no change
     * notification is sent from here.
     */
    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
