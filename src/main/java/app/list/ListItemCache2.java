/*
 * Caches one list row: a snapshot of its field values plus style objects for each field and each
 * frame, so a list can draw the cell without going back to the data object. The object constructor
 * stores each styled field's value in values, builds a FieldStyle or ImageItem per field,
 * registers every enclosing frame, then reads cell-level settings (background, height, border
 * colours and widths, layout size) from the owning collection. The collection constructor builds a
 * row with no data object, holding only collection-based FieldStyles. Reads use values when it
 * exists, otherwise the field's FieldStyle. Several write methods do nothing, and schema, script
 * and binding calls are forwarded to the owning collection or the source object.
 */
package app.list;

import app.style.FieldStyle;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.style.BaseStyle;
import app.style.FrameStyle;
import app.style.ImageItem;
import app.style.ViewStyler;

import app.config.ScopedValueStore;
import app.script.ScriptSpec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.css.CssStyle;
import app.core.ScriptObject;
import app.core.StringFilter;
import app.core.XmlNode;
import app.core.XmlNodeList;

public class ListItemCache2 implements Filterable, IXoneObject, ScriptObject, StringFilter {

    /**
     * Data object the row was built from; null for a row built from a collection, so the methods
     * that forward to it need the object constructor.
     */
    public final IXoneObject source;
    public IXoneCollection collection;

    /**
     * Field name to BaseStyle, created on first putItem, so it stays null when no style was added.
     */
    public Hashtable items;
    /**
     * Frame styles keyed by "##FRAME##" plus the frame name, created on first addFrameEntry.
     */
    public Hashtable frameItems;

    /**
     * Pixel height from cell-height, WRAP_CONTENT when that property is empty, or -1 for a row
     * built from a null object.
     */
    public int cellHeight;

    public int borderColor;
    public int borderWidth;

    public int selectedBorderColor;
    public int selectedBorderWidth;

    public boolean expanded;
    public boolean selected;

    public String cellBgColor;
    public String layoutWidth;
    public String layoutHeight;

    /**
     * Field values captured when the row was built, created on first storeValue; while it is null,
     * get and GetRawStringField read from the field styles instead.
     */
    public Hashtable values;

    public boolean ready;

    /**
     * Stays -1 unless the object has an empty id string, in which case it holds the object's
     * position in its collection.
     */
    public int itemIndex;

    public final String objectIdString;

    public final Long objectId;

    public String collectionName;

    /**
     * Fields of type "IMG" or "PH" get an ImageItem instead of a FieldStyle; a null type throws
     * NullPointerException from equals.
     */
    public static boolean isImageType(String pPropertyType) {
        return (pPropertyType.equals("IMG") || pPropertyType.equals("PH"));
    }

    /**
     * Registers this frame and then every frame that encloses it, all at the same depth. A frame
     * that is already registered keeps its first FrameStyle.
     */
    public final void addFrames(IXoneObject pXoneObject, String pNodeName, int pDepth) {
        addFrameEntry(pXoneObject, pNodeName, pDepth);

        // Frames may be nested inside other frames; register the whole chain
        String sMainFrameName = pXoneObject.NodePropertyValue("frame", pNodeName, "frame");
        if (!TextUtils.isEmpty(sMainFrameName)) {
            addFrames(pXoneObject, sMainFrameName, pDepth);
        }
    }

    /**
     * For each style entry: records the field's current value, builds its style, and pulls in the
     * frame chain when the field sits inside a frame.
     */
    public final void addObjectFields(IXoneObject pXoneObject, List pStyleProps, int pNestingLevel) {
        for (CssStyle oStyle : (List<CssStyle>)pStyleProps) {
            String sField = oStyle.getName();
            String sFrame = pXoneObject.FieldPropertyValue(sField, "frame");
            String sFieldType = pXoneObject.FieldPropertyValue(sField, "type");
            Object oValue = pXoneObject.get(sField);
            // Hashtable rejects null values, so a missing value is stored as an empty string.
            if (null == oValue) {
                storeValue(sField, "");
            } else {
                storeValue(sField, oValue);
            }

            if (isImageType(sFieldType)) {
                putItem(sField, new ImageItem(pXoneObject, sField, pNestingLevel));
            } else {
                FieldStyle oFieldStyle = new FieldStyle(sField, sFrame, sFieldType, pNestingLevel);
                putItem(sField, oFieldStyle);
                // The style is refreshed from the object after it is stored under the field name.
                oFieldStyle.refresh(pXoneObject);
            }

            // All frames in the chain are registered at the field's nesting level.
            if (!TextUtils.isEmpty(sFrame)) {
                addFrames(pXoneObject, sFrame, pNestingLevel);
            }
        }
    }

    /**
     * Hashtable.put throws NullPointerException on a null key or value, so callers must pass
     * non-null arguments.
     */
    public final void storeValue(String pName, Object pValue) {
        if (null == values) {
            values = new Hashtable();
        }
        values.put(pName, pValue);
    }

    /**
     * Builds styles from the collection alone and stores no values, so reads fall back to each
     * FieldStyle's raw value; set expanded before calling, since it is passed to every style.
     */
    public final void addCollectionFields(IXoneCollection pCollection, List pStyleProps, int pNestingLevel) {

        for (CssStyle oStyle : (List<CssStyle>)pStyleProps) {
            String sField = oStyle.getName();
            putItem(sField, new FieldStyle(pCollection, sField, pNestingLevel, expanded));
        }
    }

    /**
     * The first registration of a frame wins: if "f1" is added at depth 2 and later at depth 3, it
     * keeps the depth-2 FrameStyle.
     */
    public final void addFrameEntry(IXoneObject pXoneObject, String pNodeName, int pDepth) {
        String sFrameObjectName = "##FRAME##" + pNodeName;

        if (null == frameItems) {
            frameItems = new Hashtable();
        }

        if (!frameItems.containsKey(sFrameObjectName)) {
            frameItems.put(sFrameObjectName, new FrameStyle(pXoneObject, pNodeName, pDepth));
        }
    }

    /**
     * A null style is ignored and returns null; otherwise returns the style it replaced, so when a
     * field name repeats, the last style is kept.
     */
    public BaseStyle putItem(String pName, BaseStyle pStyle) {
        if (null != pStyle) {
            if (null == items) {
                items = new Hashtable();
            }

            return (BaseStyle)items.put(pName, pStyle);

        }

        return null;
    }

    public ListItemCache2(int pAbsoluteHeight, IXoneObject pXoneObject, List pStyleProps, int pNestingLevel, boolean pFields) {

        source = pXoneObject;
        selected = false;
        itemIndex = -1;
        objectId = Long.valueOf(0);

        // A null object gives an empty row: no styles or values, and a cellHeight of -1.
        if (null == pXoneObject) {
            objectIdString = null;
            collection = null;
            cellHeight = -1;
            return;
        }

        collection = pXoneObject.getOwnerCollection();
        collectionName = collection.getName();
        objectIdString = source.GetObjectIdString();
        // An object without an id string is identified by its index in the collection instead.
        if (TextUtils.isEmpty(objectIdString)) {
            itemIndex = collection.ObjectIndex(source);
        }

        // With pFields false, items and values stay null, so reads give null, "" or 0.
        if (pFields) {
            addObjectFields(pXoneObject, pStyleProps, pNestingLevel);
        }

        // When the collection has a prop marked colorview, that field's value on the object
        // becomes cellBgColor through setTitle; the cast throws ClassCastException if the value is
        // not a String.
        XmlNode oColorViewNode = collection.GetNode("prop", "colorview", "true");
        if (null != oColorViewNode) {
            setTitle((String) pXoneObject.get(oColorViewNode.getAttribute("name")));
        }

        // cell-bgcolor is only a fallback, used when colorview set nothing.
        if (TextUtils.isEmpty(cellBgColor)) {
            cellBgColor = collection.CollPropertyValue("cell-bgcolor");
        }

        // This local shadows the field, which is why the assignments below use this.cellHeight.
        String cellHeight = collection.CollPropertyValue("cell-height");

        if (TextUtils.isEmpty(cellHeight)) {
            this.cellHeight = LayoutParams.WRAP_CONTENT;
        } else {
            // The raw property and pAbsoluteHeight are handed to Utils.parseSizeWithPercent to
            // produce the pixel height.
            this.cellHeight = Utils.parseSizeWithPercent(cellHeight, pAbsoluteHeight);
        }

        // borderColor stays 0 when unset; Color.parseColor throws IllegalArgumentException on a
        // string it cannot parse.
        String sBorderColor = collection.CollPropertyValue("cell-border-color");
        if (!TextUtils.isEmpty(sBorderColor)) {
            borderColor = Color.parseColor(sBorderColor);
        }

        // Border width falls back to 2.
        borderWidth = Utils.decodeInt(collection.CollPropertyValue("cell-border-width"), 2);

        // Selected border colour defaults to Color.BLUE unless cell-selected-border-color is set.
        selectedBorderColor = Color.BLUE;
        sBorderColor = collection.CollPropertyValue("cell-selected-border-color");
        if (!TextUtils.isEmpty(sBorderColor)) {
            selectedBorderColor = Color.parseColor(sBorderColor);
        }

        selectedBorderWidth = ValueConverter.toIntOr(collection.CollPropertyValue("cell-selected-border-width"), 2);

        // "100%" is passed to ViewStyler.firstNonEmpty as the fallback width.
        layoutWidth = ViewStyler.firstNonEmpty(pXoneObject.getOwnerCollection().CollPropertyValue("width"), "100%");

        // The height fallback is the string form of WRAP_CONTENT, "-2".
        layoutHeight = ViewStyler.firstNonEmpty(pXoneObject.getOwnerCollection().CollPropertyValue("height"), "" + LayoutParams.WRAP_CONTENT);
    }

    /**
     * Row for a collection with no data object: collection is not assigned here, so the methods
     * that forward to collection or source need the other constructor.
     */
    public ListItemCache2(IXoneCollection pCollection, List pStyleProps, int pNestingLevel, boolean pExpanded) {

        source = null;
        expanded = pExpanded;
        selected = false;
        itemIndex = -1;
        objectId = Long.valueOf(0);

        if (null == pCollection) {
            objectIdString = null;
            return;
        }

        collectionName = pCollection.getName();
        // The id string is "0", so getIdValue and GetObjectIdString return "0" for these rows.
        objectIdString = "0";

        addCollectionFields(pCollection, pStyleProps, pNestingLevel);

        if (null != pCollection.getProperties().createChildNode("prop", "colorview", "true")) {
            setTitle("#000000");
        }

    }

    @Override
    public IXoneObject getXoneObject() {
        return source;
    }

    /**
     * Looks up a frame style by frame name; returns null when no frames exist or the name is
     * empty.
     */
    @Override
    public BaseStyle getVariable(String pName) {
        if (null == frameItems) {
            return null;
        }

        String sFrameName = "##FRAME##" + pName;
        if ((!TextUtils.isEmpty(pName)) && (frameItems.containsKey(sFrameName))) {
            return (BaseStyle)frameItems.get(sFrameName);
        }
        return null;
    }

    /**
     * Looks up a field style by field name; returns null when the name is empty or no styles
     * exist.
     */
    @Override
    public BaseStyle findVariable(String pName) {
        if (TextUtils.isEmpty(pName)) {
            return null;
        }
        if (null == items) {
            return null;
        }

        return (BaseStyle)items.get(pName);
    }

    @Override
    public boolean Save() {
        return true;
    }

    @Override
    public void put(String pName, Object pValue) {}

    @Override
    public void put(String pName, long pValue) {}

    /**
     * Once values exists it is the only source: a name missing from it returns null even if a
     * style exists. Without values, only FieldStyle entries give a value; an ImageItem gives null.
     */
    @Override
    public Object get(String pName) {
        if (null == values) {
            BaseStyle oStyle = findVariable(pName);
            if (oStyle instanceof FieldStyle) {
                FieldStyle oFieldStyle = (FieldStyle)oStyle;
                return oFieldStyle.getRawValue();
            }
        } else {
            if (values.containsKey(pName)) {
                return values.get(pName);
            }
        }
        return null;
    }

    /**
     * Same lookup order as get, but converts to a string and returns "" when nothing matches.
     */
    @Override
    public String GetRawStringField(String pField) {
        if (null == values) {
            BaseStyle oStyle = findVariable(pField);
            if (oStyle instanceof FieldStyle) {
                FieldStyle oFieldStyle = (FieldStyle)oStyle;
                return oFieldStyle.getRawString();
            }
        } else {
            if (values.containsKey(pField)) {
                return StringUtils.toSafeString(values.get(pField));
            }
        }
        return "";
    }

    /**
     * Like GetLong and GetDblVal, reads only values and returns 0 when values is null or lacks the
     * field, without falling back to styles.
     */
    @Override
    public int GetRawNumberField(String pField) {
        if (null == values) {
            return 0;
        }

        if (values.containsKey(pField)) {
            return ValueConverter.toInt(values.get(pField));
        }

        return 0;
    }

    @Override
    public long GetLong(String pField) {
        if (null == values) {
            return 0;
        }

        if (values.containsKey(pField)) {
            return ValueConverter.toLong(values.get(pField));
        }
        return 0;
    }

    @Override
    public double GetDblVal(String pField) {
        if (null == values) {
            return 0;
        }

        if (values.containsKey(pField)) {
            return ValueConverter.toDouble(values.get(pField));
        }
        return 0;
    }

    @Override
    public void SetPropertyValue(String pName, Object pValue) {

    }

    /**
     * Reads only values; returns null when values is null or lacks the name.
     */
    @Override
    public Object GetPropertyValue(String pName) {
        if (null == values) {
            return null;
        }

        if (values.containsKey(pName)) {
            return values.get(pName);
        }
        return null;
    }

    @Override
    public boolean getDirty() {
        return false;
    }

    @Override
    public int getColumn() {
        return borderColor;
    }

    @Override
    public int getRow() {
        return cellHeight;
    }

    @Override
    public int getDepth() {
        return borderWidth;
    }

    @Override
    public String getTitle() {
        return layoutHeight;
    }

    @Override
    public String getSubtitle() {
        return collectionName;
    }

    @Override
    public String getDescription() {
        return cellBgColor;
    }

    @Override
    public String getHint() {
        return objectIdString;
    }

    @Override
    public String getSummary() {
        return layoutWidth;
    }

    @Override
    public long getId() {
        return 0;
    }

    /**
     * Returns objectIdString when it is set; objectId is 0 in both constructors, so the fallback
     * returns null.
     */
    public Object getIdValue() {
        if (null != objectIdString) {
            return objectIdString;
        }
        if (objectId > 0) {
            return objectId;
        }
        return null;
    }

    @Override
    public int getIndex() {
        return itemIndex;
    }

    @Override
    public boolean matches(String pName) {
        return false;
    }

    @Override
    public ScopedValueStore getContext() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return ready;
    }

    /**
     * The ready flag is read and written only through isVisible and setVisible.
     */
    @Override
    public void setVisible(boolean pVisible) {
        ready = pVisible;
    }

    /**
     * Writes cellBgColor; both constructors use this to apply the colorview colour.
     */
    @Override
    public void setTitle(String title) {
        cellBgColor = title;
    }

    @Override
    public boolean isReadOnly() {
        return selected;
    }

    /**
     * isReadOnly and setReadOnly read and write the selected flag.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        selected = readOnly;
    }

    @Override
    public String GetObjectIdString() {
        return objectIdString;
    }

    @Override
    public void ClearCaches() {}

    @Override
    public void ClearContents() {}

    @Override
    public IXoneCollection Contents(String sTag) {
        return null;
    }

    @Override
    public IXoneCollection Contents(int index) {
        return null;
    }

    @Override
    public boolean ExecuteNode(String startNode) {
        return true;
    }

    @Override
    public boolean ExecuteNode(XmlNode oNode, Object[] params) {
        return false;
    }

    @Override
    public boolean ExecuteNode(String name, Object[] params) {
        return false;
    }

    /**
     * Field metadata comes from the owning collection, so these calls need a row built from an
     * object.
     */
    @Override
    public boolean FieldExists(String name) {
        return collection.FieldExists(name);
    }

    @Override
    public String FieldPropertyValue(String sField, String sProperty) {
        return collection.FieldPropertyValue(sField, sProperty);
    }

    @Override
    public String FieldPropertyValue(String sField, String sProperty, boolean returnRawValue) {
        return collection.FieldPropertyValue(sField, sProperty, returnRawValue);
    }

    @Override
    public List GetAllContentNames() {
        return new ArrayList();
    }

    @Override
    public List GetAllContents() {
        return new ArrayList();
    }

    @Override
    public XmlNode GetNode(String name) {
        return collection.GetNode(name);
    }

    @Override
    public XmlNodeList GetNodeList(String nodeName, String tag, String attr, boolean ignoreCase) {
        return null;
    }

    @Override
    public String NodePropertyValue(String name, String tag, String attr) {
        return collection.NodePropertyValue(name, tag, attr);
    }

    /**
     * This overload forwards to source, while the three-argument overload forwards to collection.
     */
    @Override
    public String NodePropertyValue(String name, String tag, String attr, boolean returnRawValue) {
        return source.NodePropertyValue(name, tag, attr, returnRawValue);
    }

    @Override
    public String PrepareSqlString(String sSqlString) {
        return null;
    }

    @Override
    public String PropertyGroup(String sProperty) {
        return null;
    }

    @Override
    public String PropertyTitle(String sProperty) {
        return collection.PropertyTitle(sProperty);
    }

    @Override
    public void SetFieldPropertyValue(String sField, String sProperty, String sValue) {

    }

    @Override
    public boolean accepts(String property) {
        return false;
    }

    @Override
    public Object getOldItem(String name) {
        return null;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * With no source the call is logged and ignored; bindVbscript and bindJava do the same.
     */
    @Override
    public void bind(boolean addListener, Object... args) {
        if (null == source) {
            Utils.logLine("XOneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
        } else {
            source.bind(addListener, args);
        }
    }

    @Override
    public void bindVbscript(boolean addListener, String dataBind, String script, String insteadClause) {
        if (null == source) {
            Utils.logLine("XOneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
        } else {
            source.bindVbscript(addListener, dataBind, script, insteadClause);
        }
    }

    @Override
    public void bindJava(boolean addListener, Object... args) {
        if (null == source) {
            Utils.logLine("XOneAndroidFramework", "bindJava() called on ListItemCachedV3 but no data object found. Ignoring.");
        } else {
            source.bindJava(addListener, args);
        }
    }

    /**
     * Variables are read from and set on the collection; putVariables discards its arguments.
     */
    @Override
    public Object getVariables(String name) {
        return collection.getVariables(name);
    }

    @Override
    public void putVariables(String name, Object value) {

    }

    @Override
    public void setVariables(String name, Object value) {
        collection.setVariables(name, value);
    }

    /**
     * Script calls, event callbacks and getParent forward to source without a null check.
     */
    @Override
    public Object DoRunScript(XmlNode scriptNode, Object[] values) {
        return source.DoRunScript(scriptNode, values);
    }

    @Override
    public Object DoRunScriptFunction(ScriptSpec spec, Object[] values) {
        return source.DoRunScriptFunction(spec, values);
    }

    @Override
    public Object DoRunScriptFunction(String script, String language, String functionName, Object[] values) {
        return source.DoRunScriptFunction(script, language, functionName, values);
    }

    @Override
    public List getEventCallback(String event, String attr) {
        return source.getEventCallback(event, attr);
    }

    @Override
    public List getEventCallback(String event) {
        return source.getEventCallback(event);
    }

    @Override
    public IXoneApp getOwnerApp() {
        return collection.getOwnerApp();
    }

    @Override
    public IXoneCollection getOwnerCollection() {
        return collection;
    }

    @Override
    public IXoneObject getParent() {
        return source.getParent();
    }

    @Override
    public Map getFormulas() {
        return null;
    }
}
