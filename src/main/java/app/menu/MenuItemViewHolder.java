/*
 * Binds one menu row that shows a title and an image button. Clicking the image asks the utilities
 * to create a shortcut from the current item's file and name. setItem must be called before a
 * click can do anything.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.utils.Utils;

import app.error.AppIcon;

public final class MenuItemViewHolder extends RecyclerView.ViewHolder {
    public final @NonNull TextView titleView;
    public final @NonNull ImageButton imageButton;

    public AppIcon item;

    public MenuItemViewHolder(@NonNull Activity host) {
        // The layout is inflated with no parent, so the layout parameters of the inflated root are
        // not applied.
        super(LayoutInflater.from(host).inflate(LayoutIds.MENU_ITEM, null));

        titleView = itemView.findViewById(ViewIds.MENU_ITEM_TITLE);
        imageButton = itemView.findViewById(ViewIds.MENU_ITEM_IMAGE);
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setOnClickListener(this::onImageClicked);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setImage(Drawable image) {
        imageButton.setImageDrawable(image);
    }

    public void setItem(AppIcon value) {
        this.item = value;
    }

    public final void onImageClicked(@NonNull View sender) {
        try {
            final Context context = sender.getContext();
            // If no item has been set, the null dereference lands in the catch below and is
            // printed, so the click does nothing.
            Utils.createShortcut(context.getApplicationContext(), item.getFile(), context.getPackageName(), item.getName());

        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
