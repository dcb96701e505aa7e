package app.markers;

import app.core.XmlNode;
import app.util.StringUtils;

/**
 * One "mapview-description" property of a map collection: the field shown in the marker snippet.
 * A field marked marker-text="true" also labels the marker icon.
 */
public final class MarkerSpec {
    public final String fieldName;
    public final boolean enabled;

    public MarkerSpec(XmlNode node) {
        this.fieldName = node.getAttribute("name");
        this.enabled = StringUtils.parseBoolean(node.getAttribute("marker-text"), false);
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
