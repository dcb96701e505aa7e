/*
 * Exposes a cached list item as a panel that always reports an UNSPECIFIED state and reads no
 * state property. Its children live in a copy-on-write list that getItems returns directly, so
 * callers change this group's own list.
 */
package app.list;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.Panel;
import app.page.PageSource;

public final class PlainGroup extends ListItemCache implements Panel {
    public final List children = new CopyOnWriteArrayList();

    public PlainGroup(Map fields, Map containers, IXoneObject object, PageSource pageSource) {
        super(fields, containers, object, pageSource, null);
    }

    @Override // app.core.Panel
    public Panel.PanelState getState() {
        return Panel.PanelState.UNSPECIFIED;
    }

    @Override // app.core.Panel
    public List getItems() {
        return this.children;
    }
}
