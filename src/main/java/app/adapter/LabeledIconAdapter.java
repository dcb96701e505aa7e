/*
 * Fills a grid with an icon and a caption for each menu entry, inflating cells from iconGridItem
 * and reusing them when offered. Count and getItem come from names, while icon and caption come
 * from items at the same position, so items must be at least as long as names. Any error while
 * building a cell yields an empty View.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.menu.MenuItemInfo;

import java.util.List;

public final class LabeledIconAdapter extends BaseAdapter {

    public final Context context;
    public final List<String> names;
    public final List<MenuItemInfo> items;

    public LabeledIconAdapter(Context context, List<String> names, List<MenuItemInfo> items) {
        this.context = context;
        this.names = names;
        this.items = items;

    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }
    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            LinearLayout result = (LinearLayout)convertView;

            if(null == result)
                result = (LinearLayout) View.inflate(context, LayoutIds.iconGridItem,null);

            // Checked in case inflation produced no layout; an empty View is returned then.
            if(null == result)
                return new View(context);

            TextView tv = null;
            xoneApp app = xoneApp.getInstance();

            // An icon name is loaded at 48dp square converted to pixels, falling back to
            // iconItemDefault; without one the background is cleared, so a reused cell drops its
            // old icon.
            if(!TextUtils.isEmpty(items.get(position).getIcon()))
            {
                ImageView imageView = (ImageView)result.findViewById(ViewIds.iconItemImage);

                if (imageView!=null){
                    imageView.setBackground(
                            app.loadIcon(
                                    context, items.get(position).getIcon(),
                                    Drawables.iconItemDefault,
                                    (int)Utils.dpToPxCtx(context, 48.0F),
                                    (int)Utils.dpToPxCtx(context, 48.0F)
                            )
                    );
                }
            }
            else
            {
                ImageView imageView = (ImageView)result.findViewById(ViewIds.iconItemImage);

                if (imageView!=null)
                    imageView.setBackground(null);
            }

            // The caption comes from the MenuItemInfo, not from names.
            tv=(TextView)result.findViewById(ViewIds.iconItemText);

            if (tv!=null){
                tv.setText(items.get(position).getCaption());
            }

            return result;
        } catch (Exception e) {
            // One catch covers failed casts, an items list shorter than names and icon load
            // failures.
            e.printStackTrace();
            return new View(context);
        }
    }

}
