/*
 * Builds grid cells for menu entries, each a MenuParentItem whose MenuItemInfo supplies the
 * caption, the icon name and the collection stored as the cell's tag. Cells are inflated once and
 * reused. Icons load after layout at the image view's measured size, and a tag check keeps a
 * reused cell from showing a stale icon.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;

import app.menu.MenuItemInfo;
import app.menu.MenuParentItem;

import java.util.List;

public final class ImageTextAdapter extends BaseAdapter {

	public final Context context;
	public final List items;

	public ImageTextAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list is shown as empty; getView also returns null in that case.
		return null == items ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(null == items)
			return null;


		MenuItemInfo pItem = ((MenuParentItem)items.get(position)).getItem();

		LinearLayout result = (LinearLayout)convertView;
		if(null == result)
		{
			result = (LinearLayout) View.inflate(context, LayoutIds.menuGridItem, null);
			result.setTag(pItem.getCollection());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

			result.setLayoutParams(params);
		}
		else
			result.setTag(pItem.getCollection());

		((TextView)result.findViewById(ViewIds.menuItemText)).setText(pItem.getCaption());
		final ImageView imageView = (ImageView)result.findViewById(ViewIds.menuItemImage);

		final String sIcon = pItem.getIcon();
		// The icon name stored here is what the posted task compares against before it loads
		// anything.
		imageView.setTag(sIcon);

		if (TextUtils.isEmpty(sIcon)){
			imageView.setImageResource(Drawables.menuItemDefaultIcon);
		}
		else
		{
			// The image size is only known once the view has been laid out
			imageView.post(() -> {
				// If the view was rebound to another entry before this ran, its tag no longer
				// matches and the load is skipped.
				if (!sIcon.equals(imageView.getTag()))
					return;
				try {
					int nWidth = imageView.getWidth();
					int nHeight = imageView.getHeight();
					xoneApp app = xoneApp.getInstance();

					// Falls back to menuItemDefaultIcon; load failures are only printed.
					Drawable drw = app.loadStyledDrawable(
							sIcon,
							Drawables.menuItemDefaultIcon,
							nWidth,
							nHeight,
							false
					);

					imageView.setImageDrawable(drw);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
		}

		return result;
	}

}
