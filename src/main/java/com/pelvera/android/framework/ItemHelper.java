/*
 * Appends a ScriptObject to the backing list and tells the ItemList adapter about it. In Auto or
 * FullAuto execution mode, an item wrapping a XoneDataObject is also locked to the activity's
 * XoneViewModel. Its change events are then observed: properties changed on that data object are
 * copied into the item, and the list is refreshed. In those modes the context must be a
 * FragmentActivity, or the cast throws.
 */
package com.pelvera.android.framework;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.pelvera.interfaces.IXoneObject;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.config.ExecutionMode;
import app.core.ItemList;
import app.core.ScriptObject;
import viewmodel.XoneViewModel;

import xone.runtime.core.XoneDataObject;

public abstract class ItemHelper {

    public static void addItem(final Context context, final ItemList list,
                               final List entries, final ScriptObject newItem, final boolean notify) {

        entries.add(newItem);
        final ExecutionMode mode = xoneApp.getInstance().getExecutionMode();
        if (mode == ExecutionMode.Auto || mode == ExecutionMode.FullAuto) {
            final IXoneObject current = newItem.getXoneObject();
            if (current instanceof XoneDataObject) {
                final FragmentActivity activity = (FragmentActivity) context;
                // The view model is scoped to the activity, so every item added from that activity
                // shares it, and each call registers one more observer.
                final XoneViewModel xm = new ViewModelProvider(activity).get(XoneViewModel.class);
                ((XoneDataObject) current).setOwnerLock(xm);
                xm.getChanges().observe(activity, m -> {
                    try {
                        final Set keys = m.getChangedProperties();
                        final IXoneObject xObject = m.getDataObject();

                        // Change events for any other data object are ignored.
                        if (!xObject.equals(newItem.getXoneObject())) {
                            return;
                        }

                        // Copy the changed properties into the list item
                        for (Iterator it = keys.iterator(); it.hasNext(); ) {
                            final String key = (String) it.next();

                            final Object value = xObject.get(key);
                            ((IXoneObject) newItem).put(key, value);
                            // Runs once per changed key, so an empty key set leaves visibility
                            // unchanged but still refreshes the list.
                            newItem.setVisible(true);
                        }
                        list.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        // True refreshes the whole list; false signals only the last position, which is the new
        // item, for example position 4 when entries holds 5 items.
        if (notify) {
            list.notifyDataSetChanged();
        } else {
            list.notifyItemInsertedAtPosition(entries.size() - 1);
        }
    }
}
