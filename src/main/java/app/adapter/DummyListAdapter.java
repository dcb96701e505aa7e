/*
 * Holds ScriptObject items in a copy-on-write list and exposes them through the BaseAdapter and
 * ItemList calls, but getView returns null for every position, so it produces no views. Counts,
 * lookups and ids all come from that one list, and ids are simply positions. setItemProperty is
 * the only call that changes an item.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ScriptObject;
import app.core.ItemList;
import app.list.ListItemCache;

public final class DummyListAdapter extends BaseAdapter implements ItemList {

    public final List<ScriptObject> items = new CopyOnWriteArrayList<>();

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on DummyListAdapter");
    }

    @Override
    public void addChildItem(@NonNull ScriptObject item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull ScriptObject item, int nGroupPosition) not implemented on DummyListAdapter");
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on DummyListAdapter");
    }

    @Override
    public void addItem(ScriptObject item) {
        items.add(item);
    }

    /**
     * Updates only the first ListItemCache whose isCurrentId matches the key and then stops. Items
     * of other types are skipped, and when nothing matches the call does nothing.
     */
    @Override
    public void setItemProperty(Object key, String field, Object value) {
        for (ScriptObject item : items) {
            if (!(item instanceof ListItemCache))
                continue;

            if (((ListItemCache) item).isCurrentId(key)) {
                ((IXoneObject) item).SetPropertyValue(field, value);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ScriptObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
