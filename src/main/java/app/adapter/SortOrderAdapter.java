/*
 * Lists sortable fields, one row per CssStyle with ascending and descending image buttons and a
 * hidden checkbox, and turns the user's choices into a sort string sent to a Handler. sortOrder
 * maps each row key to the id of its active button, and getView redraws the buttons from it so
 * recycled rows show the right state. A button click runs onSortClick and then applySort, which
 * toggles that button, clears the opposite one, updates sortOrder and calls sendSortChange.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;

import app.css.CssStyle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class SortOrderAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Key is the row's CssStyle key and value is ViewIds.sortAscending or ViewIds.sortDescending;
     * putting an existing key again keeps its place, so fields stay in the order first chosen.
     */
    public final LinkedHashMap<String, Integer> sortOrder;
    public final Context context;
    public final Handler handler;
    public final List data;

    /**
     * While true, onCheckedChanged does nothing, so checkbox changes made during applySort do not
     * clear the sort just set.
     */
    public boolean suppressCallbacks;

    public SortOrderAdapter(
            Context context,
            Handler handler,
            List data
    ) {
        this.context = context;
        this.handler = handler;
        this.data = data;

        sortOrder = new LinkedHashMap<>();
    }

    /**
     * Example: sortOrder holding name with sortAscending, then date with sortDescending, yields
     * "name ASC,date DESC"; any other value, including null, is written as DESC.
     */
    public final void sendSortChange() {
        StringBuilder sb = new StringBuilder();
        Set<String> keys = sortOrder.keySet();

        for (String key : keys) {

            if (!TextUtils.isEmpty(sb))
                sb.append(",");

            sb.append(key);

            Integer val = sortOrder.get(key);

            if (val != null && val == ViewIds.sortAscending)
                sb.append(" ASC");
            else
                sb.append(" DESC");
        }

        // The receiver gets arg1 101 and the string under the key "sort"; an empty map sends an
        // empty string.
        Message msg = handler.obtainMessage();

        msg.arg1 = 101;

        Bundle bundle = new Bundle();

        bundle.putString("sort", sb.toString());

        msg.setData(bundle);
        msg.arg1 = 101;
        handler.sendMessage(msg);
    }

    public final void onSortClick(View sender) {
        // The flag is reset in finally, so an exception in applySort cannot leave later checkbox
        // events ignored.
        suppressCallbacks = true;
        try {
            applySort(sender);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            suppressCallbacks = false;
        }
    }

    // nStatus -1 toggles the button, 0 clears it, any other value activates it
    public final boolean toggleSortIcon(View v, int nStatus) {
        // arrowUp and arrowDown hold the active and inactive images of whichever button v is.
        int arrowUp;
        int arrowDown;

        if (v.getId() == ViewIds.sortAscending) {
            arrowUp = Drawables.sortAscendingActive;
            arrowDown = Drawables.sortAscendingInactive;
        } else {
            arrowUp = Drawables.sortDescendingActive;
            arrowDown = Drawables.sortDescendingInactive;
        }

        if (nStatus == -1) {
            // The tag holds Integer 0 or 1; Integer.valueOf(1) returns the cached instance, so
            // this identity check matches tags set here. The return value tells whether the button
            // ends up active.
            if (v.getTag() == Integer.valueOf(1)) {
                ((ImageButton)v).setImageResource(arrowDown);
                v.setTag(Integer.valueOf(0));
                return false;
            } else {
                ((ImageButton)v).setImageResource(arrowUp);
                v.setTag(Integer.valueOf(1));
                return true;
            }
        } else {
            if (nStatus == 0) {
                ((ImageButton)v).setImageResource(arrowDown);
                v.setTag(Integer.valueOf(0));
                return false;
            } else {
                ((ImageButton)v).setImageResource(arrowUp);
                v.setTag(Integer.valueOf(1));
            }
            return true;
        }
    }

    public final void applySort(View sender)
    {
        // The sender's parent is the row: it holds the checkbox, the opposite button and, as its
        // tag, the row key.
        CheckBox chkSort = (CheckBox)((View)sender.getParent()).findViewById(ViewIds.sortCheckbox);
        View oppositeSort;

        if (sender.getId() == ViewIds.sortAscending)
            oppositeSort = ((View)sender.getParent()).findViewById(ViewIds.sortDescending);
        else
            oppositeSort = ((View)sender.getParent()).findViewById(ViewIds.sortAscending);

        // Example: tapping ascending on row "name" with nothing set activates it, stores
        // sortAscending, greys descending and sends "name ASC"; tapping descending next replaces
        // the value and sends "name DESC"; tapping it again removes the key.
        boolean isSortActive = toggleSortIcon(sender, -1);

        String sortId = (String)((View)sender.getParent()).getTag();

        if (isSortActive)
            sortOrder.put(sortId, sender.getId());
        else
            sortOrder.remove(sortId);

        toggleSortIcon(oppositeSort, 0);
        chkSort.setChecked((sender.getTag() == Integer.valueOf(1)));

        sendSortChange();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (parent == null)
            return new View(context);

        View result = convertView;

        if (result == null) {
            result = View.inflate(context, LayoutIds.sortListItem, null);
        }

        // The key tag must be set before sortOrder is read here, and applySort later reads it from
        // the row.
        result.setTag(((CssStyle)data.get(position)).getKey());

        Integer activeDir = sortOrder.get((String)result.getTag());

        View sortUp = result.findViewById(ViewIds.sortAscending);

        if (sortUp != null) {
            // Each bind shows the buttons as sortOrder holds them for this row's key.
            toggleSortIcon(sortUp, (activeDir != null && activeDir == ViewIds.sortAscending) ? 1 : 0);
            sortUp.setOnClickListener(this::onSortClick);
        }

        View sortDown = result.findViewById(ViewIds.sortDescending);

        if (sortDown != null) {
            toggleSortIcon(sortDown, (activeDir != null && activeDir == ViewIds.sortDescending) ? 1 : 0);
            sortDown.setOnClickListener(this::onSortClick);
        }

        CheckBox chkSort = (CheckBox)result.findViewById(ViewIds.sortCheckbox);

        if (chkSort != null)
            chkSort.setVisibility(View.GONE);

        TextView lblSortDescription = (TextView)result.findViewById(ViewIds.sortDescription);

        if (lblSortDescription != null) {
            lblSortDescription.setText(((CssStyle)data.get(position)).getTitle());
            lblSortDescription.setClickable(false);
        }

        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!suppressCallbacks)  {
            View sortUp = ((View)buttonView.getParent()).findViewById(ViewIds.sortAscending);
            View sortDown = ((View)buttonView.getParent()).findViewById(ViewIds.sortDescending);

            // Both branches clear the row's buttons and drop its key; both lookups reach the same
            // row, so the second remove finds nothing. Only unchecking also sends the new sort
            // string.
            if (isChecked) {

                toggleSortIcon(sortUp, 0);
                toggleSortIcon(sortDown, 0);

                String sortId = (String)((View)sortUp.getParent()).getTag();
                sortOrder.remove(sortId);
                sortId = (String)((View)sortDown.getParent()).getTag();
                sortOrder.remove(sortId);
            } else {
                toggleSortIcon(sortUp, 0);
                toggleSortIcon(sortDown, 0);

                String sortId = (String)((View)sortUp.getParent()).getTag();
                sortOrder.remove(sortId);
                sortId = (String)((View)sortDown.getParent()).getTag();
                sortOrder.remove(sortId);
                sendSortChange();
            }
        }
    }
}
