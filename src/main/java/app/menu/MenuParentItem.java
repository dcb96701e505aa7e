/*
 * Builds one node of a menu tree. The wrapped item data is parsed from the XML node, and user
 * properties come from the children of the node's "user" element. Children are not read from the
 * XML; they are added only through addChild.
 */
package app.menu;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.core.XmlNode;
import app.core.XmlNodeList;

import app.xml.XmlUtils;

public final class MenuParentItem {

    public final MenuItemInfo item;
    public final List<MenuParentItem> children;
    public final List<Pair<String, String>> userProperties;

    public MenuParentItem(@NonNull XmlNode item) {
        this.item = new MenuItemInfo(item);

        children = new ArrayList<>();
        userProperties = new ArrayList<>();

        final XmlNode user = item.selectNode("user");

        if(user != null) {
            final XmlNodeList nodes = user.getChildNodes();

            if(nodes != null && nodes.count() != 0) {
                for(int i = 0; i < nodes.count(); i++) {
                    final XmlNode child = nodes.get(i);
                    final String name = XmlUtils.getAttribute(child, "name");
                    final String value;

                    // An entry with a missing or empty "name" or "value" is skipped. The rest keep
                    // document order, and duplicate names are kept.
                    if(TextUtils.isEmpty(name) || TextUtils.isEmpty(value = XmlUtils.getAttribute(child, "value"))) {
                        continue;
                    }

                    userProperties.add(new Pair<>(name, value));
                }
            }
        }
    }

    public void addChild(MenuParentItem item) {
        children.add(item);
    }

    /**
     * Returns the live list, so changes made by callers show up here.
     */
    public List<MenuParentItem> getChildren() {
        return children;
    }

    public MenuItemInfo getItem() {
        return item;
    }

    public List<Pair<String, String>> getUserProperties() {
        return userProperties;
    }

    @Override
    public String toString() {
        return "MenuParentItem object.\nMenu item data:\n" +
                item;
    }
}
