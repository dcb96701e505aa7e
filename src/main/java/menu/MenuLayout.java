/*
 * Abstract LinearLayout that keeps the MenuParentItem a subclass renders; getMenuList returns null
 * until setMenuParentItem has been called.
 */
package menu;

import android.content.Context;
import android.widget.LinearLayout;

import app.menu.MenuParentItem;

public abstract class MenuLayout extends LinearLayout {
	public MenuParentItem menuParentItem;
	
	public MenuLayout(Context context) {
		super(context);
	}
	
	public MenuParentItem getMenuList() {
		return menuParentItem;
	}
	
	public void setMenuParentItem(MenuParentItem menuParentItem) {
		this.menuParentItem = menuParentItem;
	}
}
