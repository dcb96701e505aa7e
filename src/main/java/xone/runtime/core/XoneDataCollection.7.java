package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import app.db.query.SqlQuery;

import app.core.ContentSource;
import app.core.XmlNode;
import xml.XmlNodeList;
import app.script.ScriptLanguage;
import app.util.CalendarUtils;
import util.StringUtils;
import app.util.ValueConverter;
import dom.DomContext;
import app.xml.XmlElement;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;

import app.data.CurrentUserDataObject;
import app.data.ParamSet;
import app.data.ParcelMap;
import app.data.PasswordUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import invocation.CallContext;
import errors.CodedException;
import layout.ViewLayout;

@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable
{
	/*#######################################################*/
	public Vector				objects;
	public final Map 			objectsById;
	public XmlNode 			definitionNode;
	public DomContext			domContext;
	public XoneApplication 	ownerApp;
	public ContentSource 		messages;
	public final ParcelMap 	macros;

	public String 	cachedText;

	public final ParcelMap		variables;

	public 	String				collectionName;
	public String 			connectionName;
	public XoneConnectionData	connection;
	public XoneDataObject		ownerObject;
	public XoneDataObject		currentObject;

	public String		linkFilter;
	public String 		filter;
	public String 		idFieldName;
	public boolean checkNumeric;
	public String 		macroName;
	public String 		sort;
	public long firstRow;
	public long	maxRows;
	public String 		accessString;
	public String colorViewFieldName;

	public int	browseMode;

	public boolean  special;
	public boolean  indexed;
	public boolean	cached;
	public boolean 		hasXlat;

	public boolean  cached2;
	public boolean 		autoLoad;
	public boolean 		checkOwner;
	public boolean 		deferredLoad;
	public boolean compositeKey;
	public boolean logSql;
	public boolean hasSqlFilter;
	public boolean initialized2;
	public boolean initialized = false;

	public String className;
	public String appName;
	public String parentName;  	//Inheritance
	public String objectName;

	public boolean isEditable;
	/*#######################################################*/
	public final List formulaProps;
	public final List bitProps;
	public final Map dirtyObjects;
	public Map eventCallbacks;
	public String groupByClause;
	public boolean dirty;

	public DbResultSet recordset;
	public SqlQuery sqlParser;

	public int dataVersion;

	public int currentIndex;
	public long currentIndex2;
	public boolean dirty2;

	public ViewLayout viewLayout;

	public long cachedCount;

	public final int creationMode;
	public final int browseLength;
	/*#######################################################*/

	public final Object item(Object[] args)
	{
		Object retObj = null;

		checkParamsNotNull("Item", args);

		switch(args.length)
		{
			// A single argument selects by id when it is a String, by object when it is a runtime
			// object, and by index otherwise.
			case 1:
				if(args[0] instanceof String)
					retObj  = get(args[0].toString());
				else if(args[0] instanceof IRuntimeObject)
					retObj = getObjectFor((IRuntimeObject)args[0]);
				else
					retObj = get(ValueConverter.toInt(args[0]));
			break;
			case 2:
				retObj = get(args[0].toString(), args[1]);
				break;
			default:
				throw new CodedException(-91111,
						messages.getLabel("SYS_MSG_VBS_BADPARAMCOUNT",
						"VBS Runtime Error. Incorrect number of parameters for '{0}'")
						.replace("{0}", "Item"));
		}

		return retObj;
	}

	public void attachApplication(XoneApplication application) {
		this.ownerApp = application;
		messages = ownerApp.getMessageHolder();

		// Each object is re-initialized against this collection. Objects with an empty id are not
		// indexed, and a failure reading one id is logged without stopping the loop.
		for(final XoneDataObject obj : (Vector<XoneDataObject>) objects) {
			obj.initialize(this);

			try {
				final String s = obj.GetObjectIdString();

				if(!TextUtils.isEmpty(s))
					objectsById.put(s, obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@ScriptAllowed
	public String name() {
		return getName();
	}

	public void copyMacros(XoneDataCollection destination) {
		final Enumeration e = macros.keys();

		while(e.hasMoreElements()) {
			final String key = (String)e.nextElement();
			destination.setMacro(key, (String) macros.get(key));
		}
	}

	public final boolean isUnionQuery() {
		// The SQL is parsed on first use. A failed parse throws, and a parse that succeeds without
		// a parser still answers false below.
		if (sqlParser == null && !parseSelectQuery())
		{
			final String err =
					messages.getLabel("SYS_MSG_COLL_SQLPARSEERROR_01",
							"{0} failed. Cannot parse SQL sentence for collection '{1}'").
							replace("{0}", "CXoneDataCollection::IsUnionQuery").
							replace("{1}", collectionName);

			throw new CodedException(-10990, err);
		}

		if(sqlParser == null)
			return false;

		return sqlParser.hasUnion();
	}

	public final String getGroupValue(Object[] args) {
		checkParamsNotNull("Group", args);
		checkParamCount("Group", args, 1);
		String retVal = Group(ValueConverter.toInt(args[0]));

		return retVal;
	}

	public void setOwner(XoneDataObject anOwner)
	{
		this.ownerObject = anOwner;
	}

	@ScriptAllowed
	public XoneDataObject ownerObject()
	{
		return getOwnerObject();
	}

	public boolean hasUniqueRowId(String tableName) {
		return getConnection().isUniqueRowID(getFixedObjectName(), tableName);
	}

	public final Object invokeProperty(String name, CallContext callType, Object[] params) {
		Object value = null;

		// Property names are lower-cased with Locale.US so that matching does not depend on the
		// device language.
		final String internalName = name
				.toLowerCase(Locale.US);

		checkParamsNotNull(name, params);

		switch(callType) {
			case GetProperty:
				checkParamCount(name, params, 1);

				if(params[0] instanceof String) {
					if(internalName.equals("macro")) {
						value = getMacro(params[0].toString());
					} else if(internalName.equals("variables")) {
						value = getVariables(params[0].toString());
					}
				} else {
					if(internalName.equals("macro")) {
						value = getMacro(ValueConverter.toInt(params[0]));
					} else if(internalName.equals("variables")) {
						value = getVariableAt(ValueConverter.toInt(params[0]));
					}
				}

				break;

			case SetProperty:
				checkParamCount(name, params, 2);

				if(params[0] instanceof String) {
					if(internalName.equals("macro")) {
						setMacro(params[0].toString(), StringUtils.toText(params[1]));
					} else if(internalName.equals("variables")) {
						setVariables(params[0].toString(), params[1]);
					}
				} else {
					if(internalName.equals("macro")) {
						setMacro(ValueConverter.toInt((params[0])), StringUtils.toText(params[1]));
					} else if(internalName.equals("variables")) {
						setVariableAt(ValueConverter.toInt(params[0]), params[1]);
					}
				}

				break;

			default:
				break;
		}

		return value;
	}

	public void setReady(boolean value) {
		this.dirty = value;
	}

	@ScriptAllowed
	public String propType(Object...params) {
		return getPropType2(params);
	}

	@Deprecated
	@ScriptAllowed
	public String propVisibility(Object...params) {
		return getPropVisibility(params);
	}

	@ScriptAllowed
	public String propertyName(int index) {
		return PropertyName(index);
	}

	public final void copyVariables(XoneDataCollection destination) {
		final Enumeration e = variables.keys();

		while(e.hasMoreElements()) {
			final String key = (String) e.nextElement();
			destination.setVariables(key, variables.get(key));
		}
	}

	public void setVariableAt(int index, Object variableItem) {
		variables.setValueAt(index, variableItem);
	}

	@Override
	public XoneDataCollection CreateClone() {
		final XoneDataCollection retVal = new XoneDataCollection(this, "", browseLength);

		// The clone is loaded before the sort, filter, macros and variables are copied onto it. If
		// that load fails, null is returned and nothing is copied.
		if(!retVal.load())
			return null;

		retVal.setSort(sort);
		retVal.setFilter(filter);

		copyMacros(retVal);
		copyVariables(retVal);

		return retVal;
	}

	public final Object objectIndexOf(Object[] args) {
		checkParamsNotNull("ObjectIndex", args);
		checkParamCount("ObjectIndex", args, 1);
		Object retObj;

		if(args[0] instanceof XoneDataObject) {
			retObj = this.ObjectIndex((XoneDataObject) args[0]);
		} else {
			throw new CodedException(-9100, "VBS Runtime Error. Type Mismatch (1)");
		}

		return retObj;
	}

	public void setLoaded(boolean value) {
		this.checkNumeric = value;
	}

	@ScriptAllowed
	public void rebuildLayout(Object...params) {
		RebuildLayout();
	}

	@ScriptAllowed
	public boolean reload(XmlElement layoutXml) {
		return Reload(layoutXml);
	}

	@ScriptAllowed
	public boolean removeItem(Object...params) {
		Utils.checkArgCount("RemoveItem", params, 1);

		final Object val = params[0];
		boolean retVal;

		// Objects are removed by their index, numbers as an int index and character sequences as a
		// key. Any other type is rejected.
		if(val == null){
			throw new IllegalArgumentException("RemoveItem" + "(): Empty argument");
		} else if(val instanceof XoneDataObject) {
			retVal = RemoveItem(((XoneDataObject)val).getObjectIndex());
		} else if(val instanceof Number) {
			retVal = RemoveItem(((Number) val).intValue());
		} else if(val instanceof CharSequence) {
			retVal = RemoveItem(val.toString());
		} else {
			throw new IllegalArgumentException("RemoveItem(): Invalid argument of type " + val.getClass().getSimpleName());
		}

		return retVal;
	}

	@Override
	public XoneDataObject CreateObject() {
		return newObject(true);
	}

	public boolean load() {
		try {
			// With no definition node there is nothing to read, and the collection counts as
			// loaded.
			if(definitionNode == null) {
				return true;
			}

			collectionName = definitionNode.getAttribute("name");

			if(StringUtils.isNullOrEmpty(collectionName)) {
				throw new Exception(messages.getLabel("SYS_MSG_COLL_NONAME", "Cannot create a collection with an empty name."));
			}

			// Invalid connections are logged and reported as false, while other errors in this
			// method are thrown.
			if(! areConnectionsValid())	{
				Utils.logLine("XOneAndroidFramework", "DataCollection.Load(): Cannot extract connections from collection " + collectionName);
				return false;
			}

			final String s = CollPropertyValue("connection");

			if(! StringUtils.isNullOrEmpty(s)) {
				connectionName = s;
				connection = ownerApp.getConnectionByName(s);
			}	else {
				connection = ownerApp.GetConnection();
			}

			cached2 = StringUtils.parseBoolean(CollPropertyValue("load-layouts"), true);

			indexed = StringUtils.parseBoolean(CollPropertyValue("indexed" ), false);
			checkOwner = StringUtils.parseBoolean(CollPropertyValue("check-owner"), true);
			special = StringUtils.parseBoolean(CollPropertyValue("special"), false);
			dirty2 = StringUtils.parseBoolean(CollPropertyValue("stringkey"), false);
			autoLoad = StringUtils.parseBoolean(CollPropertyValue("obj-loadall"), true);
			cached = StringUtils.parseBoolean(CollPropertyValue("volatile"), false);

			deferredLoad = StringUtils.parseBoolean(CollPropertyValue("deferred-load"), true);
			logSql =  StringUtils.parseBoolean(CollPropertyValue("sql-debug"), false);

			String sqlFilter = CollPropertyValue("userawsql");

			// "userawsql" defaults to true, but when the attribute is absent or empty the
			// connection decides instead: raw SQL is used only if it does not support subqueries.
			hasSqlFilter = StringUtils.parseBoolean(sqlFilter, true);

			if(StringUtils.isNullOrEmpty(sqlFilter)) {
				if(getConnection() != null)
					hasSqlFilter = ! getConnection().getSubqueries();
			}

			isEditable = StringUtils.parseBoolean(CollPropertyValue("sql-parser"), true);
			final String idField = CollPropertyValue("idfieldname");

			if(! StringUtils.isNullOrEmpty(idField)) {
				idFieldName = idField;
				// The "stringkey" attribute is read a second time here so that currentIndex is 1
				// for string keys and 0 otherwise. This only happens when an id field is declared.
				currentIndex = StringUtils.parseBoolean(CollPropertyValue("stringkey"), false)?1:0;

				// A comma in the id field name, such as "a,b", marks the key as composite.
				if(idFieldName.contains(","))compositeKey = true;
			}

			String text = CollPropertyValue("object-prefix");

			if(! StringUtils.isNullOrEmpty(text))cachedText = text;

			linkFilter = CollPropertyValue("filter");
			sort = CollPropertyValue("sort");
			macroName = CollPropertyValue("lookup-macro");
			accessString = CollPropertyValue("sql");

			// initialized2 is true only when the "sql" text contains no space (0x20), i.e. it is a
			// single token and not a full statement. It keeps its previous value when "sql" is
			// empty.
			if(! StringUtils.isNullOrEmpty(accessString))initialized2 = accessString.indexOf(0x20) == -1;

			appName = CollPropertyValue("progid");
			className = CollPropertyValue("classname");
			parentName = CollPropertyValue("inherits");

			// A collection that names itself as its parent would inherit from itself, so the
			// parent name is cleared.
			if(!TextUtils.isEmpty(parentName) && parentName.equals(collectionName))
				parentName = "";//Circular Inheritance. Clearing

			final String threshold = CollPropertyValue("threshold");

			if(! StringUtils.isNullOrEmpty(threshold)) {
				browseMode = ValueConverter.toInt(threshold);
			}

			final String maxRows = CollPropertyValue("maxrows");

			if(! StringUtils.isNullOrEmpty(maxRows)) {
				this.maxRows = ValueConverter.toInt(maxRows);
			}

			objectName = CollPropertyValue("objname");

			// Special collections may keep an empty object name. All others fall back to the
			// collection name.
			if(StringUtils.isNullOrEmpty(objectName) && (! special)) objectName = collectionName;
			groupByClause = CollPropertyValue("updateobj");

			// The xlat flag is taken from the parent first, and the collection's own "prop" nodes
			// are searched only if the parent gives false.
			if(getParentCollection() != null)
				hasXlat = getParentCollection().getHasXlatProperties();

			if(!hasXlat)
			{
				hasXlat = GetNodeList("prop", "xlat", null, true).count() > 0;
			}

			{
				XmlNode propNode;
				XmlNodeList formulaProperties = definitionNode.selectNodes("prop", "formula", "", true);

				for(int i = 0; i < formulaProperties.count(); i++) {
					propNode = formulaProperties.get(i);
					final String s2 = propNode.getAttribute("name");
					formulaProps.add(s2);
				}

				formulaProperties = definitionNode.selectNodes("prop", "bit", "", true);

				for(int i = 0; i < formulaProperties.count(); i++) {
					propNode = formulaProperties.get(i);
					final String s2 = propNode.getAttribute("name");
					bitProps.add(s2);
				}
			}

			expandAllIncludeLayouts();

			// Writable collections build their layout once, and only if none exists yet. The
			// others fill the property cache instead, unless it was already initialized.
			if(canWrite()) {
				if(viewLayout == null) {
					this.RebuildLayout();
				}
			} else if (! initialized) {
				initPropertyCache();
			}

			// Includes are loaded last, after every attribute and the layout have been set up.
			loadIncludes();

			return true;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public final String getPropType2(Object[] args)
	{
		String retVal;

		checkParamsNotNull("PropType", args);
		checkParamCount("PropType", args, 1);

		if (!(args[0] instanceof String))
		{
			final String err =
					messages.getLabel("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
							"VBS Runtime Error. {0}. Parameter: {1} type mismatch.").
							replace("{0}", "PropType").
							replace("{1}", "1");

			throw new CodedException(-19131, err);
		}

		retVal = PropType(args[0].toString());
		return retVal;
	}

	@ScriptAllowed
	public boolean saveAll() {
		return SaveAll();
	}

	@Override
	@ScriptAllowed
	public void setFilter(final String criteria)
	{
		this.filter = criteria;
	}

	@Override
	@ScriptAllowed
	public void setMacro(final int index, final String macroName)
	{
		macros.setValueAt(index, macroName);
	}

	@Override
	@ScriptAllowed
	public void setLinkFilter(final String criteria)
	{
		this.linkFilter = criteria;
	}

	@Override
	@ScriptAllowed
	public void setSort(final String criteria)
	{
		this.sort = criteria;
	}

	@ScriptAllowed
	public void setVariable(String propertyName, Object item) {
		// A null value removes the variable instead of storing null.
		if (item == null) {
			if(variables.hasKey(propertyName)) {
				variables.remove(propertyName);
			}
		} else {
			variables.put(propertyName, item);
		}
	}

	@Override
	@ScriptAllowed
	public void setVariables(String propertyName, Object item) {
		setVariable(propertyName, item);
	}

	@ScriptAllowed
	public boolean startBrowse(Object...params)
	{
		boolean retVal;

		Utils.checkArgRange("StartBrowse", params, 0, 1);

		// With no argument the plain browse starts. Otherwise the first argument, default false,
		// decides whether to browse as a union.
		if(params == null || params.length == 0)
			retVal = StartBrowse();
		else {
			final boolean asUnion = StringUtils.toBoolean(params[0], false);
			retVal = startBrowse2(asUnion);
		}
		return retVal;
	}

	@ScriptAllowed
	public boolean stringKey() {
 		return isReadOnly2();
	}

	@ScriptAllowed
	public Object swapItems(Object... params) {
		return wrapSwapItemsScript(params);
	}

	public XoneDataObject newObject(final boolean register) {
		String dynClassName = className;

		// With no class name, one is resolved from the progid and stored in className, so later
		// calls take the mapping branch.
		if (StringUtils.isNullOrEmpty(className)) {
			dynClassName = ownerApp.resolveClassName(appName);
			className = dynClassName;
		} else {
			dynClassName = ownerApp.mapClassName(className);
		}

		if (viewLayout != null) {
			viewLayout.invalidate();
		}

		if (dynClassName == null) {
			dynClassName = "";
		}

		XoneDataObject nuevo;

		// Class names are matched in lower case with Locale.US. Anything unrecognized, including
		// an unresolved name, creates a plain XoneDataObject.
		switch (dynClassName.toLowerCase(Locale.US)) {
			case "xonecompany":
				nuevo = new CurrentUserDataObject(this);
				break;
			case "xoneuser":
				nuevo = new PasswordUser(this);
				break;
			default:
				nuevo = new XoneDataObject(this);
				break;
		}
		nuevo.onCreate(register);
		return nuevo;
	}

	public final boolean loadCurrentItem() {
		try {
			if (special) {
				currentObject = null;

				// In special mode a negative currentIndex2 is reset to the number of objects
				// already held.
				if (currentIndex2 < 0) {
					currentIndex2 = objects.size();
				}

				if (currentIndex2 != 0 && cachedCount >= 0) {
					currentObject = getObjectAt((int)cachedCount);
				}
				return true;
			} else {
				// The current object is reused only when deferred loading is on. Without it, every
				// row gets a fresh object.
				boolean createObject = currentObject == null || !deferredLoad;
				boolean resetObject = false;

				// With no recordset or an empty one, the current object is only reset, and true is
				// returned with nothing loaded.
				if(recordset == null || recordset.isEmpty()) {
					createObject = true;
					resetObject = true;
				}

				if (createObject) {
					resetCurrentObject();
				}

				if (resetObject) {
					return true;
				}

				XoneDataObject testObject = (createObject) ? null : currentObject;

				if (testObject == null) {
					testObject = newObject(false);

					if (testObject == null) {
						throw new CodedException(-1818,
								messages.getLabel("SYS_MSG_COLL_LOADCURRITEMFAIL_01",
										"{0} failed. Cannot create new object from collection '{1}'").
										replace("{0}", "CXoneDataCollection::LoadCurrentItem").
										replace("{1}", collectionName));
					}

				}

				// MAP_SYS_ORDER is stored as firstRow - 1; for example, firstRow 1 gives order 0.
				testObject.SetPropertyValue("MAP_SYS_ORDER", ((firstRow - 1)));

				// With deferred loading the row is not read now; the object is only marked as
				// loaded.
				if (!deferredLoad) {
					if (!testObject.loadFromResultSet(recordset)) {
						return false;
					}
				} else {
					testObject.setLoaded(true);
				}
				currentObject = testObject;
				return true;
			}
		} catch (CodedException ex) {
			// Coded errors pass through unchanged. Any other exception is wrapped with code
			// -10089, and its message is appended when it is not empty.
			throw ex;
		} catch (Exception ex) {
			final String exS = ex.getMessage();

			String err = messages.getLabel("SYS_MSG_GENERALFAIL",
							"{0} failed. ").replace("{0}", "CXoneDataCollection::LoadCurrentItem");

			if (!TextUtils.isEmpty(exS)) {
				err = err + exS;
			}

			throw new CodedException(-10089, ex, err);
		}
	}

	public final Object getPropVisibilityValue(Object[] args)
	{
		Object retObj = null;

		checkParamsNotNull("PropVisibility", args);
		checkParamCount("PropVisibility", args, 1);

		if (!(args[0] instanceof String))
		{
			final String err =
					messages.getLabel("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
							"VBS Runtime Error. {0}. Parameter: {1} type mismatch.").
							replace("{0}","PropVisibility").
							replace("{1}", "1");

			throw new CodedException(-19131, err);
		}

		retObj = PropVisibility(args[0].toString());
		return retObj;
	}

	@ScriptAllowed
	public NativeArray toJson() {
		final int count = getCount();
		final NativeArray list = new NativeArray(count);

		for(int i = 0; i < count; i++) {
			final XoneDataObject obj = get(i);

			// Null objects are skipped, which leaves that array slot empty but keeps the length
			// equal to getCount().
			if(obj != null)
				ScriptableObject.putProperty(list, i, obj.toJson());
		}
		return list;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "Collection." + getName() + ".@"+ Integer.toHexString(hashCode());
	}

	public final String getPropertyGroupValue(Object[] args) {
		String retVal = null;

		checkParamsNotNull("PropertyGroup", args);
		checkParamCount("PropertyGroup", args, 1);

		if (!(args[0] instanceof String))
		{
			final String err = messages.getLabel("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
					"VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "PropertyGroup").
					replace("{1}", "1");
			throw new CodedException(-19131, err);
		}

		retVal = PropertyGroup(args[0].toString());
		return retVal;
	}

	@ScriptAllowed
	public void unbind(Object...params) {
		Utils.checkArgsPresent("Unbind", params);
		Utils.checkArgCount("Unbind", params, 2);
		String eventName = StringUtils.asString(params[1], null);

		// Event names are stored lower-cased, so they are lower-cased here before the lookup.
		// Unbinding with no callbacks registered does nothing.
		if(TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("Unbind" + "(): Empty event name");
		eventName = eventName.toLowerCase(Locale.US);
		final Map callbacks = this.eventCallbacks;

		if(callbacks == null) return;
		final List list = (List) callbacks.get(eventName);
		if(list != null)
			removeDeleted(list);
	}

	@ScriptAllowed
	public void unlock() {
		Unlock();
	}

	public boolean clearAll()
	{
		XoneDataObject obj;

		// Browsing is ended first. Deletion stops at the first object that fails, and objects
		// deleted before it stay deleted.
		if(! EndBrowse()) return false;

		for(int i =0; i < objects.size(); i++) {
			obj = (XoneDataObject) objects.elementAt(i);

			if(! obj.deleteObject2())
				return false;
		}

		return Clear();
	}

	public final void loadIncludes() {
		final List processed = new ArrayList();
		final XmlNodeList list = definitionNode.getChildNodesByName("include");

		for(int i = 0; i < list.count(); i++) {
			final XmlNode node = list.get(i);
			final String fileName = node.getAttribute("file");
			String normName = fileName;

			// Only paths that begin with a slash or backslash lose that first character and are
			// normalized. Other paths are used as written.
			if(fileName.startsWith("/") || fileName.startsWith("\\"))	{
				normName = normName.substring(1);
				normName = Utils.normalizePath(normName, true);
			}

			final ScriptLanguage language = ScriptLanguage.fromName(node.getAttribute("language"), ownerApp.getDefaultScriptLanguage());
			String encoding = node.getAttribute("encoding");
			final boolean parseAtRuntime = StringUtils.parseBoolean(node.getAttribute("delay-compilation"), false);
			final boolean compile = StringUtils.parseBoolean(node.getAttribute("compile"), true);

			// Includes without an encoding are read as ISO-8859-1.
			if(TextUtils.isEmpty(encoding))
				encoding = "ISO-8859-1";

			// The same file is included only once per call, even if several include nodes name it.
			if(processed.contains(normName))continue;

			switch(language) {
				case Javascript:
					ownerApp.includeJavascript(normName, encoding, parseAtRuntime, compile, new ParamSet(this));
					break;
				case Vbscript:
					ownerApp.includeVbScript(normName, encoding, null);
					break;
				case Java:
					ownerApp.includeJavaFile(normName, encoding);
					break;
				default:
					break;
			}

			processed.add(normName);
		}
	}

	public final String getPropertyNameValue(Object[] args) {
		String retVal;
		checkParamsNotNull("PropertyName", args);
		checkParamCount("PropertyName", args, 1);
		retVal = PropertyName(ValueConverter.toInt(args[0]));
		return retVal;
	}

	// Flags: 1 or 2 = start of day (1 also marks the time suffix), 4 = end of day, 8 = strip quotes
	@Override
	public String variantToString(Object value, int flags) {
		final boolean isDate = value instanceof Date || value instanceof Calendar;

		boolean addTime = false;
		Calendar cal = null;

		// Dates are adjusted only when some flag is set; any other value, or a date with flags 0,
		// goes to the connection unchanged. For example, flags 9 clears the time to 00:00:00, sets
		// addTime and strips quotes from the result.
		if(isDate && flags != 0) {
			if(value instanceof Calendar) {
				cal = (Calendar) value;
				// The Calendar is cloned so that setting the time fields below never changes the
				// caller's object.
				value = cal = (Calendar) cal.clone();
			} else {
				value = cal = CalendarUtils.toCalendar(value);
			}

			// Bits 1 and 2 take precedence over bit 4, so flags 5 gives a start-of-day value, not
			// an end-of-day one.
			if((flags & 3) != 0) {
				// This check follows the conversion, so a Date that CalendarUtils cannot turn into
				// a Calendar is reported here.
				if(value == null)
					throw new IllegalArgumentException("Empty date value passed to VariantToString");

				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);

				addTime = (flags & 1) != 0;
			} else if((flags & 4) != 0) {
				if(value == null)
					throw new IllegalArgumentException("Empty date value passed to VariantToString");

				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
			}
		}
		// The text form of the value, dates included, comes from the active connection, so the
		// same value may format differently on another connection.
		String retVal = getConnection().DevelopObjectValue(value);

		if(addTime) {
			StringUtils.join(retVal, " 00:00:00");
		}

		if((flags & 8) != 0) {
			retVal = Utils.stripQuotes(retVal);
		}

		return retVal;
	}
}
