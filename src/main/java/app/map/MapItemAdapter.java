/*
 * Backs a list of map items, each row showing a text button and a marker-icon button that both
 * close the map view's left drawer and zoom to that item's point. Items live in one ArrayList: add
 * and clear change it, and getCount, getItem and getView read it by position. The list should be
 * changed before the host list view asks for rows again. findItem searches the same list by name,
 * and getNames collects each item's point.
 */
package app.map;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import java.util.ArrayList;
import java.util.List;

import resources.DefaultIcons;
import app.markers.MapItem;

public final class MapItemAdapter extends BaseAdapter {
    /**
     * Supplies the Context for every row view and carries out the drawer and zoom calls in
     * selectItem.
     */
    public final XOneOpenStreetMapView mapView;
    public final List items;

    /**
     * Rejects a null map view up front, since getView and selectItem both dereference it.
     */
    public MapItemAdapter(XOneOpenStreetMapView vParentMap) {
        if (vParentMap == null) {
            throw new NullPointerException("vParentMap == null");
        }

        mapView = vParentMap;
        items = new ArrayList<MapItem>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    // Closes the drawer and zooms the map to the item's point
    public final void selectItem(MapItem vItem) {
        mapView.closeLeftDrawer();
        mapView.zoomToPoint(vItem.getPoint(), 16.0, false);
    }

    @Override
    public View getView(int i, View vView, final ViewGroup parent) {
        final MapItem item = (MapItem) items.get(i);

        Context context = mapView.getContext();
        // A new row is built on every call; the recycled vView passed in is never reused.
        ViewGroup itemLayout = new LinearLayout(context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // Both widths are MATCH_PARENT, so the negative leftover space is shared by weight. With
        // weights 1 and 3, the text takes about three quarters of the row and the icon button
        // about one quarter, before margins.
        textParams.weight = 1;

        Button textView = new Button(context);
        textView.setBackgroundColor(Color.TRANSPARENT);
        String titleValue = item.getLabel();

        // Falls back to the title when the label is null or empty.
        if(TextUtils.isEmpty(titleValue)) {
            titleValue = item.getTitle();
        }

        textView.setText(titleValue);
        textView.setLayoutParams(textParams);
        // Tags 1 and 2 mark the text button and the icon button.
        textView.setTag(1);

        itemLayout.addView(textView);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        buttonParams.weight = 3;
        buttonParams.setMargins(0, 30
                , 30, 30);

        Button clickButton = new Button(context);
        clickButton.setBackgroundColor(Color.RED);
        clickButton.setBackgroundResource(DefaultIcons.markerIcon);
        clickButton.setLayoutParams(buttonParams);
        clickButton.setTag(2);

        itemLayout.addView(clickButton);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFirstButtonClick(item, v);
            }
        });

        clickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSecondButtonClick(item, v);
            }
        });

        return itemLayout;
    }

    /**
     * Returns the first item whose name equals vItemPoint exactly, or null when none match. A null
     * vItemPoint makes String.compareTo throw.
     */
    public MapItem findItem(String vItemPoint) {
        for (MapItem item : (List<MapItem>) items) {
            if (item.getName().compareTo(vItemPoint) == 0) {
                return item;
            }
        }

        return null;
    }

    public final void onFirstButtonClick(final MapItem item, View view) {
        selectItem(item);
    }

    public final void onSecondButtonClick(final MapItem item, View view) {
        selectItem(item);
    }

    public void add(MapItem vItem) {
        items.add(vItem);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Collects getPoint() of each item in list order, into a new list presized to the item count.
     */
    public List getNames() {
        List nameList = new ArrayList(items.size());

        for (Object o : items) {
            MapItem item = (MapItem) o;
            nameList.add(item.getPoint());
        }

        return nameList;
    }
}
