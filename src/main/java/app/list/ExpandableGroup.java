/*
 * Exposes a cached list item as a panel whose expanded or collapsed state is read once, in the
 * constructor, from a numeric property of the backing object. Children sit in a copy-on-write
 * list, so iterating it sees a snapshot even while entries are being added.
 */
package app.list;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.Panel;
import app.page.PageSource;

public final class ExpandableGroup extends ListItemCache implements Panel {
    public final List children = new CopyOnWriteArrayList();
    public final Panel.PanelState expandState;

    public ExpandableGroup(Map fields, Map containers, IXoneObject object, PageSource pageSource, String stateProperty) {
        super(fields, containers, object, pageSource, null);
        // An empty property name skips the object read entirely.
        if (TextUtils.isEmpty(stateProperty)) {
            this.expandState = Panel.PanelState.UNSPECIFIED;
            return;
        }
        // Only 0 and 1 give a definite state; any other number, such as 2 or -1, leaves the state
        // UNSPECIFIED.
        long stateValue = object.GetLong(stateProperty);
        if (stateValue == 0) {
            this.expandState = Panel.PanelState.COLLAPSED;
        } else if (stateValue == 1) {
            this.expandState = Panel.PanelState.EXPANDED;
        } else {
            this.expandState = Panel.PanelState.UNSPECIFIED;
        }
    }

    @Override // app.core.Panel
    public Panel.PanelState getState() {
        return this.expandState;
    }

    @Override // app.core.Panel
    public List getItems() {
        // Returns the live list, so callers add children to this group directly.
        return this.children;
    }
}
