package cose;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List view over a CborItem array. Only one of items and list is in use; once list is
 * non-null it takes over for good.
 */
public final class CborItemList extends AbstractList {

    public CborItem[] items;
    public List list;

    public CborItemList(CborItem[] items) {
        this.items = items;
    }

    @Override // java.util.AbstractList
    public void add(int index, Object element) {
        insert(index, (CborItem) element);
    }

    public final void insert(int index, CborItem element) {
        // The backing array is copied into a mutable list on the first modification
        if (list == null) {
            list = new ArrayList(Arrays.asList(items));
            // The array is dropped after the copy, so get and size read from list only.
            items = null;
        }
        list.add(index, element);
    }

    @Override
    public final CborItem get(int index) {
        List list = this.list;
        if (list != null) {
            return (CborItem) list.get(index);
        }
        // Reads before any modification use the array directly, without copying.
        return items[index];
    }

    @Override // java.util.AbstractList
    public final CborItem remove(int index) {
        if (list == null) {
            list = new ArrayList(Arrays.asList(items));
            items = null;
        }
        return (CborItem) list.remove(index);
    }

    public final CborItem replace(int index, CborItem element) {
        if (list == null) {
            list = new ArrayList(Arrays.asList(items));
            items = null;
        }
        return (CborItem) list.set(index, element);
    }

    @Override
    public Object set(int index, Object element) {
        return replace(index, (CborItem) element);
    }

    @Override
    public int size() {
        List list = this.list;
        return list != null ? list.size() : items.length;
    }
}
