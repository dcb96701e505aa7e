/*
 * Lays out a parent item's children as a three-column grid and turns a tap into a message for a
 * Handler. bind does all the setup and must run before use, since items and handler stay null
 * until then. A click sends arg1 300 with the tapped item's collection name, mode and mask in the
 * bundle, the form TabMessageHandler forwards when MenuTabLayout passes its handler in. A
 * non-empty background path is loaded in a posted runnable, using the grid's size at that time.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.adapter.ImageTextAdapter;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.menu.MenuItemInfo;
import app.menu.MenuParentItem;

import java.util.List;

public final class MenuGridView extends GridView {

	public List items;
	public Handler handler;
	public String backgroundPath;

	public MenuGridView(Context context) {
		super(context);
	}

	/**
	 * The same children list backs both the adapter and handleItemClick, so click positions index
	 * the shown items.
	 */
	public void bind(MenuParentItem item, Handler handler) {
		this.items = item.getChildren();
		this.handler = handler;
		MenuItemInfo menuItemInfo = item.getItem();
		this.backgroundPath = menuItemInfo.getImageBackground();

		setId(ViewIds.menuView);
		setNumColumns(3);
		setStretchMode(STRETCH_COLUMN_WIDTH);

		Context context = getContext();
		setVerticalSpacing((int) Utils.dpToPxCtx(context, 4));
		setHorizontalSpacing((int) Utils.dpToPxCtx(context, 4));
		setAdapter(new ImageTextAdapter(context, items));
		setOnItemClickListener((adapterView, view, position, id) -> handleItemClick(adapterView, view, position, id));

		if (TextUtils.isEmpty(backgroundPath)) {
			// An empty path clears any background left from earlier.
			setBackground(null);
		} else {
			post(this::loadGridBackground);
		}
	}

	public final void loadGridBackground() {
		try {
			final int width = getWidth();
			final int height = getHeight();
			final Drawable drawable = xoneApp.getApp().loadStyledDrawable(backgroundPath, 0, width, height, false);
			setBackground(drawable);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void handleItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Without a handler, clicks do nothing; a null child or null item info also sends nothing.
		if (handler != null) {
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			MenuParentItem menuParentItem = (MenuParentItem) items.get(position);
			MenuItemInfo menuItemInfo = (null == menuParentItem) ? null : menuParentItem.getItem();
			if (null != menuItemInfo) {
				// 300 is the arg1 case that TabMessageHandler turns into a collection request to
				// the settings handler.
				message.arg1 = 300;
				bundle.putString("collname", menuItemInfo.getCollection());
				bundle.putInt("mode", menuItemInfo.getMode());
				bundle.putInt("mask", menuItemInfo.getMask());
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}
}
