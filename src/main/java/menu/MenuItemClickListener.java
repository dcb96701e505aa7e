/*
 * Handles a tap on a menu row by opening that item's collection directly through the app settings,
 * using ThrottledItemClickListener as its base.
 */
package menu;

import android.view.View;
import android.widget.AdapterView;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import java.util.List;

import app.listeners.ThrottledItemClickListener;
import app.menu.MenuItemInfo;
import app.menu.MenuParentItem;

public final class MenuItemClickListener extends ThrottledItemClickListener {

	public final List items;

	public MenuItemClickListener(final List items) {
		this.items = items;
	}
	
	@Override
	public void handleItemClick(AdapterView parent, View view, int position, long id) {
		final MenuParentItem menuItem = (MenuParentItem)items.get(position);
		final MenuItemInfo info = (null == menuItem) ? null : menuItem.getItem();

		if (null != info) {
			final String collection = info.getCollection();
			final int mode = info.getMode();
			final int mask = info.getMask();
			final mainEntry settings = xoneApp.getApp().getSettings();

			// With no settings object the tap is ignored.
			if (null != settings) {
				try {
					// A false result calls the base class's reset(); an exception goes to
					// settings.handleError instead.
					if(!settings.openCollection(collection, mode, mask)) {
						reset();
					}
				} catch (Exception exception) {
					settings.handleError(exception);
				}
			}
		}
	}
}
