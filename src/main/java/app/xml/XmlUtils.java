/*
 * Static helpers that read attributes from possibly null nodes and turn a node's children into a
 * map from condition names to each child's name attribute.
 */
package app.xml;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import app.core.XmlNode;

public abstract class XmlUtils {

    /**
     * Returns _default for a null node or for an absent or empty attribute, e.g. conditions=""
     * yields _default.
     */
    public static String getAttributeOrDefault(XmlNode node, String attrName, String _default) {
        if (node != null) {
            String attrValue = node.getAttribute(attrName);
            if (!TextUtils.isEmpty(attrValue)) {
                return attrValue;
            }
        }

        return _default;
    }

    /**
     * Each child's conditions attribute is split on semicolons, and every piece maps to that
     * child's name attribute, e.g. conditions="day;night" with name=light maps both day and night
     * to light. A child without conditions maps the ##DEFAULT## key, and a later child overwrites
     * an earlier one for the same key. _default fills ##DEFAULT## only when no child claimed it,
     * and it is the only entry written for a null node.
     */
    public static void fillConditionMap(Map map, XmlNode node, String _default) {
        if (node == null) {
            map.put("##DEFAULT##", _default);
        } else {
            Iterator iterator = node.getChildNodes().iterator();

            while (iterator.hasNext()) {
                XmlNode childNode = (XmlNode) iterator.next();
                String[] conditions = getAttributeOrDefault(childNode, "conditions", "##DEFAULT##").split(";");

                String value;
                for (String condition : conditions) {
                    value = getAttribute(childNode, "name");
                    map.put(condition, value);
                }
            }

            if (!map.containsKey("##DEFAULT##")) {
                map.put("##DEFAULT##", _default);
            }
        }
    }

    public static String getAttribute(XmlNode node, String attrName) {
        // Returns null for a null node instead of throwing.
        return node == null ? null : node.getAttribute(attrName);
    }
}
