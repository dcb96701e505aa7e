/*
 * Extends SimpleAdapter so that after each row is bound, the row's existing layout params are set
 * again in a task posted to that row's view. The posted task calls setLayoutParams, so the row is
 * laid out again after the current pass. A null row view is returned as is, and a row with no
 * layout params gets no posted task.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public final class PostLayoutSimpleAdapter extends SimpleAdapter {

    public PostLayoutSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        if (null == view)
            return null;

        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (null != lp) {
            view.post(() -> view.setLayoutParams(lp));
        }

        return view;
    }
}
