/*
 * Shows a parent item's children as a vertical list of MenuAdapter rows, fully configured from the
 * constructor. The same children list feeds both the adapter and MenuItemClickListener, so a
 * tapped position maps to the item drawn there. Taps open collections directly rather than through
 * a Handler as the grid does. A non-empty background path is loaded after a post.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ListView;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.menu.MenuItemInfo;
import app.menu.MenuParentItem;

import java.util.List;

public final class MenuListView extends ListView {

	public final List items;
	/**
	 * The parent's own item info; initView reads only its background path.
	 */
	public final MenuItemInfo collection;

	public MenuListView(Context context, MenuParentItem parent) {
		super(context);
		this.items = parent.getChildren();
		this.collection = parent.getItem();
		initView();
	}

	public void initView() {
		setId(ViewIds.menuView);

		final MenuItemInfo collection = this.collection;
		final String backgroundPath = collection.getImageBackground();

		// A cache color hint of 0 is transparent, letting the background show while scrolling.
		setCacheColorHint(0);
		setDivider(null);
		setOverscrollFooter(null);

		final Context context = getContext();
		// Must follow setDivider, since setDivider(null) resets the divider height to 0.
		setDividerHeight((int)Utils.dpToPxCtx(context, 4));
		setAdapter(new MenuAdapter(context, items));
		setOnItemClickListener(new MenuItemClickListener(items));

		if (TextUtils.isEmpty(backgroundPath)) {
			setBackground(null);
		} else {
			// Deferred so getWidth and getHeight are read later than construction.
			post(() -> loadListBackground(backgroundPath));
		}
	}

	public final void loadListBackground(final String backgroundPath) {
		try {
			final int width = getWidth();
			final int height = getHeight();
			final Drawable drawable = xoneApp.getApp().loadStyledDrawable(backgroundPath, 0, width, height, false);
			setBackground(drawable);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
