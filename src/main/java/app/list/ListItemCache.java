/*
 * Caches one data object's field values and its collection's display settings as a list row, and
 * answers the object, script and filter interfaces partly from that cache and partly by forwarding
 * to the wrapped object or its owner collection. The constructor merges named objects and styles
 * into one lookup map, then initialize reads the row's id or position, walks the page source tree
 * to fill values, fieldFlags and fieldStates, adds required fields, runs evaluated attributes into
 * the scoped store and reads colors, borders and sizes from collection properties. refresh repeats
 * most of those steps for new data into the same maps. Several interface getters and setters are
 * mapped onto the cached display fields, and field property lookups check the scoped store before
 * the collection.
 */
package app.list;

import app.style.BaseStyle;
import app.style.FieldStyle;
import app.style.ViewStyler;
import app.config.ScopedValueStore;
import app.core.DataEventListener;
import app.core.ScriptObject;
import app.core.StringFilter;
import app.core.PropertyNamed;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.script.ScriptSpec;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.page.PageSource;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Both the Filterable and StringFilter interfaces are answered from the cached flag maps or null
 * rather than by filtering any list.
 */
public class ListItemCache implements Filterable, IXoneObject, ScriptObject, PropertyNamed, StringFilter {
	/**
	 * Field name to cached value; a Hashtable, so a null key or value is rejected on put.
	 */
	public Map<String, Object> values;
	/**
	 * Field name to the enabled flag of its page source, or true for a required field; read by
	 * accepts.
	 */
	public Map<String, Boolean> fieldFlags;
	/**
	 * Field name to the active flag of its page source, or true for a required field; read by
	 * matches.
	 */
	public Map<String, Boolean> fieldStates;
	/**
	 * Per field and property values filled by applyEvaluatedAttributes; the two-argument
	 * FieldPropertyValue and three-argument NodePropertyValue consult it before the collection.
	 */
	public final ScopedValueStore evaluator;
	public final PageSource options;
	public final IXoneObject data;
	public final IXoneCollection collection;
	public final Map objectsByName;
	/**
	 * Chooses between the selected and normal border color, border width and background in
	 * getColumn, getDepth and getDescription; written through setReadOnly.
	 */
	public boolean selected;
	public String backgroundColor;
	public String selectedBackgroundColor;
	public String collectionName;
	/**
	 * Stays -1 when the row has an object id; otherwise holds the object's position in its
	 * collection.
	 */
	public int index;
	public String objectId;
	public String cellHeight;
	public int borderColor;
	public int selectedBorderColor;
	public int borderWidth;
	public int selectedBorderWidth;
	public String width;
	public String height;
	public boolean hasNested;
	/**
	 * Only setVisible writes it and only isVisible reads it.
	 */
	public boolean hasChanges;
	public final String[] requiredFields;

	/**
	 * Copies objectsByName and then adds every style entry, so a style with the same key replaces
	 * the object; each style value is cast to BaseStyle and a value of another type throws
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public ListItemCache(Map objectsByName, Map styles, IXoneObject data, PageSource options, String[] requiredFields) {
		this.objectsByName = new Hashtable(objectsByName);

		for (String key: (Set<String>) styles.keySet())
			this.objectsByName.put(key, (BaseStyle) styles.get(key));

		this.data = data;
		this.options = options; 
		this.evaluator = new ScopedValueStore();

		// collection must be set before initialize, which reads its name, id field and properties.
		this.collection = data.getOwnerCollection();
		this.requiredFields = requiredFields;
		initialize();
	}

	/**
	 * Runs once from the constructor; values set here persist until refresh or a put overwrites
	 * them.
	 */
	private void initialize() {
		selected = false;
		index = -1;

		values = new Hashtable<String, Object>();
		fieldFlags = new Hashtable<String, Boolean>();
		fieldStates = new Hashtable<String, Boolean>();

		collectionName = collection.getName();
		objectId= data.GetObjectIdString();
		String mappedIdName = collection.getIdFieldName();

		// With no object id the row is keyed by position; with an id and an id field other than
		// "ID", the id is also cached under that field, so an id field CODE and id "42" give
		// values["CODE"] = "42".
		if (TextUtils.isEmpty(objectId))
			index = data.getOwnerCollection().ObjectIndex(data);
		else if (!TextUtils.equals(mappedIdName, "ID"))
			SetPropertyValue(mappedIdName, objectId);

		// prepare must run before isEnabled and collectFields so the page source reflects this
		// data object.
		if (options != null) {
			options.prepare(data);
			hasNested = options.isEnabled();
			collectFields(data, options);
		}

		// Runs after collectFields so fields already gathered from the page source keep their
		// enabled and active flags.
		if (requiredFields != null)
			addRequestedFields(data, requiredFields);

		applyEvaluatedAttributes(data);

		// When the collection's properties yield a colorview node, its name attribute names the
		// field whose value becomes the title, and setTitle stores that value in backgroundColor.
		XmlNode colorView = data.getOwnerCollection().getProperties().createChildNode("prop", "colorview", "true");
		if (colorView != null) {
			String colvViewName = colorView.getAttribute("name");
			String colvViewType = colorView.getAttribute("type");
			// Only a type of exactly "T" is accepted; an empty or other type throws and the
			// constructor fails.
			if (TextUtils.isEmpty(colvViewType) ? false : colvViewType.compareTo("T") == 0)
				setTitle((String) data.get(colvViewName));
			else
				throw new IllegalArgumentException("Colorview property " + colvViewName + " must be a type=\"T\"");
		}

		String strTmpValue;
		// Skipped when the colorview title already filled backgroundColor. A non-empty
		// cell-even-color leaves it "", and an empty one falls back to cell-bgcolor.
		if (TextUtils.isEmpty(backgroundColor)) {
			strTmpValue = data.getOwnerCollection().CollPropertyValue("cell-even-color");
			backgroundColor = TextUtils.isEmpty(strTmpValue)
					? data.getOwnerCollection().CollPropertyValue("cell-bgcolor")
					: "";
		}
		// An empty cell-selected-bgcolor makes the selected background the same as the normal one.
		selectedBackgroundColor = ViewStyler.firstNonEmpty(data.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"),
				backgroundColor);
		cellHeight = data.getOwnerCollection().CollPropertyValue("cell-height");

		strTmpValue = collection.CollPropertyValue("cell-border-color");
		// Color.parseColor throws IllegalArgumentException on an unrecognized string, so only
		// non-empty values are parsed; otherwise borderColor keeps its int default of 0.
		if (!TextUtils.isEmpty(strTmpValue))
			this.borderColor = Color.parseColor(strTmpValue);

		strTmpValue = collection.CollPropertyValue("cell-border-width");
		// 2 is passed as the fallback when the property is missing or unparsable.
		this.borderWidth = Utils.decodeInt(strTmpValue, 2);

		// Blue is the default selected border color unless cell-selected-border-color is set.
		this.selectedBorderColor = Color.BLUE;

		strTmpValue = collection.CollPropertyValue("cell-selected-border-color");
		if (!TextUtils.isEmpty(strTmpValue))
			this.selectedBorderColor = Color.parseColor(strTmpValue);

		strTmpValue = collection.CollPropertyValue("cell-selected-border-width");
		// Falls back to borderWidth, so with no selected width set the border keeps its width when
		// the row is selected.
		this.selectedBorderWidth = ValueConverter.toIntOr(strTmpValue, borderWidth);

		width = ViewStyler.firstNonEmpty(data.getOwnerCollection().CollPropertyValue("width"), "100%");
		height = ViewStyler.firstNonEmpty(data.getOwnerCollection().CollPropertyValue("height"), "-2");
	}

	/**
	 * Adds only fields not already cached, marking each both enabled and active so accepts and
	 * matches return true for it.
	 */
	public final void addRequestedFields(IXoneObject data, String[] requiredFields) {
		Object tmpObject;
		for (String requiredField : requiredFields) {
			if (!values.containsKey(requiredField)) {
				tmpObject = data.get(requiredField);
				values.put(requiredField, tmpObject);
				fieldFlags.put(requiredField, true);
				fieldStates.put(requiredField, true);
			}
		}
	}

	/**
	 * Walks the page source tree depth first, recording flags for every child and a value for each
	 * non-group child of a cacheable type; an existing entry for the same field is overwritten.
	 */
	public final void collectFields(IXoneObject data, PageSource qyOptions) {
		List<String> tmpNames = qyOptions.getChildNames();
		PageSource tmpSrc;
		Object tmpObject;
		String theName, fstype;

		for (String tmpName : tmpNames) {
			tmpSrc = qyOptions.getChild(tmpName);
			theName = tmpSrc.getField().getName();

			// A field with no declared type is treated as "T", so it is cached.
			fstype = data.FieldPropertyValue(theName, "type");
			if (TextUtils.isEmpty(fstype))
				fstype = "T";

			// Groups and binary, Z and TL fields carry no cached value
			if (!tmpSrc.isGroup()
					&& !fstype.startsWith("B")
					&& !fstype.equals("Z")
					&& !fstype.equals("TL")) {
				tmpObject = data.get(theName);
				// A null field value is stored as "" because the Hashtable values map cannot hold
				// null.
				if (tmpObject == null)
					values.put(theName, "");
				else
					values.put(theName, tmpObject);
			}

			// Flags are recorded for groups and for skipped types too, so accepts and matches
			// still answer for them.
			fieldFlags.put(theName, tmpSrc.isEnabled());
			fieldStates.put(theName, tmpSrc.isActive());

			// A group's own children are collected with the same rules before the loop moves on.
			if (tmpSrc.isGroup())
				collectFields(data, tmpSrc);
		}
	}
	@Override
	public BaseStyle getVariable(String name) {
		return findVariable(name);
	}

	@Override
	public void ClearCaches() {
	}

	@Override
	public void ClearContents() {
	}

	@Override
	public IXoneCollection Contents(String colname) {
		return data.Contents(colname);
	}

	@Override
	public IXoneCollection Contents(int position) {
		return null;
	}

	/**
	 * Returns the object id string when present, else the boxed index, so an id-less row at
	 * position 3 is keyed by Integer 3.
	 */
	public Object getObjectKey() {
		return !TextUtils.isEmpty(objectId) ? objectId : index;
	}

	@Override
	public Object DoRunScript(XmlNode theNode, Object[] params) {
		return data.DoRunScript(theNode, params);
	}

	@Override
	public Object DoRunScriptFunction(ScriptSpec cSpec, Object[] parmList) {
		return data.DoRunScriptFunction(cSpec, parmList);
	}

	@Override
	public Object DoRunScriptFunction(String sScript, String sFunction, String sObjectId, Object[] parmList) {
		return data.DoRunScriptFunction(sScript, sFunction, sObjectId, parmList);
	}

	/**
	 * Reports success without running anything; both scoped overloads report false.
	 */
	@Override
	public boolean ExecuteNode(String sNode) {
		return true;
	}

	@Override
	public boolean ExecuteNode(XmlNode theNode, Object[] oScope) {
		return false;
	}

	@Override
	public boolean ExecuteNode(String sNode, Object[] oScope) {
		return false;
	}

	@Override
	public boolean FieldExists(String fieldName) {
		return collection.FieldExists(fieldName);
	}

	@Override
	public String FieldPropertyValue(String fieldName, String property, boolean fallToGroup) {
		return collection.FieldPropertyValue(fieldName, property, fallToGroup);
	}

	/**
	 * A scoped value for this field and property wins; for example a value stored for NAME and
	 * color is returned as a string instead of the collection's definition.
	 */
	@Override
	public String FieldPropertyValue(String fieldName, String property) {
		if (evaluator.containsScoped(fieldName, property))
			return StringUtils.asString(evaluator.getScoped(fieldName, property));

		return collection.FieldPropertyValue(fieldName, property);
	}

	/**
	 * The guard skips the map lookup for a null or empty name, since Hashtable.get throws on a
	 * null key; an unknown name gives null.
	 */
	@Override
	public BaseStyle findVariable(String name) {
		if (!TextUtils.isEmpty(name))
			return (BaseStyle) objectsByName.get(name);

		return null;
	}

	/**
	 * Re-reads field values and display settings for newData into the existing maps without
	 * clearing them, so entries not overwritten by the new data keep their earlier values;
	 * objectId, collection and options stay as built.
	 */
	public void refresh(IXoneObject newData) {
		// Only id-less rows are re-positioned; rows with an id keep their objectId.
		if (TextUtils.isEmpty(objectId))
			index = newData.getOwnerCollection().ObjectIndex(newData);

		if (options != null) {
			options.prepare(newData);
			hasNested = options.isEnabled();
			collectFields(newData, options);
		}

		if (requiredFields != null)
			addRequestedFields(newData, requiredFields);

		applyEvaluatedAttributes(newData);

		// Unlike initialize, the colorview node's type attribute is not checked here before its
		// field value is used as the title.
		XmlNode colorView = newData.getOwnerCollection().getProperties().createChildNode("prop", "colorview", "true");
		if (colorView != null) {
			String colvViewName = colorView.getAttribute("name");
			setTitle((String) newData.get(colvViewName));
		}

		// Only cell-bgcolor is read here; cell-even-color is not consulted as it is in initialize.
		if (TextUtils.isEmpty(backgroundColor))
			backgroundColor = newData.getOwnerCollection().CollPropertyValue("cell-bgcolor");

		selectedBackgroundColor = ViewStyler.firstNonEmpty(newData.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"),
														backgroundColor);
		cellHeight = newData.getOwnerCollection().CollPropertyValue("cell-height");

		// Border properties are read from the constructor's collection, while the other properties
		// come from newData's owner collection.
		String strTmpValue = collection.CollPropertyValue("cell-border-color");
		if (!TextUtils.isEmpty(strTmpValue))
			this.borderColor = Color.parseColor(strTmpValue);

		strTmpValue = collection.CollPropertyValue("cell-border-width");
		this.borderWidth = Utils.decodeInt(strTmpValue, 2);

		this.selectedBorderColor = Color.BLUE;

		strTmpValue = collection.CollPropertyValue("cell-selected-border-color");
		if (!TextUtils.isEmpty(strTmpValue))
			this.selectedBorderColor = Color.parseColor(strTmpValue);

		strTmpValue = collection.CollPropertyValue("cell-selected-border-width");
		// Here the fallback is 2 rather than the current borderWidth used in initialize.
		this.selectedBorderWidth = ValueConverter.toIntOr(strTmpValue, 2);

		width = ViewStyler.firstNonEmpty(newData.getOwnerCollection().CollPropertyValue("width"), "100%");
		height = ViewStyler.firstNonEmpty(newData.getOwnerCollection().CollPropertyValue("height"), "-2");
	}

	@Override
	public List GetAllContentNames() {
		return new ArrayList<>();
	}

	@Override
	public List GetAllContents() {
		return new ArrayList<>();
	}

	/**
	 * A field absent from the cache gives 0; a present one is converted with ValueConverter.
	 */
	@Override
	public double GetDblVal(String theProp) {
		return !values.containsKey(theProp) ? 0 : ValueConverter.toDouble(values.get(theProp));
	}

	@Override
	public long GetLong(String theProp) {
		return !values.containsKey(theProp) ? 0 : ValueConverter.toLong(values.get(theProp));
	}

	@Override
	public XmlNode GetNode(String childname) {
		return collection.GetNode(childname);
	}

	@Override
	public XmlNodeList GetNodeList(String sChildName, String sNodeName, String sVisibleProp, boolean bSkipEmpty) {
		return null;
	}

	@Override
	public String GetObjectIdString() {
		return objectId;
	}

	/**
	 * An uncached field gives null, the same as a field cached with no value.
	 */
	@Override
	public Object GetPropertyValue(String idProperty) {
		return !values.containsKey(idProperty) ? null : values.get(idProperty);
	}

	@Override
	public int GetRawNumberField(String fieldName){
		return !values.containsKey(fieldName) ? 0 : ValueConverter.toInt(values.get(fieldName));
	}

	/**
	 * While values is set, an absent field gives ""; the style lookup below is reached only if
	 * values has been set to null.
	 */
	@Override
	public String GetRawStringField(String fieldName){
		if (values != null)
			return !values.containsKey(fieldName) ? "" : StringUtils.asString(values.get(fieldName));

		// Only a FieldStyle registered under the field name supplies a raw string; any other style
		// or none gives "".
		BaseStyle tmpStyle = findVariable(fieldName);
		return tmpStyle instanceof FieldStyle
				? ((FieldStyle) tmpStyle).getRawString()
				: "";
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public long getId() {
		return 0;
	}

	/**
	 * A row with an id has that id replaced by the number as text, so id "A7" with orderIndex 5
	 * becomes "5"; an id-less row gets a new index. The copy cached under the id field is not
	 * updated.
	 */
	public void setIndexOrId(int orderIndex) {
		if (!TextUtils.isEmpty(objectId))
			objectId = String.valueOf(orderIndex);
		else
			index = orderIndex;
	}

	public void setIndex(int newIndex){
		index = newIndex;
	}

	/**
	 * Checks the scoped store first, keyed by field and property; the node name is used only in
	 * the collection lookup.
	 */
	@Override
	public String NodePropertyValue(String sNodeName, String fieldName, String idProperty) {
		if (evaluator.containsScoped(fieldName, idProperty))
			return StringUtils.asString(evaluator.getScoped(fieldName, idProperty));

		return collection.NodePropertyValue(sNodeName, fieldName, idProperty);
	}

	/**
	 * Goes straight to the collection, skipping the scoped store, and does not pass fallToGroup.
	 */
	@Override
	public String NodePropertyValue(String sNodeName, String fieldName, String idProperty, boolean fallToGroup) {
		return collection.NodePropertyValue(sNodeName, fieldName, idProperty);
	}

	@Override
	public String PrepareSqlString(String idSql) {
		return null;
	}

	@Override
	public String PropertyGroup(String groupName) {
		return null;
	}

	@Override
	public String PropertyTitle(String idProperty) {
		return collection.PropertyTitle(idProperty);
	}

	@Override
	public boolean Save() {
		return true;
	}

	@Override
	public void SetFieldPropertyValue(String fieldname, String property, String value) {

	}

	/**
	 * A Hashtable throws on a null key or value; the exception is printed and nothing is stored.
	 */
	@Override
	public void SetPropertyValue(String idProperty, Object value) {
		try {
			values.put(idProperty, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The title is kept in backgroundColor, so it becomes the unselected value returned by
	 * getDescription.
	 */
	@Override
	public void setTitle(String newtitle) {
		this.backgroundColor = newtitle;
	}

	/**
	 * Returns the cached height string from the height property, "-2" when that is empty.
	 */
	@Override
	public String getTitle() {
		return height;
	}

	@Override
	public void bind(boolean b, Object... objects) {
		// Logs and ignores the call when there is no wrapped object; otherwise the binding is
		// forwarded to it.
		if (data == null) {
			Utils.logLine("XOneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
			return;
		}

		data.bind(b, objects);

	}

	@Override
	public void bindJava(boolean b, Object... objects) {
		if (data == null) {
			Utils.logLine("XOneAndroidFramework", "bindJava() called on ListItemCachedV3 but no data object found. Ignoring.");
			return;
		}

		data.bindJava(b, objects);

	}

	@Override
	public void bindVbscript(boolean b, String s, String s1, String s2) {
		if (data == null) {
			Utils.logLine("XOneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
			return;
		}

		data.bindVbscript(b, s, s1, s2);

	}

	/**
	 * True only when the field's state was recorded as true, from an active page source or a
	 * required field.
	 */
	@Override
	public boolean matches(String fieldName) {
		return fieldStates != null && fieldStates.containsKey(fieldName)
				&& Boolean.TRUE.equals(fieldStates.get(fieldName));
	}

	/**
	 * Only stores the flag in hasChanges for isVisible to return.
	 */
	@Override
	public void setVisible(boolean flag) {
		hasChanges = flag;
	}

	@Override
	public String getSubtitle() {
		return collectionName;
	}

	@Override
	public boolean isVisible() {
		return hasChanges;
	}

	@Override
	public ScopedValueStore getContext() {
		return evaluator;
	}

	/**
	 * With a cache, an uncached name gives null without falling back to the data object; the
	 * FieldStyle fallback applies only if values has been set to null.
	 */
	@Override
	public Object get(String name) {
		if (values != null)
			return values.containsKey(name)
					? values.get(name)
					: null;

		BaseStyle tmpStyle = findVariable(name);

		return tmpStyle instanceof FieldStyle
				? ((FieldStyle) tmpStyle).getRawValue() :
				null;
	}

	@Override
	public boolean getDirty() {
		return false;
	}

	@Override
	public List getEventCallback(String call, String data) {
		return this.data.getEventCallback(call, data);
	}

	@Override
	public List getEventCallback(String data) {
		return this.data.getEventCallback(data);
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public Map getFormulas() {
		return null;
	}

	@Override
	public Object getOldItem(String name) {
		return null;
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
		return data.getParent();
	}

	@Override
	public String getPropName() {
		return null;
	}

	@Override
	public Object getVariables(String sName) {
		return collection.getVariables(sName);
	}

	@Override
	public String getSummary() {
		return width;
	}

	/**
	 * Returns the selected or normal border color int depending on selected.
	 */
	@Override
	public int getColumn() {
		return selected ? selectedBorderColor : borderColor;
	}

	@Override
	public String getHint() {
		return objectId;
	}

	/**
	 * The read-only flag is stored as the row's selection state and so switches its border and
	 * background values.
	 */
	@Override
	public void setReadOnly(boolean value) {
		selected = value;
	}

	@Override
	public boolean isReadOnly() {
		return selected;
	}

	@Override
	public int getRow() {
		return -1;
	}

	@Override
	public String getRawValue() {
		return null;
	}

	/**
	 * Ignored when values is null; a null key or value makes the Hashtable throw.
	 */
	@Override
	public void put(String key, Object value) {
		if (this.values != null)
			this.values.put(key, value);
	}

	/**
	 * The long is boxed to Long before storing, so GetLong and GetDblVal convert it back.
	 */
	@Override
	public void put(String key, long value) {
		if (this.values != null)
			this.values.put(key, value);
	}

	@Override
	public void putVariables(String sName, Object obj) {

	}

	/**
	 * True only when the field was recorded as enabled, from an enabled page source or a required
	 * field.
	 */
	@Override
	public boolean accepts(String strValue) {
		return fieldFlags != null && fieldFlags.containsKey(strValue)
				&& Boolean.TRUE.equals(fieldFlags.get(strValue));
	}

	/**
	 * Returns the selected or normal border width depending on selected.
	 */
	@Override
	public int getDepth() {
		return selected ? selectedBorderWidth : borderWidth;
	}

	@Override
	public String getDisplayText() {
		return null;
	}

	@Override
	public void setVariables(String Name, Object value) {
		collection.setVariables(Name, value);
	}

	/**
	 * Returns the selected background when selected, else the normal one, which may hold a
	 * colorview title.
	 */
	@Override
	public String getDescription() {
		return selected ? selectedBackgroundColor : backgroundColor;
	}

	@Override
	public IXoneObject getXoneObject() {
		return data;
	}

	// Value stored under whichever key the map yields first
	public String getFirstValue() {
		// Hashtable order is not insertion order, so which value comes back is unspecified. An
		// empty map yields "".
		if (values != null && values.isEmpty())
			return "";
		// Takes the first key from the Hashtable's enumeration; the map is known to be non-empty
		// here.
		if (values instanceof Hashtable) {
			Enumeration<String> tmpKeys = ((Hashtable) values).keys();
			return StringUtils.asString(values.get(tmpKeys.nextElement()));
		} else if (values != null) {
			Set<String> tmpKeys = values.keySet();
			return StringUtils.asString(values.get(tmpKeys.iterator().next()));
		}

		return "";
	}

	/**
	 * A String id matches only a non-empty objectId with equal text, so an id-less row never
	 * matches a String.
	 */
	public boolean isCurrentId(Object newId) {
		if (newId instanceof String)
			return TextUtils.isEmpty(objectId) ? false : TextUtils.equals((String) newId, objectId);

		// Non-string ids are compared with the row's position index, so Integer 3 matches the row
		// at index 3.
		return ValueConverter.toLong(newId) == index;
	}

	/**
	 * Rebuilds the scoped store from the collection's evaluated attribute set by asking each
	 * listening style to fill it for this data object.
	 */
	public final void applyEvaluatedAttributes(IXoneObject data) {
		Set<String> tmpStateAttributes = data.getOwnerCollection().getEvaluatedAttributes();

		// A null set returns before clearing, so scoped values from an earlier call stay in place.
		if (tmpStateAttributes == null)
			return;

		// Cleared first so values for attributes no longer in the set do not linger.
		evaluator.clearAll();

		String processedName;
		int position;
		String fieldAttribute, attributeValue;
		BaseStyle tmpStyle;
		// Each entry has the form "field:attribute"
		for (String stateAttribute : tmpStateAttributes) {
			// Entries without a colon are skipped; the split is at the first colon, so "A:b:c"
			// gives field "A" and attribute "b:c".
			position = stateAttribute.indexOf(':');
			if (position < 0)
				continue;

			processedName = stateAttribute.substring(0, position);
			fieldAttribute = stateAttribute.substring(position + 1);
			tmpStyle = findVariable(processedName);
			// Only styles implementing DataEventListener take part; other styles or unknown names
			// add nothing.
			if (tmpStyle instanceof DataEventListener)
				((DataEventListener) tmpStyle).onScopedEvent(evaluator, data, processedName, fieldAttribute);
		}
	}
}
