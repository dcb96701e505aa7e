/*
 * Shows each MenuParentItem of a list as a 64 dp row with its caption and icon, either inflated
 * new or reusing the row the list hands back. The context is held only weakly, so getView returns
 * null once that context has been collected. Each row is tagged with the collection of the item it
 * currently shows. A named icon is loaded in a posted runnable that reads the icon view's size,
 * while an empty name shows the default icon at once.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.menu.MenuItemInfo;
import app.menu.MenuParentItem;

import java.lang.ref.WeakReference;
import java.util.List;

public final class MenuAdapter extends BaseAdapter {
	public final List items;
	/**
	 * Weak so the adapter does not keep the context alive; getSavedContext returns null after it
	 * is collected.
	 */
	public final WeakReference contextRef;

	public MenuAdapter(final Context context, final List items) {
		this.contextRef = new WeakReference(context);
		this.items = items;
	}

	public final Context getSavedContext() {
		return (Context)contextRef.get();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return (null == items) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, matching the index used by getItem.
		return position;
	}

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) {
		final Context context = getSavedContext();
		if (null == context) {
			return null;
		} else if (null == items) {
			// With no list there is nothing to bind, so an empty layout is returned.
			return new RelativeLayout(context);
		} else {
			final MenuParentItem menuParentItem = (MenuParentItem)items.get(position);
			final MenuItemInfo menuItem = menuParentItem.getItem();
			final RelativeLayout view;
			if (null == convertView) {
				view = (RelativeLayout)View.inflate(context, LayoutIds.menuListItem, null);
				view.setTag(menuItem.getCollection());
				// Dimensions in dp, not in px
				view.setLayoutParams(
					new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int)Utils.dpToPxCtx(context.getApplicationContext(), 64)
					)
				);
			} else {
				view = (RelativeLayout)convertView;
				// The tag is set on both branches so a reused row carries its new item's
				// collection, not the one it showed before.
				view.setTag(menuItem.getCollection());
			}

			((TextView)view.findViewById(ViewIds.menuItemCaption)).setText(menuItem.getCaption());
			final ImageView imageView = (ImageView)view.findViewById(ViewIds.menuItemIcon);
			final String iconName = menuItem.getIcon();

			if (TextUtils.isEmpty(iconName)) {
				imageView.setImageResource(Drawables.defaultMenuIcon);
			} else {
				// Deferred to the view's message queue so the size is read later than getView; if
				// loading throws, the trace is printed and the row keeps whatever image it had.
				imageView.post(() -> {
					try {
						final int width = imageView.getWidth();
						final int height = imageView.getHeight();
						final Drawable drawable = xoneApp.getApp().loadStyledDrawable(iconName, Drawables.defaultMenuIcon, width, height, false);
						imageView.setImageDrawable(drawable);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				});
			}
			return view;
		}
	}
}
