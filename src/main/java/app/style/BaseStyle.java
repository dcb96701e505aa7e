package app.style;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.PropertyNamed;
import app.util.StringUtils;

/**
 * The common part of the resolved styles of fields, labels, boxes and frames: the name of the
 * element styled, the mode it was read in (2 is the grid mode, whose lookups try "grid-" keys
 * first) and the property lookups the styles share. As a PropertyNamed it gives the element name,
 * a raw value and a display text (for frames, the frame that holds them).
 */
public class BaseStyle implements PropertyNamed {
    public String elementName;
    /**
     * The key of this element's values in a ScopedValueStore: the element name.
     */
    public String scope;
    public int encoding;
    /**
     * Name and path of the owning app, where the styles look for their font files.
     */
    public String appName;
    public String appPath;
    /**
     * The mapping type of the element ("type"), read when the style is built from an object or a
     * collection.
     */
    public String propType;
    public Object value;
    public String displayText;

    public BaseStyle(IXoneObject owner, String elementName, int encoding) {
        this(owner == null ? null : owner.getOwnerApp(), elementName, encoding);
        if (owner != null && elementName != null)
            this.propType = owner.FieldPropertyValue(elementName, "type");
    }

    public BaseStyle(IXoneCollection owner, String elementName, int encoding) {
        this(owner == null ? null : owner.getOwnerApp(), elementName, encoding);
        if (owner != null && elementName != null)
            this.propType = owner.FieldPropertyValue(elementName, "type");
    }

    private BaseStyle(IXoneApp app, String elementName, int encoding) {
        this.elementName = elementName;
        this.scope = elementName;
        this.encoding = encoding;
        if (app != null) {
            this.appName = app.getApplicationName();
            this.appPath = app.getAppPath();
        }
    }

    /**
     * The style of a list row's field, known by its name, the frame that holds it (its display
     * text, as for frames) and its mapping type.
     */
    public BaseStyle(String name, String frame, String type, int encoding) {
        this.elementName = name;
        this.scope = name;
        this.displayText = frame;
        this.propType = type;
        this.encoding = encoding;
    }

    public BaseStyle(BaseStyle other) {
        this.elementName = other.elementName;
        this.scope = other.scope;
        this.encoding = other.encoding;
        this.appName = other.appName;
        this.appPath = other.appPath;
        this.propType = other.propType;
        this.value = other.value;
        this.displayText = other.displayText;
    }

    public BaseStyle(Object value, String elementName, String displayText) {
        this.value = value;
        this.elementName = elementName;
        this.scope = elementName;
        this.displayText = displayText;
    }

    public String getName() {
        return elementName;
    }

    @Override
    public String getPropName() {
        return elementName;
    }

    @Override
    public Object getRawValue() {
        return value;
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String getPropType() {
        return propType;
    }

    // ---- field properties of an object ----

    public String getStringValue(IXoneObject object, String name, String property, String defaultValue) {
        String result = object.FieldPropertyValue(name, property);
        return TextUtils.isEmpty(result) ? defaultValue : result;
    }

    public boolean getBooleanValue(IXoneObject object, String name, String property, boolean defaultValue) {
        return StringUtils.parseBoolean(object.FieldPropertyValue(name, property), defaultValue);
    }

    /**
     * With a prefix ("grid-") the prefixed property wins when it has a value; otherwise, or without
     * a prefix, the plain property is read.
     */
    public static String getPrefixedValue(IXoneObject object, String name, String property, String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            String result = object.FieldPropertyValue(name, prefix + property);
            if (!TextUtils.isEmpty(result))
                return result;
        }
        return object.FieldPropertyValue(name, property);
    }

    public String propertyValue(IXoneObject object, String name, String property, String prefix) {
        return getPrefixedValue(object, name, property, prefix);
    }

    public String prefixedFieldProperty(IXoneObject object, String name, String property, String prefix) {
        return getPrefixedValue(object, name, property, prefix);
    }

    public String fieldProperty(IXoneObject object, String name, String property) {
        return object.FieldPropertyValue(name, property);
    }

    public String getFieldValue(IXoneObject object, String name, String property) {
        return object.FieldPropertyValue(name, property);
    }

    public String rawPropertyValue(IXoneObject object, String name, String property) {
        return object.FieldPropertyValue(name, property);
    }

    /**
     * The property with its "##...##" macros developed by the object when evaluate is set.
     */
    public String resolvedPropertyValue(IXoneObject object, String name, String property, boolean evaluate) {
        return object.FieldPropertyValue(name, property, evaluate);
    }

    public String fieldPropertyExpression(IXoneObject object, String name, String property, boolean evaluate) {
        return object.FieldPropertyValue(name, property, evaluate);
    }

    /**
     * The value of the field itself, as text.
     */
    public String fieldValue(IXoneObject object, String name) {
        return object.GetRawStringField(name);
    }

    /**
     * The title shown for the field.
     */
    public String formatText(IXoneObject object, String name) {
        IXoneCollection collection = object.getOwnerCollection();
        return collection == null ? object.FieldPropertyValue(name, "title") : collection.PropertyTitle(name);
    }

    // ---- field properties of a collection ----

    public String getPrefixedCollectionValue(IXoneCollection collection, String name, String property, String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            String result = collection.FieldPropertyValue(name, prefix + property);
            if (!TextUtils.isEmpty(result))
                return result;
        }
        return collection.FieldPropertyValue(name, property);
    }

    public String collectionValue(IXoneCollection collection, String name, String property, String prefix) {
        return getPrefixedCollectionValue(collection, name, property, prefix);
    }

    public String collectionPrefixedFieldProperty(IXoneCollection collection, String name, String property, String prefix) {
        return getPrefixedCollectionValue(collection, name, property, prefix);
    }

    /**
     * The property as written, or defaultValue when it is empty.
     */
    public String rawCollectionProperty(IXoneCollection collection, String name, String property, String defaultValue) {
        String result = collection.FieldPropertyValue(name, property);
        return TextUtils.isEmpty(result) ? defaultValue : result;
    }

    public String collectionFormatText(IXoneCollection collection, String name) {
        return collection.PropertyTitle(name);
    }

    // ---- frame properties ----

    public String framePropertyValue(IXoneObject object, String name, String property, String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            String result = object.NodePropertyValue("frame", name, prefix + property);
            if (!TextUtils.isEmpty(result))
                return result;
        }
        return object.NodePropertyValue("frame", name, property);
    }

    public String collectionFramePropertyValue(IXoneCollection collection, String name, String property, String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            String result = collection.NodePropertyValue("frame", name, prefix + property);
            if (!TextUtils.isEmpty(result))
                return result;
        }
        return collection.NodePropertyValue("frame", name, property);
    }
}
