package xone.runtime.core;

import app.script.ScriptSpec;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;
import app.util.CalendarUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.xml.XmlUtils;
import com.pelvera.android.framework.EditFieldStyle;
import app.data.ExpressionEvaluator;
import app.data.ParcelMap;
import data.RuleResult;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;
import errors.CodedException;
import errors.ScriptException;
import app.core.ContentSource;
import app.core.XmlNode;
import viewmodel.XoneViewModel;
import invocation.CallContext;
import view.Formula;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbResultSet;
import app.error.ScriptLogger;
import app.error.Throwables;
import java.util.ArrayList;
import java.util.Collection;
import app.script.ScriptLanguage;
import script.vbs.PropertyReference;
import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.XmlNodeList;
import app.data.ParamSet;
import app.data.SyncCollections;
import com.pelvera.db.commons.DbException;
import com.pelvera.interfaces.IXoneCollection;
import java.util.HashSet;
import app.core.ChainProcessor;
import app.page.PageSource;
import app.layout.ViewLayout;
import app.layout.XonePropertyCollection;
import app.data.ChangeAction;
import app.events.EventArg;
import app.data.CodedError;
import app.data.RuleContext;
import java.util.Map.Entry;
import com.pelvera.db.commons.XoneConnectionData;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.task3.TaskExecutors;
import java.util.Random;
import org.json.JSONException;
import org.mozilla.javascript.NativeObject;
import app.core.ItemChain;
import app.core.ValueToken;
import app.javascript.ScriptUtils;
import app.javascript.JsConversions;
import app.data.FlaggedValue;
import app.util.Base64Codec;
import viewmodel.ViewModelState;
import java.util.concurrent.CopyOnWriteArrayList;
import app.util.OperatorUtils;
import app.error.HashType;
import java.util.Date;
import app.core.ScriptStack;
import org.mozilla.javascript.NativeArray;
import app.core.ObjectBinding;
import java.security.MessageDigest;
import app.data.SyncSets;
import app.error.ParcelUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import app.core.TypedItem;
import at.favre.lib.crypto.bcrypt.BCrypt;

/**
 * Data object instance from a Xone collection.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, android.os.Parcelable
{
	/**
	 * Builds objects for Android's Parcelable mechanism. createFromParcel relies on the Parcel
	 * constructor reading the fields in exactly the order writeToParcel wrote them.
	 */
	public static class ParcelCreator implements Parcelable.Creator
	{
		@Override
		public XoneDataObject createFromParcel(Parcel parcel)
		{
			return new XoneDataObject(parcel);
		}

		@Override
		public XoneDataObject[] newArray(int size)
		{
			return new XoneDataObject[size];
		}
	}

	/**
	 * Creator that Android uses to rebuild parceled objects through the Parcel constructor.
	 */
	public static final Parcelable.Creator<XoneDataObject> CREATOR = new ParcelCreator();
	/**
	 * Set at the end of doDeleteObject and when its pre- or post-delete actions fail. onCreate
	 * also sets it from the xlat-exist collection property, true by default, and while it is set
	 * doDeleteObject consults canDelete before deleting.
	 */
	public boolean deleted;
	/**
	 * Written by setModified; rollbackAndReset clears it while it undoes an insert and puts the
	 * previous value back afterwards.
	 */
	public boolean deleted2;
	/**
	 * Object record modification indicator.
	 */
	public boolean changed;
	/**
	 * Modification date to stamp audit info.
	 */
	public Calendar lastModified;	//OBJTIMESTAMP
	/**
	 * Object fully loaded indicator.
	 */
	public boolean fullyLoaded;
	/**
	 * A flag indicating whether object contents was cached from contents provider
	 */
	public boolean contentsLoaded;
	/**
	 * Set once loadContents has created every declared contents. While it is false, Contents
	 * lookups, LoadAll and cloneWithChildren call loadContents first, so contents are built lazily
	 * on first use.
	 */
	public boolean contentsInitialized;
	/**
	 * Name of the field whose onchange actions are running. getVariable("##CHGFIELD##") returns
	 * it, and fireChangeEvent restores the previous name afterwards so nested changes see their
	 * own field.
	 */
	public String changedField;
	/**
	 * True only while developXlatProperties writes the comparison field into a translation object
	 * it has just created.
	 */
	public boolean creatingObject;
	/**
	 * Whether changes stamp OBJTIMESTAMP.
	 */
	public boolean readOnly;
	/**
	 * While set, Save returns true without writing anything. loadFromResultSet sets it for a
	 * record whose numeric id is 0, and Save sets it when the collection is read-only. It is also
	 * parceled.
	 */
	public boolean active;
	public XoneViewModel viewModel;
	/**
	 * Event bindings: the key joins the lower-cased event name (kept as given for bindVbscript)
	 * with the control name, and each key holds a copy-on-write list of ScriptSpec handlers. The
	 * bind methods create the map lazily and getEventCallback reads it.
	 */
	public Map<String, List<ScriptSpec>> attributes2;
	/**
	 * Set by onCreate from the forcechanges collection property.
	 */
	public boolean modified;
	/**
	 * True while onCreate runs its create processing.
	 */
	public boolean creating;
	/**
	 * onCreate sets it from the dependent collection property, true by default. Save of a
	 * dependent object returns at once while its owner object is still a pending insert.
	 */
	public boolean dependent;
	/**
	 * Set to true by resetLoaded, which cloneWithChildren calls on the finished copy.
	 */
	public boolean isPosted;
	/**
	 * When true, getRawValue and getNormalProperty read from the collection's current row instead
	 * of this object's map, and Save refuses an object without an id. setLoaded switches it and
	 * reloads the identity.
	 */
	public boolean cacheValues = false;
	/**
	 * Contents collections keyed by their declared name; loadContents and addContents fill it and
	 * make this object their owner.
	 */
	public final Hashtable<String, XoneDataCollection> collections = new Hashtable<>();	// Cached sub collection objects
	/**
	 * Nesting depth of putItem calls.
	 */
	public int changeCount = 0;
	/**
	 * Taken from XoneApplication.nextId() at construction, or read back first from a parcel.
	 */
	public final int appId;
	/**
	 * True after construction; onCreate clears it for row-count collections and then lets the
	 * propagate-dirty property override it. It is parceled.
	 */
	public boolean cached;
	/**
	 * True until the object has been stored or loaded from the database. isPendingInsert starts
	 * from it, Save and loadFromResultSet clear it, and rollbackAndReset sets it again after an
	 * undone insert.
	 */
	public boolean hidden;
	/**
	 * Object modification indicator. This flag is also set when a object property changes.
	 */
	public boolean changed2;
	/**
	 * The numeric identifier of the object.
	 */
	public long numericId;
	/**
	 * Cached text form of the id. loadFromResultSet, Save and getIdValue fill it; for multi-key
	 * collections it holds the comma-joined key condition, such as A=1,B='x'.
	 */
	public String idString;
	/**
	 * Object item collection.
	 */
	public final ConcurrentHashMap<String, Object> values;	// Cached properties if need
	/**
	 * Original field values of a modified object.
	 */
	public final ParcelMap attributes;
	/**
	 * Object item modifications collection.
	 */
	public final Vector<String> changedFields;
	/**
	 * Translated fields that had no value yet.
	 */
	public final Vector<String> deletedItems;
	/**
	 * Fields whose xlat translation processValue has already developed once, so later null reads
	 * of them skip the development.
	 */
	public final Vector<String> childNames;
	/**
	 * Save runs its dependent-object step only while this list is non-empty.
	 */
	public final Vector<XoneDataObject> childObjects;
	/**
	 * Script variables, readable by name or by position. They are parceled, cleared by
	 * clearVariables and snapshotted by getAllVariables.
	 */
	public final ParcelMap variables;
	/**
	 * Fields that developXlatProperties is currently filling; a nested call for a listed field
	 * returns at once instead of developing it again.
	 */
	public final Vector<String> activeXlats;
	/**
	 * Per-object overrides of field properties, keyed as field:property. FieldPropertyValue and
	 * PropertyTitle consult them after changedValues and before the collection definition;
	 * ClearCaches empties the map.
	 */
	public final Map<String, String> fieldProperties;
	/**
	 * Property values set from scripts through recordFieldValue, keyed like fieldProperties; they
	 * take precedence over every other source in FieldPropertyValue.
	 */
	public final Map<String, String> changedValues;
	/**
	 * Backing store for the MAP_SYS_ORDER pseudo-field: SetPropertyValue writes it and get returns
	 * it instead of a stored value. It starts at -1.
	 */
	public long cachedTimestamp;
	/**
	 * Reference to owner collection.
	 */
	public XoneDataCollection collection;
	/**
	 * Reference to content handler.
	 */
	public ContentSource contentSource;
	/**
	 * Locker.
	 */
	public Object lock;
	/**
	 * Collection of observers.
	 */
	public Map customProperties;
	/**
	 * Consulted by developXlatProperties: for auto-loading contents it suppresses loading, unless
	 * the object has a positive id.
	 */
	public boolean skipAutoLoad;
	public boolean locked;
	/**
	 * Suppresses change tracking unless contents are loaded.
	 */
	public boolean loading;
	public boolean valid;
	public boolean temporary;
	public Vector relatedObjects;
	public Vector pendingObjects;
	public boolean changedState;
	/**
	 * View model notified of field changes. applySetLater only schedules notifications while it is
	 * set, and setOwnerLock assigns it.
	 */
	public XoneViewModel eventHub;
	public boolean deletedState;
	public boolean selected;
	public int lockCount = 0;
	public int objectType;
	public Vector removedFields;
	public Map propertyMap;
	public Map attributeMap;
	public Map extraValues;
	/**
	 * Changes how restoreMappedFields looks up translation objects: when set, loading is allowed
	 * only for objects with a positive id.
	 */
	public boolean lazyXlat;
	/**
	 * Raised while restoreMappedFields sets the comparison field of a newly created translation
	 * object; refreshXlatFields does nothing while it is set.
	 */
	public boolean updatingXlat;
	/**
	 * When set, restoreMappedFields does not ask the parent object to refresh its translated
	 * fields.
	 */
	public boolean skipXlatRefresh;
	public ObjectBinding binding;
	/**
	 * Written by setTrackChanges; switching it off also empties changedFields.
	 */
	public boolean trackChanges;
	public int index;
	public boolean keepItems;
	public ParcelMap parcelData;

	//////////////////////////////////////////////////////////////////
	public XoneDataObject(XoneDataCollection collection)
	//////////////////////////////////////////////////////////////////
	{
		// Each instance gets a fresh application-wide id, which is also the first value written to
		// a parcel.
		appId = XoneApplication.nextId();
		cached = true;
		values = new ConcurrentHashMap<>();
		attributes = new ParcelMap();
		changedFields = new Vector<>();
		deletedItems = new Vector<>();
		childNames = new Vector<>();
		this.collection = collection;
		// A new object counts as not yet stored; isPendingInsert starts from this flag, and Save
		// or loadFromResultSet clear it.
		hidden = true;
		childObjects = new Vector<>();
		variables = new ParcelMap();
		activeXlats = new Vector<>();
		contentSource = getOwnerApp().getMessageHolder();
		fieldProperties = new Hashtable<>();
		changedValues = new Hashtable<>();
		// Stays -1 until SetPropertyValue("MAP_SYS_ORDER", ...) stores a value;
		// get("MAP_SYS_ORDER") then returns this field instead of a stored value.
		cachedTimestamp = -1L;
		lock = new Object();
		// Formulas are built here only when the collection reports pending changes. Each
		// collection formula becomes a Formula bound to this object, keyed by its trimmed name;
		// putItem, afterLoad and onCreate later refresh or flush them under lock. Otherwise
		// customProperties stays null and those loops are skipped.
		if (this.collection.hasPendingChanges())
		{
			synchronized (lock)
			{
				synchronized (customProperties = new Hashtable<>())
				{
					Map m = this.collection.getFormulas();
					for (String key : (Set<String>) m.keySet())
					{
						ExpressionEvaluator exp = (ExpressionEvaluator) m.get(key);
						Formula rule = new Formula(exp, this);
						customProperties.put(exp.getName().trim(), rule);
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////
    private Object internalProperty (String name, CallContext context,
	//////////////////////////////////////////////////////////////////
			Object[] params)
	{
		// Handles the built-in properties that Invoke routes here. Reading any other name,
		// idfieldname included, yields null instead of an error.
		switch (context)
		{
			case GetProperty:
				switch (name)
				{
					case "dirty":
						return getDirty();
					case "contentscount":
						return getContentsCount();
					case "ownercollection":
						return getOwnerCollection();
					case "ownerapp":
						return getOwnerApp();
					default:
						return null;
				}
			// Setting ownercollection re-initializes the object on the given collection, and a
			// non-collection argument throws -92116. The three read-only names throw -92107, and
			// other names fall through to null.
			case SetProperty:
				checkParamsNotNull(name, params);
				checkParamCount(name, params, 1);
				if (name.equals ("ownercollection"))
				{
					Object obj = params[0];
					if (obj instanceof XoneDataCollection)
						initialize((XoneDataCollection) obj);
					else
					{
						String text = contentSource.readText("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
						throw new CodedException(-92116, text);
					}
				}
				if (name.equals ("contentscount") || name.equals ("dirty") ||
						name.equals ("ownerapp"))
				{
					String text = contentSource.readText("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.");
					text = text.replace("{0}", name);
					throw new CodedException(-92107, text);
				}
			break;
			case Method:
				return null;
		}
		return null;
	}

	//Implementación de métodos VBS
	//////////////////////////////////////////////////////////////////
    private String invokePropertyGroup(Object[] params)
	//////////////////////////////////////////////////////////////////
	{
		final String METHOD_NAME = "PropertyGroup";
		// Script wrapper for PropertyGroup: exactly one String argument is accepted, and the group
		// comes from the collection; any other argument type throws -92117.
		checkParamsNotNull(METHOD_NAME, params);
		checkParamCount(METHOD_NAME, params, 1);
		Object obj = params[0];
		if (obj instanceof String)
			return PropertyGroup (obj.toString());
		else
		{
			String text = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			text = text.replace("{0}", METHOD_NAME);
			text = text.replace("{1}", "1");
			throw new CodedException(-92117, text);
		}
	}

	//////////////////////////////////////////////////////////////////
    private String invokePropertyTitle(Object[] params)
	//////////////////////////////////////////////////////////////////
	{
		final String METHOD_NAME = "PropertyTitle";
		// Script wrapper for PropertyTitle with the same single-String check; the title is
		// resolved by PropertyTitle, so object overrides and macros apply.
		checkParamsNotNull(METHOD_NAME, params);
		checkParamCount(METHOD_NAME, params, 1);
		Object obj = params[0];
		if (obj instanceof String)
			return PropertyTitle (obj.toString());
		else
		{
			String text = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			text = text.replace("{0}", METHOD_NAME);
			text = text.replace("{1}", "1");
			throw new CodedException(-92118, text);
		}
	}

	//////////////////////////////////////////////////////////////////
	private static void removeDeleted(java.util.List listValues)
	//////////////////////////////////////////////////////////////////
	{
		Iterator iterator = ((List<ScriptSpec>) listValues).iterator();
		while (iterator.hasNext())
		{
			ScriptSpec spec = (ScriptSpec) iterator.next();
			// Entries whose isEnabled() is true are removed from the list in place. The lists are
			// copy-on-write, whose iterators iterate a snapshot and cannot remove.
			if (spec.isEnabled())
				listValues.remove(spec);
		}
	}

	//////////////////////////////////////////////////////////////////
	private String resolveFieldName (String fieldName)
	//////////////////////////////////////////////////////////////////
	{
		return collection.resolveFieldName (fieldName);
	}

	//////////////////////////////////////////////////////////////////
	private String resolveFieldNameFlag (String fieldName, boolean exact)
	//////////////////////////////////////////////////////////////////
	{
		// Delegates the quoted form of a column name to the collection; Save uses it as the column
		// name when a field declares no alias.
		return collection.resolveFieldNameQuoted (fieldName, exact);
	}

	//////////////////////////////////////////////////////////////////
	public static void loadFromJsonArray(
            XoneDataCollection targetCollection,
            JSONArray jsonArray) throws Exception
	//////////////////////////////////////////////////////////////////
	{
		// Each JSON object becomes a new object of the target collection. Array-valued keys are
		// loaded recursively into the contents of the same name, and a missing contents throws;
		// other keys go through put, so the usual type conversion and change tracking apply. The
		// object is inserted at its array index.
		for(int i = 0; i<jsonArray.length(); ++i)
		{
			XoneDataObject xdo = new XoneDataObject(targetCollection);
			JSONObject currentObject = (JSONObject) jsonArray.get(i);

			Iterator<String> iter = currentObject.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				Object currentKey = currentObject.get(key);
				if(currentKey instanceof JSONArray)
				{
					XoneDataCollection c2 = xdo.Contents(key);
					if (c2 == null) throw new Exception("loadFromJson(): Content collection " + key + " not found");
					XoneDataObject.loadFromJsonArray(c2,(JSONArray) currentKey);
				}
				else
					xdo.put(key, currentKey);
			}
			targetCollection.insertObject(xdo, i);
		}
	}

	private Map snapshotValues ()
	{
		// Copies the script variables, not the field values, into a plain map for getAllVariables.
		final HashMap map = new HashMap ();
		if (variables != null)
		{
			Enumeration enumFields = variables.keys();
			while (enumFields.hasMoreElements())
			{
				final String key = (String) enumFields.nextElement();
				map.put(key, variables.get(key));
			}
		}
		return map;
	}

	//////////////////////////////////////////////////////////////////
	private void checkParamCount(String methodName, Object[] params, int expected)
	//////////////////////////////////////////////////////////////////
	{
		// Wrong argument counts throw -92119 with the method name filled into the message.
		if (params.length != expected)
		{
			String text = contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
			text = text.replace("{0}", methodName);
			throw new CodedException(-92119, text);
		}
	}

	//////////////////////////////////////////////////////////////////
	private void checkParamsNotNull(String methodName, Object[] params)
	//////////////////////////////////////////////////////////////////
	{
		// A missing argument array throws -92113 with the method name filled into the message.
		if (params == null)
		{
			String text = contentSource.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
			text = text.replace("{0}", methodName);
			throw new CodedException(-92113, text);
		}
	}

	//////////////////////////////////////////////////////////////////
	private boolean checkRule(XmlNode oNode)
	//////////////////////////////////////////////////////////////////
	{
		// A node passes when all of its rule children validate; no rule context is passed to
		// validateRules.
		return validateRules(oNode, null);
	}

	/////////////////////////////////////////////////////////////////
	public final boolean matchCondition(EditFieldStyle field)
	/////////////////////////////////////////////////////////////////
	{
		throw null;
	}

    /////////////////////////////////////////////////////////////////
	public final boolean isComparisonTrue(String field,
            Object value, XmlNode node, String ruleName, XoneDataObject rows)
	/////////////////////////////////////////////////////////////////
	{
		// Returns a failure flag: evaluateRule hands it to validateField as defaultOk, which
		// stores the negation as validity. For is-greater-than it returns cur <= cmp, so 5 against
		// 3 gives false and the rule passes. Any name containing "not" flips the operator.
		boolean greater = ruleName.contains("greater-than");
		boolean negateResult = ruleName.contains("not");
		String compareField = XmlUtils.getAttribute(node, "field");
		Object compareValue;
		// The reference comes from another field of rows when a field attribute is set; otherwise
		// the literal value attribute is parsed with its type, N2 by default.
		if(StringUtils.isEmpty(compareField))
		{
			compareField = XmlUtils.getAttribute(node, "value");
			String type = XmlUtils.getAttribute(node, "type");
			compareValue = rows.parseValue(compareField, StringUtils.isEmpty(type) ? "N2" : type);
		}
		else
			compareValue = rows.GetPropertyValue(compareField);

		String sourceField = XmlUtils.getAttribute(node, "srcfield");
		// srcfield replaces the incoming value with another field of this object. The value is
		// then converted to the class of the reference, so both sides compare as the same type.
		value = convertToTypeOf(StringUtils.isEmpty(sourceField) ? value : GetPropertyValue(sourceField), compareValue);

		// The switch uses the lower-cased simple class name of the converted value; classes not
		// listed return false, which lets the rule pass.
		switch(value.getClass().getSimpleName().toLowerCase())
		{
			case "double":
			case "single":
				double cur = ValueConverter.toDouble(value);
				double cmp = ValueConverter.toDouble(compareValue);
				if(greater)
					return negateResult ? cur > cmp : cur <= cmp;
				return negateResult ? cur < cmp : cur >= cmp;

			case "long":
			case "integer":
				long curL = ValueConverter.toLong(value);
				long curCmp = ValueConverter.toLong(compareValue);
				if(greater)
					return negateResult ? curL > curCmp : curL <= curCmp;
				return negateResult ? curL < curCmp : curL >= curCmp;
			case "date":
			case "time":
			case "datetime":
			case "calendar":
			case "gregoriancalendar":
				// Calendars are compared by epoch milliseconds.
				Calendar c1 = CalendarUtils.toCalendar(value);
				Calendar c2 = CalendarUtils.toCalendar(compareValue);
				if(greater)
					return negateResult ? c1.getTime().getTime() > c2.getTime().getTime() : c1.getTime().getTime() <= c2.getTime().getTime();
				return negateResult ? c1.getTime().getTime() < c2.getTime().getTime() : c1.getTime().getTime() >= c2.getTime().getTime();

			default:
				return false;
		}
	}

	/////////////////////////////////////////////////////////////////
	public Object parseValue(String value, String fieldType)
	/////////////////////////////////////////////////////////////////
	{
		// Dates use the connection's date mask.
		return parseValue(value, fieldType, null);
	}

	/////////////////////////////////////////////////////////////////
	public Object parseValue(String value, String fieldType, String dateMask)
	/////////////////////////////////////////////////////////////////
	{
		// Starts as 0L: numeric types keep it when conversion fails, and NC keeps it when the text
		// is not one of the accepted true words.
		Object newvalue = 0L;
		Calendar currentTime = Calendar.getInstance();
		try
		{
			// Empty text is returned unchanged, and the two null markers give null.
			if (StringUtils.isEmpty(value))	return value;
			if (value.equals("##NULL##") || value.equals("##EMPTY##"))	return null;
			Object value2 = null;
			// A missing type, or the literal type name "type", is treated as text T.
			if (!StringUtils.isEmpty(fieldType))
			{
				if (fieldType.equals("type")) fieldType = "T";
			}
			else fieldType = "T";
			// One pair of surrounding single quotes is removed before the macros are checked, so
			// '##NOW##' works like ##NOW##.
			if (value.startsWith("'") && value.endsWith("'") && value.length()>=2)
				value = value.substring(1, value.length() - 1);
			// Date types get a Calendar for now: ##NOW## and ##NOW_NOTIME## clear the time of day,
			// ##NOW_TIME## keeps it. TD gets the current date as an eight-digit yyyymmdd string.
			// Other types leave value2 null, so parsing continues with the macro text.
			if (value.equals("##NOW##") || value.equals("##NOW_NOTIME##") || value.equals("##NOW_TIME##"))
			{
				if (fieldType.charAt(0) == 'D')
				{
					if (value.equals("##NOW##") || value.equals("##NOW_NOTIME##"))
						CalendarUtils.clearTimeOfDay (currentTime);
					value2 = currentTime;
				}
				else if (fieldType.equals("TD"))
					value2 = String.format("%04d%02d%02d", currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH) + 1, currentTime.get(Calendar.DAY_OF_MONTH));
			}
			// ##DAY##, ##MONTH## and ##YEAR## yield longs, the month counted from 1.
			if (value.equals("##DAY##")) value2 = (long) currentTime.get (Calendar.DAY_OF_MONTH);
			if (value.equals("##MONTH##")) value2 = (long) currentTime.get (Calendar.MONTH) + 1;
			if (value.equals("##YEAR##")) value2 = (long) currentTime.get (Calendar.YEAR);
			if (value2 != null) return value2;
			// Remaining macros are expanded first with this object's fields, then by the
			// collection.
			if (value.contains ("##")) value = PrepareSqlString (value);
			if (value.contains ("##")) value = collection.evaluateMacros(value);
			// Text-like types take the string as it is: a literal '' becomes an empty string, and
			// one more pair of surrounding quotes is removed.
			if (fieldType.startsWith("T") || fieldType.equals("AT") || fieldType.equals("PH") ||
				fieldType.equals("WEB")  || fieldType.equals("IMG") || fieldType.equals("X") ||
				fieldType.equals("VD"))
			{
				if (value.equals("''")) value = "";
				else if (value.startsWith ("'") && value.endsWith ("'") && value.length()>1)
					value = value.substring(1, value.length() - 1);
				value2 = value;
			}
			// For non-numeric types value2 is the result: the text for text-like types, and null
			// for the others until the date branch below. NULL gives null for numeric types.
			if (fieldType.charAt(0) != 'N')
				newvalue = value2;
			else if (value.equals("NULL"))
				newvalue = null;
			else if (fieldType.equals("NC"))
			{
				if (value.equals("on") || value.equals("1") || value.equals("yes") || value.equals("true"))
					newvalue = 1L;
			}
			else if (fieldType.length() == 1)
			{
				try
				{
					newvalue =  ValueConverter.toLongBoxed(value);
				}
				catch (Exception exInt)
				{
					//nothing to do
				}
			}
			else
			{
				try
				{
					newvalue = ValueConverter.toDouble(value);
				}
				catch (Exception exDouble)
				{
					newvalue = 0D;
				}
			}
			// Dates are parsed in two steps. The text is split on '/' according to the mask and
			// then reassembled in the application's source order for the locale parser. With mask
			// dmy and source format mdy, a/b/c is read as day a, month b, year c and rebuilt as
			// b/a/c.
			if (fieldType.startsWith ("D"))
			{
				final String trimmedValue = value.trim();
				if(StringUtils.isEmpty(trimmedValue))
					return newvalue;
				if (value.equals("NULL"))
					newvalue = null;
				else
				{
					if (StringUtils.isEmpty(dateMask))
					{
						dateMask = collection.getConnection().getDatemask();
					}
					// A mask starting with '#' loses its first two and last two characters before
					// it is compared.
					if (dateMask.startsWith("#"))
						dateMask = dateMask.substring(2, dateMask.length() - 2);
					int iFormat = 0;
					if (dateMask.equals("mdy"))
						iFormat = 0;
					else if (dateMask.equals("dmy"))
						iFormat = 1;
					else
						iFormat = 2;

					String[] array = StringUtils.split(value, '/');
					String month = null, day = null, year = null;
					switch (iFormat)
					{
					case 0:
						month = array[0];
						day = array[1];
						year = array[2];
						break;
					case 1:
						day = array[0];
						month = array[1];
						year = array[2];
						break;
					default:
						year = array[0];
						month = array[1];
						day = array[2];
						break;
					}
					String format = getOwnerApp().getSourceText();
					int iSourceFormat = 0;
					if (format.equals("mdy"))
						iSourceFormat = 0;
					else if (format.equals("dmy"))
						iSourceFormat = 1;
					else
						iSourceFormat = 2;

					String sourceDate = trimmedValue;

					// A fourth '/'-separated part is appended after a space only for the mdy and
					// ymd source orders.
					switch (iSourceFormat)
					{
					case 0:
						sourceDate = month + "/" + day + "/" + year;
						if (array.length > 3) sourceDate += " " + array[3];
						break;
					case 1:
						sourceDate = day + "/" + month + "/" + year;
						break;
					case 2:
						sourceDate = year + "/" + month + "/" + day;
						if (array.length > 3) sourceDate += " " + array[3];
						break;
					}
					newvalue = StringUtils.parseDate(getOwnerApp().getLocaleData(), sourceDate);
				}
			}
			return newvalue;
		}
		catch (CodedException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// Coded errors pass through unchanged; anything else, such as a date with too few
			// parts, is wrapped as -7000.
			throw new CodedException(-7000, ex);
		}
	}

	/////////////////////////////////////////////////////////////////
	public final Object accessItemProperty(String name,
	/////////////////////////////////////////////////////////////////
			CallContext context, Object[] params)
	{
		// Serves Item and OldItem for scripts: one argument reads and two write. Item goes through
		// get and put; OldItem reads or overwrites the original value kept in attributes.
		checkParamsNotNull(name, params);
		if(params.length < 1 || params.length > 2)
		{
			String text = contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
			text = text.replace("{0}", name);
			throw new CodedException(-92104, text);
		}
		Object field = params[0];
		if (!(field instanceof String))
		{
			String text = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			text = text.replace("{0}", name);
			text = text.replace("{1}", "1");
			throw new CodedException(-92116, text);
		}
		String fieldName = field.toString();
		String propertyNameLower = name.toLowerCase(Locale.US);
		switch(context)
		{
			case GetProperty:
				if(propertyNameLower.equals("item"))
					return get(fieldName);
				if(propertyNameLower.equals("olditem"))
					return getOldItem(fieldName);
			break;

			case SetProperty:
				if(params.length != 2)
				{
					String text = contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
					text = text.replace("{0}", name);
					throw new CodedException(-92105, text);
				}

				if(propertyNameLower.equals("item"))
					put(fieldName, params[1]);
				else if(propertyNameLower.equals("olditem"))
					putOldValue(fieldName, params[1]);
			break;

			default:
			break;
		}

		// Methods and unknown names return null.
		return null;
	}

	/////////////////////////////////////////////////////////////////
	public final boolean copyFieldsTo (XoneDataObject target,
	/////////////////////////////////////////////////////////////////
			boolean force)
	{
		// Values are copied through target.put, so the target converts and tracks them. The id and
		// row-id fields are skipped unless force is true, so a copy without force keeps the
		// target's own identity.
		Enumeration keys = values.keys();
		while (keys.hasMoreElements())
		{
			final String key = (String) keys.nextElement();
			if (!(key.equals (getIdFieldName()) ||
					key.equals(collection.getRowIdField())) ||
					force)
				target.put(key, values.get (key));
		}
		return true;
	}

	public Object getMethodValue(String field)
	{
		return getMethodProperty(field);
	}

	/////////////////////////////////////////////////////////////////
	public boolean createFromPairs(Object[] params)
	/////////////////////////////////////////////////////////////////
	{
		Object field, value;
		int iLimit, iPos;

		try
		{
			iLimit = params.length;
			// Parameters are name/value pairs, so an odd count is rejected with -19195. Each name
			// must be a String (-19196) declared in the collection (-19197), and each pair is
			// stored through put before the next one is read.
			if ((iLimit & 1) != 0)
			{
				String text = contentSource.readText("SYS_MSG_OBJ_CREATEFAIL_01", "{0} failed. Parameter array count must be an even number.");
				text = text.replace("{0}", "CXoneDataObject::Create");
				throw new CodedException(-19195, text);
			}
			for (iPos = 0; iPos < iLimit; iPos += 2)
			{
				field = params[iPos];
				value = params[iPos + 1];
				if (!(field instanceof String))
				{
					String text = contentSource.readText("SYS_MSG_OBJ_CREATEFAIL_02", "{0} failed. Parameter {1} must be a string.");
					text = text.replace("{0}", "CXoneDataObject::Create");
					text = text.replace("{1}", StringUtils.toText(Integer.valueOf(iPos)));
					throw new CodedException(-19196, text);
				}
				String name = field.toString();
				if (!FieldExists (name))
				{
					String text = contentSource.readText("SYS_MSG_OBJ_CREATEFAIL_03", "{0} failed. Field '{1}' is not defined in collection '{2}'");
					text = text.replace("{0}", "CXoneDataObject::Create");
					text = text.replace("{1}", name);
					text = text.replace("{2}", collection.getName());
					throw new CodedException(-19197, text);
				}
				put (name, value);
			}
			return true;
		}
		catch (CodedException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new CodedException(-1012, ex, "CXoneDataObject::Create ha fallado.");
		}
	}

	///////////////////////////////////////////////////////////
	public RuleResult evaluateRule(String field, Object value,
	///////////////////////////////////////////////////////////
			XmlNode node, XoneDataObject rows)
	{
		Object popped;
		int iPos;
		boolean rSuccess;

		// Rules without their own rows object compare against this object.
		if(rows == null) rows = this;
		String ruleName = XmlUtils.getAttribute(node, "name");
		if (TextUtils.isEmpty(ruleName))
			ruleName = XmlUtils.getAttribute(node, "value");
		if (TextUtils.isEmpty(ruleName)) throw new IllegalArgumentException("Empty rule name");

		// Dispatches on the lower-cased rule name. For the single checks the helper returns a
		// failure flag; validateField turns it into a RuleResult whose validity is its negation,
		// and raises the error or applies the rule's fail action when the result is invalid.
		final String ruleNameLower = ruleName.toLowerCase(Locale.US);
		switch (ruleNameLower)
		{
			// for-each returns the combined result of the children directly, without fail
			// handling.
			case "for-each":
				return evaluateCondition(field, value, node, rows);

			// combined and not-combined evaluate the children and then apply this rule's fail
			// handling to that result.
			case "combined":
			case "not-combined":
				RuleResult c1 = evaluateCondition(field, value, node, rows);
				c1.complete();
				return validateField(field, value, node, c1, false);

			case "fail-if-not-valid":
			case "fail-if-valid":
				return evaluateRuleList(node, ruleNameLower);

			case "is-equal-to":
			case "is-not-equal-to":
				rSuccess = matchesCondition(field, value, node, ruleNameLower, rows);
				return validateField(field, value, node, null, rSuccess);

			case "is-lower-than":
			case "is-greater-than":
			case "is-not-lower-than":
			case "is-not-greater-than":
				rSuccess = isComparisonTrue(field, value, node, ruleNameLower, rows);
				return validateField(field, value, node, null, rSuccess);

			case "eof":
			case "neof":
			case "not-eof":
				rSuccess = evaluateEofRule(node, ruleNameLower);
				return validateField(field, value, node, null, rSuccess);

			case "fail-if-null":
			case "fail-if-empty":
			case "fail-if-zero":
			case "failifnull":
			case "failifzero":
				return evaluateFailIfNull(node, ruleNameLower);

			case "is-null":
			case "is-not-null":
				rSuccess = checkFieldValueCondition(node, ruleNameLower);
				return validateField(field, value, node, null, rSuccess);

			case "is-valid-datetime":
			case "is-not-valid-datetime":
				rSuccess = evaluateIsDate(value, ruleNameLower);
				return validateField(field, value, node, null, rSuccess);

			case "is-valid-ccc":
			case "is-not-valid-ccc":
				return validateField (field, value, node, compareValueWithDefault(value, ruleNameLower), false);

			case "is-valid-nif":
			case "is-not-valid-nif":
				return validateField(field, value, node, compareNormalizedValue(value, ruleNameLower), false);

			case "is-zero-contents":
			case "is-not-zero-contents":
				rSuccess = evaluateContentsRule(node, ruleNameLower);
				return validateField(field, value, node, null, rSuccess);

			// A rule named false always fails.
			case "false":
				rSuccess = true;
				return validateField(field, value, node, null, rSuccess);

			case "runscript":
				// the rule passes unless the script leaves a zero result
				rSuccess = true;
				try
				{
					getOwnerApp().pushStackEntry(value);
					try
					{
						DoRunScript(node, null);
					}
					catch (ScriptException ole)
					{
						ole.printStackTrace();
					}
					// A nonzero popped value sets rSuccess, and validateField stores its negation,
					// so the rule reports invalid; a zero value makes it valid. Script errors are
					// only printed, and any other exception keeps rSuccess true.
					popped = getOwnerApp().PopValue();
					iPos = ValueConverter.toInt(popped);
					rSuccess = iPos != 0;
				}
				catch (Exception ex)
				{}
				return validateField(field, value, node, null, rSuccess);

			// executemethod works the same way with the field method named by methodname; an empty
			// name makes the rule pass.
			case "executemethod":
				final String methodName = XmlUtils.getAttribute(node, "methodname");

				if(TextUtils.isEmpty(methodName))
					return validateField(field, value, node, null, false);

				rSuccess = true;
				try
				{
					getOwnerApp().pushStackEntry(value);
					getMethodProperty(methodName);

					popped = getOwnerApp().PopValue();

					iPos = ValueConverter.toInt(popped);
					rSuccess = (iPos != 0);
				}
				catch (Exception ex)
				{
				}
				return validateField(field, value, node, null, rSuccess);

			// Unknown rule names pass.
			default:
				return validateField(field, value, node, null, false);
		}
	}

	public final boolean runNamedMethod(final XmlNode rule)
	{
		// getMethodProperty treats the name as a field whose method attribute names the member to
		// invoke; the action reports success whatever happens.
		String sMethod = XmlUtils.getAttribute(rule, "methodname");
		if (StringUtils.isEmpty(sMethod))
			sMethod = XmlUtils.getAttribute(rule, "method");
		if (StringUtils.isEmpty(sMethod))
			return true;
		getMethodProperty (sMethod);
		return true;
	}


    /**
     * Script ObjectItem: with one argument the target collection comes from the field's mapcol
     * attribute, with two the second argument names it. Wrong counts throw -92115 and non-string
     * arguments -92112 to -92114.
     */
    public final XoneDataObject objectItem(Object[] params) {
        checkParamsNotNull("ObjectItem", params);
        int length = params.length;
        if (length != 1) {
            if (length != 2) {
                String message = contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "ObjectItem");
                throw new CodedException(-92115, message);
            }
            Object first = params[0];
            if (!(first instanceof String)) {
                String message = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                        "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ObjectItem")
                        .replace("{1}", "1");
                throw new CodedException(-92113, message);
            }
            if (!(params[1] instanceof String)) {
                String message = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                        "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ObjectItem")
                        .replace("{1}", "2");
                throw new CodedException(-92114, message);
            }
            return findMappedObject(first.toString(), params[1].toString());
        }
        Object first = params[0];
        if (!(first instanceof String)) {
            String message = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", "ObjectItem").replace("{1}", "1");
            throw new CodedException(-92112, message);
        }
        return findMappedObject(first.toString());
    }

    @Override
    public void ClearCaches() {
        // Drops the object overrides written through SetFieldPropertyValue; values set by script
        // setters in changedValues remain and still take precedence.
        synchronized (this.fieldProperties) {
            this.fieldProperties.clear();
        }
    }

    @Override
    public void ClearContents() {
        // Each contents collection is unlocked and emptied, but stays registered under its name.
        if (this.collections != null) {
            Enumeration keys = this.collections.keys();
            while (keys.hasMoreElements()) {
                XoneDataCollection dataCollection = this.collections.get(keys.nextElement());
                if (dataCollection == null) {
                    continue;
                }
                dataCollection.Unlock();
                dataCollection.Clear();
            }
        }
    }

    public boolean doDeleteObject() {
        boolean result;
        int runActions;
        try {
            // Row-count collections report success without deleting.
            if (this.collection.isRowCountEnabled()) {
                return true;
            }
            // canDelete, which checks the delete rules and the read-only flag, runs only while the
            // deleted flag is set; onCreate sets it from xlat-exist, true by default.
            if (!this.deleted) {
                result = true;
            } else {
                result = this.canDelete();
            }
            if (result && !this.collection.isRowCountEnabled()) {
                runActions = 1;
            } else {
                runActions = 0;
            }
            // Pre-delete actions run first; their failure marks the object deleted and throws
            // -6000.
            if (runActions != 0 && !this.executeDelete()) {
                this.deleted = true;
                String message = contentSource.readText("SYS_MSG_OBJ_DELETEOBJFAIL_01", "{0} failed. Pre-delete actions have not been executed.").replace("{0}", "CXoneDataObject::DeleteObject");
                throw new CodedException(-6000, message);
            }
            // The DELETE runs only for collections with an object name and objects whose id text
            // is not NULL; a refused canDelete returns false here without any SQL.
            if (!StringUtils.isEmpty(this.getObjectName()) && !GetObjectIdString().equals("NULL")) {
                if (!result) {
                    this.deleted = true;
                    return false;
                }
                String sql = "DELETE FROM " + getCollectionPath() + " WHERE " + this.getIdFieldName() + "=" + getIdValue(true);
                // The statement is logged when the collection reports isReadOnly or the
                // application runs in debug mode, the same rule the other SQL paths follow.
                if (this.collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()) {
                    Utils.logLine("XOneDatabase.log", sql);
                    ScriptLogger.logDatabase(sql);
                }
                // The statement is replicated when the connection replicates and either the
                // application is not running or the collection itself is replicated.
                boolean replicate = this.collection.getConnection().getIsReplicating()
                        && (!this.collection.getOwnerApp().isRunning() || this.collection.isReplicated());
                this.collection.getConnection().ExecuteSqlString(null, sql, replicate);
            }
            // Post-delete actions run after the SQL; their failure throws -6001.
            if (result && runActions != 0 && !this.executeDeleteActions(true)) {
                this.deleted = true;
                String message = contentSource.readText("SYS_MSG_OBJ_DELETEOBJFAIL_02", "{0} failed. Could not execute post-delete actions.").replace("{0}", "CXoneDataObject::DeleteObject");
                throw new CodedException(-6001, message);
            }
            this.deleted = true;
            return true;
        } catch (CodedException codedException) {
            throw codedException;
        } catch (Exception exception) {
            String exmsg = exception.getMessage();
            String message;
            message = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DeleteObject");
            if (!TextUtils.isEmpty(exmsg)) {
                message = message + exmsg;
            }
            throw new CodedException(-1001, exception, message);
        }
    }

    public boolean isPendingInsert() {
        // hidden marks an object that was never stored. For numeric keys a positive id also counts
        // as stored when identity-key is true, its default, so Save builds an UPDATE for it.
        // Errors while reading the id leave the hidden flag as the answer.
        boolean pending = this.hidden;
        if (pending && !this.collection.stringKey()) {
            try {
                if (ValueConverter.toLong(this.GetPropertyValue(this.collection.getIdFieldName())) > 0L && StringUtils.toBoolean(this.collection.CollPropertyValue("identity-key"), true)) {
                    pending = false;
                }
            } catch (Exception ignored) {
            }
        }
        return pending;
    }

    @Override
    public Object DoRunScript(XmlNode node, Object[] values) {
        ParamSet params = new ParamSet(this);

        // Include nodes load script files into the application before any script runs. JavaScript
        // files honour delay-compilation and compile, VBScript and Java files are included
        // directly, the language falls back to the application default, and nodes without a file
        // are skipped.
        final XmlNodeList includes = node.getChildNodesByName("include");
        final int includeCount = includes.count();
        for (int i = 0; i < includeCount; ++i) {
            XmlNode includeNode = includes.get(i);
            String fileName = includeNode.getAttribute("file");
            String language = StringUtils.normalize(includeNode.getAttribute("language"));
            XoneApplication ownerApp = this.getOwnerApp();
            ScriptLanguage selectedLanguage = ScriptLanguage.fromName(language, ownerApp.getDefaultScriptLanguage());
            String encoding = includeNode.getAttribute("encoding");

            boolean delayCompilation = StringUtils.toBoolean(includeNode.getAttribute("delay-compilation"), false);
            boolean compileFile = StringUtils.toBoolean(includeNode.getAttribute("compile"), true);
            if (!StringUtils.isEmpty(fileName)) {
                switch (selectedLanguage) {
                    case Javascript:
                        ownerApp.includeJavascript(fileName, encoding, delayCompilation, compileFile, params);
                        break;
                    case Vbscript:
                        ownerApp.includeScriptFile(fileName, encoding, params);
                        break;
                    case Java:
                        ownerApp.includeJavaFile(fileName, encoding);
                        break;
                    default:
                        break;
                }
            }
        }

        // Call arguments are bound against the node's declarations only when some are given.
        if (values != null) {
            params.bind(node, values);
        }

        final XmlNodeList scriptList = node.getChildNodesByName("script");
        final int scriptCount = scriptList.count();

        // Only the first script that resolves is run and its result returned. A named script is
        // looked up in the collection and skipped when missing; with no runnable script the result
        // is null.
        for (int i = 0; i < scriptCount; ++i) {
            XmlNode scriptNode = scriptList.get(i);
            String scriptName = XmlUtils.getAttribute(scriptNode, "name");
            if (!StringUtils.isEmpty(scriptName)) {
                // A named script refers to the collection's own script definition
                scriptNode = this.collection.GetNode("script", "name", scriptName);
                if (scriptNode == null) {
                    continue;
                }
            }

            ScriptLanguage supportedLanguage = ScriptLanguage.fromName(XmlUtils.getAttribute(scriptNode, "language"), this.getOwnerApp().getDefaultScriptLanguage());
            String scriptText = scriptNode.getText();
            String contextPath = XoneDataCollection.buildNodePath(node);

            return this.getOwnerApp().runScript(contextPath, supportedLanguage.getScriptName(), scriptText, params);
        }

        return null;
    }

    @Override
    public Object DoRunScriptFunction(String language, String scriptPath, String scriptText, Object[] args) {
        // Runs script text in a scope bound to this object, with the given arguments bound
        // positionally when present.
        ParamSet params = new ParamSet(this);
        if (args != null) {
            params.bind(args);
        }
        return this.getOwnerApp().runScript(scriptPath, language, scriptText, params);
    }

    /**
     * Formats a value as an SQL literal through the collection, quoting text.
     */
    public String formatFieldValue(Object fieldValue) {
        return this.formatValue(fieldValue, true);
    }

    public final boolean isComputedField(String fieldName) {
        // A field counts as computed when it is a bit of a linked field, or has a formula, method
        // or xlat; developXlatProperties reads such target fields through get instead of the raw
        // stored value.
        if (!StringUtils.isEmpty(this.FieldPropertyValue(fieldName, "linkedto")) && !StringUtils.isEmpty(this.FieldPropertyValue(fieldName, "bit"))) {
            return true;
        } else if (!StringUtils.isEmpty(this.FieldPropertyValue(fieldName, "formula"))) {
            return true;
        } else if (!StringUtils.isEmpty(this.FieldPropertyValue(fieldName, "method"))) {
            return true;
        } else {
            return !StringUtils.isEmpty(this.FieldPropertyValue(fieldName, "xlat"));
        }
    }

    @Override
    public boolean ExecuteNode(XmlNode node, Object[] params) {
        if (node == null) {
            return false;
        }
        return this.executeAction2(node, params);
    }

    public boolean evaluateNode(XmlNode xmlNode) {
        // canInsert uses this for insert rules: the node itself is evaluated as a rule with no
        // field and no value.
        return this.evaluateRule(null, null, xmlNode, null).isValid();
    }

    public final boolean purgeDependents() {
        for (int i = 0; i < this.childObjects.size(); i++) {
            this.childObjects.elementAt(i);
            if (matchCondition(null)) {
                this.childObjects.removeElement(null);
                i--;
            }
        }
        return true;
    }

    public final Object refreshScript(Object[] params) {
        // Script Refresh: without arguments the record is reloaded through doRefresh; a String
        // argument instead restores the mapped fields of that field name. Non-string arguments
        // throw -92119.
        if (params == null) {
            return isValid();
        }
        if (params.length == 0) {
            return isValid();
        }
        checkParamCount("Refresh", params, 1);
        Object obj = params[0];
        if (!(obj instanceof String)) {
            String message = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            message = message.replace("{0}", "Refresh").replace("{1}", "1");
            throw new CodedException(-92119, message);
        }
        return restoreMappedFields(obj.toString());
    }

    @Override
    public boolean FieldExists(String fieldName) {
        return this.collection.FieldExists(fieldName);
    }

    @Override
    public String FieldPropertyValue(String fieldName, String propertyName) {
        // Macros in the property value are evaluated by default.
        return FieldPropertyValue(fieldName, propertyName, true);
    }

    public String formatValue(Object value, boolean quoted) {
        return this.collection.developObjectValue(value, quoted);
    }

    public final boolean executeActionGroup(String nodeName, String childName, Object[] params) {
        try {
            XoneDataCollection current = this.collection;
            boolean found = false;
            // Walks from this collection up the parents to the first one whose nodeName node has
            // at least one childName child, and runs that node's action children; parents above it
            // are not consulted. When no collection qualifies, the group succeeds.
            do {
                XmlNode node = current.GetNode(nodeName);
                if (node != null && node.getChildNodesByName(childName).count() > 0) {
                    found = true;
                }
                if (found && node != null) {
                    return executeAction2(node, params);
                }
                current = current.getParentCollection();
            } while (current != null);
            return true;
        } catch (CodedException codedException) {
            throw codedException;
        } catch (Exception exception) {
            throw new CodedException(-10201, exception, "CXoneDataObject::ExecuteActionGroup ha fallado.");
        }
    }

    public boolean loadFromResultSet(DbResultSet dbresults) {
        // Loading replaces everything: stored values and contents are cleared first.
        this.values.clear();
        this.ClearContents();
        int index = 0;
        while (index < dbresults.getColumnCount()) {
            // Column names go through toIndexedName, so indexed collections store them as ##index
            // keys. getObjectAt takes the 1-based column position, hence the increment between
            // reading the name and reading the value.
            String fieldName = toIndexedName(dbresults.getColumnName(index));
            // Column values are read with a 1-based index
            index++;
            Object object = dbresults.getObjectAt(index, collection.getFieldTypeSize(collection.PropType(fieldName)));
            if (object != null) {
                // A nested result set fills the contents of the same name, except for ##-prefixed
                // and ID columns, which are stored as they are; a failed contents load aborts with
                // false.
                if (object instanceof DbResultSet) {
                    DbResultSet objResult = (DbResultSet) object;
                    if (!fieldName.startsWith("##") && !fieldName.equals("ID")) {
                        if (!this.loadContentsFromRecordset(fieldName, objResult)) {
                            return false;
                        }
                    } else {
                        this.values.put(fieldName, object);
                    }
                } else {
                    this.values.put(fieldName, object);
                }
            } else {
                // A null column removes the key, so reads fall back to the field's type default.
                this.values.remove(fieldName);
            }

            // For single-key collections the id column sets the identity. A numeric id of 0 marks
            // the object active, which makes Save a no-op, and a positive one also sets idString;
            // string keys keep their text and use -1 as numericId.
            if (!collection.getMultipleKey() && fieldName.equals(getIdFieldName())) {
                if (!collection.stringKey()) {
                    long idValue = ValueConverter.toLong(object);
                    numericId = idValue;
                    if (0L == idValue) {
                        active = true;
                        continue;
                    }
                    this.idString = String.format(Locale.US, "%d", Long.valueOf(idValue));
                    continue;
                }
                if (object != null) {
                    idString = object.toString();
                }
                numericId = -1L;
            }
        }

        // Loaded values are not changes. Multi-key objects take the comma-joined key condition as
        // idString, for example A=1,B='x'.
        changedFields.removeAllElements();
        if (collection.getMultipleKey()) {
            this.idString = getKeyCondition();
            this.numericId = -1L;
        }

        // The object is now clean and stored; afterLoad then refreshes formulas and runs the
        // onload field events and load actions.
        this.setKeepItems(false);
        this.hidden = false;
        return this.afterLoad();
    }

    public final Object setOwnerCollScript(Object[] params) {
        checkParamsNotNull("SetOwnerColl", params);
        checkParamCount("SetOwnerColl", params, 1);
        Object obj = params[0];
        if (!(obj instanceof XoneDataCollection)) {
            String message = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            message = message.replace("{0}", "SetOwnerColl").replace("{1}", "1");
            throw new CodedException(-92120, message);
        }
        this.initialize((XoneDataCollection) obj);
        return null;
    }

    @Override
    public List<String> GetAllContentNames() {
        // Names come in Hashtable enumeration order. No contents are created here, so the list is
        // empty until loadContents has run.
        if (this.collections != null && !this.collections.isEmpty()) {
            ArrayList<String> list = new ArrayList<>();
            Enumeration keys = this.collections.keys();
            while (keys.hasMoreElements()) {
                list.add((String) keys.nextElement());
            }
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public List GetAllContents() {
        if (this.collections != null && !this.collections.isEmpty()) {
            // Copies the contents collections in Hashtable order; like the names, it does not
            // trigger loadContents.
            Collection items = SyncCollections.synchronizedValues(this.collections);
            return new ArrayList<>(items);
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public double GetDblVal(String s) {
        // Values that cannot be converted read as 0.0.
        Object fieldValue = get(s);
        try {
            return ValueConverter.toDouble(fieldValue);
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    @Override
    public long GetLong(String s) {
        // null reads as 0; other conversion errors propagate.
        Object fieldValue = get(s);
        if (fieldValue == null) {
            return 0L;
        }
        return ValueConverter.toLong(fieldValue);
    }

    @Override
    public XmlNode GetNode(String childPath) {
        return this.collection.GetNode(childPath);
    }

    @Override
    public XmlNodeList GetNodeList(String childPath, String attributeName, String attributeValue, boolean z) {
        return this.collection.GetNodeList(childPath, attributeName, attributeValue, z);
    }

    @Override
    public String GetObjectIdString() {
        return this.getIdValue(false);
    }

    @Override
    public Object GetPropertyManager(String managerName, Object[] args) {
        ScriptDispatcher manager = new PropertyReference(managerName, this, this.getOwnerApp());
        manager.dispatch(args);
        return manager;
    }

    @Override
    public Object GetPropertyValue(String fieldName) {
        // The name is resolved through the collection first, so field aliases work, and then read
        // like get.
        return get(this.resolveFieldName(fieldName));
    }

    @Override
    public int GetRawNumberField(String fieldName) {
        return ValueConverter.toInt(GetPropertyValue(fieldName));
    }

    @Override
    public String GetRawStringField(String fieldName) {
        // Returns the field's text without trimming, since getTrimmedPropertyValue only trims when
        // both flags are true.
        return this.getTrimmedPropertyValue(fieldName, false, false);
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        return this.getOwnerApp().getMethodSignature("XoneDataObject", methodName);
    }

    public final boolean developXlatProperties(String propName, boolean noCreate) {
        // Re-entry guard: a field that this method is currently filling, listed in activeXlats
        // around the put below, returns at once.
        if (activeXlats.contains(propName)) {
            return true;
        }
        this.collection.getAccessString();
        XoneDataCollection currentCollection = this.collection;
        boolean selfLookup = false;
        // Searches this collection and each parent for prop nodes with an xlat attribute: the one
        // named propName, or all of them when propName is empty.
        do {
            XmlNodeList pNodeList;
            if (!StringUtils.isEmpty(propName)) {
                pNodeList = currentCollection.GetNodeList("prop", "name", propName);
            } else {
                pNodeList = currentCollection.GetNodeList("prop", "xlat", null, true);
            }

            for (int nodeIndex = 0; nodeIndex < pNodeList.count(); ++nodeIndex) {
                XmlNode itemNode = pNodeList.get(nodeIndex);
                String xlatName = XmlUtils.getAttribute(itemNode, "xlat");
                if (!StringUtils.isEmpty(xlatName)) {
                    String itemName = XmlUtils.getAttribute(itemNode, "name");
                    // Only fields that still have no raw value are developed.
                    Object value = this.getRawValue(itemName);
                    if (value == null) {
                        XoneDataCollection contents = Contents(xlatName);
                        if (contents != null) {
                            boolean isRecursing = contents.isAutoLoad();
                            String comprField = FieldPropertyValue(itemName, "cmpfield");
                            String cmpValue = FieldPropertyValue(itemName, "cmpvalue");
                            // cmpfield and cmpvalue both set to self select the first object of
                            // the contents instead of a lookup by field.
                            selfLookup = comprField.equals("self") && cmpValue.equals("self");

                            boolean fieldLookup;
                            String fieldName;
                            if (cmpValue.startsWith("##FLD_")) {
                                fieldName = XmlUtils.getAttribute(itemNode, "name");
                                fieldLookup = cmpValue.equals("##FLD_" + fieldName + "##");
                            } else {
                                fieldLookup = false;
                                fieldName = null;
                            }

                            if (!StringUtils.isEmpty(comprField) && !StringUtils.isEmpty(cmpValue)) {
                                String cmpValueType = contents.FieldPropertyValue(comprField, "type");
                                if (!StringUtils.isEmpty(cmpValueType) || selfLookup) {
                                    if (!selfLookup) {
                                        if (!fieldLookup) {
                                            value = parseValue(cmpValue, cmpValueType);
                                        } else {
                                            value = getRawValue(fieldName);
                                        }
                                    }

                                    // Loading is allowed unless the contents auto-load and
                                    // skipAutoLoad is set; an object with a positive id allows it
                                    // in every case.
                                    boolean load;
                                    if (isRecursing) {
                                        load = !skipAutoLoad;
                                    } else {
                                        load = true;
                                    }
                                    if (!load && numericId > 0L) {
                                        load = true;
                                    }

                                    String searchKey;
                                    if (selfLookup) {
                                        if (contents.getCount() != 0 && load) {
                                            contents.StartBrowse();
                                            searchKey = contents.getCurrentItem().GetObjectIdString();
                                            contents.EndBrowse();
                                        } else {
                                            searchKey = null;
                                        }
                                    } else {
                                        searchKey = comprField;
                                    }

                                    // The target is the object whose comparison field equals the
                                    // parsed value, or the first object for a self lookup that
                                    // found no key.
                                    XoneDataObject target;
                                    if (fieldLookup && value == null) {
                                        target = null;
                                    } else if (searchKey == null) {
                                        target = contents.get(0);
                                    } else {
                                        target = contents.findObjectOrLoad(searchKey, value, true, load);
                                    }

                                    // When nothing matches and the create attribute allows it, a
                                    // new object is added to the contents with its comparison
                                    // field set; creatingObject is raised only around that put.
                                    if (target == null && !noCreate && StringUtils.toBoolean(this.FieldPropertyValue(propName, "create"), false)) {
                                        target = contents.newObject(true);
                                        if (target != null) {
                                            this.creatingObject = true;
                                            if (!comprField.equals("self")) {
                                                target.put(comprField, value);
                                            }
                                            this.creatingObject = false;
                                            contents.AddItem(target);
                                        }
                                    }

                                    if (target != null) {
                                        String targetField = FieldPropertyValue(itemName, "targetfield");
                                        if (StringUtils.isEmpty(targetField)) {
                                            String detail = contentSource.readText("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
                                            detail = detail.replace("{0}", "CXoneDataObject::DevelopXlatProperties").replace("{1}", itemName);
                                            throw new CodedException(-8888, detail);
                                        }

                                        if (!target.FieldExists(targetField)) {
                                            String detail = contentSource.readText("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object.");
                                            detail = detail.replace("{0}", "CXoneDataObject::DevelopXlatProperties").replace("{1}", itemName);
                                            throw new CodedException(-8889, detail);
                                        }

                                        Object targetValue;
                                        // Computed target fields are read through get, so formulas
                                        // and translations apply; plain fields use the raw stored
                                        // value.
                                        if (!target.isComputedField(targetField)) {
                                            targetValue = target.getRawValue(targetField);
                                        } else {
                                            targetValue = target.get(targetField);
                                        }

                                        // The translated value is stored through put while the
                                        // field is listed in activeXlats, so a nested
                                        // developXlatProperties call for the same field returns at
                                        // once.
                                        if (targetValue != null) {
                                            this.activeXlats.addElement(itemName);
                                            this.put(itemName, targetValue);
                                            this.activeXlats.removeElement(itemName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            currentCollection = currentCollection.getParentCollection();
        }
        while (currentCollection != null);
        return true;
    }

    public final void loadContents(XmlNode ownerNode) {
        // Creates one contents collection from a contents node: the src collection is cloned,
        // given the node's filter as link filter and registered under the node's name with this
        // object as owner. A missing source throws -9191 and a failed clone -9192.
        String source = XmlUtils.getAttribute(ownerNode, "src");
        XoneDataCollection sourceCollection = this.getOwnerApp().GetCollection(source);
        if (sourceCollection == null) {
            String message = this.contentSource.readText("SYS_MSG_OBJ_LOADCONTENTFAIL_01", "{0} failed. Cannot find collection '{1}' to create contents '{2}'");
            message = message.replace("{0}", "CXoneDataObject::LoadContents");
            message = TextUtils.isEmpty(source) ? message.replace("{1}", "Empty src attribute") : message.replace("{1}", source);
            message = message.replace("{2}", ownerNode.getAttribute("name"));
            throw new CodedException(-9191, message);
        } else {
            XoneDataCollection datalink = sourceCollection.CreateClone();
            if (datalink == null) {
                String message = this.contentSource.readText("SYS_MSG_OBJ_LOADCONTENTFAIL_02", "{0} failed. Cannot clone collection '{1}'");
                message = message.replace("{0}", "CXoneDataObject::LoadContents");
                message = TextUtils.isEmpty(source) ? message.replace("{1}", "Empty src attribute") : message.replace("{1}", source);
                throw new CodedException(-9192, message);
            } else {
                datalink.setLinkFilter(XmlUtils.getAttribute(ownerNode, "filter"));
                this.addContents(XmlUtils.getAttribute(ownerNode, "name"), datalink);
                // xlat-exist, true by default, is passed to setLoaded on the clone.
                datalink.setLoaded(StringUtils.toBoolean(XmlUtils.getAttribute(ownerNode, "xlat-exist"), true));
                String sort = XmlUtils.getAttribute(ownerNode, "sort");
                if (!StringUtils.isEmpty(sort)) {
                    datalink.setSort(sort);
                }

            }
        }
    }

    public final void collectReferencingFields(final String text, final String fieldName, final Set set, final String nodeName, final String attribute) {
        try {
            String property = this.NodePropertyValue(text, nodeName, attribute, false);
            if (TextUtils.isEmpty(property)) {
                return;
            }
            if (property.contains("##FLD_" + fieldName + "##")) {
                set.add(nodeName);
            }
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    public final boolean doAddContents(XmlNode xmlNode) {
        // Runs an add-content action: finds the object of the named contents that matches the key
        // children, creating and adding one when none matches, then sets its field children and
        // can save it. A missing node, name or contents succeeds without change.
        if (xmlNode == null) {
            return true;
        }
        String contentsName = XmlUtils.getAttribute(xmlNode, "contents");
        if (StringUtils.isEmpty(contentsName)) {
            return true;
        }
        XoneDataCollection contents = this.Contents(contentsName);
        XoneDataObject target = null;
        if (contents == null) {
            return true;
        }
        else {
            XmlNodeList keyNodes = xmlNode.getChildNodesByName("key");
            Object objAux = null;
            String filter = "";
            for (int i = 0; i < keyNodes.count(); ++i) {
                XmlNode keyNode = keyNodes.get(i);
                String keyName = XmlUtils.getAttribute(keyNode, "name");
                String propType = contents.FieldPropertyValue(keyName, "type");

                if (StringUtils.isEmpty(propType)) {
                    continue;
                }
                // Single quotes written in the attribute are masked as [%COMMENT], so that only
                // quotes produced by macro expansion are trimmed, and are restored afterwards. The
                // value is parsed with the key field's type and formatted back as an SQL literal,
                // giving filters such as CODE = 'A1' AND LINE = 3.
                String keyValue = StringUtils.replace(StringUtils.strip(this.PrepareSqlString(StringUtils.replace(XmlUtils.getAttribute(keyNode, "value"), "'", "[%COMMENT]")), "'"), "[%COMMENT]", "'");
                objAux = this.parseValue(keyValue, propType);
                keyValue = this.formatFieldValue(objAux);
                if (!StringUtils.isEmpty(filter)) {
                    filter = filter + " AND ";
                }
                filter = filter + keyName + " = " + keyValue;
            }

            if (!StringUtils.isEmpty(filter))
                target = contents.findObject(filter);

            // Failing to create the object throws -8000.
            if (target == null) {
                target = contents.CreateObject();
                if (target == null) {
                    String message = this.contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
                    message = message.replace("{0}", "CXoneDataObject::DoAddContents");
                    throw new CodedException(-8000, message);
                }

                contents.AddItem(target);
            }

            XmlNodeList fieldNodes = xmlNode.getChildNodesByName("field");
            for (int i = 0; i < fieldNodes.count(); ++i) {
                XmlNode fldNode = fieldNodes.get(i);
                String nS = XmlUtils.getAttribute(fldNode, "name");
                String nType = contents.FieldPropertyValue(nS, "type");
                if (StringUtils.isEmpty(nType)) continue;
                String fV = XmlUtils.getAttribute(fldNode, "value");
                if (StringUtils.isEmpty(fV)) {
                    String fFo = XmlUtils.getAttribute(fldNode, "formula");
                    if (!StringUtils.isEmpty(fFo))
                        objAux = this.getFormulaProperty(fFo);
                }

                if (!StringUtils.isEmpty(fV)) {
                    if (!nType.equals("D")) {
                        fV = StringUtils.replace(StringUtils.strip(this.PrepareSqlString(StringUtils.replace(fV, "'", "[%COMMENT]")), "'"), "[%COMMENT]", "'");
                    }
                    objAux = this.parseValue(fV, nType);
                }
                target.SetPropertyValue(nS, objAux);
            }
            // save defaults to false, so the target is changed only in memory unless the action
            // asks for a save.
            boolean save = StringUtils.toBoolean(XmlUtils.getAttribute(xmlNode, "save"), false);
            return !save || target.Save();
        }
    }


  public final void loadContents() {
    try {
      // Rebuilds every contents from scratch.
      collections.clear();

      XoneDataCollection current = this.collection;
      XmlNodeList contentsNodes = current.GetNodeList("contents");

      // Walk up the parent collections, merging their contents, until some contents are found
      while (current != null) {
        // The first pass merges the immediate parent's contents nodes, skipping names already
        // declared, before the count is checked, so a collection with its own contents still
        // inherits its parent's. Further parents are visited only while no contents have been
        // found.
        current = current.getParentCollection();

        if (current != null) {
          try {
            for (XmlNode node : (Iterable<XmlNode>) current.GetNodeList("contents")) {
              if (!contentsNodes.hasAttributeMatching(node.getName(), "name", node.getAttribute("name"))) {
                contentsNodes.appendNode(node);
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        if (contentsNodes.count() != 0) break;
      }

      for (int i = 0; i < contentsNodes.count(); i++) {
        loadContents(contentsNodes.get(i));
      }

      // Set only after every contents was created; a failure leaves it false, so the next lookup
      // tries again.
      contentsInitialized = true;
    } catch (CodedException ce) {
      throw ce;
    } catch (Exception ex) {
      String errorMessage = ex.getMessage();
      String msg =
          contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::LoadContents");

      if (!TextUtils.isEmpty(errorMessage)) msg += errorMessage;

      throw new CodedException(-10131, ex, msg);
    }
  }

  public final boolean hasParameter(XonePropertyCollection element, String paramName) {
    // A page property collection refers to the name when either of its two chains lists it.
    ChainProcessor firstChain = element.getFirstChain();
    ChainProcessor secondChain = element.getSecondChain();

    if (hasParameter(firstChain, paramName)) return true;

    return hasParameter(secondChain, paramName);
  }

  @Override
  public Object Invoke(String name, CallContext context, Object[] args) {
    // Script dispatcher: names are matched in lower case and unknown ones throw -92101. Create
    // accepts either the pairs directly or a single array holding them.
    String lowerName = name.toLowerCase(Locale.US);

    switch (lowerName) {
      case "olditem":
      case "item":
        return accessItemProperty(name, context, args);
      case "create":
        if (args.length == 1) {
          Object firstArg = args[0];
          if (firstArg instanceof Object[]) {
            return createFromPairs((Object[]) firstArg);
          }
        }
        return createFromPairs(args);
      case "objectindex":
        return getOwnerCollection().ObjectIndex(this);
      case "propertygroup":
        return invokePropertyGroup(args);
      case "propertytitle":
        return invokePropertyTitle(args);
      case "idfieldname":
      case "dirty":
      case "contentscount":
      case "ownercollection":
      case "ownerapp":
        return internalProperty(lowerName, context, args);
      case "contents":
        return contentsScript(args);
      case "executenode":
        return executeNode(args);
      case "setownercoll":
        return setOwnerCollScript(args);
      case "variables":
        return dispatchVariables(name, context, args);
      case "loadfromjson":
        return loadFromJson(args);
      case "bind":
        return bindScript(args);
      case "save":
        return Save();
      case "deleteobject":
        return deleteObject();
      case "clone":
        return cloneScript(args);
      case "isnew":
        return isNew();
      case "invokemethod":
        return invokeMethodScript(args);
      case "loadall":
        return LoadAll();
      case "objectitem":
        return objectItem(args);
      case "refresh":
        return refresh(args);
      case "fieldpropertyvalue":
        return dispatchPropertyAccess(name, context, args);
      case "clearallvariables":
        clearVariables();
        return null;
      default:
        throw new CodedException(-92101, "Funcion/metodo/propiedad " + name + " desconocida.");
    }
  }

  public boolean addToField(XmlNode node, XoneDataObject dataObject) {
    // Adds the value attribute to field on dataObject, this object by default. The increment is
    // parsed with the field's type and the current value converted to its class; longs and doubles
    // are summed, so current 4 plus increment 3 stores 7. For other types the parsed increment
    // replaces the value.
    String field = XmlUtils.getAttribute(node, "field");
    String value = XmlUtils.getAttribute(node, "value");

    if (dataObject == null) dataObject = this;

    Object increment = parseValue(value, dataObject.FieldPropertyValue(field, "type"));
    Object currentValue = convertToTypeOf(dataObject.GetPropertyValue(field), increment);
    String typeName = increment.getClass().getSimpleName().toLowerCase();

    if (typeName.equals("int") || typeName.equals("long")) {
      increment = ValueConverter.toLong(currentValue) + ValueConverter.toLong(increment);
    } else if (typeName.equals("double") || typeName.equals("single")) {
      increment = ValueConverter.toDouble(currentValue) + ValueConverter.toDouble(increment);
    }

    dataObject.put(field, increment);
    return true;
  }

  public final boolean executeDelete() {
    // Runs the pre-delete action children.
    return executeDeleteActions(false);
  }

  public final boolean loadContentsFromRecordset(String name, DbResultSet rst) {
    // The contents is looked up by name, then through the field's contents attribute; when neither
    // exists, error -1 is recorded on the application and false returned.
    XoneDataCollection contents = Contents(name);

    if (contents == null) {
      String contentsName = collection.FieldPropertyValue(name, "contents");

      if (TextUtils.isEmpty(contentsName)) {
        getOwnerApp().setError(-1, "Cannot find contents with name '" + name + "'");
        return false;
      }

      contents = Contents(contentsName);

      if (contents == null) {
        getOwnerApp().setError(-1, "Cannot find contents with name '" + name + "'");
        return false;
      }
    }

    // Existing items are discarded; each row creates an object, loads it and adds it. When a step
    // fails after an error has already been recorded, that error is replaced by a
    // contents-specific one.
    contents.Unlock();
    contents.Clear();

    while (rst.next()) {
      XoneDataObject item = contents.createObject(false);

      if (item == null) {
        if (getOwnerApp().getError().getNumber() != 0) {
          getOwnerApp().setError(-1, "Cannot create new object for contents '" + name + "'");
        }
        return false;
      }

      if (!item.loadFromResultSet(rst)) {
        if (getOwnerApp().getError().getNumber() != 0) {
          getOwnerApp().setError(-1, "Error loading object data for contents '" + name + "'");
        }
        return false;
      }

      if (!contents.AddItem(item)) {
        if (getOwnerApp().getError().getNumber() != 0) {
          getOwnerApp().setError(-1, "Cannot add new object to contents '" + name + "'");
        }
        return false;
      }
    }

    // All rows were loaded, so the contents is marked full and LoadAll skips it.
    contents.setFull(true);
    return true;
  }

  public final boolean acceptNode(XmlNode node) {
    return true;
  }

  public boolean executeDeleteActions(boolean bAfter) {
    XoneDataCollection collection;
    XmlNode deleteNode;
    XmlNodeList list;
    XmlNode action;

    // bAfter selects afteraction children instead of action; objects without an id need no
    // actions.
    String idValue = getIdValue(true);
    try {

      if (StringUtils.isNullOrEmpty(idValue)) return true;

      collection = this.collection;

      // Walks the collection chain; the walk ends successfully at the first collection without a
      // delete node, so parents above it are not consulted. Each action whose rules pass is
      // dispatched in Delete mode, where mapval actions are accepted without running.
      do {

        deleteNode = collection.GetNode("delete");

        if (deleteNode == null) return true;

        list = deleteNode.getChildNodesByName(bAfter ? "afteraction" : "action");

        for (int x = 0; x < list.count(); x++) {
          action = list.get(x);

          if (checkRule(action) && !dispatchAction(null, action, ChangeAction.Delete, null)) return false;
        }

        collection = collection.getParentCollection();

      } while (collection != null);

      return true;
    } catch (CodedException ce) {
      throw ce;
    } catch (Exception ex) {
      String errorMessage = ex.getMessage();
      String msg =
          contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::ExecuteDeleteActions");

      if (!TextUtils.isEmpty(errorMessage)) msg += errorMessage;

      throw new CodedException(-10171, ex, msg);
    }
  }

  public final void closeRecordset(DbResultSet rst) {
    // Closing errors are printed and not propagated.
    if (null == rst) return;

    try {
      rst.close();
    } catch (DbException ex) {
      ex.printStackTrace();
    }
  }

  public final boolean executeCompSql(XmlNode node) {
    try {
      // Two-phase action: the fill query yields ids that are joined with commas into ##COLLID## of
      // the sql attribute, so ids 3 and 7 turn IN (##COLLID##) into IN (3,7). Each parameter child
      // then runs its own query and replaces its name in the statement with the formatted NVAL of
      // the first row before the result is executed.
      String strSql = PrepareSqlString(XmlUtils.getAttribute(node, "fill"));

      DbResultSet rst = null;

      String strValue, formattedValue;

      try {
        if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
          Utils.logLine("XOneDatabase.log", "DoExecuteCompSql: " + strSql);

          ScriptLogger.logDatabase(strSql);
        }
        rst = collection.getConnection().CreateRecordset(strSql);

        if (null == rst)
          throw new CodedException(
              -98878,
              contentSource.readText(
                      "SYS_MSG_OBJ_EXECCOMPSQLFAIL_01", "{0} failed. Fill SQL sentence has failed.")
                  .replace("{0}", "CXoneDataObject::DoExecuteComSql"));

        strValue = "";
        while (rst.next()) {
          Object idValue = rst.getObject(getIdFieldName(), collection.getCurrentIndex());

          // Ids are formatted as SQL literals only when the collection reports isReadOnly2;
          // otherwise their plain text is used.
          if (!collection.isReadOnly2()) formattedValue = StringUtils.asString(idValue);
          else formattedValue = this.formatFieldValue(idValue);

          if (!StringUtils.isNullOrEmpty(strValue)) strValue += ",";

          strValue += formattedValue;
        }
        rst.close();
      } catch (Exception ex) {
        if (rst != null) {
          try {
            rst.close();
          } catch (DbException ignored) {
          }
        }
        throw ex;
      }

      // No ids means there is nothing to execute.
      if (StringUtils.isNullOrEmpty(strValue)) return true;

      strSql =
          PrepareSqlString(StringUtils.replace(XmlUtils.getAttribute(node, "sql"), "##COLLID##", strValue));

      XmlNodeList nl = node.getChildNodesByName("parameter");

      for (int i = 0; i < nl.count(); i++) {
        XmlNode parameter = nl.get(i);

        String paramValue = XmlUtils.getAttribute(parameter, "value");

        if (StringUtils.isNullOrEmpty(paramValue)) continue;

        String paramSql = PrepareSqlString(paramValue);

        if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
          Utils.logLine("XOneDatabase.log", "DoExecuteCompSql: " + paramSql);

          ScriptLogger.logDatabase(paramSql);
        }
        DbResultSet rst2 = collection.getConnection().CreateRecordset(paramSql);

        try {
          if (null == rst2)
            throw new CodedException(
                -98878,
                contentSource.readText(
                        "SYS_MSG_OBJ_EXECCOMPSQLFAIL_02", "{0} failed. Compound SQL sentence failed.")
                    .replace("{0}", "CXoneDataObject::DoExecuteComSql"));

          if (rst2.next()) {
            Object value = rst2.getObject("NVAL", 1);

            strSql = StringUtils.replace(strSql, XmlUtils.getAttribute(parameter, "name"), formatFieldValue(value));
          }
          rst2.close();
        } catch (Exception ex) {
          if (rst2 != null) {
            try {
              rst2.close();
            } catch (DbException ignored) {
            }
          }
          throw ex;
        }
      }

      return (null != collection.getConnection().ExecuteSqlString(strSql));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public final void collectLinkedProperties(String property, Set<String> properties) {
    try {
      String contentsName, filter;

      // Adds the names of Z-type props bound to any contents whose link filter mentions property,
      // so getRelatedFields reports them together with the changed field.
      Collection<? extends IXoneCollection> linkedCollections = GetAllContents();

      if (linkedCollections.isEmpty()) {
        return;
      }

      for (IXoneCollection linkedCollection : linkedCollections) {
        filter = linkedCollection.getLinkFilter();

        if (TextUtils.isEmpty(filter)) {
          continue;
        }

        if (!filter.contains(property)) {
          continue;
        }

        contentsName = linkedCollection.getName();

        XmlNodeList propNodes = collection.GetNodeList("prop", "contents", contentsName);

        for (XmlNode propNode : (Iterable<XmlNode>) propNodes) {
          if (!TextUtils.equals(propNode.getAttribute("type"), "Z")) {
            continue;
          }

          filter = propNode.getAttribute("name");

          if (TextUtils.isEmpty(filter)) {
            continue;
          }

          properties.add(filter);
        }
      }
    } catch (Exception ex) {
      throw Throwables.propagate(ex);
    }
  }

  public boolean LoadAll() {
    XoneDataCollection obj;

    // Loads each contents that is not yet full and reports changes; full or unmodified contents
    // are skipped, and the first failure stops the walk.
    if (!contentsInitialized) loadContents();

    Enumeration<String> names = collections.keys();

    String name;

    while (names.hasMoreElements()) {
      name = names.nextElement();

      obj = collections.get(name);

      if (obj.getFull()) continue;

      if (!obj.isModified()) continue;

      if (!obj.LoadAll()) return false;
    }
    return true;
  }

  public final boolean executeSqlAction(XmlNode rstValue) {

    // The sql attribute is expanded with this object's fields and then with the collection's
    // macros.
    String strSql = PrepareSqlString(XmlUtils.getAttribute(rstValue, "sql"));

    if (strSql.contains("##")) {
      strSql = collection.evaluateMacros(strSql);
    }

    // The id literal is stripped of quotes, spaces and equals signs. The statement is skipped only
    // when that text is non-empty, not NULL and starts with insert.
    String idValue = getIdValue(true);
    if (idValue.contains("'")) idValue = StringUtils.removeAll(idValue, "'");
    if (idValue.contains(" ")) idValue = StringUtils.removeAll(idValue, " ");
    if (idValue.contains("=")) idValue = StringUtils.removeAll(idValue, "=");

    boolean bIsNew = !StringUtils.isNullOrEmpty(idValue) && !(idValue.equals("NULL"));

    if (idValue.toLowerCase().startsWith("insert") && bIsNew) return true;

    // Success means the connection returned a non-null result.
    return collection.getConnection().ExecuteSqlString(strSql) != null;
  }

  public final boolean acceptAction(String actionName, XmlNode node) {
    return true;
  }

  public XoneDataObject findMappedObject(String fieldName) {
    return findMappedObject(fieldName, null);
  }

  public final void collectEvaluatedProperties(String property, Set<String> properties) {
    try {
      Set<String> evaluatedAttributes = collection.getEvaluatedAttributes();

      if (evaluatedAttributes != null && !evaluatedAttributes.isEmpty()) {

        String attrName, attrValue;

        String[] attrValues;

        // Each evaluated attribute is written as "name:value"
        for (String evaluatedAttribute : evaluatedAttributes) {

          attrValues = evaluatedAttribute.split(":");
          attrName = attrValues[0];
          attrValue = attrValues[1];

          collectReferencingFields("prop", property, properties, attrName, attrValue);
          collectReferencingFields("frame", property, properties, attrName, attrValue);
        }
      }
    } catch (Exception ex) {
      throw Throwables.propagate(ex);
    }
  }

  public final boolean doActionOnContents(String actionName, XmlNode actions) {

    int i, j;

    // Runs each doaction child on every object of the named contents, stopping at the first
    // failure; a missing name fails, while a missing contents succeeds.
    String contentsName = XmlUtils.getAttribute(actions, "contents");

    if (StringUtils.isNullOrEmpty(contentsName)) return false;

    XoneDataCollection contents = Contents(contentsName);

    if (contents == null) return true;

    XmlNodeList node = actions.getChildNodesByName("doaction");

    for (i = 0; i < contents.getCount(); i++) {
      XoneDataObject item = contents.get(i);

      for (j = 0; j < node.count(); j++)
        if (!item.executeInsert(actionName, node.get(j), null)) return false;
    }

    return true;
  }

  @SuppressWarnings("unused")
  public Object invokeMember(String exp, String property) {
    int pos;
    String member, tmpName;
    Vector args = null;
    Object result = null;

    // Splits an expression such as Total(1,'a') into the member name and its argument texts.
    pos = exp.indexOf("(");

    if ((-1 != pos) && (exp.trim().endsWith(")"))) {

      tmpName = exp.substring(pos + 1, exp.lastIndexOf(")")).trim();

      args = splitFormulaArguments(tmpName);

      exp = exp.substring(0, pos);
    }

    tmpName = exp.trim();

    // The field's methodtype decides how the member is reached, method by default. A methodtype
    // starting with get_ drops the first four characters of the expression and reads the rest as a
    // property.
    if ((StringUtils.isNullOrEmpty(property)) || (StringUtils.isNullOrEmpty(member = FieldPropertyValue(property, "methodtype")))) {
      member = "method";
    }

    if (member.startsWith("get_")) {
      tmpName = tmpName.substring(4, tmpName.length());
      member = "property";
    }

    // Members unknown to the application's type information give null; method arguments are
    // converted to the declared parameter types before the call.
    if (member.equalsIgnoreCase("method")) {

      MethodSignature mi = GetTypeInfo(tmpName);

      if (mi == null) return null;

      Object[] callArgs = null;

      if (args != null) callArgs = buildMethodArgs(mi, args);

      result = Invoke(tmpName, CallContext.Method, callArgs);
    } else if (member.equalsIgnoreCase("property")) {

      if (GetTypeInfo(tmpName) == null) return null;

      result = Invoke(tmpName, CallContext.GetProperty, null);
    }

    // A null result falls back to the property's type default.
    return result == null ? getDefaultValue(property) : result;
  }

  public XoneDataObject findMappedObject(String fieldName, String objColName) {
    String linkValue;

    // Follows a mapped field to its object: the collection comes from objColName or the field's
    // mapcol attribute, and the field's value is used as the key in it. Any missing piece gives
    // null.
    if (StringUtils.isNullOrEmpty(objColName)) {
      objColName = FieldPropertyValue(fieldName, "mapcol");

      if (StringUtils.isNullOrEmpty(objColName)) return null;
    }

    Object retValue = get(fieldName);

    if (retValue == null) return null;

    XoneDataCollection collTo = getOwnerApp().GetCollection(objColName);

    if (collTo == null) return null;

    linkValue = retValue.toString();

    if (StringUtils.isNullOrEmpty(linkValue)) return null;

    return collTo.get(linkValue);
  }

  public String getCollectionPath() {
    return collection.getFixedObjectName();
  }

  @Override
  public String NodePropertyValue(String nodeName, String propName, String defvalue) {
    return NodePropertyValue(nodeName, propName, defvalue, true);
  }

  public final boolean generateValue(XmlNode node) {

    DbResultSet rst = null;

    String retValue, genValue;

    int i, pos, maxValue;

    // Fills field with a generated value taken from the value attribute; a missing field succeeds
    // without change.
    String dstField = XmlUtils.getAttribute(node, "field");

    if (StringUtils.isNullOrEmpty(dstField)) return true;

    String valueAttr = XmlUtils.getAttribute(node, "value");

    FieldPropertyValue(dstField, "type");

    // ##COUNTER## uses the highest value of the field among the loaded objects plus one: values 2,
    // 9 and 4 give 10, and an empty collection gives 1.
    if (valueAttr.equals("##COUNTER##")) {
      int count = collection.getCount();
      maxValue = 0;

      for (i = 0; i < count; i++) {
        long itemValue = ValueConverter.toLong(collection.get(i).GetPropertyValue(dstField));

        if (itemValue > maxValue) maxValue = (int) itemValue;
      }

      SetPropertyValue(dstField, (long) (maxValue + 1));

      return true;
    }

    // Otherwise the value attribute holds SQL whose column N returns the last value used.
    String strSql = PrepareSqlString(valueAttr);

    if (strSql.contains("##")) {
      strSql = collection.evaluateMacros(strSql);
    }

    try {
      if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
        Utils.logLine("XOneDatabase.log", "DoGenerate: " + strSql);
        getOwnerApp().logToConsole(strSql);

        ScriptLogger.logDatabase(strSql);
      }
      rst = collection.getConnection().CreateRecordset(strSql);

      if (null == rst)
        throw new CodedException(
            -1999,
            contentSource.readText("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.")
                .replace("{0}", "CXoneDataObject::DoGenerate"));

      Object newValue;

      // No row starts at 1. Numeric fields add one; text fields increment their trailing digits
      // and keep the prefix, so INV0099 gives INV100 because the number is reformatted without
      // padding. Text without trailing digits yields an empty string.
      if (!rst.next()) {
        newValue = 1L;
      } else {
        Object lastValue = rst.getObject("N", 1);

        if (FieldPropertyValue(dstField, "type").startsWith("N")) {
          newValue = ValueConverter.toLong(lastValue) + 1L;
        } else {
          // Increment the trailing digits, keeping any prefix
          retValue = lastValue.toString();
          genValue = "";
          for (pos = retValue.length() - 1; pos >= 0 && StringUtils.isDigit(retValue.charAt(pos)); pos--) {
            genValue = retValue.substring(pos, pos + 1) + genValue;
          }

          if (!StringUtils.isNullOrEmpty(genValue)) {
            genValue = String.format("%d", Integer.valueOf(ValueConverter.toInt(genValue) + 1));

            if (pos >= 0) newValue = retValue.substring(0, pos + 1) + genValue;
            else newValue = genValue;
          } else {
            newValue = genValue;
          }
        }
      }
      rst.close();

      SetPropertyValue(dstField, newValue);

      return true;
    } catch (CodedException e) {
      if (rst != null) try {
        rst.close();
      } catch (DbException ex) {
      }
      throw e;
    } catch (Exception ex) {
      if (rst != null) try {
        rst.close();
      } catch (DbException closeEx) {
      }

      String errorMessage = ex.getMessage(), msg =
          contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DoGenerate");

      if (!TextUtils.isEmpty(errorMessage)) msg += errorMessage;

      throw new CodedException(-2001, ex, msg);
    }
  }

  public void fireChangeEvent(String property) {
    String lastChangedField;
    XmlNode action;
    // Runs the onchange field node named after the property, then the ##ANY## node unless the
    // specific actions failed. changedField holds the property during the run so scripts can read
    // ##CHGFIELD##, and the previous value is restored for nested changes.
    XmlNode changeNode = GetNode("onchange");

    if (changeNode == null) return;

    lastChangedField = changedField;

    changedField = property;

    Object[] args = new Object[] {new EventArg("ChgField", property)};

    boolean success = true;
    action = changeNode.createChildNode("field", "name", property);
    if (action != null) success = executeAction2(action, args);

    if (success) {
      action = changeNode.createChildNode("field", "name", "##ANY##");
      if (action != null) executeAction2(action, args);
    }

    changedField = lastChangedField;
  }

  public final Set<String> getRelatedFields(String fieldName) {
    // Collects the field plus every field whose display depends on it: page properties whose
    // chains mention it, Z fields of contents filtered by it, and attributes evaluated from it.
    // Without a collection, layout or page, only the field itself is returned.
    Set<String> properties = new HashSet<>();

    properties.add(fieldName);

    XoneDataCollection collection = getOwnerCollection();

    ViewLayout layout;
    PageSource page;

    if (collection == null) {
      return properties;
    }

    layout = collection.getViewLayout();

    if (layout == null) {
      return properties;
    }

    page = layout.getPageSource();

    if (page == null) {
      return properties;
    }

    collectReferences(fieldName, page, properties);

    collectLinkedProperties(fieldName, properties);

    collectEvaluatedProperties(fieldName, properties);

    return properties;
  }

  public final boolean generateCount(String actionName, XmlNode rstCollection) {

    // For each object of the src contents, generates field from the mask after this object's
    // tokens have been replaced. Missing src or field succeed; an unknown contents throws -22112.
    String srcCollName = XmlUtils.getAttribute(rstCollection, "src");
    if (StringUtils.isNullOrEmpty(srcCollName)) {
      return true;
    }

    String dstField = XmlUtils.getAttribute(rstCollection, "field");
    if (StringUtils.isNullOrEmpty(dstField)) {
      return true;
    }

    String mask = XmlUtils.getAttribute(rstCollection, "mask");
    XoneDataCollection srcColl = Contents(srcCollName);
    if (srcColl == null) {
      throw new CodedException(
          -22112,
          "XoneDataObject::DoGenerateCnt ha fallado. No se encuentra un contents con el nombre '"
              + srcCollName
              + "'");
    }

    int itemCount = srcColl.getCount();
    if (itemCount == 0) return true;

    if (!StringUtils.isNullOrEmpty(mask)) mask = replaceValueTokens(mask, null);

    for (int i = 0; i < itemCount; i++) {
      XoneDataObject dataObj = srcColl.get(i);
      if (!dataObj.generateField(dstField, mask)) return false;
    }
    return true;
  }


   public boolean dispatchAction(String methodName, XmlNode node, ChangeAction mode, Object[] args) {
      // Maps the action name to its handler; a missing name fails the action and unknown names
      // succeed. methodName reaches the handlers that use it, and mode only changes mapval, which
      // is accepted without running on delete. A runscript error fails the action.
      String actionName = XmlUtils.getAttribute(node, "name");
      if (StringUtils.isEmpty(actionName)) {
         return false;
      } else {
         switch (actionName) {
            case "msgbox":
               return this.showMessage(node);
            case "link":
               return this.linkContents(methodName, node);
            case "generate":
               return this.generateValue(node);
            case "updateobj":
               return this.validateNode2(node);
            case "runscript":
               try {
                  this.DoRunScript(node, args);
                  return true;
               } catch (ScriptException e) {
                  e.printStackTrace();
                  return false;
               }
            case "generatemember":
               return this.generateMember(methodName, node);
            case "updatecnt":
               return this.updateCount(methodName, node);
            case "remove-content":
               return this.deleteMatching(node);
            case "updateacc":
               return this.updateItems(node);
            case "updatedepth":
               return this.updateDepth(methodName, node);
            case "add-content":
               return this.doAddContents(node);
            case "mapval":
               return mode == ChangeAction.Delete ? this.acceptNode(node) : this.mapValue(node);
            case "executesql":
               return this.executeSqlAction(node);
            case "updatemember":
               return this.applyMask(methodName, node);
            case "setfldval":
               return this.setFieldFromSource(node);
            case "executecompsql":
               return this.executeCompSql(node);
            case "executemethod":
               return this.runNamedMethod(node);
            case "executenode":
               return this.ExecuteNode(XmlUtils.getAttribute(node, "nodename"));
            case "generatecnt":
               return this.generateCount(methodName, node);
            case "setval":
               return this.setValue2(node);
            case "addval":
               return this.addToField(node, null);
            case "for-each-contents":
               return this.doActionOnContents(methodName, node);
            default:
               return this.acceptAction(methodName, node);
         }
      }
   }

   public boolean onCreate(boolean validateOnly) {
      // creating stays true while the create processing runs.
      this.creating = true;

      try {
         // Collection properties seed the object's flags: row-count collections clear cached and
         // propagate-dirty then overrides it, an OBJTIMESTAMP field turns on timestamp stamping,
         // forcechanges sets modified, and xlat-exist sets deleted, true by default.
         if (this.collection.isRowCountEnabled()) {
            this.cached = false;
         }

         this.cached = StringUtils.parseBoolean(this.collection.CollPropertyValue("propagate-dirty"), this.cached);
         if (this.FieldExists("OBJTIMESTAMP")) {
            this.readOnly = true;
         }

         this.modified = StringUtils.parseBoolean(this.collection.CollPropertyValue("forcechanges"), false);
         this.deleted = StringUtils.parseBoolean(this.collection.CollPropertyValue("xlat-exist"), true);
         XoneDataCollection ownerCollection = this.collection;

         // Walks up the parent collections until one declares create actions
         XmlNodeList actions;
         int count;
         while(true) {
            XmlNode createNode = ownerCollection.GetNode("create");
            if (createNode != null) {
               actions = createNode.getChildNodesByName("action");
               count = actions.count();
            } else {
               actions = null;
               count = 0;
            }

            ownerCollection = ownerCollection.getParentCollection();
            if (ownerCollection == null || count != 0) {
               break;
            }
         }

         // Create actions run only for validating calls or when marked always, each guarded by its
         // rules; a failing action aborts creation with false.
         if (actions != null) {
            for(int i = 0; i < actions.count(); ++i) {
               XmlNode actionNode = actions.get(i);
               boolean always = StringUtils.parseBoolean(XmlUtils.getAttribute(actionNode, "always"), false);
               XmlUtils.getAttribute(actionNode, "name");
               if (validateOnly || always) {
                  if (this.checkRule(actionNode)) {
                     if (!this.executeAction(actionNode, null)) {
                        return false;
                     }
                  }
               }
            }
         }

         // dependent defaults to true, so Save of such an object waits while its owner is a
         // pending insert.
         this.dependent = StringUtils.parseBoolean(this.collection.CollPropertyValue("dependent"), true);
         synchronized(this.lock) {
            Map properties = this.customProperties;
            // A validating creation recomputes the formulas marked dirty.
            if (properties != null && validateOnly) {
               Iterator keys = properties.keySet().iterator();

               while(keys.hasNext()) {
                  String key = (String)keys.next();
                  Formula entry = (Formula)this.customProperties.get(key);
                  if (entry.isDirty()) {
                     entry.refresh();
                  }
               }
            }
         }

         this.creating = false;
         return true;
      } catch (CodedException e) {
         throw e;
      } catch (Exception e) {
         String text = this.contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::OnCreate");
         String message = e.getMessage();
         String fullText = !TextUtils.isEmpty(message) ? text.concat(message) : text;
         throw new CodedException(-10181, e, fullText);
      }
   }

   public final void collectReferences(String name, PageSource page, Set keys) {
      try {
         // Walks the page tree: a page whose property chains name the field contributes its key,
         // and those of its children that have children of their own contribute theirs. Every
         // child is visited through both its name list and its child map; keys is a set, so
         // repeats add nothing.
         XonePropertyCollection properties = page.getPropertyCollection();
         boolean matched;
         if (properties != null && this.hasParameter(properties, name)) {
            keys.add(properties.getKey());
            matched = true;
         } else {
            matched = false;
         }

         if (page.hasChildren()) {
            Iterator names = page.getChildNames().iterator();

            while(names.hasNext()) {
               String childName = (String)names.next();
               PageSource child = page.getChild(childName);
               // Children of a matching page contribute their own keys as well
               if (matched && child.hasChildren()) {
                  XonePropertyCollection style = child.getPropertyCollection();
                  if (style != null) {
                     keys.add(style.getKey());
                  }
               }

               this.collectReferences(name, child, keys);
            }

            Iterator entries = page.getChildMap().entrySet().iterator();

            while(entries.hasNext()) {
               Entry entry = (Entry)entries.next();
               this.collectReferences(name, (PageSource)entry.getValue(), keys);
            }
         }
      } catch (Exception e) {
         throw Throwables.propagate(e);
      }
   }

   @Override
   public String PrepareSqlString(String sql) {
      // Expands macros without removing the quotes around substituted field values.
      return this.expandPlaceholders(sql, false);
   }

   @Override
   public String PropertyGroup(String propName) {
      return this.collection.PropertyGroup(propName);
   }

   @Override
   public String PropertyTitle(String fieldName) {
      // Titles follow the same override order as FieldPropertyValue: script-set values, then
      // object overrides, then the collection.
      String key = fieldName + ":title";
      if (this.changedValues.containsKey(key)) {
         return this.changedValues.get(key);
      } else if (this.fieldProperties.containsKey(key)) {
         return this.fieldProperties.get(key);
      } else {
         String title;
         if (this.collection == null) {
            title = this.FieldPropertyValue(fieldName, "title");
         } else {
            title = this.collection.PropertyTitle(fieldName);
            // Titles containing macros are expanded with field values unquoted; the empty-string
            // marker gives "" and NULL gives an empty title.
            if (!StringUtils.isEmpty(title) && title.contains("##")) {
               if (title.equals("##XONE_EMPTY_STRING##")) {
                  return "";
               }

               title = this.expandPlaceholders(title, true);
               if (!StringUtils.isEmpty(title)) {
                  if (title.equals("NULL")) {
                     title = "";
                  } else if (title.startsWith("'") || title.endsWith("'") && title.length() >= 2) {
                     title = title.substring(1, title.length() - 1);
                  }
               }
            }
         }

         return title;
      }
   }

   public final boolean generateMember(String methodName, XmlNode node) {
      String field = XmlUtils.getAttribute(node, "field");
      if (StringUtils.isEmpty(field)) {
         return true;
      } else {
         // With a mask, its tokens are replaced from this object before generateField fills the
         // field.
         String mask = XmlUtils.getAttribute(node, "mask");
         String value;
         if (StringUtils.isEmpty(mask)) {
            value = mask;
         } else {
            value = this.replaceValueTokens(mask, null);
         }

         return this.generateField(field, value);
      }
   }

   public boolean executeInsert(String methodName, XmlNode node, Object[] args) {
      return this.dispatchAction(methodName, node, ChangeAction.Insert, args);
   }

   public boolean afterLoad() {
      try {
         // Formulas marked dirty are recomputed before any event runs, so handlers read current
         // values.
         synchronized(this.lock) {
            Map properties = this.customProperties;
            if (properties != null) {
               Iterator entries = properties.entrySet().iterator();

               while(entries.hasNext()) {
                  Entry entry = (Entry)entries.next();
                  Formula value = (Formula)entry.getValue();
                  if (value.isDirty()) {
                     value.refresh();
                  }
               }
            }
         }

         // Every collection of the chain contributes its onload props, and each fires its change
         // event as if the field had changed.
         XoneDataCollection ownerCollection = this.getOwnerCollection();

         do {
            XmlNodeList onLoadProps = ownerCollection.GetNodeList("prop", "onload", "true");

            for(int i = 0; i < onLoadProps.count(); ++i) {
               this.fireChangeEvent(XmlUtils.getAttribute(onLoadProps.get(i), "name"));
            }

            ownerCollection = ownerCollection.getParentCollection();
         } while(ownerCollection != null);

         XoneDataCollection loadCollection = this.getOwnerCollection();

         // Uses the load actions of the nearest collection that declares any
         XmlNodeList actions;
         do {
            XmlNode loadNode = loadCollection.GetNode("load");
            if (loadNode != null) {
               actions = loadNode.getChildNodesByName("action");
               if (actions.count() > 0) {
                  break;
               }
            } else {
               actions = null;
            }

            loadCollection = loadCollection.getParentCollection();
         } while(loadCollection != null);

         if (actions != null) {
            for(int i = 0; i < actions.count(); ++i) {
               XmlNode actionNode = actions.get(i);
               XmlUtils.getAttribute(actionNode, "name");
               if (this.checkRule(actionNode) && !this.executeAction(actionNode, null)) {
                  return false;
               }
            }
         }

         return true;
      } catch (CodedException e) {
         throw e;
      } catch (Exception e) {
         String message = e.getMessage();
         String text = this.contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::AfterLoad");
         String fullText = !StringUtils.isEmpty(message) ? text.concat(message) : text;
         throw new CodedException(-10181, e, fullText);
      }
   }

   public String getRowId() {
      return this.get(this.collection.getConnection().getRowIdFieldName()).toString();
   }

   public boolean executeAction(XmlNode node, Object[] args) {
      // Dispatches the node in Insert mode without a method name.
      return this.executeInsert(null, node, args);
   }

   public void disposeObject() {
   }

   public String getTableName() {
      return this.collection.getFixedUpdateObjectName();
   }

   public final boolean linkContents(String methodName, XmlNode node) {
      // Sets field on every object of the coll contents to the value attribute, expanded and
      // parsed with the contents' field type. An unknown contents throws -1789, and an empty value
      // does nothing.
      String collName = XmlUtils.getAttribute(node, "coll");
      XoneDataCollection contents = this.Contents(collName);
      if (contents == null) {
         String text = this.contentSource.readText("SYS_MSG_OBJ_DOLINKFAIL", "{0} failed. Contents '{1}' is not declared inside '{2}'");
         String message = text.replace("{0}", "CXoneDataObject::ExecuteNodeAction");
         message = message.replace("{1}", collName);
         message = message.replace("{2}", this.collection.getName());
         throw new CodedException(-1789, message);
      } else {
         int count = contents.getCount();
         String field = XmlUtils.getAttribute(node, "field");
         String valueText = this.PrepareSqlString(XmlUtils.getAttribute(node, "value"));
         if (StringUtils.isEmpty(valueText)) {
            return true;
         } else {
            if (valueText.contains("##")) {
               valueText = this.collection.evaluateMacros(valueText);
            }

            // force defaults to true.
            boolean force = StringUtils.parseBoolean(XmlUtils.getAttribute(node, "force"), true);
            String type = contents.FieldPropertyValue(field, "type");
            Object value = this.parseValue(valueText, type);

            for(int i = 0; i < count; ++i) {
               XoneDataObject item = contents.get(i);
               boolean apply = force;
               if (!force) {
                  // Without force only empty values are overwritten
                  Object current = item.get(field);
                  if (current == null) {
                     apply = true;
                  }

                  if (current instanceof String && StringUtils.isEmpty(current.toString())) {
                     apply = true;
                  }

                  if (CalendarUtils.isNumber(current) && ValueConverter.toLongBoxed(current).longValue() == 0L) {
                     apply = true;
                  }
               }

               if (apply) {
                  item.put(field, value);
               }
            }

            return true;
         }
      }
   }

   public boolean executeActions(XmlNode node, String actionsNodeName, RuleContext ctx, Object[] args) {
      // The rules of each action decide whether it runs; a CodedError raised while checking them
      // skips that action, other errors propagate, and the first failing action stops the list.
      XmlNodeList actions = node.getChildNodesByName(StringUtils.isEmpty(actionsNodeName) ? "action" : actionsNodeName);

      for(int i = 0; i < actions.count(); ++i) {
         XmlNode actionNode = actions.get(i);
         boolean ruleOk;
         try {
            ruleOk = this.validateRules(actionNode, ctx);
         } catch (CodedError e) {
            continue;
         }

         if (ruleOk && !this.executeAction(actionNode, args)) {
            return false;
         }
      }

      return true;
   }

   public boolean insertAction() {
      return this.executeActionGroup("insert", "action", null);
   }

   /**
    * A non-empty query name makes Save leave out MAP_, $-prefixed and #-prefixed columns.
    */
   public String getQueryName() {
      return this.collection.getFixedObjectName();
   }


	@Override
	public boolean Save()
	{	
		// SQL form of the id from getIdValue(true), used in the UPDATE condition below.
		String idString = getIdValue(true);
		
		// The transactions collection property asks for a transaction; it is kept only when the
		// connection supports transactions, checked just before the insert.
		boolean transactions = StringUtils.getBoolean(collection.CollPropertyValue("transactions"), false);
		XoneConnectionData connection = this.collection.getConnection();

		boolean pendingInsert;
		String fieldValue;
		boolean readOnly;
		SqlQuery sqlQuery;
		Enumeration valueKeys;
		boolean hasMultipleKeys;
		
		// Active objects, such as loaded records with id 0 and objects of read-only collections,
		// and row-count collections are never written.
		if (this.active || collection.isRowCountEnabled()) {
			// nothing to do.
			return true;
		}

		// dependent objects are saved together with their pending owner
		if (collection.getOwnerObject() != null && this.dependent && this.collection.getOwnerObject().isPendingInsert()) {
			return true;
		}
		
		String primaryKey = getIdFieldName();

		// A read-only collection marks the object active, so later saves return at once.
		fieldValue = collection.CollPropertyValue("readonly");

		if (StringUtils.getBoolean(fieldValue, false)) {
			this.active = true;
			return true;
		}

		// The id is cut at its first quote, space or comma: 42 stays 42, a quoted key becomes
		// empty and a multi-key condition keeps its first part. The result only decides whether
		// the row-id column is left out below.
		String cleanIdValue = idString;

		if (cleanIdValue.contains("'"))
			cleanIdValue = StringUtils.substringBefore(cleanIdValue, "'");

		if (cleanIdValue.contains(" "))
			cleanIdValue = StringUtils.substringBefore(cleanIdValue, " ");

		if (cleanIdValue.contains(","))
			cleanIdValue = StringUtils.substringBefore(cleanIdValue, ",");

		// Only changed objects are checked and may insert. With cacheValues an object without an
		// id cannot be saved (-1990), and canInsert runs the before-insert actions and insert
		// rules of the chain.
		if(this.changed)
		{			
			if (this.cacheValues) {
				if (!this.collection.isReadOnly2()) {
					if (this.numericId <= 0) {
						String errorMsg = "{0} failed. Object is current item and has no ID.";
						errorMsg = errorMsg.replace("{0}", "CXoneDataObject::Save");

						throw new CodedException(-1990, errorMsg);					
					}
				}
				else {
					if (StringUtils.isEmpty(this.idString) || this.idString.compareToIgnoreCase("null") == 0) {
						String errorMsg = "{0} failed. Object is current item and has no ID.";
						errorMsg = errorMsg.replace("{0}", "CXoneDataObject::Save");

						throw new CodedException(-1990, errorMsg);					
					} 
				}
			}	
			pendingInsert = this.isPendingInsert();
			if (!canInsert()) {
				return false;
			}
		}
		else {
			// An unchanged object writes no SQL, but still runs the insert action group, saves its
			// contents and commits below.
			pendingInsert = false;
		}		

		// insert or update the correct record.
		sqlQuery = new SqlQuery(this.collection.getConnection().getRowIdFieldName(), this.contentSource);
		sqlQuery.setTableName(getFixedUpdateObjectName());

		DbResultSet rs = null;
		try {
			readOnly = this.collection.isReadOnly2();
			hasMultipleKeys = this.collection.getMultipleKey();
			this.collection.hasPendingChanges();
			
			boolean usePkey = true;
			boolean inserted = false;
			long newId = 0;
			String rowId = null;
			
			String sqlString;
			String colName;
			Object colVal;

			if(this.changed)
			{
				// incremental save only writes the changed fields
				if (StringUtils.getBoolean(collection.CollPropertyValue("incremental-save"),true)) {
					valueKeys = this.changedFields.elements();
				}
				else {
					valueKeys = this.values.keys();
				}				
				
				while (valueKeys.hasMoreElements())
				{
					colName = (String) valueKeys.nextElement();
					
					// ignore field if this is a BLOB
					String fieldType = this.FieldPropertyValue(colName, "type");					
								
					if (!StringUtils.isEmpty(fieldType) && fieldType.equals("B"))
						continue;

					// ignore the field if it is the identity - NO MULTIPLE KEY
					if (!readOnly && !hasMultipleKeys && colName.equals(primaryKey)) {
						continue;
					}
	
					// For collections with a query name, MAP_ fields, $-prefixed and #-prefixed
					// names, and the row id of an object that already has an id are not written as
					// columns.
					if (!StringUtils.isEmpty(getQueryName()))
					{
						if(colName.startsWith("MAP_"))
							continue;						
						else if ((colName.charAt(0) == '$') || (colName.charAt(0) == '#'))
							continue;
						else if ((colName.equals(this.collection.getConnection().getRowIdFieldName())) && (!StringUtils.isEmpty(cleanIdValue) && !cleanIdValue.equals("NULL")))
							continue;
					}
	
					fieldValue = this.FieldPropertyValue(colName, "readonly");
	
					if (StringUtils.getBoolean(fieldValue, false)) {
						continue;
					}
					
					// Writing the row-id column from the object means no row id is generated for
					// an insert.
					if (colName.equals(this.collection.getConnection().getRowIdFieldName()))
						usePkey = false;
					
					// The column name is the field's alias, or else the collection's quoted name
					// for the field.
					String aliasName = this.FieldPropertyValue(colName, "alias");
					if (StringUtils.isEmpty(aliasName)) {
						aliasName = resolveFieldNameFlag(colName, true);
					}
	
					// Fields listed as changed but no longer stored are written from a null value.
					boolean everSet = this.values.containsKey(colName); 
									
					colVal = everSet ? this.values.get(colName) : null;
					
					// mapped columns store zero numbers and empty strings as null
					if (!StringUtils.isEmpty(FieldPropertyValue(colName, "mapcol")) && colVal!= null){
						if (CalendarUtils.isIntegral(colVal)){
							long lVal = ValueConverter.toLong(colVal);
							if (0 != lVal)
								colVal = lVal;
							else
								colVal = null;
						}
						else {
							String sVal = colVal.toString();
							colVal = !StringUtils.isEmpty(sVal) ? sVal : null;
						}
					}
	
					// Values become SQL literals. Quoted strings are re-escaped between their
					// quotes when the connection uses escape characters, so the outer quotes stay
					// and only the inner text is escaped.
					fieldValue = formatFieldValue(colVal);
					
					if ((colVal instanceof String) &&
						!StringUtils.isEmpty(fieldValue) &&
						fieldValue.length() > 2 &&
						this.collection.getConnection().HasEscapeChars()) {
						fieldValue = "'" + this.collection.getConnection().EscapeString(fieldValue.substring(1, fieldValue.length() - 1)) + "'";
					}
					
					// Columns are keyed by their indexed name; the embed property marks a column
					// with type 1 in the query.
					String indexedName = toIndexedName(aliasName);
					sqlQuery.setColumnValue(indexedName, fieldValue);
					
					if (StringUtils.getBoolean(this.FieldPropertyValue(colName, "embed"), false)) {
						sqlQuery.setColumnType(indexedName, 1);
					}
				}
		   
				// after all fields are added,
				// determine which sql to build, INSERT or UPDATE
				if (sqlQuery.getValues().size() > 0)
				{
					// A stored object is updated by id, or by the AND-joined key condition for
					// multi-key collections; a null result from the connection fails the save.
					if (!isPendingInsert())
					{
						if(!hasMultipleKeys)
							sqlQuery.setWhereClause("WHERE " + primaryKey + "=" + idString);
						else
							sqlQuery.setWhereClause(buildKeyCondition(true));
								
						sqlQuery.setType(SqlStatementType.Update);
						
						sqlString = sqlQuery.buildSql();
															
						// The statement is logged when the collection reports isReadOnly or the
						// application runs in debug mode.
						if (this.collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()){
							Utils.logLine("XOneDatabase.log", sqlString);
							ScriptLogger.logDatabase(sqlString);
						}									
							
						boolean replicate = connection.getIsReplicating() && 
									(!this.collection.getOwnerApp().isRunning() || this.collection.isReplicated());
						
						if (connection.ExecuteSqlString(null, sqlString, replicate) == null) {
							return false;
						}
							
						sqlQuery.setType(SqlStatementType.Update);
						
						if (this.collection.getMultipleKey()) {
							buildKeyCondition(true);
						}
						else {
							getIdFieldName();
							getIdValue(true);
						}
					}
					else
					{
						// Inserting: new rows get a generated row id that is checked for
						// uniqueness, unless the row-id column was written from the object, in
						// which case its raw value is used. Unique-filter checks run first and can
						// throw.
						rowId = this.getRowId();
						
						// This path applies when the connection replicates, or for single-key
						// collections not flagged isReadOnly2.
						if (this.collection.getConnection().getIsReplicating() || 
							(!readOnly && !hasMultipleKeys)) {
							
							if(!this.checkUniqueFields())
								return false;
						
							if (usePkey){
								// generate a row id that is not in use yet
								do {
									rowId = collection.generateRowId();
								} while (!collection.hasUniqueRowId(rowId));
								
								String rowIdValue = formatFieldValue(rowId);
								sqlQuery.setColumnValue(this.collection.getConnection().getRowIdFieldName(), rowIdValue);
								fieldValue = rowId;
							}
							else {
								Object value = this.getRawValue(this.collection.getConnection().getRowIdFieldName());
								if (value != null){
									rowId = value.toString();
									fieldValue = "\'" + rowId + "\'";
								}
							}
							
							sqlQuery.setType(SqlStatementType.Insert);
						}
	
						sqlString = sqlQuery.buildSql();				
		
						if (collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()){
							Utils.logLine("XOneDatabase.log", sqlString);
							this.getOwnerApp().logToConsole(sqlString);
							ScriptLogger.logDatabase(sqlString);
						}	
						 
						boolean replicating = connection.getIsReplicating();
						boolean replicate = replicating && (!this.collection.getOwnerApp().isRunning() || this.collection.isReplicated());
						
						// A transaction is opened only when both the collection and the connection
						// ask for it.
						if (transactions) {
							transactions = connection.supportsTransactions();
						}
						 
						if (transactions) {
							connection.beginTrans();
						}
						
						Object sqlResult;

						// Replicated inserts go through the replicating executor and local ones
						// through the local executor; both prefer the parsed query when the
						// connection accepts it.
						if(replicate)
						{
							if (connection.acceptsParsedSentences())
								sqlResult = connection.ExecuteParsedSql(sqlQuery);
							else
								sqlResult = connection.ExecuteSqlString(sqlString);
						}								
						else
						{
							if (connection.acceptsParsedSentences())
								sqlResult = connection.ExecuteLocalParsedSql(sqlQuery);			
							else
								sqlResult = connection.ExecuteLocalSqlString(sqlString);
						}

						// An explicit false result rolls back and fails the save.
						if ((sqlResult instanceof Boolean) && (Boolean)sqlResult == false) {
							if (transactions)
								connection.rollBack();

							return false;
						}

						// A result set is loaded into a new object of the save-result collection,
						// which is pushed on the application stack for scripts.
						if (sqlResult instanceof DbResultSet) {
							String resultCollection = collection.CollPropertyValue("save-result");
							
							if (!TextUtils.isEmpty(resultCollection)) {
								XoneDataCollection uCollection = this.collection.getOwnerApp().GetCollection(resultCollection);
								if (uCollection != null) {
									XoneDataObject resultObject = uCollection.CreateObject();
									uCollection.AddItem(resultObject);

									DbResultSet resultSet = (DbResultSet)sqlResult;
									resultObject.loadFromResultSet(resultSet);
									
									this.collection.getOwnerApp().pushStackEntry(resultObject);
								}
							}
						}

						// For single-key collections the generated id is read back: through the
						// connection's key retrieval when it supports it, where failures leave -1,
						// or else by selecting the key for the inserted row id.
						if (!readOnly && !hasMultipleKeys)
						{
							newId = -1;
							
							if (connection.retrievesAutonumericKeys())
							{
								try {
									if (!fieldValue.startsWith("'"))
										fieldValue = "'" + fieldValue;
									
									String keyValue = !fieldValue.endsWith("'") ? fieldValue + "'" : fieldValue;
									
									newId = connection.RetrieveNumericKey(this.getCollectionPath(), primaryKey, this.collection.getRowIdField(), keyValue);	
								}
								catch(Exception e){
									// the new key stays unknown
								}
							}
							else
							{
								// non autonumeric engines, the inserted record must be read back
								sqlString = "SELECT " + primaryKey + " FROM " + this.getCollectionPath() + " WHERE " + this.collection.getRowIdField() + "=" + fieldValue;									
								if (this.collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()){
									Utils.logLine("XOneDatabase.log", "Save Find Record: " + sqlString);
									ScriptLogger.logDatabase(sqlString);
								}
								
								rs = this.collection.getConnection().CreateRecordset(sqlString);
								
								// Without a result set the inserted row is deleted again and the
								// save throws -1999.
								if (rs == null)
								{
									sqlString = "DELETE FROM " + this.collection.getFixedObjectName() + " WHERE " + this.collection.getRowIdField() + "=" + fieldValue;
									
									this.collection.getConnection().ExecuteSqlString(sqlString);
									
									String msg = contentSource.readText("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
									msg = msg.replace("{0}", "CXoneDataObject::Save");
									
									if (transactions) {
										connection.rollBack();
									}
							
									throw new CodedException(-1999, msg);
								}

								if (rs.next()){
									if (!readOnly) {
										newId = ValueConverter.toLong(rs.getObject(primaryKey, this.collection.getCurrentIndex()));
										
										// An id of 0 means the key column was not filled. Without
										// a transaction the row is deleted and -19899 thrown, or
										// false returned when the delete fails; with a transaction
										// the insert is rolled back.
										if (newId == 0) {
											if (!transactions) {
												sqlString = "DELETE FROM " + this.collection.getFixedObjectName() + " WHERE " + this.collection.getRowIdField() + "='" + rowId + "'";
												
												if ((this.collection.getConnection().ExecuteSqlString(sqlString)) != null) {
													String msg = contentSource.readText("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
													msg = msg.replace("{0}", "CXoneDataObject::Save");
													msg = msg.replace("{1}", primaryKey);
													
													throw new CodedException(-19899, msg);														
												}
												
												return false;
											}
											
											connection.rollBack();												
										}
									}
								}
								else 
									newId = 0;
								
								rs.close();
								rs = null;
							}
						}
						else
							newId = 0;
						
						// The object now counts as stored.
						hidden = false;
						inserted = true;
					}
				}
			}
	
			// A positive new id is written into the key field and the cached id text; with a
			// generated row id, the row-id field is set to the query's match value.
			if (newId > 0)
			{
				if (StringUtils.isEmpty(rowId))
					this.getRowId();
				
				if (!readOnly) {
					this.put(primaryKey, newId);
					this.idString = String.format(Locale.US,  "%s", Long.valueOf(newId));
				}
				
				this.numericId = newId;
				
				if (usePkey) {
					this.put(this.collection.getRowIdField(), sqlQuery.resolveMatchValue());
				}
			}
			
			boolean insertOperationSucceeded;
			
			// Insert actions run for updates and inserts alike; a failure or exception undoes a
			// fresh insert through rollbackAndReset.
			try {
				insertOperationSucceeded = insertAction();
			}
			catch(Exception e) {
				rollbackAndReset(inserted, transactions);				
				throw e;
			}
			
			if (!insertOperationSucceeded)
			{
				rollbackAndReset(inserted, transactions);
				return false;
			}
			
			if(this.childObjects.size() > 0)
			{
				try {
					insertOperationSucceeded = purgeDependents();
				}
				catch(Exception ex) {
					if (newId > 0) 
					{
						rollbackAndReset(inserted, transactions);
					}
					
					throw ex;
				}
			}
				
			// Contents are saved after the object's own row has been written; an exception after a
			// new id was obtained undoes the insert.
			if (insertOperationSucceeded) {
				try {
					insertOperationSucceeded = saveAllContents();
				}
				catch(Exception ex) {
					if (newId > 0) 
					{
						rollbackAndReset(inserted, transactions);
					}
					
					throw ex;
				}
			}
				
			if (insertOperationSucceeded) {
				if (this.childObjects.size() > 0) {
					try {
						insertOperationSucceeded = purgeDependents();
					}
					catch(Exception ex) {
						if (newId > 0) 
						{
							rollbackAndReset(inserted, transactions);
						}
						
						throw ex;
					}
				}
			}
				
			// commit is called even without an explicit transaction; a result set it returns is
			// loaded into the save-result collection like the insert result.
			if (insertOperationSucceeded) {
				Object commitResult = connection.commit();
				
				if ((commitResult != null) && (commitResult instanceof DbResultSet)) {
					DbResultSet resultSet = (DbResultSet)commitResult;
					
					// process return value to collection property 'save-result' as object.
					String resultCollection = collection.CollPropertyValue("save-result");
					
					if (!TextUtils.isEmpty(resultCollection)) {
						XoneDataCollection uCollection = this.collection.getOwnerApp().GetCollection(resultCollection);
						if (uCollection != null) {
							XoneDataObject resultObject = uCollection.CreateObject();
							uCollection.AddItem(resultObject);

							if (resultSet.next())
								resultObject.loadFromResultSet(resultSet);
							
							this.collection.getOwnerApp().pushStackEntry(resultObject);
						}							
					}
				}
				
				// A successful save clears the dirty flag, and a new object is indexed in its
				// collection.
				this.setKeepItems(false);
				
				if (pendingInsert) {
					this.collection.indexObject(this);
				}
				
				return insertOperationSucceeded;
			}
			else if (newId > 0) {
				// On failure a fresh insert with a new id is undone; otherwise an open transaction
				// is rolled back.
				rollbackAndReset(inserted, transactions);
				return insertOperationSucceeded;
			}
			else {
				if (transactions) {
					connection.rollBack();
				}
				return insertOperationSucceeded;
			}
		}
		catch(CodedException ex)
		{
			// Errors close any open result set and roll back an open transaction; non-coded errors
			// are wrapped as -10111.
			if (rs != null) {
				try {
					rs.close();
				}
				catch(DbException oex){
					// not much we can do about it...
				}
			}
			if (transactions)
				connection.rollBack();

			throw ex;
		}
		catch(Exception ue) {
			if (rs != null){
				try {
					rs.close();
				}
				catch(DbException oex){
					// not much we can do about it...
				}
			}
			
			if (transactions) 
				connection.rollBack();
									
			throw new CodedException(-10111, ue);
		}		
	}



    @Override
    public void SetFieldPropertyValue(String fieldName, String name, String value) {
        setFieldProperty(fieldName, name, value, false);
    }

    @Override
    public void SetPropertyValue(String name, Object value) {
        // MAP_SYS_ORDER is kept in cachedTimestamp outside the value map; other names are resolved
        // through the collection before put.
        if("MAP_SYS_ORDER".equals(name)){
            cachedTimestamp = ValueConverter.toLong(value);
            return;
        }
        String fieldName = collection.resolveFieldName(name);

        put(fieldName, value);
    }

    public XoneViewModel getLinkContext() {
        return eventHub;
    }

    /**
     * Links the object to the view model of a screen, which then receives its changes.
     */
    public void setOwnerLock(XoneViewModel model) {
        eventHub = model;
    }

    public boolean mapValue(XmlNode node) {
        // mapval action: copies targetfld of the object found in coll by mapfld = mapvalue into
        // field of this object. A missing collection throws -1022.
        String targetField = node.getAttribute("field");
        String targetColl = node.getAttribute("coll");
        String keyField = node.getAttribute("mapfld");
        String keyExpression = node.getAttribute("mapvalue");
        String valueField = node.getAttribute("targetfld");
        // retain, true by default, keeps the looked-up objects in coll; false clears it after a
        // keyed lookup.
        boolean relief = StringUtils.parseBoolean(node.getAttribute("retain"), true);

        XoneDataCollection coll = getOwnerApp().GetCollection(targetColl);

        if (coll == null) {
            String msg = contentSource.readText("SYS_MSG_OBJ_MAPVALFAIL", "{0} failed. Cannot find collection '{1}'");
            msg = msg.replace("{0}", "CXoneDataObject::DoMapVal").replace("{1}", targetColl);

            throw new CodedException(-1022, msg);
        }

        String fieldType = coll.FieldPropertyValue(keyField, "type");

        if (StringUtils.isEmpty(fieldType)) fieldType = "N";

        Object keyValue = null;

        // ##EMPTY## looks up a null key and ##FIRST## takes the first object.
        boolean emptyKey = (keyExpression.equals("##EMPTY##"));

        // Other keys are expanded, and an empty result counts as numeric. Text types use the
        // string; numeric types replace ##ENTID## and ##CURRID## with the current company or
        // currency id, NULL when absent, and convert to long or double, NULL giving a null key.
        if ((!emptyKey) && (!keyExpression.equals("##FIRST##"))) {
            keyExpression = PrepareSqlString(keyExpression);

            if (keyExpression.contains("##"))
                keyExpression = collection.evaluateMacros(keyExpression);

            // An empty key is always treated as numeric
            if (StringUtils.isEmpty(keyExpression))
                fieldType = "N";

            if (fieldType.charAt(0) == 'T')
                keyValue = keyExpression;

            if (fieldType.charAt(0) == 'N') {
                if (keyExpression.contains("##ENTID##")) {
                    XoneDataObject company = getOwnerApp().getCompany();
                    String keyValueAux = company != null ? company.getIdValue(false) : "NULL";
                    keyExpression = StringUtils.replace(keyExpression, "##ENTID##", keyValueAux);
                }
                if (keyExpression.contains("##CURRID##")) {
                    XoneDataObject currency = (XoneDataObject) getOwnerApp().getCurrency();
                    String keyValueAux = currency != null ? currency.getIdValue(false) : "NULL";
                    keyExpression = StringUtils.replace(keyExpression, "##CURRID##", keyValueAux);
                }

                if (!keyExpression.equals("NULL")) {
                    if (fieldType.length() == 1)
                        keyValue = ValueConverter.toLongBoxed(keyExpression);
                    else
                        keyValue = ValueConverter.toDouble(keyExpression);
                }
            }
        }

        XoneDataObject ownerObject = null;
        boolean clearOldCollectionObject = false;
        boolean browseStarted = false;

        // ##FIRST## uses the first loaded object, else the current item, starting a browse when
        // there is none; that browse is ended once the value has been read.
        if (keyExpression.equals("##FIRST##")) {
            if (coll.getCount() > 0) {
                ownerObject = coll.get(0);
            } else {
                ownerObject = coll.getCurrentItem();

                if (ownerObject == null) {
                    coll.StartBrowse();
                    ownerObject = coll.getCurrentItem();
                    browseStarted = true;
                }
            }
        } else {
            ownerObject = coll.get(keyField, keyValue);
            clearOldCollectionObject = !(relief);
        }

        Object targetValue = null;

        if (ownerObject != null) {
            targetValue = ownerObject.get(valueField);
        }

        if (browseStarted) {
            coll.EndBrowse();
        }

        // The field is written even when nothing matched, which sets it to null.
        put(targetField, targetValue);

        if (clearOldCollectionObject) {
            coll.Clear();
        }

        return true;
    }

    public boolean executeAction2(XmlNode node, Object[] wrap) {
        return executeActions(node, "action", null, wrap);
    }

    public final String parseFunctionCall(String code, ArrayList values) {
        // Parses a call such as Proc(1,'a,b') into the node name Proc and the arguments 1 and a,b,
        // then parses each argument with the type of the matching param child of that node, T when
        // arguments outnumber params. Returns null for text between the name and the parenthesis,
        // for other characters after a closing quote than blanks, comma or ')', or when the node
        // does not exist.
        String procedureName = "";
        // States: reading the name, blanks after the name, reading a parameter, after a closed quoted string
        final int NP_FUNCTIONNAME = 0, NP_AFTERFUNCTIONNAME = 1,
                NP_PARAMVALUE = 2, NP_AFTERSTRING = 3;
        int state = NP_FUNCTIONNAME;
        boolean bStringInside = false;
        String funcPart = "";

        // Proceder a validar el llamado
        ArrayList aParams = new ArrayList();
        code = code.trim();
        int nLen = code.length();
        for (int n = 0; n < nLen; n++) {
            char c = code.charAt(n);
            switch (state) {
                case NP_FUNCTIONNAME:
                    if (c == 0x20 || c == 0x9) {
                        state = NP_AFTERFUNCTIONNAME;
                    } else if (c == '(') {
                        state = NP_PARAMVALUE;
                    } else {
                        procedureName += c;
                    }
                    break;
                case NP_AFTERFUNCTIONNAME:
                    if (c == 0x20 || c == 0x9) {
                        continue;
                    } else if (c == '(') {
                        state = NP_PARAMVALUE;
                    } else {
                        return null;
                    }
                    break;
                // Inside quotes, commas and parentheses are kept; two quotes in a row inside a
                // string are consumed together.
                case NP_PARAMVALUE:
                    // Quotes themselves are not kept in the parameter value
                    if (c == '\'') {
                        if (bStringInside) {
                            if (n < nLen && code.charAt(n + 1) == '\'') {
                                n++;
                            } else {
                                bStringInside = false;
                                state = NP_AFTERSTRING;
                            }
                        } else
                            bStringInside = true;
                    } else if (c == ')' && !bStringInside) {
                        aParams.add(funcPart);
                        funcPart = "";
                    } else if (c == ',' && !bStringInside) {
                        aParams.add(funcPart);
                        funcPart = "";
                    } else {
                        funcPart += c;
                    }
                    break;
                case NP_AFTERSTRING:
                    if (c == 0x20 || c == 0x9) {
                        continue;
                    } else if (c == ',') {
                        aParams.add(funcPart);
                    } else if (c == ')') {
                        if (!StringUtils.isEmpty(funcPart))
                            aParams.add(funcPart);
                    } else {
                        return null;
                    }
                    funcPart = "";
                    state = NP_PARAMVALUE;
                    break;
            }
        }

        // A trailing part without a closing parenthesis is still kept as the last argument.
        if (!StringUtils.isEmpty(funcPart)) {
            aParams.add(funcPart);
        }

        procedureName = procedureName.trim();

        XmlNode node = GetNode(procedureName);

        if (node == null) return (null);

        XmlNodeList paramsData = node.getChildNodesByName("param");

        for (int n = 0; n < aParams.size(); n++) {
            values.add(parseValue((String) aParams.get(n), n < paramsData.count() ? paramsData.get(n).getAttribute("type") : "T"));
        }

        return (procedureName);
    }

    public Object getItemAt(int index) {
        // Positional access to the script variables, used by Variables(n).
        return variables.valueAt(index);
    }

    public final boolean showMessage(XmlNode node) {
        // msgbox action: caption defaults to the application name and options is converted to a
        // number; the result is whatever the application's hasAccess returns for them.
        String msg = XmlUtils.getAttribute(node, "message");

        String title = XmlUtils.getAttribute(node, "caption");

        if (StringUtils.isEmpty(title))
            title = getOwnerApp().getApplicationName();

        String typesAttr = XmlUtils.getAttribute(node, "options");

        long types = 0;

        if (!StringUtils.isEmpty(typesAttr)) {
            types = ValueConverter.toInt(typesAttr);
        }

        return getOwnerApp().hasAccess(msg, title, types);
    }

    public boolean acceptsItem(XoneDataCollection collection) {
        return true;
    }

    public final boolean deleteMatching(XmlNode node) {
        // Deletes the object of the named contents that matches all typed key children. Keys
        // without a type in the contents are skipped, and no filter or no match succeeds without
        // deleting.
        if (node == null)
            return true;

        String sCollName = XmlUtils.getAttribute(node, "contents");

        if (StringUtils.isEmpty(sCollName))
            return true;

        XoneDataCollection coll = Contents(sCollName);

        if (coll == null)
            return true;

        XmlNodeList paramsData = node.getChildNodesByName("key");

        String sFilter = "";

        for (int n = 0; n < paramsData.count(); n++) {
            XmlNode pNode = paramsData.get(n);

            String sKeyName = XmlUtils.getAttribute(pNode, "name");
            String sKeyType = coll.FieldPropertyValue(sKeyName, "type");

            if (StringUtils.isEmpty(sKeyType))
                continue;

            String sKeyValue = XmlUtils.getAttribute(pNode, "value");

            // Quotes written in the attribute are masked, the macros expanded, every quote
            // produced by the expansion removed and the masks turned back into quotes; the value
            // is then parsed with the key type and formatted as a literal.
            sKeyValue = StringUtils.replace(sKeyValue, "'", "[%COMMENT]");
            sKeyValue = PrepareSqlString(sKeyValue);
            sKeyValue = StringUtils.replace(sKeyValue, "'", "");
            sKeyValue = StringUtils.replace(sKeyValue, "[%COMMENT]", "'");

            Object oKeyValue = parseValue(sKeyValue, sKeyType);
            sKeyValue = formatFieldValue(oKeyValue);

            if (!StringUtils.isEmpty(sFilter))
                sFilter += " AND ";

            sFilter += sKeyName + " = " + sKeyValue;
        }

        XoneDataObject objTarget = null;

        if (!StringUtils.isEmpty(sFilter)) {
            objTarget = coll.findObject(sFilter);
        }

        if (objTarget == null)
            return true;

        return coll.DeleteItem(objTarget.GetObjectIdString());
    }

    public XoneDataObject resolveScopeObject(XmlNode node, RuleContext context) {
        // fixed-scope true makes an unknown scope resolve to null, which makes validateRules skip
        // the rule.
        boolean preserveScope = StringUtils.parseBoolean(XmlUtils.getAttribute(node, "fixed-scope"), false);
        String scope = XmlUtils.getAttribute(node, "scope");

        return resolveScope(scope, context, preserveScope);
    }

    public final XoneDataObject resolveScope(String scope, RuleContext context, boolean preserveScope) {
        if (!StringUtils.isEmpty(scope)) {
            if (scope.equalsIgnoreCase("current-enterprise")) {
                return getOwnerApp().getCompany();
            } else {
                if (scope.equalsIgnoreCase("current-user")) {
                    return getOwnerApp().getUser();
                }
            }

            if (preserveScope)
                return null;
        }

        return this;
    }

    public final XoneDataObject resolveContextObject(String scope, XoneDataObject objContents, XoneDataObject objComponent, RuleContext context) {
        XoneDataObject target = null;

        // contents and component return the given objects, object returns this, and other names
        // resolve like a fixed scope, so unknown ones give null.
        if (scope.equalsIgnoreCase("contents")) {
            target = objContents;
        } else if (scope.equalsIgnoreCase("component")) {
            target = objComponent;
        } else if (scope.equalsIgnoreCase("object")) {
            target = this;
        } else {
            target = resolveScope(scope, context, true);
        }

        return target;
    }

    /**
     * Expands macros in stages and returns as soon as no ## remains: ##FLD_ field values, the
     * collection's SQL placeholders, ##ID##, ##CLIENTIDCOLL##, ##MULTIKEY##, ##OWN_ owner fields,
     * the quote conversion and finally ##ISNULL(...)##. For example WHERE ID=##ID## with numeric
     * id 42 becomes WHERE ID=42 after the ##ID## stage.
     */
    public String expandPlaceholders(String expression, Boolean processFields) {
        String result = expression;

        if (StringUtils.isEmpty(result))
            return result;

        int p = result.indexOf("##");

        if (-1 == p)
            return result;

        if (result.contains("##FLD_")) {
            // processFields true removes the quotes around each substituted field value.
            result = replaceFieldValueMacros(result, "##FLD_", processFields);

            p = result.indexOf("##");

            if (-1 == p)
                return result;
        }

        result = collection.expandSqlPlaceholders(result, false, false);

        p = result.indexOf("##");

        if (-1 == p)
            return result;

        if (result.trim().contentEquals("")) {
            return result;
        }

        // Original double quotes are parked as ##QUOTES##, so the later swap only turns double
        // quotes produced by macros into single quotes.
        result = StringUtils.replace(result, "\"", "##QUOTES##");

        result = StringUtils.replace(result, "##ID##", getIdValue(true));

        p = result.indexOf("##");

        if (-1 == p)
            return result;

        // getIdString is the numeric id in decimal, so =##CLIENTIDCOLL## becomes =5 for numeric id
        // 5.
        if (result.contains("##CLIENTIDCOLL##")) {
            String sClIds = getIdString();

            if (StringUtils.isEmpty(sClIds)) {
                result = StringUtils.replace(result, "=##CLIENTIDCOLL##", " IS NOT NULL ");
            } else {
                if (!sClIds.contains(","))
                    sClIds = "=" + sClIds;
                else
                    sClIds = " IN (" + sClIds + ")";

                result = StringUtils.replace(result, "=##CLIENTIDCOLL##", sClIds);
            }

            p = result.indexOf("##");

            if (-1 == p)
                return result;
        }

        // ##MULTIKEY## is the AND-joined key condition.
        if (result.contains("##MULTIKEY##")) {
            result = StringUtils.replace(result, "##MULTIKEY##", buildKeyCondition(true));
        }

        p = result.indexOf("##");

        if (-1 == p)
            return result;

        // ##OWN_ macros read the owner object's fields and are left untouched when the collection
        // has no owner.
        if (result.contains("##OWN_")) {
            XoneDataObject ownerObject = collection.getOwnerObject();

            if (null != ownerObject) {
                result = ownerObject.replaceFieldMacros(result, "##OWN_");

                p = result.indexOf("##");

                if (-1 == p)
                    return result;
            }
        }

        // Double quotes become single quotes; the ones protected earlier come back as double quotes
        result = StringUtils.replace(result.replace('\"', '\''), "##QUOTES##", "\"");

        p = result.indexOf("##");

        if (-1 == p)
            return result;

        // Rewrites each ##ISNULL(field)## in turn; the loop ends when no complete macro is left.
        do {
            String functionName = "##ISNULL(";
            int pos = result.indexOf(functionName);

            if (-1 == pos)
                return result;

            int lastPos = result.indexOf(")##", pos + functionName.length());

            if (-1 == lastPos)
                return result;

            String fieldName = result.substring(pos + functionName.length(), lastPos);
            Object value = get(fieldName);

            String className = value.getClass().getName();

            String newValue = "";

            if (className.equalsIgnoreCase("string")) {
                String sFldValue = value.toString();

                if (StringUtils.isEmpty(sFldValue)) {
                    newValue = "(" + fieldName + "='' OR {0} IS NULL)";
                } else {
                    newValue = fieldName + "=" + sFldValue;
                }
            } else if (className.equalsIgnoreCase("integer") || className.equalsIgnoreCase("long")) {
                double fldValue = ValueConverter.toDouble(value);

                if (Math.abs(fldValue) < 0.0000010) {
                    return result;
                }

                formatFieldValue(get(fieldName));
                return result;
            } else {
                newValue = fieldName + "=" + formatFieldValue(value);
            }

            String remainder = result.substring(lastPos + 3, result.length());
            result = result.substring(0, pos) + newValue + remainder;

        } while (true);
    }

    public final boolean hasParameter(ChainProcessor processor, String name) {
        // True when any token of the processor's chain has name as its list name; a missing
        // processor, chain or item list gives false.
        if (processor == null) return false;


        ItemChain chain = processor.getChain();


        if (chain == null) return false;


        Vector items = chain.getItems();


        if (items == null) return false;


        for (ValueToken item : (Vector<ValueToken>) items) {
            String parameterId = item.getListName();


            if (TextUtils.isEmpty(parameterId)) continue;


            if (parameterId.equals(name)) return true;
        }


        return false;
    }

    public final boolean restoreMappedValues(String view, XoneDataObject source) {
        // Copies linkedfield of source into each prop linked to view, skipping bit props; with a
        // null source the linked fields are cleared. A source lacking a linked field throws -2444.
        XmlNodeList items = collection.GetNodeList("prop", "linkedto", view);

        Object oValue;

        for (int n = 0; n < items.count(); n++) {
            XmlNode p = items.get(n);

            String s = XmlUtils.getAttribute(p, "bit");

            if (!StringUtils.isEmpty(s))
                continue;

            String name = XmlUtils.getAttribute(p, "name");
            s = XmlUtils.getAttribute(p, "linkedfield");

            if (source != null) {
                if (!source.FieldExists(s)) {
                    String msg = contentSource.readText("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_03", "{0} failed. Cannot find linked field '{1}' to restore field '{2}' in object {3}");
                    msg = msg.replace("{0}", "CXoneDataObject::DoRestoreMapValues").replace("{1}", s).replace("{2}", name).replace("{3}", source.getName());

                    throw new CodedException(-2444, msg);
                }

                oValue = source.get(s);
            } else {
                oValue = null;
            }

            put(name, oValue);
        }

        return true;
    }

    public final Object getValueIfMatch(String fieldName, Object... randomArgs) {
        int matchCount = 0;

        // Without criteria the stored value is returned converted for scripts. A JavaScript object
        // as criteria is compared key by key, ignoring case, with the field's properties, so
        // {type:'N'} matches fields of type N; every key must match. Any other criteria, or a
        // failed comparison, yields null.
        if (randomArgs == null || randomArgs.length == 0) {
            return JsConversions.toScriptable(values.get(fieldName));
        }

        Object criteria = randomArgs[0];

        if (criteria instanceof NativeObject) {
            try {
                JSONObject obj = ScriptUtils.toJsonObject(criteria);

                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    String value = obj.getString(key);
                    String expected = FieldPropertyValue(fieldName, key);

                    if (value.equalsIgnoreCase(expected)) matchCount++;

                }

                if (matchCount == obj.length()) return JsConversions.toScriptable(values.get(fieldName));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    public final void applyFields(Set fields) {
        notifyChanged(fields);
    }

    public boolean setFieldFromSource(XmlNode node) {
        // setfldval action: copies sourcefld of the owner object into targetfld of this object;
        // missing attributes or no owner succeed without change.
        String srcField = XmlUtils.getAttribute(node, "sourcefld");
        if (StringUtils.isEmpty(srcField)) return true;

        String cpyField = XmlUtils.getAttribute(node, "targetfld");
        if (StringUtils.isEmpty(cpyField)) return true;

        String defaultValue = XmlUtils.getAttribute(node, "default");

        Object loValue;

        XoneDataObject ownerObj = collection.getOwnerObject();

        if (ownerObj == null)
            return true;

        loValue = ownerObj.get(srcField);

        // A null source value falls back to default, read by the source field's type in this
        // object's collection: text as it is, numbers after ##ENTID##, ##CURRID## and ##ID## are
        // replaced, NULL as null. ##EMPTY## keeps null, and an untyped field throws -8100.
        if (loValue == null) {
            String srcType = FieldPropertyValue(srcField, "type");

            if (StringUtils.isEmpty(srcType)) {
                String msg = contentSource.readText("SYS_MSG_OBJ_SETFLDVALFAIL", "{0} failed. Field '{1}' has no defined type. Possible undefined property.");
                msg = msg.replace("{0}", "CXoneDataObject::DoSetFldVal").replace("{1}", srcField);

                throw new CodedException(-8100, msg);
            }

            if (!defaultValue.equals("##EMPTY##")) {
                if (srcType.charAt(0) == 'T')
                    loValue = defaultValue;

                if (srcType.charAt(0) == 'N') {

                    if (defaultValue.contains("##ENTID##")) {
                        XoneDataObject company = getOwnerApp().getCompany();
                        String sKeyValue = company != null ? company.getIdValue(false) : "NULL";
                        defaultValue = StringUtils.replace(defaultValue, "##ENTID##", sKeyValue);
                    }
                    if (defaultValue.contains("##CURRID##")) {
                        XoneDataObject currency = (XoneDataObject) getOwnerApp().getCurrency();
                        String sKeyValue = currency != null ? currency.getIdValue(false) : "NULL";
                        defaultValue = StringUtils.replace(defaultValue, "##CURRID##", sKeyValue);
                    }

                    if (defaultValue.contains("##ID##")) {
                        String sKeyValue = this.getIdValue(false);
                        defaultValue = StringUtils.replace(defaultValue, "##ID##", sKeyValue);
                    }

                    if (defaultValue.equals("NULL")) {
                        loValue = null;
                    } else {
                        if (srcType.length() == 1)
                            loValue = ValueConverter.toLongBoxed(defaultValue);
                        else
                            loValue = ValueConverter.toDouble(defaultValue);
                    }
                }
            }
        }

        put(cpyField, loValue);

        return true;
    }

    public final String replaceValueTokens(String text, Object baseField) {
        String filter = text;
        // Replaces, in this order, ##FLD_ field values, ##NONULL_ flags, ##OWN_ macros and
        // ##VAL##.
        boolean containFieldsBit = filter.contains("##FLD_");

        if (containFieldsBit)
            filter = replaceFieldMacros(filter, "##FLD_");

        int pos = 0;
        // ##NONULL_QTY## becomes 1 when QTY is nonzero and 0 otherwise, so QTY 3 gives 1.
        while (true) {
            pos = filter.indexOf("##NONULL_");

            if (-1 == pos)
                break;

            int nEndPos = filter.indexOf("##", pos + 1);

            if (-1 == nEndPos)
                break;

            String sParam = filter.substring(pos, nEndPos + 2);
            String sFldName = filter.substring(pos + "##NONULL_".length(), nEndPos);

            Object oBase = null;

            oBase = GetPropertyValue(sFldName);

            oBase = ValueConverter.toLong(oBase);

            String sValue = 0 == (long) oBase ? "0" : "1";

            filter = StringUtils.replace(filter, sParam, sValue);
        }

        String ownerMacro = "##OWN_";

        XoneDataObject ownerObject = collection.getOwnerObject();

        if (null != ownerObject) {
            boolean containsOwn = filter.contains(ownerMacro);

            if (containsOwn) {
                filter = replaceFieldMacros(filter, ownerMacro);
            }
        }

        // ##VAL## takes the formatted baseField with its surrounding quotes removed, so text can
        // sit inside a larger literal.
        Object oBase = baseField;

        String sValue = formatFieldValue(oBase);

        if (sValue.startsWith("'")) {
            sValue = sValue.substring(1, sValue.length() - 1);
        }
        filter = StringUtils.replace(filter, "##VAL##", sValue);

        return filter;
    }

    public final String replaceTokens(String text, String value) {
        String data = text;

        // [%VALUE] is the given value, or empty text for null.
        data = StringUtils.replace(data, "[%VALUE]", value == null ? "" : value);

        // [%EAN-13-DC] is the check digit of the first twelve characters of the text at this
        // point.
        if (data.contains("[%EAN-13-DC]")) {
            String digitCheck = computeCheckDigit(data.substring(0, 12));
            data = StringUtils.replace(data, "[%EAN-13-DC]", digitCheck);
        }

        Calendar now = Calendar.getInstance();

        // Date tokens use today's date: [%TEXT-DATE] as ddMMyyyy digits, [%DAY] and [%MONTH] as
        // two digits and [%YEAR] as four.
        if (data.contains("[%TEXT-DATE]")) {
            String dateStr = String.format("%02d%02d%04d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
            data = StringUtils.replace(data, "[%TEXT-DATE]", dateStr);
        }

        if (data.contains("[%DAY]")) {
            data = StringUtils.replace(data, "[%DAY]", String.format("%02d", now.get(Calendar.DAY_OF_MONTH)));
        }

        if (data.contains("[%MONTH]")) {
            data = StringUtils.replace(data, "[%MONTH]", String.format("%02d", now.get(Calendar.MONTH) + 1));
        }

        if (data.contains("[%YEAR]")) {
            data = StringUtils.replace(data, "[%YEAR]", String.format("%04d", now.get(Calendar.YEAR)));
        }

        // [%RANDOM] joins two random ints, each padded to at least five digits; negative values
        // keep their sign.
        if (data.contains("[%RANDOM]")) {
            Random random = new Random();
            String rn = String.format("%05d%05d", random.nextInt(), random.nextInt());

            data = StringUtils.replace(data, "[%RANDOM]", rn);
        }

        return data;
    }

    public Object filterValue(String name, String baseTable, Object inputValue) {
        // Called by putItem for the updates attribute; the value is passed through unchanged.
        return inputValue;
    }

    public final void loadFromJson2(XoneDataObject newObject, JSONObject contents) throws JSONException {
        try {
            // Same loading rules as loadFromJsonArray, applied to an existing object: arrays fill
            // contents of the same name and other keys go through put. Checked errors are rethrown
            // unchanged.
            Iterator<String> keys = contents.keys();

            while (keys.hasNext()) {
                String propertyName = keys.next();

                Object value = contents.get(propertyName);

                if (value instanceof JSONArray) {
                    XoneDataCollection coll = newObject.Contents(propertyName);

                    if (coll == null)
                        throw new Exception("loadFromJson(): Content collection " + propertyName + " not found");

                    loadFromJsonArray(coll, (JSONArray) value);
                } else {
                    newObject.put(propertyName, value);
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final boolean setValue2(XmlNode node) {
        // setval action: parses the value attribute with the field's type, or the node's type when
        // the field has none, and stores it. An empty value does nothing; a missing or undeclared
        // field throws CodedError -1991.
        String fieldName = XmlUtils.getAttribute(node, "field");

        String valueEx = XmlUtils.getAttribute(node, "value");

        if (StringUtils.isEmpty(valueEx))
            return true;

        if (TextUtils.isEmpty(fieldName)) {
            String msg = contentSource.readText("SYS_MSG_OBJ_SETVALFAIL", "CXoneDataObject::DoSetVal failed. Field attribute is missing.");
            throw new CodedError(-1991, msg);
        }

        if (!(FieldExists(fieldName))) {
            String msg = contentSource.readText("SYS_MSG_OBJ_SETVALFAIL", "{0} failed. Field '{1}' is not declared in collection '{2}.");
            msg = msg.replace("{0}", "CXoneDataObject::DoSetVal").replace("{1}", fieldName).replace("{2}", this.collection.getName());

            throw new CodedError(-1991, msg);
        }

        String fieldType = FieldPropertyValue(fieldName, "type");

        if (StringUtils.isEmpty(fieldType))
            fieldType = XmlUtils.getAttribute(node, "type");

        Object finalValue = parseValue(valueEx, fieldType);
        put(fieldName, finalValue);

        return true;
    }

    public final void applySetLater(String fieldName) {
        // Only objects linked to a view model report changes. The related fields are computed now,
        // and the notification is posted from a background task.
        if (eventHub == null) return;
        Set fields = getRelatedFields(fieldName);
        XoneDataObject object = this;

        TaskExecutors.submitRunnable(() -> object.applyFields(fields));
    }

    public final boolean restoreLinkedValues(XoneDataCollection source, String reference, DbResultSet recordset) {
        // Reads each linked prop's linkedfield from the recordset. A read error marks source ready
        // and falls back to restoreMappedFields for the reference. The recordset is closed on
        // every exit.
        try {
            XmlNodeList items = collection.GetNodeList("prop", "linkedto", reference);

            Object oValue;

            for (int n = 0; n < items.count(); n++) {
                XmlNode p = items.get(n);

                String s = XmlUtils.getAttribute(p, "bit");

                if (!StringUtils.isEmpty(s))
                    continue;

                String name = XmlUtils.getAttribute(p, "name");
                s = XmlUtils.getAttribute(p, "linkedfield");

                if (recordset != null) {
                    try {
                        oValue = recordset.getObject(s, collection.getFieldTypeSize(collection.PropType(s)));
                    } catch (Exception e) {
                        e.printStackTrace();

                        source.setReady(true);

                        closeRecordset(recordset);

                        return restoreMappedFields(reference);
                    }
                } else {
                    oValue = null;
                }

                put(name, oValue);
            }

            return true;
        } finally {
            closeRecordset(recordset);
        }
    }


    public boolean updateItems(XmlNode node) {
        // updateacc action: updates or creates item rows in a target collection and saves each
        // one. acc ##SELF## targets the collection named coll; otherwise acc names contents of the
        // object mapped through idfield into coll. A missing target succeeds.
        String idField = XmlUtils.getAttribute(node, "idfield");
        String collectionName = XmlUtils.getAttribute(node, "coll");
        XoneDataCollection targetCollection = null;
        if (!XmlUtils.getAttribute(node, "acc").equals("##SELF##")) {
            XoneDataObject mappedObject = this.findMappedObject(idField, collectionName);
            if (mappedObject == null) {
                return true;
            }

            targetCollection = mappedObject.Contents(XmlUtils.getAttribute(node, "acc"));
            if (targetCollection == null) {
                return true;
            }
        } else {
            targetCollection = this.getOwnerApp().GetCollection(collectionName);
            if (targetCollection == null) {
                return true;
            }
        }

        XmlNodeList items = node.getChildNodesByName("item");

        for(int itemIndex = 0; itemIndex < items.count(); ++itemIndex) {
            XmlNode itemNode = items.get(itemIndex);
            XmlNodeList keys = itemNode.getChildNodesByName("key");
            String filter = "";

            for(int keyIndex = 0; keyIndex < keys.count(); ++keyIndex) {
                XmlNode keyNode = keys.get(keyIndex);
                String keyName = XmlUtils.getAttribute(keyNode, "name");
                String keyValue = XmlUtils.getAttribute(keyNode, "value");
                // ##EVAL## computes the value from the key node's formula. Keys whose field has no
                // type in the target are skipped, and place picks the object whose macros expand
                // the value.
                if (keyValue.equals("##EVAL##")) {
                    keyValue = this.evaluateFormula(keyNode);
                }

                String keyPlace = XmlUtils.getAttribute(keyNode, "place");
                String keyPropertyValue = targetCollection.FieldPropertyValue(keyName, "type");
                if (!StringUtils.isEmpty(keyPropertyValue)) {
                    XoneDataObject placeObject = this.resolveContextObject(keyPlace, this, null, null);
                    keyValue = placeObject.PrepareSqlString(keyValue);
                    if (!StringUtils.isEmpty(filter)) {
                        filter = filter + " AND ";
                    }

                    filter = filter + keyName + " = " + keyValue;
                }
            }

            // Unmatched items are created and added to the target.
            XoneDataObject itemObject = targetCollection.findObject(filter);
            if (itemObject == null) {
                itemObject = targetCollection.CreateObject();
                targetCollection.AddItem(itemObject);
            }

            if (itemObject != null) {
                XmlNodeList fields = itemNode.getChildNodesByName("field");
                for(int fieldIndex = 0; fieldIndex < fields.count(); ++fieldIndex) {
                    XmlNode fieldNode = fields.get(fieldIndex);
                    String fieldName = XmlUtils.getAttribute(fieldNode, "name");
                    String fieldValue = XmlUtils.getAttribute(fieldNode, "value");
                    if (fieldValue.equals("##EVAL##")) {
                        fieldValue = this.evaluateFormula(fieldNode);
                    }

                    String fieldPlace = XmlUtils.getAttribute(fieldNode, "place");
                    String fieldType = itemObject.FieldPropertyValue(fieldName, "type");
                    Object fallbackValue = null;
                    // Fields without a type in the item are set to null; strip removes single
                    // quotes from the expanded value.
                    if (!StringUtils.isEmpty(fieldType)) {
                        XoneDataObject dataObject =
                            this.resolveContextObject(fieldPlace, this, null, null);
                        String sqlValue = dataObject.PrepareSqlString(fieldValue);
                        if (StringUtils.toBoolean(
                            XmlUtils.getAttribute(fieldNode, "strip"), false)) {
                            sqlValue = StringUtils.stripChars(sqlValue, "'");
                        }

                        fallbackValue = dataObject.parseValue(sqlValue, fieldType);
                    }

                    itemObject.SetPropertyValue(fieldName, fallbackValue);
                }

                // saldo names a field method that runs after the fields are set.
                String balanceFormula = XmlUtils.getAttribute(itemNode, "saldo");
                if (!StringUtils.isEmpty(balanceFormula)) {
                    itemObject.getMethodProperty(balanceFormula);
                }

                itemObject.Save();
            }
        }

        return true;
    }

    /**
     * Replaces the dot in a code with zeros up to the code length configured in the company (8 by default).
     */
    public final String padCode(String code) {
        // For a company, the first positive length among MAP_N5 down to MAP_N1 is used. Zeros fill
        // the gap at the first dot: 12.34 with length 8 becomes 12000034; text without a dot is
        // only trimmed.
        String result = code.trim();
        XoneDataObject company = this.getOwnerApp().getCompany();
        int length = 8;
        if (company != null) {
            for(int idx = 5; idx > 0; --idx) {
                Object lengthValue = company.GetPropertyValue("MAP_N" + idx);
                int candidate = lengthValue == null ? 0 : ValueConverter.toInt(lengthValue);
                if (candidate > 0) {
                    length = candidate;
                    break;
                }
            }
        }

        int y = result.length();
        int x = result.indexOf(46);
        if (x != -1) {
            String prefix = result.substring(0, x);
            String suffix = result.substring(x + 1, y);
            int missing = length - (prefix.length() + suffix.length());

            for(int i = 0; i < missing; ++i) {
                prefix = prefix + "0";
            }

            result = prefix + suffix;
        }

        return result;
    }

    public final RuleResult applyValidationFailure(String field, Object value, XmlNode validation, RuleResult result) {
        // Builds the message for an invalid result from the rule's text, msg or errormsg, or a
        // default naming the field, and fills ##CRLF##, ##CORRECT## and ##VAL##.
        if (!result.isValid()) {
            boolean fail = StringUtils.toBoolean(XmlUtils.getAttribute(validation, "raise"), true);
            String messageCrLf = this.getRuleMessage(validation);
            if (StringUtils.isEmpty(messageCrLf)) {
                messageCrLf = contentSource.readText("SYS_MSG_OBJ_RULEFAIL", "Validation rule for field '{0}' failed.").replace("{0}", field);
            }

            if (messageCrLf.contains("##CRLF##")) {
                messageCrLf = StringUtils.replaceAll(messageCrLf, "##CRLF##", "\r\n");
            }

            if (messageCrLf.contains("##CORRECT##")) {
                messageCrLf = StringUtils.replaceAll(messageCrLf, "##CORRECT##", this.formatFieldValue(result.getCorrectedValue()));
            }

            if (messageCrLf.contains("##VAL##")) {
                messageCrLf = StringUtils.replaceAll(messageCrLf, "##VAL##", this.formatFieldValue(value));
            }

            String caption = XmlUtils.getAttribute(validation, "caption");
            if (StringUtils.isEmpty(caption)) {
                caption = contentSource.readText("SYS_MSG_OBJ_INCORRECTVALUE", "Incorrect value.");
            }

            // With no fail attribute or fail, and raise left true, the failure throws CodedError
            // -7500. setval writes the expanded msg into dstfield and turns the result valid.
            // Other combinations return the invalid result.
            String failAction = XmlUtils.getAttribute(validation, "fail");
            if ((StringUtils.isEmpty(failAction) || failAction.equals("fail")) && fail) {
                throw new CodedError(-7500, messageCrLf);
            }

            if (failAction.equals("setval")) {
                String dstField = XmlUtils.getAttribute(validation, "dstfield");
                String message = this.PrepareSqlString(XmlUtils.getAttribute(validation, "msg"));
                if (message.contains("##")) {
                    message = this.collection.evaluateMacros(message);
                }

                this.SetPropertyValue(dstField, message);
                result.setValid(true);
            }
        }

        return result;
    }

    public void notifyChanged(Set fields) {
        // eventHub must be set; applySetLater checks it before scheduling this call.
        this.eventHub.getChangeEvents().post(new ViewModelState(this, fields));
    }

    public final String formatGuid(String guid) {
        // Converts a stored code to display form: a 22-character code with # as its ninth and
        // twelfth characters becomes 4-4-2-10 groups joined by dashes, and a plain 20-character
        // code is split the same way. Other text is returned unchanged; text shorter than 12
        // characters cannot be passed.
        String formatted = guid;
        if (guid.substring(8, 9).equals("#") && guid.substring(11, 12).equals("#")) {
            formatted = guid.substring(0, 4) + "-" + guid.substring(4, 8) + "-" + guid.substring(9, 11) + "-" + guid.substring(12, 22);
        } else if (guid.length() == 20 && !guid.contains("#") && !guid.contains("-")) {
            formatted = guid.substring(0, 4) + "-" + guid.substring(4, 8) + "-" + guid.substring(8, 10) + "-" + guid.substring(10, 20);
        }

        return formatted;
    }

    public final Object processValue(String key, Object propertyValue) {
        Object result = propertyValue;
        // A null field that was changed but not developed yet gets its xlat developed once;
        // childNames records it, so later reads skip this.
        if (propertyValue == null &&
            this.changedFields.contains(key) &&
            !this.childNames.contains(key))
        {
            boolean ok = this.developXlatProperties(key, true);
            if (!ok) {
                String msg = contentSource.readText("SYS_MSG_OBJ_PROCESSVALFAIL", "CXoneDataObject::ProcessValue failed. Cannot develop xlat property '{0}'").replace("{0}", key);
                throw new CodedException(-19991, msg);
            }

            this.childNames.addElement(key);
        }

        // Null values read as the type default.
        if (result == null) {
            result = this.getDefaultValue(key);
        } else {
            String typeLocal = null;
            if (propertyValue instanceof String) {
                String resultAsString = propertyValue.toString();
                result = resultAsString;
                typeLocal = this.FieldPropertyValue(key, "type");
                if (StringUtils.isEmpty(typeLocal)) {
                    typeLocal = "T";
                }

                // TW text holds a numeric id that is resolved to application text.
                if (typeLocal.equals("TW")) {
                    int id = ValueConverter.toInt(propertyValue);
                    result = this.getOwnerApp().getTextById(id);
                } else if (typeLocal.equals("X")) {
                    // X fields are stored Base64-encoded and are decoded back to text unless
                    // encode is none or a hash type is set, since a hash cannot be reversed.
                    if (!StringUtils.isEmpty(resultAsString)) {
                        String encode = this.FieldPropertyValue(key, "encode");
                        boolean encoded = !TextUtils.equals(encode, "none");
                        if (encoded) {
                            byte[] binaryValue = Base64Codec.toBytes(resultAsString);
                            String hashType = this.FieldPropertyValue(key, "hash-type");
                            if (StringUtils.isEmpty(hashType)) {
                                result = StringUtils.bytesToString(binaryValue);
                            }
                        }
                    }
                } else {
                    String protect = this.FieldPropertyValue(key, "protect");
                    if (!StringUtils.isEmpty(protect) && !protect.equals("0") && !protect.equals("false")) {
                        resultAsString = this.unsupportedOperation(resultAsString, protect);
                        result = resultAsString;
                    }

                    int len = resultAsString.length();
                    String formatted;
                    // Eight-character TD text in yyyymmdd order is shown as dd/mm/yyyy;
                    // 22-character TC codes get the dashed form, as in formatGuid.
                    if (len == 8) {
                        if (typeLocal.equals("TD")) {
                            int year = Integer.parseInt(resultAsString.substring(0, 4));
                            int month = Integer.parseInt(resultAsString.substring(4, 6));
                            int day = Integer.parseInt(resultAsString.substring(6, 8));
                            formatted = String.format("%02d/%02d/%04d", day, month, year);
                            result = formatted;
                        }
                    } else if (len == 22 && typeLocal.equals("TC") && resultAsString.substring(8, 9).equals("#") && resultAsString.substring(11, 12).equals("#")) {
                        formatted = resultAsString.substring(0, 4) + "-" + resultAsString.substring(4, 8) + "-" + resultAsString.substring(9, 11) + "-" + resultAsString.substring(12, 22);
                        result = formatted;
                    }
                }
            }

            // Floating values of N and NC fields are returned as int, dropping the decimals.
            if (propertyValue instanceof Double || propertyValue instanceof Float) {
                Double num = ValueConverter.toDouble(propertyValue);
                if (StringUtils.isEmpty(typeLocal)) {
                    typeLocal = this.FieldPropertyValue(key, "type");
                }

                if ("N".equals(typeLocal) || "NC".equals(typeLocal)) {
                    return num.intValue();
                }
            }

            // MAP_MULTIPLE and MAP_REFINE are removed once read, so each value is returned a
            // single time.
            if (key.equals("MAP_MULTIPLE") || key.equals("MAP_REFINE")) {
                this.values.remove(key);
            }
        }

        return result;
    }

    public final RuleResult validateField(String field, Object value, XmlNode validation, RuleResult result, boolean defaultOk) {
        // defaultOk is a failure flag: without a prepared result, true makes an invalid result.
        // The rule's fail handling is then applied.
        if (result == null) {
            result = new RuleResult();
            result.setValid(!defaultOk);
        }

        return this.applyValidationFailure(field, value, validation, result);
    }

    @ScriptAllowed
    public void bind(Object... arguments) {
        this.bind(false, arguments);
    }

    @Override
    public void bindJava(boolean first, Object... attributes) {
        // Registers a Java handler as (control, event, handler) or (control, event, parameter,
        // handler). The event name is lower-cased and joined with the control name to form the
        // key.
        Utils.checkArgsPresent("BindJava", attributes);
        Utils.checkArgRange("BindJava", attributes, 3, 4);

        Object param = null;

        String controlName = StringUtils.toStringOrNull(attributes[0], null);
        String eventName = StringUtils.toStringOrNull(attributes[1], null);
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("BindJava" + "(): Empty event name");
        }

        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException("BindJava" + "(): Empty control name");
        }

        String lcTemp = eventName.toLowerCase(Locale.US);
        String bindKey = Utils.joinWithSeparator(lcTemp, controlName);

        List specs;
        if (this.attributes2 == null) {
            this.attributes2 = new ConcurrentHashMap();
            specs = new CopyOnWriteArrayList();
            this.attributes2.put(bindKey, specs);
        } else {
            specs = (List) this.attributes2.get(bindKey);
            if (specs == null) {
                specs = new CopyOnWriteArrayList();
                this.attributes2.put(bindKey, specs);
            }
        }

        Object spec = null;

        if (attributes.length > 3) {
            spec = attributes[3];
            param = attributes[2];
        } else {
            spec = attributes[2];
        }

        ScriptSpec defaultSpec = new ScriptSpec(ScriptLanguage.Java, spec, param, lcTemp, controlName, first);

        // first drops the enabled handlers already bound to the key before adding, so the new one
        // replaces them.
        if (first) {
            removeDeleted(specs);
        }

        specs.add(defaultSpec);
    }

    @Override
    public void bindVbscript(boolean first, String controlName, String eventName, String script) {
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("bind" + "(): Empty event name");
        }

        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException("bind" + "(): Empty control name");
        }

        // Unlike the other bind variants, the event name keeps its case in the key.
        String bindKey = Utils.joinWithSeparator(eventName, controlName);

        List specs;
        if (this.attributes2 == null) {
            this.attributes2 = new ConcurrentHashMap();
            specs = new CopyOnWriteArrayList();
            this.attributes2.put(bindKey, specs);
        } else {
            specs = (List) this.attributes2.get(bindKey);
            if (specs == null) {
                specs = new CopyOnWriteArrayList();
                this.attributes2.put(bindKey, specs);
            }
        }

        if (first) {
            removeDeleted(specs);
        }

        specs.add(new ScriptSpec(ScriptLanguage.Vbscript, script, eventName, controlName, first));
    }

    public final void addContents(String alias, XoneDataCollection collection) {
        this.collections.put(alias, collection);
        collection.setOwner(this);
    }

    public final boolean updateCount(String alias, XmlNode attributes) {
        // updatecnt action: writes one value into field of every object of the src contents. The
        // value is this object's field named by alias; with a mask, ##VAL## in the mask takes that
        // value and the text is parsed with the type attribute, the contents' field type or T.
        String source = XmlUtils.getAttribute(attributes, "src");
        if (StringUtils.isEmpty(source)) {
            return true;
        } else {
            String field = XmlUtils.getAttribute(attributes, "field");
            if (StringUtils.isEmpty(field)) {
                return true;
            } else {
                String mask = XmlUtils.getAttribute(attributes, "mask");
                String typeAttr = XmlUtils.getAttribute(attributes, "type");
                XoneDataCollection contents = this.Contents(source);
                if (contents == null) {
                    String msg = contentSource.readText("SYS_MSG_OBJ_UPDATECNTFAIL", "{0} failed. Cannot find a contents named '{1}'.").replace("{0}", "CXoneDataObject::DoUpdateCnt").replace("{1}", source);
                    throw new CodedException(-19191, msg);
                } else {
                    if (StringUtils.isEmpty(typeAttr)) {
                        typeAttr = contents.FieldPropertyValue(field, "type");
                        if (StringUtils.isEmpty(typeAttr)) {
                            typeAttr = "T";
                        }
                    }

                    int count = contents.getCount();
                    // Empty contents succeed without change; an unknown contents throws -19191.
                    if (count == 0) {
                        return true;
                    } else {
                        Object value = this.get(alias);
                        if (!StringUtils.isEmpty(mask)) {
                            mask = this.replaceValueTokens(mask, value);
                            value = this.parseValue(mask, typeAttr);
                        }

                        for(int i = 0; i < count; ++i) {
                            contents.get(i).put(field, value);
                        }

                        return true;
                    }
                }
            }
        }
    }

    public final String notSupported(String text, long number) {
        throw new UnsupportedOperationException("No soportado en esta versión.");
    }

    public void setValueAt(int index, Object value) {
        this.variables.setValueAt(index, value);
    }

    @ScriptAllowed
    public void clearCaches() {
        ClearCaches();
    }

    @ScriptAllowed
    public XoneDataObject clone(Object... parameters) {
        // A first argument read as true also copies the id fields and is passed on to the contents
        // copy; without arguments a plain record clone is made.
        return parameters != null ? this.cloneWithChildren(StringUtils.toBoolean(StringUtils.toStringValue(parameters[0]), false)) : this.cloneRecord();
    }

    @ScriptAllowed
    public XoneDataCollection contents(Object... parameters) {
        return this.contentsScript(parameters);
    }

    public final void recordFieldValue(String fieldName, String propertyName, String value) {
        // Script-set property values live in changedValues under field:property and win in
        // FieldPropertyValue; null removes the entry, and values starting with ##FLD_ are not
        // stored.
        String key = fieldName + ":" + propertyName;
        if (value == null) {
            this.changedValues.remove(key);
        } else if (!value.startsWith("##FLD_")) {
            this.changedValues.put(key, value);
        }
    }

    public final boolean updateDepth(String parentField, XmlNode node) {
        // updatedepth action: parentField, passed as the method name, holds the parent's id.
        // depthField becomes the parent's depth plus one, so 3 under a parent at depth 2, or 0
        // without a parent. Undeclared fields throw -1111 and non-numeric ones -1112 or -1113.
        String depthField = XmlUtils.getAttribute(node, "field");
        if (StringUtils.isEmpty(depthField)) {
            return true;
        } else if (!this.FieldExists(parentField)) {
            String message = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_01", "{0} failed. Field '{1}' is not declared in collection '{2}'.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", parentField).replace("{2}", this.collection.getName());
            throw new CodedException(-1111, message);
        } else if (!this.FieldExists(depthField)) {
            String message = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_01", "{0} failed. Field '{1}' is not declared in collection '{2}'.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", depthField).replace("{2}", this.collection.getName());
            throw new CodedException(-1111, message);
        } else {
            String message = this.FieldPropertyValue(parentField, "type");
            if (!message.startsWith("N")) {
                message = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_02", "{0} failed. Field '{1}' in collection '{1}' is not numeric.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", parentField).replace("{2}", this.collection.getName());
                throw new CodedException(-1112, message);
            } else {
                Object parentValue = this.get(parentField);
                long depth = 0L;
                long srcid = 0L;
                if (parentValue != null) {
                    if (!CalendarUtils.isNumber(parentValue)) {
                        String notNumeric = contentSource.readText("SYS_MSG_OBJ_UPDDEPTHFAIL_02", "{0} failed. Field '{1}' in collection '{1}' is not numeric.").replace("{0}", "CXoneDataObject::DoUpdateDepth").replace("{1}", parentField).replace("{2}", this.collection.getName());
                        throw new CodedException(-1113, notNumeric);
                    }

                    srcid = ValueConverter.toLong(parentValue);
                }

                // The collection filter is cleared while the parent is looked up by id and
                // restored afterwards; a parent that is not found still gives depth 1.
                try {
                    if (srcid > 0L) {
                        String filter = this.collection.getFilter();
                        this.collection.setFilter(null);
                        message = String.format("%d", srcid);
                        XoneDataObject parent = this.collection.get(message);
                        if (parent != null) {
                            depth = 1L + ValueConverter.toLong(parent.GetPropertyValue(depthField));
                        } else {
                            depth = 1L;
                        }

                        this.collection.setFilter(filter);
                    }

                    this.put(depthField, depth);
                    return true;
                } catch (CodedException e) {
                    throw e;
                } catch (Exception e) {
                    message = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DoUpdateDepth").concat(e.getMessage());
                    throw new CodedException(-1114, e, message);
                }
            }
        }
    }

    public final void setFieldValue(String field, Object value) {
        // When validate is set the value is checked first and may be corrected; a failing rule
        // drops the write.
        String validate = this.FieldPropertyValue(field, "validate");
        if (StringUtils.toBoolean(validate, false)) {
            FlaggedValue flagged = new FlaggedValue(value);
            if (!this.validateField(field, flagged)) {
                return;
            }

            value = flagged.getValue();
        }

        // Bit fields write one bit of their linkedto field and then fire the change event of the
        // bit field itself.
        String linkedTo = this.FieldPropertyValue(field, "linkedto");
        if (!StringUtils.isEmpty(linkedTo)) {
            String bitValue = this.FieldPropertyValue(field, "bit");
            if (!StringUtils.isEmpty(bitValue)) {
                int nBit = ValueConverter.toInt(bitValue);
                Object originalValue = this.GetPropertyValue(linkedTo);
                Object newValue;
                // Text holds bits as characters counted from the right. Too-short text is padded
                // on the left with nBit+1 zeros, so setting bit 4 of 101 works on 00000101 and
                // yields 00010101.
                if (originalValue instanceof String) {
                    String strValue = originalValue.toString();
                    int lenStrValue = strValue.length();
                    if (nBit > lenStrValue - 1 || lenStrValue == 0) {
                        String temp = "";

                        for(int i = 0; i < nBit + 1; ++i) {
                            temp = temp + "0";
                        }

                        strValue = temp + strValue;
                        lenStrValue = strValue.length();
                    }

                    int bit = ValueConverter.toInt(value);
                    char[] bits = strValue.toCharArray();
                    bits[lenStrValue - nBit - 1] = bit != 0 ? '1' : '0';
                    newValue = new String(bits);
                } else {
                    // Numbers use a mask: bit 3 is 8, so setting it on 5 gives 13 and clearing it
                    // on 13 gives 5.
                    long nVal = ValueConverter.toLong(originalValue);
                    int bit = ValueConverter.toInt(value);
                    long mask = (long) (1 << nBit);
                    nVal &= ~mask;
                    newValue = bit == 0 ? nVal : nVal | mask;
                }

                this.SetPropertyValue(linkedTo, newValue);
                this.fireChangeEvent(field);
            }
        }
    }

    public String resolveProperty(String argPropertyId) {
        // Names that are not ##index## references are returned as they are. ##5## or ##5 resolves
        // to the name of the prop whose index attribute is 5; unmatched references come back
        // unchanged.
        if (!TextUtils.isEmpty(argPropertyId) && !argPropertyId.startsWith("##")) {
            return argPropertyId;
        } else {
            if (!TextUtils.isEmpty(argPropertyId)) {
                XmlNode properties = this.collection.getProperties();
                if (properties != null) {
                    int pos = argPropertyId.indexOf("##", 2);
                    XmlNode propNode = properties.createChildNode("prop", "index", argPropertyId.substring(2, pos < 0 ? argPropertyId.length() : pos));
                    if (propNode != null) {
                        return propNode.getAttribute("name");
                    }
                }
            }

            return argPropertyId;
        }
    }

    @ScriptAllowed
    public Object deleteObject(Object... parameters) {
        return this.doDeleteObject();
    }

    public final String formatString(String str) {
        // normalizeGuid without forcing new check digits.
        return this.normalizeGuid(str, false);
    }

    public final boolean applyMask(String field, XmlNode node) {
        // updatemember action: the mask's tokens are replaced, the text parsed with the field's
        // type and stored; a missing field or mask succeeds without change.
        String targetField = XmlUtils.getAttribute(node, "field");
        if (StringUtils.isEmpty(targetField)) {
            return true;
        } else {
            String requiredMask = XmlUtils.getAttribute(node, "mask");
            if (StringUtils.isEmpty(requiredMask)) {
                return true;
            } else {
                requiredMask = this.replaceValueTokens(requiredMask, (Object)null);
                String type = this.FieldPropertyValue(targetField, "type");
                this.put(targetField, this.parseValue(requiredMask, type));
                return true;
            }
        }
    }

    /**
     * Computes the two mod-11 check digits of a 20-digit code, ignoring '#' and '-'; null for other lengths.
     */
    public final String computeCheckDigits(String code) {
        // With # and - removed, digits 0-7 weighted by firstWeights give the first digit and
        // digits 10-19 weighted by weights the second; digits 8 and 9, the check positions, are
        // ignored. Each digit is 11 minus the sum mod 11, with 11 mapped to 0 and 10 to 1: a sum
        // of 22 gives 0 and a sum of 13 gives 9.
        int[] firstWeights = new int[]{4, 8, 5, 10, 9, 7, 3, 6};
        int[] weights = new int[]{1, 2, 4, 8, 5, 10, 9, 7, 3, 6};
        if (code.indexOf(35) != -1) {
            code = StringUtils.stripChars(code, "#");
        }

        if (code.contains("-")) {
            code = StringUtils.stripChars(code, "-");
        }

        if (code.length() == 20) {
            int firstSum = 0;
            int secondSum = 0;

            for(int i = 0; i < 10; ++i) {
                if (i < 8) {
                    firstSum += ValueConverter.toInt(code.substring(i, i + 1)) * firstWeights[i];
                }

                secondSum += ValueConverter.toInt(code.substring(i + 10, i + 11)) * weights[i];
            }

            int firstDigit = 11 - firstSum % 11;
            if (firstDigit == 11) {
                firstDigit = 0;
            } else if (firstDigit == 10) {
                firstDigit = 1;
            }

            int secondDigit = 11 - secondSum % 11;
            if (secondDigit == 11) {
                secondDigit = 0;
            } else if (secondDigit == 10) {
                secondDigit = 1;
            }

            return String.format("%d%d", firstDigit, secondDigit);
        } else {
            return null;
        }
    }


	/**
	 *
	 * @param name Field name or private variable
	 * @return Changed name
	 */
	public String toIndexedName(String name)
	{
		// With indexed fields, a field whose index attribute is 7 is stored as ##7; otherwise the
		// name is unchanged, and lookup errors are ignored.
		if (collection.usesIndexedFields() && !TextUtils.isEmpty(name))
			if (collection.getProperties() != null) try
			{
				String idx = collection.FieldPropertyValue(name, "index");
				if (!TextUtils.isEmpty(idx)) name = "##" + idx;
			}
			catch (Exception e1){}
		return name;
	}

	@ScriptAllowed
	public Object executeNode(Object... args)
	{
		return executeNodeScript(args);
	}
	
	/**
	 * Adds or updates the specified field with the given value
	 *
	 * @param name Field name to set
	 * @param value field value
	 */
	public void putItem(String name, Object value)
	{
		// changed2 reports whether this call changed a value, so it starts false.
		changed2 = false;
		try
		{
			// changeCount counts nested calls; the finally block flushes pending formulas only
			// when the outermost call ends.
			changeCount++;

			String type, code;
			FlaggedValue fffi;
			if (StringUtils.isNullOrEmpty(name)) return;
			if (name.startsWith("#") || name.startsWith("@")) return;
			if (name.startsWith("%")) { setFieldValue(name, value); return; }
			if (!StringUtils.isNullOrEmpty(FieldPropertyValue(name, "bit")))
			{
				setFieldValue(name, value);
				return;
			}
			                          
			if (!StringUtils.isNullOrEmpty(FieldPropertyValue(name, "method"))) return;
			boolean b1 = StringUtils.toBoolean(FieldPropertyValue(name, "volatile"), false), b2 = !name.startsWith("MAP_");
			Object previous = null;
			if (values.containsKey(name)) previous = values.get(name);
			else if (!StringUtils.isNullOrEmpty(FieldPropertyValue(name, "xlat")))
				deletedItems.addElement(name);
			attributes.remove(name);
			if (previous != null) attributes.put(name, previous);
			Object v2 = value;
			boolean b3 = false,b4 = true;
			if (value instanceof String)
			{
				code = value.toString();
				if (StringUtils.toBoolean(FieldPropertyValue(name, "validate"), false))
					if (!contentsLoaded)
					{
					fffi = new FlaggedValue(code);
					b4 = validateField(name, fffi);
					if (!b4 && !fffi.isFlag()) return;
					code = fffi.getValue().toString();
					}
				type = FieldPropertyValue(name, "type");
				if (StringUtils.isNullOrEmpty(type)) type = "T";

				if (type.equals("X"))
				{
					if (!StringUtils.isNullOrEmpty(code))
					{
						String hashName = FieldPropertyValue(name, "hash-type");
						String encoding = FieldPropertyValue(name, "encode");
						if (!StringUtils.isNullOrEmpty(hashName))
						{
							HashType algorithm = HashType.fromName(hashName);
							code = hashString(code, algorithm, encoding);
						}
						else
							code = Base64Codec.encode(StringUtils.toBytes(code));
						v2 = code;
					}
				}
				else if (type.equals("TD")) { code = toIsoDate(code); v2 = code; }
				else if (type.equals("TM")) { code = normalizeDate(code); v2 = code; }
				else if (type.equals("TB")) { code = padCode(code); v2 = code; }
				else if (type.equals("TN")) { code = code.toUpperCase(); v2 = code; }
				else if (type.equals("TC")) { code = formatString(formatGuid(code)); v2 = code; }
				else if (type.equals("D"))
				{
					if (StringUtils.isNullOrEmpty(code)) v2 = null;
					else v2 = StringUtils.toDate(getOwnerApp().getDatemask(), code);
				}
				else if (type.startsWith("N")) 
			    {
					if (type.length() == 1)
						v2 = ValueConverter.toLong(code); else v2 = ValueConverter.toDouble(code);
	            }
				if (v2 instanceof String)
				{
					if (StringUtils.toBoolean(FieldPropertyValue(name, "protect"), false))
					{
						String w = FieldPropertyValue(name, "size");
						if (!StringUtils.isNullOrEmpty(w)) notSupported(code, ValueConverter.toInt(w));
					}
					if (b4)
					{
						attributes.put(name, previous);
						if (name.startsWith("MAP_") || (loading && !contentsLoaded)) b2 = false;
						values.put(name, v2);
						b3 = true;
					}
				}
			}

			if (!(v2 instanceof String) && !b3)
			{
				if (name.equals("ID") && CalendarUtils.isNumber(v2) &&
					ValueConverter.toLong(v2) == 0)
					v2 = null;
				if (StringUtils.toBoolean(FieldPropertyValue(name, "validate"), false))
					if (!contentsLoaded)
					{
						fffi = new FlaggedValue(v2);
						if (!validateField(name, fffi)) return;
						v2 = fffi.getValue();
					}
				if (b4 || b1)
				{
					if (previous != null) attributes.put(name, previous);
					else attributes.remove(name);

					if (v2 == null) values.remove(name);
					else values.put(name, v2);
				}
			}

			if ((!CalendarUtils.valuesEqual(previous, v2) || b1) &&
				(!loading || contentsLoaded) && b4)
			{
				if (b2)
				{
					setKeepItems(true);
					if (!changedFields.contains(name)) changedFields.addElement(name);
				}
				this.changed2 = true;
				if (readOnly)
				{
					Date date = new Date();
					if (lastModified == null) lastModified = Calendar.getInstance();
					else lastModified.setTime(date);
				}

				synchronized (lock)
				{
					if (customProperties != null)
					{
						for (Object o : customProperties.entrySet())
						{
							Formula item = (Formula)((Map.Entry)o).getValue();
							if (item.getFilter().matches(name)) item.refresh();
						}
					}
				}
			}
			if (changed && fullyLoaded && collection.getOwnerObject() != null)
				collection.getOwnerObject().setKeepItems(changed);

			if (this.changed2)
			{
				if (name.equals(getIdFieldName()) && !collection.stringKey())
					numericId = ValueConverter.toLong(v2);
				code = FieldPropertyValue(name, "updates");
				if (!StringUtils.isNullOrEmpty(code))
					SetPropertyValue(code, filterValue(name, code, v2));

				if (!loading && collection != null)
				{
					if (!restoreMappedFields(name))
					{
						String err_desc;
						err_desc = contentSource.readText("SYS_MSG_OBJ_PUTITEMFAIL", "{0} failed. Cannot update mapped fields.");
						err_desc = err_desc.replace("{0}", "CXoneDataObject::PutItem");
						throw new CodedException(-23231, err_desc);
					}
					fireChangeEvent(name);
				}
				if (readOnly && !name.equals("OBJTIMESTAMP") && 
						!name.startsWith("MAP_") && (!loading || contentsLoaded))
						putItem("OBJTIMESTAMP", lastModified);
				this.changed2 = true;
			}
			applySetLater(name);
		}
		catch ( CodedException cl) { throw cl;}
		catch ( Exception e)
		{
			String type = e.getMessage();
			String s = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
			s = s.replace("{0}", "CXoneDataObject::PutItem");
			if (!TextUtils.isEmpty(type)) s += type;
			throw new CodedException(-10101, e, s);
		}
		finally
		{
			// Flush pending observers once the outermost call finishes
			if (--changeCount <= 0) synchronized (lock)
			{
				changeCount = 0;
				if (customProperties != null)
				{
					for (Object o : customProperties.entrySet())
					{
						Formula item = (Formula)((Map.Entry)o).getValue();
						if (!item.isPending()) continue;
						try { item.flush(); }
						catch (Exception be)
						{
							String message = be.getMessage();
							String s = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
							s = s.replace("{0}", "CXoneDataObject::PutItem");
							if (!TextUtils.isEmpty(message)) s += message;
							throw new CodedException(-10108, be, s);
						}
					}
				}
			}
		}
	}

	public final String normalizeGuid(String value, boolean force)
	{		
		int l = value.length();
		if (l != 22 || value.contains("xx") || value.contains("XX"))
		{
			if (l == 23 && value.charAt(4) == '-' && value.charAt(9) == '-' && value.charAt(12) == '-')
			{
				value = value.substring(0, 4) + value.substring(5, 9) + "#" + 
					value.substring(10, 12) + "#" + value.substring(13, 23);
			}
			else if (l == 20 && !value.contains("-"))
			{
				value = value.substring(0, 8) + "#" + value.substring(8, 10) + "#" + value.substring(10, 20);
			}
			if (value.length() == 22 && (value.substring(9, 11).equals("XX") || value.substring(9, 11).equals("xx") || force))
			{
				value = value.substring(0, 9) + computeCheckDigits(value) + value.substring(11, 22);
			}
		}
		return value;
	}
	
	public final String computeCheckDigit(String codeValue)
	{
        int value, checkDigit = 0;

        if (codeValue.length() == 12)
        {
            value = 0;
            for (int i = 0; i < 12; i++)
            	if ((i % 2) == 0)
            		value = value + ValueConverter.toInt(codeValue.substring(i, i + 1));
            	else
            		value = value + ValueConverter.toInt(codeValue.substring(i, i + 1)) * 3;
            checkDigit = 10 - (value % 10);
          
            if (checkDigit == 10) checkDigit = 0;
        }
	    return String.format("%01d", checkDigit);
	}
	
	public boolean validateNode2(XmlNode node)
	{
		String field = XmlUtils.getAttribute(node, "field");
		String coll = XmlUtils.getAttribute(node, "coll");
		XoneDataObject dobj = findMappedObject(field, coll);
		if (dobj != null) return dobj.executeAction2(node, null);
		return true;
	}

	@ScriptAllowed
	public Object fieldPropertyValue(Object... args) { return dispatchPropertyAccess("fieldPropertyValue", CallContext.GetProperty, args); }
	public boolean isValid()
	{
		return doRefresh(null);
	}
	
	/**
	 * Sets the dirty flag that getDirty reports.
	 */
	public void setKeepItems(boolean dirty)
	{
		this.changed = dirty;
	}

	public void setModified(boolean changedFields2)
	{
		this.deleted2 = changedFields2;
	}

	public final String toIsoDate(String dateStr)
	{
		if (StringUtils.isNullOrEmpty(dateStr)) return dateStr;
		int len = dateStr.length();
		int slashCount = StringUtils.countChar(dateStr, '/');
		if (slashCount != 2) return dateStr;
		int idx1 = dateStr.indexOf("/");
		int idx2 = dateStr.indexOf("/", idx1 + 1);
		int year = ValueConverter.toInt(dateStr.substring(idx2 + 1, len));
		if (year < 50) year += 2000;
		else if (year < 100) year += 1900;
		return String.format("%04d%02d%02d",
			year,
			ValueConverter.toInt(dateStr.substring(idx1 + 1, idx2)),
			ValueConverter.toInt(dateStr.substring(0, idx1)));
	}
	
	/**
	 * Evaluates the formula of the node, replacing [param] tokens with values of the referenced objects.
	 * @param n Node holding the formula
	 * @return Formatted result, or null when there is no formula
	 */
	public final String evaluateFormula(XmlNode n)
	{
		String formula = XmlUtils.getAttribute(n, "formula");
		String code = null;

		if (!StringUtils.isNullOrEmpty(formula))
		{
			ExpressionEvaluator calculator = new ExpressionEvaluator(contentSource);
			if (-1 != calculator.parse(formula))
			{
				Object obj;
				Vector tokens = calculator.getChain().getItems();
				for (int i = 0; i < tokens.size(); i++)
				{
					obj = tokens.elementAt(i);
					if (obj instanceof String)
					{
						code = obj.toString();
						if (!OperatorUtils.isOperator(code))
							if (code.startsWith("[") && code.endsWith("]"))
							{
								XmlNode paramNode = n.createChildNode("param", "name", code.substring(1, code.length() - 1));
								if (paramNode != null)
								{
									XoneDataObject dobj = resolveScope(XmlUtils.getAttribute(paramNode, "place"), null, true);
									if (dobj != null)
									{
										String name = XmlUtils.getAttribute(paramNode, "value");
										if (!StringUtils.isNullOrEmpty(name))
										{
											code = XmlUtils.getAttribute(paramNode, "type");
											if (StringUtils.isNullOrEmpty(code)) code = "N2";
											obj = dobj.parseValue(name, code);
											tokens.removeElementAt(i);
											tokens.insertElementAt(new ValueToken(obj), i);
										}
									}
								}
							}
					}
				}
				code = XmlUtils.getAttribute(n, "type");
				calculator.setNumberFormat(StringUtils.isNullOrEmpty(code) ? "N2" : code);
				code = formatFieldValue(calculator.evaluateEmpty());
			}
		}
		return code;
	}


    public boolean doRefresh(String sAccess) {
        String sId = getIdValue(true);
        DbResultSet rs = null;
        try {
            if (collection.isLocked())
                return true;
            if (StringUtils.isEmpty(sId))
                return true;
            String sObjectId = GetObjectIdString();
            if (collection.stringKey())
                sObjectId = collection.quoteValue(sObjectId);
            if (StringUtils.isEmpty(sAccess)) {
                sAccess = collection.getAccessString();
                if (!sAccess.contains("##ID##"))
                    sAccess = collection.buildAccessString(sObjectId);
            }
            String sSQL = PrepareSqlString(sAccess);
            if (sSQL.contains("##"))
                sSQL = collection.evaluateMacros(sSQL);
            rs = collection.getConnection().CreateRecordset(sSQL);
            if (rs == null) {
                String sErr = contentSource.readText("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                sErr = sErr.replace("{0}", "CXoneDataObject::Refresh");
                throw new CodedException(-1999, sErr);
            }
            boolean bResult = rs.next() ? loadFromResultSet(rs) : true;
            rs.close();
            return bResult;
        } catch (CodedException e) {
            if(rs != null)
                try {
                    rs.close();
                } catch (DbException ignored) { }
            throw e;
        } catch (Exception e) {
            if(rs != null)
                try {
                    rs.close();
                } catch (DbException ignored) { }
            String errMsg = e.getMessage();
            String genErrMsg = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::Refresh");
            genErrMsg = (!TextUtils.isEmpty(errMsg)) ? genErrMsg + errMsg : genErrMsg;
            throw new CodedException(-10121, e, genErrMsg);
        }
    }

    public void setLoaded(boolean b){
        boolean b1 = cacheValues;
        cacheValues = b;
        if(cacheValues){
            Object idFieldValue = getRawValue(this.getIdFieldName());
            idString = StringUtils.asString(idFieldValue);
            if(collection.stringKey())
                numericId = -1;
            else
                numericId = ValueConverter.toLong(idFieldValue);
            for (Enumeration k = collections.keys(); k.hasMoreElements();){
                XoneDataCollection dc = collections.get(k.nextElement());
                dc.Clear();
                dc.setFilter(null);
            }
            values.clear();
            attributes.clear();
            clearVariables();
            setKeepItems(false);
            try {
                afterLoad();
            } catch (CodedException codedException) {
                codedException.printStackTrace();
            }
        }else{
            if(b1){
                numericId = 0;
                idString = null;
            }
        }
    }

    // JavaScript API
    @Override
    @ScriptAllowed
    public Object get(String propName){
        if("MAP_SYS_ORDER".equals(propName))
            return cachedTimestamp;
        return resolveProperty2(propName);
    }
    @ScriptAllowed
    public NativeArray getAllContentNames(){
        return JsConversions.listToScriptable(GetAllContentNames());
    }
    @ScriptAllowed
    public NativeObject getAllVariables(){
        return JsConversions.mapToScriptable(snapshotValues());
    }
    @ScriptAllowed
    public String getContentAttr(String s, String attr){
        return getContentsAttribute(s, attr);
    }
    @ScriptAllowed
    public XoneDataCollection getContents(Object... objArgs){
        return contentsScript(objArgs);
    }
    @ScriptAllowed
    public int getContentsCount(){
        return collections.size();
    }
    @Override
    @ScriptAllowed
    public boolean getDirty(){
        return changed;
    }
    @ScriptAllowed
    public NativeArray getDirtyProperties(Object... args){
        if(changedFields != null && !changedFields.isEmpty()){
            String props[] = changedFields.toArray(new String[0]);
            return new NativeArray(props);
        }else{
            return new NativeArray(0L);
        }
    }
    @ScriptAllowed
    public Object getFieldPropertyValue(Object... args){
        return dispatchPropertyAccess("getFieldPropertyValue", CallContext.GetProperty, args);
    }
    public String getFixedUpdateObjectName(){
        return collection.getFixedUpdateObjectName();
    }
    @Override
    public long getId(){
        return numericId;
    }
    public String getIdFieldName(){
        return collection.getIdFieldName();
    }
    @Override
    public String getName(){
        try{
            StringBuilder sb = new StringBuilder(getOwnerCollection().getName());
            sb.append('.');
            String objName = GetObjectIdString();
            if(TextUtils.isEmpty(objName)){
                int idx = getOwnerCollection().ObjectIndex(this);
                sb.append(idx);
            }
            else
                sb.append(objName);
            return sb.toString();
        }catch(Exception e){
            return "DataObject.0";
        }
    }
    @ScriptAllowed
    public Object getNodePropertyValue(Object... args){
        String s = "getNodePropertyValue";
        Utils.checkArgsPresent("getNodePropertyValue", args);
        Utils.checkArgRange(s, args, 3, 4);
        return NodePropertyValue(StringUtils.asString(args[0]), StringUtils.asString(args[1]), StringUtils.asString(args[2]), StringUtils.parseBoolean((String)Utils.getArgOr(args, 3, ""), false));
    }
    @ScriptAllowed
    public int getObjectIndex(){
        return getOwnerCollection().ObjectIndex(this);
    }
    @ScriptAllowed
    public Object getObjectItem(Object... args){
        return objectItem(args);
    }
    public String getObjectName(){
        return collection.getObjectName();
    }
    @Override
    @ScriptAllowed
    public Object getOldItem(String item){
        if(!attributes.hasKey(item))
            try{
                return getDefaultValue(item);
            }catch(Exception e){
                return null;
            }
        return attributes.get(item);
    }
    @ScriptAllowed
    public Object getOldValue(String s){
        Object propValue = getOldItem(s);
        if(propValue instanceof Date)
            return JsConversions.dateToScriptable((Date)propValue);
        if(propValue instanceof Calendar)
            return JsConversions.calendarToScriptable((Calendar)propValue);
        else
            return propValue;
    }
    @ScriptAllowed
    public String getPropertyGroup(Object... args){
        return invokePropertyGroup(args);
    }
    @ScriptAllowed
    public NativeArray getPropertyNames(){
        Set s = values.keySet();
        return new NativeArray(s.toArray());
    }

    @ScriptAllowed
    public String getPropertyTitle(Object... args){
        return invokePropertyTitle(args);
    }
    @Override
    public List getEventCallback(String eventName, String controlName) {
        return getEventCallback(Utils.joinWithSeparator(eventName, controlName));
    }
    @Override
    public ScriptStack getScope(){
        return getOwnerApp().getScope();
    }
    @Override
    public Map getFormulas() {
        Map map;
        synchronized (lock) {
            map = customProperties;
        }
        return map;
    }
    @ScriptAllowed
    public Object getValue(String name) {
        return JsConversions.toScriptable(get(name));
    }

    @ScriptAllowed
    public Object getVariable(String key){
        if(key.equals("##CHGFIELD##"))
            return changedField;
        else
            return variables.hasKey(key) ? variables.get(key) : null;
    }
    @Override
    @ScriptAllowed
    public Object getVariables(String k){
        return getVariable(k);
    }

    @Override
    public String getDefaultMethod() {
        return "Item";
    }

    public final String normalizeDate(String sDate) {
        if(StringUtils.isEmpty(sDate))
            return sDate;
        String result = sDate;

        switch (sDate.length()) {
            case 2:
                result += "/" + Calendar.getInstance().get(Calendar.YEAR);
                break;
            case 4:
                int year = ValueConverter.toInt(sDate.substring(2, 4));
                if(year < 50)
                    year += 2000;
                else if(year < 100)
                    year += 1900;
                result = sDate.substring(0, 2) + "/" + year;
                break;
            case 6:
                result = sDate.substring(0, 2) + "/" + sDate.substring(2, 6);
                break;
            default:
                break;
        }

        return result;
    }

    public boolean generateField(String sField, String initRule) {
        int nMaxPlaces;
        XmlNode nodeCol = collection.GetNode("generate");

        if (nodeCol == null) {
            put(sField, initRule);
            return true;
        }

        XmlNode nodeField = nodeCol.createChildNode("field", "name", sField);
        if (nodeField == null) {
            put(sField, initRule);
            return true;
        }

        String sMask = XmlUtils.getAttribute(nodeField, "mask");

        if (StringUtils.isEmpty(sMask))
            sMask = "[%VALUE]";

        XmlNodeList children = nodeField.getChildNodesByName("rule");
        for (int r = 0; r < children.count(); r++) {
            XmlNode node = children.get(r);
            String sType = XmlUtils.getAttribute(node, "type");

            if (sType.equals("field")) {
                nMaxPlaces = ValueConverter.toInt(XmlUtils.getAttribute(node, "places"));

                String sFldSrc = this.getIdFieldName();
                String sSrc = XmlUtils.getAttribute(node, "src");
                Object objVal = null;
                String sValue = "";

                if (sFldSrc.equals(sSrc)) {
                    sFldSrc = "T";
                    objVal = GetObjectIdString();
                } else {
                    sFldSrc = FieldPropertyValue(sSrc, "type");

                    if (StringUtils.isEmpty(sFldSrc))
                        sFldSrc = "T";

                    if (!FieldExists(sSrc)) {
                        String sErr = contentSource.readText("SYS_MSG_COLL_UNDEFINEDFIELD", "XoneDataObject::GenerateField has failed. Field \'{0}\' undefined in collection \'{1}\'.");
                        sErr = sErr.replace("{0}", sSrc);
                        sErr = sErr.replace("{1}", collection.getName());
                        throw new CodedException(-1890, sErr);
                    }
                    objVal = this.get(sSrc);
                }


                if (sFldSrc.startsWith("T")) {
                    if (objVal instanceof String)
                        objVal = objVal.toString();

                    sValue = objVal.toString();

                    if (StringUtils.parseBoolean(XmlUtils.getAttribute(node, "numeric"), false)) {
                        String sNumeric = "";

                        for (int i = 0; i < sValue.length(); i++) {
                            if (StringUtils.isDigit(sValue.charAt(i)))
                                sNumeric += sValue.charAt(i);


                            if (sNumeric.length() >= nMaxPlaces)
                                break;
                        }
                        sValue = sNumeric;
                    }

                    String sCh = XmlUtils.getAttribute(node, "padchar");

                    if (!StringUtils.isEmpty(sCh))
                        sValue = StringUtils.replaceOnce(sValue, " ", sCh);
                } else {
                    if (nMaxPlaces > 0) {
                        Double value = ValueConverter.toDouble(objVal);
                        sValue = value.toString();

                        if (sValue.length() > nMaxPlaces)
                            sValue = sValue.substring(0, nMaxPlaces);
                        else {
                            while (sValue.length() < nMaxPlaces) {
                                sValue = sValue + '0';
                            }
                        }
                    }else{
                        sValue = Long.valueOf(ValueConverter.toLong(objVal)).toString();
                    }
                }

                if (nMaxPlaces > 0) {
                    String sOrientation = XmlUtils.getAttribute(node, "orientation");
                    if (StringUtils.isEmpty(sOrientation))
                        sOrientation = "right";

                    if (sOrientation.equals("right"))
                        sValue = sValue.substring(sValue.length() - nMaxPlaces, sValue.length());
                    else
                        sValue = sValue.substring(0, nMaxPlaces);
                }

                String sName = XmlUtils.getAttribute(node, "name");
                sName = "[" + sName + "]";
                sMask = StringUtils.replaceOnce(sMask, sName, sValue);
            } else if (sType.equals("sql")) {
                String sSQL = XmlUtils.getAttribute(node, "sql");
                String sValue = "";
                String sFld = XmlUtils.getAttribute(node, "name");
                sSQL = PrepareSqlString(sSQL);

                DbResultSet rs = null;
                try {
                    if(collection.isReadOnly() || collection.getOwnerApp().isDebugMode()){
                        Utils.logLine("XOneDatabase.log", "GenerateField (" + sField + "): " + sSQL);
                        ScriptLogger.logDatabase(sSQL);
                    }
                    rs = collection.getConnection().CreateRecordset(sSQL);

                    if (rs != null) {
                        if (rs.next())
                            sValue = this.formatFieldValue(rs.getObject(sFld, collection.getFieldTypeSize(collection.PropType(sFld))));
                        else
                            sValue = XmlUtils.getAttribute(node, "oneof");

                        rs.close();
                    }else{
                        throw new CodedException(-1999, contentSource.readText("SYS_MSG_OBJ_GENERATEFLDFAIL", "CXoneDataObject::GenerateField failed. Cannot execute rule SQL."));
                    }
                } catch (Exception e) {
                    if(rs != null)
                        try {
                            rs.close();
                        } catch (DbException ignored) { }
                    String errMsg = e.getMessage();
                    String genErrMsg = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::GenerateField");
                    genErrMsg = (!TextUtils.isEmpty(errMsg)) ? genErrMsg + errMsg : genErrMsg;
                    throw new CodedException(-10001, e, genErrMsg);
                }

                sFld = "[" + sFld + "]";
                sMask = StringUtils.replaceOnce(sMask, sFld, sValue);
            }
        }
        SetPropertyValue(sField, this.parseValue(replaceTokens(sMask, initRule), FieldPropertyValue(sField, "type")));
        return true;
    }
    public String replaceFieldMacros(String sSQL, String sFld) {
        return replaceFieldValueMacros(sSQL, sFld, false);
    }
    public void putOldValue(String property, Object value){
        attributes.put(property, value);
    }
    public Object getDefaultValue(String property){
        Object result = 0l;
        String typ = FieldPropertyValue(property, "type");
        if(StringUtils.isEmpty(typ)){
            typ = FieldPropertyValue(property, "linkedto");
            if(!StringUtils.isEmpty(typ)){
                typ = FieldPropertyValue(typ,"mapcol" );
                if(!StringUtils.isEmpty(typ)){
                    XoneDataCollection dc = collection.getOwnerApp().GetCollection(typ);
                    if(dc != null){
                        typ = dc.FieldPropertyValue(FieldPropertyValue(property, "linkedfield"), "type");
                    }
                }
            }
        }

        if(StringUtils.isEmpty(typ)){
            if (property.equals(getIdFieldName())){
                if (collection.stringKey()) {
                    result = "";
                }
            } else
                result = null;
            if (property.equals(collection.getConnection().getRowIdFieldName()))
                result = "";
        }else{
            switch(typ.charAt(0)){
                case 84:
                case 88:
                    result = "";
                    break;
                case 73:
                    if (typ.equalsIgnoreCase("img"))
                        result = "";
                    else
                        result = null;
                    break;
                case 78:
                    if(typ.length() == 1)
                        result = 0l;
                    else if(typ.equals("NC"))
                        result = 0l;
                    else
                        result = 0.0D;
                    break;
                default:
                    result = null;
                    break;
            }
        }
        return result;
    }


    public final RuleResult evaluateCondition(String sField, Object objVal, XmlNode node, XoneDataObject dObj) {
        String sName = XmlUtils.getAttribute(node, "name");

        RuleResult cr = new RuleResult();
        boolean bNot = sName.startsWith("not-");
        String sOper = XmlUtils.getAttribute(node, "oper");
        boolean bRep = sOper.equals("or");
        // Without an early decision the outcome depends only on the operator
        boolean bValue = bRep;

        XmlNodeList children = node.getChildNodes();
        for (int r = 0; r < children.count(); r++) {
            RuleResult crSub = evaluateRule(sField, objVal, children.get(r), dObj);

            if (!crSub.isValid()) {
                if (sOper.equals("and")) {
                    bValue = !bNot;
                    cr.setError(crSub.getError());
                    break;
                }
            } else {
                if (sOper.equals("or")) {
                    bValue = bNot;
                    cr.setError(crSub.getError());
                    break;
                }
            }
        }

        cr.setValid(!bValue);
        return cr;
    }
    public String replaceFieldValueMacros(String sSQL, String sFld, boolean removeSurroundingQuotes) {
        String sStr = sFld;
        while (true) {
            int idx = sSQL.indexOf(sStr);

            if (idx == -1)
                return sSQL;

            int idxI = sSQL.indexOf("##", ++idx);

            if (-1 == idxI) {
                String sErr = contentSource.readText("SYS_MSG_OBJ_REPLFLDVALUEMACROFAIL", "{0} failed. Syntax error in expression '{1}'");
                sErr = sErr.replace("{0}", "CXoneDataObject::ReplaceFieldValueMacros");
                sErr = sErr.replace("{1}", sSQL);
                throw new CodedException(-13667, sErr);
            }

            String sField = sSQL.substring(idx - 1 + sStr.length(), idxI);

            if (sField.length() > 1 && sField.charAt(0) == '$' && sField.charAt(1) == '$')
                sField = sField.substring(1, sField.length() - 1);

            Object objValue = this.get(sField);
            String sValue = formatFieldValue(objValue);

            if (removeSurroundingQuotes && !StringUtils.isEmpty(sValue) && sValue.startsWith("'") && sValue.endsWith("'"))
                sValue = sValue.substring(1, sValue.length() - 1);

            sSQL = StringUtils.replaceOnce(sSQL, sSQL.substring(idx - 1, idxI + 2), sValue);
        }
    }

    public void initialize(XoneDataCollection xec) {
        collection = xec;
        contentSource = getOwnerApp().getMessageHolder();
        lock = new Object();
        if (collection.hasFormulas()) {
            synchronized(lock) {
                customProperties = new Hashtable();
                synchronized(customProperties) {
                    Map map = collection.getFormulas();
                    for (Object key : map.keySet()) {
                        ChainProcessor funcC = (ChainProcessor)map.get(key);
                        // There is one Formula per formula, keyed by its trimmed name. Names
                        // that match after trimming overwrite each other. Without formulas,
                        // customProperties is not assigned.
                        customProperties.put(funcC.getName().trim(), new Formula(funcC, this));
                    }
                }
            }
        }
    }

    @ScriptAllowed
    public boolean isNew(){
        return isPendingInsert();
    }
    @ScriptAllowed
    public boolean isPropertyDirty(Object... args){
        Utils.checkArgsPresent("IsPropertyDirty", args);
        Utils.checkArgCount("IsPropertyDirty", args, 1);
        String prop = StringUtils.asString(args[0]);
        return changedFields != null && !changedFields.isEmpty() ? changedFields.contains(prop) : false;
    }
    public final boolean canInsert() {
        XoneDataCollection dc = collection;
        boolean bInherits = true;
        int i = 0;

        while (true) {
            XmlNode node = dc.GetNode("insert");
            if (node != null) {
                XmlNodeList nodeList = node.getChildNodesByName("beforeaction");
                for (i = 0; i < nodeList.count(); ++i) {
                    XmlNode auxNode = nodeList.get(i);
                    if (checkRule(auxNode) && !executeAction(auxNode, null))
                        return false;

                }

                bInherits = StringUtils.parseBoolean(dc.CollPropertyValue("inherits"), true);
                XmlNodeList children = node.getChildNodesByName("rule");

                for (i = 0; i < children.count(); ++i)
                    if (!evaluateNode(children.get(i)))
                        return false;

            }
            if (!bInherits)
                dc = null;
            else
                dc = dc.getParentCollection();
            if (dc == null)
                return true;
        }
    }
    public final boolean evaluateEofRule(XmlNode node, String sType) {
        String sSQL = XmlUtils.getAttribute(node, "sql");
        sSQL = PrepareSqlString(sSQL);

        if (sSQL.contains("##"))
            sSQL = collection.evaluateMacros(sSQL);

        DbResultSet rs = null;
        boolean bValue = false;

        try {
            if(collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
                Utils.logLine("XOneDatabase.log", "EvaluateEofRule: " + sSQL);
                ScriptLogger.logDatabase(sSQL);
            }
            rs = collection.getConnection().CreateRecordset(sSQL);
            if (rs != null) {
                if (sType.equals("eof")) {
                    if(rs.next())
                        bValue = true;
                    else
                        bValue = false;
                } else {
                    bValue = !rs.next();
                }
                rs.close();
            }else{
                String sErr = contentSource.readText("SYS_MSG_OBJ_EOFRULEFAIL", "{0} failed. Cannot execute rule SQL sentence.");
                sErr = sErr.replace("{0}", "CXoneDataObject::EvaluateEofRule");
                throw new CodedException(-1999, sErr);
            }
        } catch (Exception e) {
            if(rs != null)
                try {
                    rs.close();
                } catch (DbException ignored) { }
            String errMsg = e.getMessage();
            String genErrMsg = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::EvaluateEofRule");
            genErrMsg = (!TextUtils.isEmpty(errMsg)) ? genErrMsg + errMsg : genErrMsg;
            throw new CodedException(-1919, e, genErrMsg);
        }
        return bValue;
    }

    public final Object getBitFieldValue(String s){
        Long retval = 0L;
        String sBit = FieldPropertyValue(s, "bit");
        if(!StringUtils.isEmpty(sBit)){
            int nBit = ValueConverter.toInt(sBit);
            String sLink = FieldPropertyValue(s, "linkedto");
            if(!StringUtils.isEmpty(sLink)){
                Object linkedPropertyValue = GetPropertyValue(sLink);
                if(linkedPropertyValue instanceof String){
                    // Bits are counted from the right end of the linked string
                    String linkedStringProperty = linkedPropertyValue.toString();
                    int length = linkedStringProperty.length();
                    if(length == 0)
                        return retval;
                    if(nBit < length){
                        String chVal = linkedStringProperty.substring(linkedStringProperty.length() - nBit - 1, linkedStringProperty.length()).substring(0, 1);
                        retval = (long) ValueConverter.toInt(chVal);
                    }
                } else {
                    Long linkPropLongValue = ValueConverter.toLong(linkedPropertyValue);
                    long mask = 1 << nBit;
                    boolean isMask = (linkPropLongValue & mask) != 0L;
                    retval = isMask ? 1L : 0L;
                }
            }
        }
        return retval;
    }


	/**
	 * Restores the objects linked through a "mapcol" field and then applies its "xlat"
	 * translation. Returns true at once when the field has no mapcol. Throws -3200 when the map
	 * collection cannot be resolved. A null key, a numeric key <= 0 or an empty text key unlinks
	 * through restoreMappedValues(field, null).
	 */
	public final boolean restoreMappedFields(String field)
	{
		String mapColl = FieldPropertyValue(field, "mapcol");
		if (TextUtils.isEmpty(mapColl))
		{
			return true;
		}
		XmlNodeList linkedFields = collection.GetNodeList("prop", "linkedto", field);
		boolean retain = StringUtils.parseBoolean(FieldPropertyValue(field, "retain"), true);
		int count = linkedFields.count();
		XoneDataObject linkedObject = null;
		Object value = null;
		if (count > 0)
		{
			XoneDataCollection ownerCollection;
			if (mapColl.equals("##OWNERCOLL##"))
			{
				if (collection.getOwnerObject() != null)
				{
					ownerCollection = collection.getOwnerObject().getOwnerCollection();
				}
				else
				{
					mapColl = FieldPropertyValue(field, "default-mapcol");
					if (!StringUtils.isEmpty(mapColl))
					{
						ownerCollection = getOwnerApp().GetCollection(mapColl);
					}
					else
					{
						ownerCollection = null;
					}
				}
			}
			else
			{
				ownerCollection = getOwnerApp().GetCollection(mapColl);
			}
			if (ownerCollection == null)
			{
				String message = contentSource.readText("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01",
						"{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.")
						.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", mapColl).replace("{2}", field);
				throw new CodedException(-3200, message);
			}
			Object fieldValue = GetPropertyValue(field);
			if (fieldValue == null)
			{
				return restoreMappedValues(field, null);
			}
			String mapField = FieldPropertyValue(field, "mapfld");
			String mapType = ownerCollection.FieldPropertyValue(mapField, "type");
			if (StringUtils.isEmpty(mapType) && mapField.equals(ownerCollection.getIdFieldName()))
			{
				if (ownerCollection.stringKey())
				{
					mapType = "T";
				}
				else
				{
					mapType = "N";
				}
			}
			// -1 marks a text key; numeric keys are compared as longs
			long numericValue;
			if (mapType.startsWith("N"))
			{
				numericValue = ValueConverter.toLong(fieldValue);
				if (numericValue <= 0L)
				{
					return restoreMappedValues(field, null);
				}
			}
			else
			{
				if (StringUtils.isEmpty(StringUtils.safeToString(fieldValue)))
				{
					return restoreMappedValues(field, null);
				}
				numericValue = -1L;
			}
			XoneDataObject ownerObject = collection.getOwnerObject();
			Object ownerValue;
			if (ownerObject != null)
			{
				XoneDataCollection ownerObjectCollection = ownerObject.getOwnerCollection();
				if (ownerObjectCollection == null || !ownerCollection.getName().equals(ownerObjectCollection.getName()))
				{
					ownerValue = null;
				}
				else
				{
					ownerValue = ownerObject.GetPropertyValue(mapField);
					if (numericValue != -1L ? ValueConverter.toLong(ownerValue) == numericValue : fieldValue.equals(ownerValue))
					{
						linkedObject = ownerObject;
						value = linkedObject;
					}
				}
			}
			else
			{
				ownerValue = null;
				linkedObject = ownerObject;
				value = linkedObject;
			}
			boolean clearAfter;
			if (value == null)
			{
				boolean inMemory = ownerCollection.isInMemory();
				linkedObject = ownerCollection.findObjectOrLoad(mapField, fieldValue, inMemory, inMemory);
				value = linkedObject;
				clearAfter = !retain;
			}
			else
			{
				clearAfter = false;
			}
			if (value != null)
			{
				if (!restoreMappedValues(field, linkedObject))
				{
					return false;
				}
			}
			else if (!ownerCollection.isInMemory() && !ownerCollection.isVolatile())
			{
				DbResultSet recordset = ownerCollection.openRecordset(mapField, fieldValue);
				if (recordset == null)
				{
					return false;
				}
				if (!restoreLinkedValues(ownerCollection, field, recordset))
				{
					return false;
				}
			}
			XoneDataObject parentObject = collection.getOwnerObject();
			if (parentObject != null && !skipXlatRefresh)
			{
				parentObject.refreshXlatFields(this, collection.getName(), field);
			}
			if (clearAfter)
			{
				ownerCollection.Clear();
			}
			value = ownerValue;
		}
		String xlatColl = FieldPropertyValue(field, "xlat");
		if (!StringUtils.isEmpty(xlatColl))
		{
			XoneDataCollection xlatCollection = Contents(xlatColl);
			if (xlatCollection != null)
			{
				xlatCollection.prepare();
				String cmpField = FieldPropertyValue(field, "cmpfield");
				String cmpValue = FieldPropertyValue(field, "cmpvalue");
				if (!StringUtils.isEmpty(cmpField) && !StringUtils.isEmpty(cmpValue))
				{
					XoneDataObject xlatObject;
					if (cmpField.equals("self") && cmpValue.equals("self"))
					{
						if (!xlatCollection.getFull() && numericId > 0L)
						{
							xlatCollection.LoadAll();
						}
						xlatObject = xlatCollection.get(0);
					}
					else
					{
						String cmpType = xlatCollection.FieldPropertyValue(cmpField, "type");
						value = parseValue(cmpValue, cmpType);
						if (value instanceof String)
						{
							String text = value.toString();
							value = text;
							// Strip the surrounding quotes of a text literal
							if (cmpType.equals("T") && text.startsWith("'") && text.endsWith("'"))
							{
								value = text.substring(1, text.length() - 1);
							}
						}
						boolean lazy = lazyXlat;
						xlatObject = xlatCollection.findObjectOrLoad(cmpField, value, true, lazy && numericId > 0L ? true : !lazy);
					}
					if (xlatObject == null && StringUtils.parseBoolean(FieldPropertyValue(field, "create"), false))
					{
						xlatObject = xlatCollection.CreateObject();
						if (xlatObject == null)
						{
							String shownValue = formatFieldValue(get(field));
							String message = contentSource.readText("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02", "{0} failed. Field '{1}' Value: {2}")
									.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", field)
									.replace("{2}", shownValue);
							throw new CodedException(-9000, message);
						}
						updatingXlat = true;
						if (!cmpField.equals("self"))
						{
							xlatObject.SetPropertyValue(cmpField, value);
						}
						updatingXlat = false;
						xlatCollection.AddItem(xlatObject);
					}
					if (xlatObject != null)
					{
						String targetField = FieldPropertyValue(field, "targetfield");
						if (StringUtils.isEmpty(targetField))
						{
							String message = contentSource.readText("SYS_MSG_OBJ_NOXLATTARGET",
									"{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.")
									.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", field);
							throw new CodedException(-8888, message);
						}
						if (!xlatObject.FieldExists(targetField))
						{
							String message = contentSource.readText("SYS_MSG_OBJ_XLATMISSINGFLD",
									"{0} failed. Field '{1}' is missing in derived object.")
									.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", targetField);
							throw new CodedException(-8889, message);
						}
						xlatObject.put(targetField, get(field));
						if (targetField.equals(FieldPropertyValue(field, "cmpfield")))
						{
							refreshXlatFields(xlatObject, FieldPropertyValue(field, "xlat"), targetField);
						}
					}
				}
			}
		}
		return true;
	}

	public void setBinding(ObjectBinding binding)
	{
		this.binding = binding;
	}

	public final String getNifLetter(String document)
	{
		String normalized = document.trim().toUpperCase();
		if (StringUtils.isEmpty(normalized))
		{
			return document;
		}
		if (normalized.charAt(0) == 'X')
		{
			normalized = normalized.substring(1, normalized.length() - 1);
		}
		String digits = "";
		for (int i = 0; i < normalized.length(); i++)
		{
			if ("0123456789".contains(normalized.substring(i, i + 1)))
			{
				digits = digits + normalized.substring(i, i + 1);
			}
		}
		double number = ValueConverter.toDouble(digits);
		double digitSum = 0.0;
		// 24 leaves remainder 1 modulo 23, so the sum of the base-24 digits
		// has the same remainder modulo 23 as the number itself
		while (true)
		{
			double quotient = (int) (number / 24.0);
			digitSum += number - 24.0 * quotient;
			if (!(Math.abs(quotient) > 1e-05))
			{
				double remainder = digitSum - (int) (digitSum / 23.0) * 23.0;
				return "TRWAGMYFPDXBNJZSQVHLCKE".substring((int) remainder, (int) (remainder + 1.0));
			}
			number = quotient;
		}
	}

	public final RuleResult evaluateRuleList(XmlNode node, String ruleType)
	{
		boolean negated = ruleType.contains("-not-");
		String fieldName = XmlUtils.getAttribute(node, "field");
		Object value = GetPropertyValue(fieldName);
		RuleResult result = new RuleResult();
		boolean raise = StringUtils.parseBoolean(XmlUtils.getAttribute(node, "raise"), true);
		XmlNodeList rules = node.getChildNodesByName("rule");
		for (int i = 0; i < rules.count(); i++)
		{
			XmlNode rule = rules.get(i);
			boolean passed;
			int code;
			try
			{
				passed = evaluateRule(fieldName, value, rule, null).isValid();
				code = 0;
			}
			catch (CodedError e)
			{
				code = e.getCode();
				passed = false;
			}
			if (code == 0)
			{
				code = -7500;
			}
			if (!passed)
			{
				if (negated)
				{
					if (raise)
					{
						String message = getRuleMessage(node);
						throw new CodedError(code, message);
					}
					result.setValid(false);
					return result;
				}
			}
			else if (!negated)
			{
				if (raise)
				{
					String message = getRuleMessage(node);
					String text = StringUtils.isEmpty(message) ? contentSource.readText("SYS_MSG_OBJ_RULEFAIL_02", "Validation rule failed.") : message;
					throw new CodedError(code, text);
				}
				result.setValid(false);
				return result;
			}
		}
		result.setValid(true);
		return result;
	}

	public String getIdString()
	{
		return String.format("%d", numericId);
	}

	public final boolean refreshXlatFields(XoneDataObject source, String collName, String changedField)
	{
		if (source != null && !updatingXlat)
		{
			XmlNode refreshNode = collection.GetNode("xlatrefresh");
			if (refreshNode == null)
			{
				return true;
			}
			XmlNodeList contents = collection.GetNodeList("contents", "src", collName);
			for (int i = 0; i < contents.count(); i++)
			{
				XmlNodeList actions = refreshNode.selectNodesByTag("action", "coll", XmlUtils.getAttribute(contents.get(i), "name"));
				for (int j = 0; j < actions.count(); j++)
				{
					XmlNode action = actions.get(j);
					if (XmlUtils.getAttribute(action, "changefld").equals(changedField))
					{
						String targetField = XmlUtils.getAttribute(action, "targetfld");
						XmlNode targetProp = collection.GetNode("prop", "name", targetField);
						XmlUtils.getAttribute(targetProp, "type");
						String cmpField = XmlUtils.getAttribute(targetProp, "cmpfield");
						if (!StringUtils.isEmpty(cmpField))
						{
							boolean equals;
							if (!cmpField.equals("self"))
							{
								Object cmpValue = parseValue(XmlUtils.getAttribute(targetProp, "cmpvalue"), source.FieldPropertyValue(cmpField, "type"));
								if (cmpValue instanceof String)
								{
									String text = cmpValue.toString();
									cmpValue = text;
									// Strip the surrounding quotes of a text literal
									if (text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'')
									{
										if (text.length() > 2)
										{
											cmpValue = text.substring(1, text.length() - 1);
										}
										else
										{
											cmpValue = "";
										}
									}
								}
								Object sourceValue = source.GetPropertyValue(cmpField);
								String typeName = sourceValue.getClass().getName().toLowerCase();
								if (!typeName.equals("int") && !typeName.equals("byte"))
								{
									if (typeName.equals("single") || typeName.equals("decimal"))
									{
										sourceValue = ValueConverter.toDouble(sourceValue);
									}
								}
								else
								{
									sourceValue = ValueConverter.toLong(sourceValue);
								}
								equals = cmpValue.equals(sourceValue);
							}
							else
							{
								equals = true;
							}
							if (equals)
							{
								put(targetField, source.get(XmlUtils.getAttribute(action, "sourcefld")));
							}
						}
					}
				}
			}
		}
		return true;
	}

	public final String hashString(String text, HashType hashType, String encoding)
	{
		try
		{
			MessageDigest digest;
			switch (hashType)
			{
				case NONE:
					digest = null;
					break;
				case MD5:
					digest = MessageDigest.getInstance("MD5");
					break;
				case SHA1:
					digest = MessageDigest.getInstance("SHA1");
					break;
				case SHA2:
					digest = MessageDigest.getInstance("SHA-256");
					break;
				case SHA3:
					digest = MessageDigest.getInstance("SHA3-256");
					break;
				case SHA256:
					digest = MessageDigest.getInstance("SHA256");
					break;
				case SHA384:
					digest = MessageDigest.getInstance("SHA384");
					break;
				case SHA512:
					digest = MessageDigest.getInstance("SHA512");
					break;
				case BCRYPT:
					return StringUtils.encodeBytes(BCrypt.with(BCrypt.Version.VERSION_2A).hash(10, text.toCharArray()), encoding);
				default:
					throw new UnsupportedOperationException("Unknown hash type " + hashType);
			}
			byte[] data = StringUtils.getBytes(text);
			if (digest != null)
			{
				digest.update(data);
				data = digest.digest();
			}
			return StringUtils.encodeBytes(data, encoding);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public final String getContentsAttribute(String contentsName, String attribute)
	{
		XmlNode node = collection.GetNode("contents", "name", contentsName);
		if (node != null)
		{
			return XmlUtils.getAttribute(node, attribute);
		}
		return "";
	}

	public final boolean saveAllContents()
	{
		Hashtable contents = collections;
		if (contents == null)
		{
			return true;
		}
		Enumeration keys = contents.keys();
		while (keys.hasMoreElements())
		{
			if (!collections.get(keys.nextElement()).SaveAll())
			{
				return false;
			}
		}
		return true;
	}

	@ScriptAllowed
	public XoneDataObject loadFromJson(Object... args)
	{
		try
		{
			Utils.checkArgsPresent("loadFromJson", args);
			Utils.checkArgCount("loadFromJson", args, 1);
			Object source = args[0];
			JSONObject json;
			if (source instanceof NativeObject)
			{
				String text = ScriptUtils.toJsonStringFormatted(source, false);
				json = new JSONObject(text);
			}
			else if (source instanceof JSONObject)
			{
				json = (JSONObject) source;
			}
			else
			{
				String text = StringUtils.safeToString(source);
				json = new JSONObject(text);
			}
			loadFromJson2(this, json);
			return this;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public boolean canDelete()
	{
		String id = getIdValue(true);
		try
		{
			if (StringUtils.isEmpty(id))
			{
				return true;
			}
			// Use the delete rules of the nearest collection, walking up the parents
			XoneDataCollection current = this.collection;
			XmlNodeList rules;
			do
			{
				XmlNode deleteNode = current.GetNode("delete");
				if (deleteNode != null)
				{
					rules = deleteNode.getChildNodesByName("rule");
					if (rules.count() > 0)
					{
						break;
					}
				}
				else
				{
					rules = null;
				}
				current = current.getParentCollection();
			} while (current != null);
			if (rules != null)
			{
				for (int i = 0; i < rules.count(); i++)
				{
					if (!checkRule(rules.get(i)))
					{
						return false;
					}
				}
			}
			if (StringUtils.parseBoolean(this.collection.CollPropertyValue("readonly"), false))
			{
				String message = contentSource.readText("SYS_MSG_OBJ_CANNOTDELETE", "Cannot delete object. Collection '{0}' is read-only.")
						.replace("{0}", this.collection.getName());
				throw new CodedException(-8101, message);
			}
			return true;
		}
		catch (CodedException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			String message = e.getMessage();
			String prefix = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::CanDelete");
			String text = !TextUtils.isEmpty(message) ? prefix.concat(message) : prefix;
			throw new CodedException(-10151, e, text);
		}
	}

	/**
	 * A date at the zero of its clock: the Java epoch, or 1899-12-30 00:00, the zero of the
	 * OLE dates the mappings come from.
	 */
	private static boolean isZeroDate(Object value)
	{
		Calendar date = CalendarUtils.isDateOrCalendar(value) ? CalendarUtils.toCalendar(value) : null;
		if (date == null) return false;
		if (date.getTimeInMillis() == 0L) return true;
		return date.get(Calendar.YEAR) == 1899 && date.get(Calendar.MONTH) == Calendar.DECEMBER && date.get(Calendar.DAY_OF_MONTH) == 30
				&& date.get(Calendar.HOUR_OF_DAY) == 0 && date.get(Calendar.MINUTE) == 0 && date.get(Calendar.SECOND) == 0;
	}

	public final RuleResult evaluateFailIfNull(XmlNode node, String ruleType)
	{
		String fieldName = XmlUtils.getAttribute(node, "field");
		if (TextUtils.isEmpty(fieldName))
		{
			RuleResult result = new RuleResult();
			result.setValid(true);
			return result;
		}
		Object value = GetPropertyValue(fieldName);
		boolean failed = value == null;
		if (!failed && ruleType.contains("zero") && isZeroDate(value))
		{
			failed = true;
		}
		if (!failed && ruleType.contains("empty") && value instanceof String && StringUtils.isEmpty(value.toString()))
		{
			failed = true;
		}
		if (!failed && ruleType.contains("zero"))
		{
			try
			{
				if (Math.abs(ValueConverter.toDouble(value)) < 1e-06)
				{
					failed = true;
				}
			}
			catch (Exception e)
			{
				failed = true;
			}
		}
		if (failed)
		{
			String message = XmlUtils.getAttribute(node, "msg");
			String text = StringUtils.isEmpty(message)
					? contentSource.readText("SYS_MSG_OBJ_FAILIFNULLFAIL", "{0} failed. Rule '{1}' has failed.")
					.replace("{0}", "CXoneDataObject::EvaluateFailIfNull").replace("{1}", ruleType) : message;
			throw new CodedError(-7000, text);
		}
		RuleResult result = new RuleResult();
		result.setValid(true);
		return result;
	}

	public final Object getExternalFieldValue(String name)
	{
		XmlNode formulaNode = GetNode("ext-formula");
		if (formulaNode != null)
		{
			XmlNode param = formulaNode.createChildNode("param", "name", name);
			if (param != null)
			{
				String valueText = XmlUtils.getAttribute(param, "value");
				String type = XmlUtils.getAttribute(param, "type");
				if (StringUtils.isEmpty(type))
				{
					type = "T";
				}
				if (!StringUtils.isEmpty(valueText))
				{
					return parseValue(PrepareSqlString(valueText), type);
				}
				String sql = XmlUtils.getAttribute(param, "sql");
				Object value = null;
				if (!StringUtils.isEmpty(sql))
				{
					StringUtils.isEmpty(XmlUtils.getAttribute(param, "cache"));
					String query = PrepareSqlString(sql);
					if (query.contains("##"))
					{
						query = collection.evaluateMacros(query);
					}
					DbResultSet recordset = null;
					try
					{
						if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode())
						{
							Utils.logLine("XOneDatabase.log", "ext-formula[" + name + "]: " + query);
							ScriptLogger.logDatabase(query);
						}
						recordset = collection.getConnection().CreateRecordset(query);
						if (recordset == null)
						{
							String message = contentSource.readText("SYS_MSG_OBJ_GETEXTFORMULAFAIL",
									"{0} failed. Error executing SQL statement ({1})")
									.replace("{0}", "CXoneDataObject::GetExternalFieldValue")
									.replace("{1}", query);
							throw new CodedException(-1999, message);
						}
						String resultField = XmlUtils.getAttribute(param, "field");
						if (StringUtils.isEmpty(resultField))
						{
							resultField = "N";
						}
						if (recordset.next())
						{
							value = recordset.getObject(resultField, collection.getFieldTypeSize(type));
						}
						else
						{
							value = null;
						}
						recordset.close();
						// Without a row the type's empty value is returned
						if (value == null)
						{
							char typeChar = type.charAt(0);
							if (typeChar != 'D')
							{
								if (typeChar != 'N')
								{
									if (typeChar != 'T')
									{
										return value;
									}
									return "";
								}
								if (type.length() == 1)
								{
									return 0L;
								}
								return 0.0;
							}
							return Calendar.getInstance();
						}
					}
					catch (Exception e)
					{
						if (recordset != null)
						{
							try
							{
								recordset.close();
							}
							catch (DbException ignored)
							{
							}
						}
						String message = e.getMessage();
						String prefix = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ")
								.replace("{0}", "CXoneDataObject::GetExternalFieldValue");
						String text = !TextUtils.isEmpty(message) ? prefix.concat(message) : prefix;
						throw new CodedException(-10171, e, text);
					}
				}
				if (param.selectNode("script") != null)
				{
					try
					{
						DoRunScript(param, null);
					}
					catch (ScriptException e)
					{
						e.printStackTrace();
						return null;
					}
					return getOwnerApp().PopValue();
				}
				return value;
			}
		}
		return null;
	}

	public final void setTrackChanges(boolean trackChanges)
	{
		this.trackChanges = trackChanges;
		if (!trackChanges)
		{
			changedFields.removeAllElements();
		}
	}

	public final boolean evaluateIsDate(Object value, String ruleType)
	{
		boolean negated = ruleType.contains("-not-");
		if (value != null)
		{
			try
			{
				CalendarUtils.convertToClass(value, Calendar.getInstance().getClass());
				return negated;
			}
			catch (Exception e)
			{
				return !negated;
			}
		}
		return !negated;
	}


	public final Object getFormulaProperty(String propName) {
		Object ret = null;
		String formula = "";
		String type = "";
		ExpressionEvaluator ec;
		Vector vec = null;
		boolean isCellFormula = false;
		if (!FieldExists(propName)) {
			formula = FieldPropertyValue(propName, "formula");
			if (StringUtils.isEmpty(formula)) {
				formula = propName;
			}
			type = FieldPropertyValue(propName, "type");
			if (StringUtils.isEmpty(type)) {
				type = "N6";
			}
			isCellFormula = true;
		}
		
		if (!isCellFormula)
		{
			formula = FieldPropertyValue(propName, "formula");
			if (StringUtils.isEmpty(formula)) {
				ret = getDefaultValue(propName);
				return ret;
			}
			type = FieldPropertyValue(propName, "type");
			if (StringUtils.isEmpty(type)) {
				ret = getDefaultValue(propName);
				return ret;
			}
		}
		String partialFormula = formula;
		ec = new ExpressionEvaluator(contentSource);
		if (-1 == ec.parse(partialFormula)) {
			throw new CodedException(-6500, contentSource.readText("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01", "{0} failed. Error in formula '{1}'").replace("{0}", "XoneDataObject::GetFormulaProperty").
					replace("{1}", partialFormula));
		}

		vec = ec.getChain().getItems();

		if (1 == vec.size()) {
			String strVal = ((ValueToken) vec.elementAt(0)).getValue().toString();
			if (strVal.startsWith("ext.")) {
				getOwnerApp().getCurrentRuntime();
			}
		}
		for (int i = 0; i < vec.size(); i++) {
			Object token = ((ValueToken) vec.elementAt(i)).getValue();
			if (token instanceof String) {
				String tokenValue = token.toString();
				if (!OperatorUtils.isOperator(tokenValue)) {
					boolean isExternalField = false;
					if (tokenValue.startsWith("ext.")) {
						tokenValue = tokenValue.substring(4, tokenValue.length());
						isExternalField = true;
					}
					tokenValue = tokenValue.trim();
					if (tokenValue.charAt(0) == '[' && tokenValue.charAt(tokenValue.length() - 1) == ']') {
						String fieldName = tokenValue.substring(1, tokenValue.length() - 1);
						Object obj = isExternalField == false ? GetPropertyValue(fieldName) : getExternalFieldValue(fieldName);
						if ((tokenValue.charAt(0) == '\'' || tokenValue.charAt(tokenValue.length() - 1) == '\'') && (type.charAt(0) != 'T')) {
							throw new CodedException(-6501, contentSource.readText("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02",
									"{0} failed. There is an error in formula '{1}'. {2} type mismatch.").replace("{0}", "XoneDataObject::GetFormulaProperty").
									replace("{1}", partialFormula).replace("{2}", fieldName));
						}
						vec.removeElementAt(i);
						vec.insertElementAt(new ValueToken(obj), i);
					} else {
						if (tokenValue.startsWith("'") && tokenValue.endsWith("'") && tokenValue.length() >= 2) {
							vec.removeElementAt(i);
							vec.insertElementAt(new ValueToken(tokenValue.substring(1, tokenValue.length() - 1)), i);
						} else {
							try {
								long number = Long.parseLong(tokenValue);
								vec.removeElementAt(i);
								vec.insertElementAt(new ValueToken(Long.valueOf(number)), i);
							} catch (NumberFormatException e) {
								try {
									double number = Double.parseDouble(tokenValue);
									vec.removeElementAt(i);
									vec.insertElementAt(new ValueToken(Double.valueOf(number)), i);
								} catch (NumberFormatException e1) {
								}
							}
						}
					}
				}
			}
		}

		if (!StringUtils.isEmpty(type)) {
			ec.setNumberFormat(type);
		}

		ret = ec.evaluateEmpty();
		if (ret instanceof ValueToken) {
			ret = ((ValueToken) ret).getValue();
		}

		if (null == ret) {
			return null;
		}

		if (ret instanceof String) {
			String str = ret.toString();
			ret = str;
			String trimProperty = FieldPropertyValue(propName, "trim");
			if (trimProperty.equals("true") || trimProperty.equals("yes") || trimProperty.equals("1") || trimProperty.equals("both")
					|| trimProperty.equals("left")) {
				ret = str.trim();
			}
		}

		if (ret instanceof Double && type.length() > 1) {
			String sDec = type.substring(1, type.length());
			int decimals = 0;
			if (!StringUtils.isEmpty(sDec)) {
				decimals = ValueConverter.toInt(sDec);
			}

			ret = ValueConverter.roundToDecimals((Double) ret, decimals);
		}
		if (!isCellFormula && ret != null) {
			values.put(propName, ret);
		}
		return ret;
	}

	public void setFieldProperty(String fieldName, String propName, String propValue, boolean reloadAll) {
		String fullName = fieldName + ":" + propName;

		if (null != propValue) {
			if (!propValue.startsWith("##FLD_")) {
				fieldProperties.put(fullName, propValue);
			}
		} else if (fieldProperties.containsKey(fullName)) {
			fieldProperties.remove(fullName);
		}

		if (reloadAll) {
			collection.getOwnerApp().addToNamedSet(collection.getName(), fullName);
		}

		applySetLater(fieldName);
	}

	public final boolean matchesCondition(String property, Object first, XmlNode condition, String conditionPart, XoneDataObject obdo) {
		boolean result = true;
		boolean negate = false;
		if (conditionPart.contains("-not-")) {
			negate = true;
		}
		String srcField = XmlUtils.getAttribute(condition, "srcfield");
		if (!StringUtils.isEmpty(srcField)) {
			property = srcField;
			first = GetPropertyValue(property);
		}

		Object second = null;

		String dstField = XmlUtils.getAttribute(condition, "field");
		if (StringUtils.isEmpty(dstField)) {
			String strVal = XmlUtils.getAttribute(condition, "value");
			String valueType = "";
			valueType = XmlUtils.getAttribute(condition, "type");
			if (StringUtils.isEmpty(valueType)) {
				if (!StringUtils.isEmpty(property)) {
					valueType = FieldPropertyValue(property, "type");
				}
			}
			if (StringUtils.isEmpty(valueType)) {
				valueType = "N";
			}
			second = obdo.parseValue(strVal, valueType);
		} else {
			second = obdo.GetPropertyValue(dstField);
		}

		if (null == first) {
			String className = second.getClass().getName();
			switch (className.toLowerCase()) {
			case "string":
				first = "";
				break;
			case "single":
			case "double":
				first = 0.00;
				break;
			default:
				first = 0L;
			}

		}

		try {
			if (first.equals(second) != negate) {
				result = false;
			}
		} catch (Exception e) {}
		return result;
	}

	public Object resolveProperty2(String propName) {
		if (StringUtils.isEmpty(propName)) {
			return null;
		}

		switch (propName.charAt(0)) {
		case '$':
			return getFormulaProperty(propName);
		case '%':
			return getBitFieldValue(propName);
		default:
			Object obj = null;

			if (collection.hasIncludedName(propName)) {
				return getFormulaProperty(propName);
			}

			if (collection.hasExcludedName(propName)) {
				return getBitFieldValue(propName);
			}

			String attr = FieldPropertyValue(propName, "type");
			if (!StringUtils.isEmpty(attr)) {
				if (attr.equals("B")) {
					String progId = PropertyTitle(propName);
					String alias = StringUtils.toStringValue(getNormalProperty(propName));
					if (!StringUtils.isEmpty(alias))
						progId = alias;
					return progId;
				}
			}

			if (collection.isDeferredLoad() && cacheValues) {
				if (values.containsKey(propName)) {
					obj = values.get(propName);
				}

				if (null == obj) {
					obj = collection.getFieldValue(propName);
					if (null == obj) {
						String linkedTo = FieldPropertyValue(propName, "linkedto");
						if (!StringUtils.isEmpty(linkedTo)) {
							if (!collection.getConnection().IsOuterJoinSupported()) {
								attr = FieldPropertyValue(propName, "linkedfield");
								if (!StringUtils.isEmpty(attr)) {
									restoreMappedFields(linkedTo);
									if (values.containsKey(propName)) {
										return values.get(propName);
									}
								}
							}
						}
						return getDefaultValue(propName);
					} else if (null != obj) {
						values.put(propName, obj);
					}
				}
			} else {
				return getNormalProperty(propName);
			}
			return processValue(propName, obj);
		}
	}

	public void setNodeProperty(String name, String nodeName, String propName, String propValue) {
		if (null == collection)
			return;

		collection.setNodeAttribute(name, nodeName, propName, propValue);
	}

	public final boolean checkFieldValueCondition(XmlNode conditions, String cond) {
		boolean result = true;
		boolean bNeg = false;
		if (cond.contains("-not-")) {
			bNeg = true;
		}

		String propName = "";
		propName = XmlUtils.getAttribute(conditions, "field");

		Object first = GetPropertyValue(propName);
		if (null == first) {
			return bNeg;
		}
		String className = first.getClass().getName();
		switch (className.toLowerCase()) {
		case "double":
		case "single":
		case "long":
		case "short":
		case "integer":
			try {
				double d = ValueConverter.toDouble(first);
				d = Math.abs(d);
				if (bNeg) {
					result = d < 1e-06;
				} else {
					result = d > 1e-06;
				}
			} catch (Exception e) {}
			break;
		case "string":
			boolean isEmpty = StringUtils.isEmpty(first.toString());
			result = bNeg == isEmpty;
			break;
		case "time":
		case "date":
		case "calendar":
		case "datetime":
			try {
				double d = ValueConverter.toDouble(first);
				d = Math.abs(d);
				if (bNeg) {
					result = d < 1e-06;
				} else {
					result = d > 1e-06;
				}
			} catch (Exception e) {}
			break;
		default:
			result = bNeg;
			break;
		}
		return result;
	}

	public final Vector splitFormulaArguments(String argList) {
		int i = 0;
		boolean insideApostrophe = false;
		int parentheseCount = 0;
		String str = "";
		boolean bEndFound = false;

		Vector vec = new Vector();
		int nLenList = argList.length();

		for (i = 0; i < nLenList; i++) {
			char c = argList.charAt(i);
			switch (c) {
			case '(':
				if (!insideApostrophe) {
					parentheseCount++;
				}
				str += argList.substring(i, i + 1);
				break;
			case ')':
				if (!insideApostrophe) {
					parentheseCount--;
					if (parentheseCount < 0) {
						throw new CodedException(-79, "Syntax error '" + argList + "'");
					}
				}
				str += argList.substring(i, i + 1);
				break;
			case '\'':
				if (0 == parentheseCount) {
					if (insideApostrophe) {
						if (nLenList - 1 > i) {
							if ('\'' == argList.charAt(i + 1)) {
								i++;
								str += argList.substring(i, i + 1);
							} else {
								// The character after the closing apostrophe is skipped
								i++;
								bEndFound = true;
							}
						}
					} else {
						insideApostrophe = true;
					}
				} else {
					str += argList.substring(i, i + 1);
				}
				break;

			case ',':
				if (0 == parentheseCount) {
					if (!insideApostrophe) {
						bEndFound = true;
					} else {
						str += argList.substring(i, i + 1);
					}
				} else {
					str += argList.substring(i, i + 1);
				}
				break;

			default:
				str += argList.substring(i, i + 1);
			}
			if (bEndFound) {
				vec.addElement(str);
				str = "";
				insideApostrophe = false;
				bEndFound = false;
			}
		}
		if (!StringUtils.isEmpty(str)) {
			vec.addElement(str);
		}

		return vec;
	}

	public final void rollbackAndReset(boolean Adding, boolean rollback) {
		if (Adding) {
			boolean previous = deleted2;
			deleted2 = false;
			try {
				if (rollback) {
					collection.getConnection().rollBack();
				} else {
					doDeleteObject();
				}
	
			} catch (Exception e) {}
			deleted2 = previous;
			putItem(getIdFieldName(), null);
			numericId = 0;
			idString = null;
			putItem(collection.getRowIdField(), null);
			setKeepItems(true);
			hidden = true;
		} else {
			if (rollback) {
				collection.getConnection().rollBack();
			}
		}
	}

	@Override
	public void put(String key, Object value) {
		putItem(key, value);
	}

	@Override
	public void putVariables(String key, Object value) {
		if (null == value) {
			if (variables.hasKey(key)) {
				variables.remove(key);
			}
			return;
		}
		variables.put(key, value);
	}

	public final boolean checkUniqueFields() {
		boolean nodeChecked;

		XmlNodeList list;

		XmlNode node;

		int i = 0;
		boolean recordExists = false;
		String errorMessage;
		String msg;
		XoneDataCollection tmpCollection = collection;
		do {
			list = tmpCollection.GetNodeList("prop", "unique-filter", null, true);
			for (i = 0; i < list.count(); i++) {
				node = list.get(i);
				msg = XmlUtils.getAttribute(node, "unique-filter");
				if (!StringUtils.isEmpty(msg)) {
					msg = PrepareSqlString(msg);
					msg = collection.qualifyFilter(msg);
					String filter = collection.getLinkFilter();
					if (!StringUtils.isEmpty(filter)) {
						filter = collection.qualifyFilter(filter);
						msg = "(" + msg + ") AND (" + filter + ")";
					}
					String sql;
					if (StringUtils.parseBooleanOr(XmlUtils.getAttribute(node, "fast-check"), false)) {
						sql = "SELECT " + getIdFieldName() + " FROM " + getCollectionPath() + " WHERE (" + msg + ")";
					} else {
						if (!collection.usesQueryBuilder()) {
							sql = "SELECT " + getIdFieldName() + " FROM (" + collection.getAccessString() + ") rrss WHERE (" + msg + ")";
						} else {
							sql = collection.embedFilters(msg);
						}
					}

					if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
						Utils.logLine("XOneDatabase.log", "CheckUniqueFields: " + sql);
						ScriptLogger.logDatabase(sql);
					}

					DbResultSet rs = collection.getConnection().CreateRecordset(sql);
					if (null == rs) {
						throw new CodedException(-7500, contentSource.readText("SYS_MSG_OBJ_CHKUNIQFLDFAIL_01", "{0} failed. Cannot open data source to check data.").
								replace("{0}", "CXoneDataObject::CheckUniqueFields"));
					}
					recordExists = false;
					if (rs.next()) {
						recordExists = true;
					}
					rs.close();
					if (recordExists) {
						String key = node.getAttribute("name");
						msg = node.getAttribute("error-key");
						errorMessage = "";
						if (StringUtils.isEmpty(msg)) {
							errorMessage = node.getAttribute("error-msg");
						} else {
							errorMessage = contentSource.readText(msg, "");
						}
						if (StringUtils.isEmpty(errorMessage)) {
							errorMessage = contentSource.readText("SYS_MSG_OBJ_CHKUNIQFLDFAIL_02", "{0} failed. Field '{1}' is not unique in collection '{2}'").
									replace("{0}", "CXoneDataObject::CheckUniqueFields").replace("{1}", key).replace("{2}", collection.getName());
						}
						throw new CodedException(-7000, errorMessage);
					}
				}
			}

			tmpCollection = tmpCollection.getParentCollection();

			if (tmpCollection != null) {
				nodeChecked = false;
			} else {
				nodeChecked = true;
			}
		} while (!nodeChecked);

		return true;
	}

	/**
	 * Get key condition for filtering.<br>
	 * <br>
	 * Example:<br>
	 * a string value for a single key field:<br>
	 * <code>col_name=2</code><br>
	 * string value for a multikey collection:<br>
	 * <code>in_col_atrib1=4,in_col_atrib2=2</code><br>
	 *
	 * @return key condition
	 */
	public final String getKeyCondition() {
		return buildKeyCondition(false);
	}

	public final String buildKeyCondition(boolean allowNull) {
		String elementString, name;
		Object value;

		if (collection.getMultipleKey()) {
			StringBuffer andStr = new StringBuffer("");
			for (int i = 0; i < collection.getAddedObjects().size(); i++) {
				name = (String) collection.getAddedObjects().elementAt(i);
				value = get(name);
				if (null == value) {
					continue;
				}
				elementString = name + "=" + formatFieldValue(value);

				if (andStr.length() > 0) {
					andStr.append(allowNull ? " AND " : ",");
				}

				andStr.append(elementString);
			}
			return andStr.toString();
		}
		return getIdFieldName() + "=" + getIdValue(allowNull);
	}

	public final String unsupportedOperation(String sql, String filter) {
		throw new UnsupportedOperationException("No soportado en esta versión.");
	}

	@ScriptAllowed
	public boolean save() {
		return Save();
	}

	public void clearVariables() {
		variables.clear();
	}

	public boolean validateField(String fieldName, FlaggedValue currentValue) {
		XmlNode ruleNode = GetNode("validate");
		if (null == ruleNode) {
			return true;
		}

		XmlNode node = ruleNode.createChildNode("field", "name", fieldName);
		if (null == node) {
			return true;
		}

		XmlNodeList list = node.getChildNodesByName("rule");
		boolean result = true;
		XoneDataObject obdo;
		boolean allowUpdate;

		for (int i = 0; i < list.count(); i++) {
			XmlNode rule = list.get(i);
			obdo = resolveScopeObject(rule, null);
			if (null != obdo) {
				// Value can be modified if returns false
				Object val = currentValue.getValue();
				RuleResult retVal = obdo.evaluateRule(fieldName, val, rule, null);
				result = retVal.isValid();
			}
			if (false == result) {
				allowUpdate = StringUtils.parseBooleanOr(XmlUtils.getAttribute(rule, "allowupdate"), false);
				currentValue.setFlag(allowUpdate);
				break;
			}
		}

		return result;
	}

	@ScriptAllowed
	public Object refresh(Object... args) {
		return refreshScript(args);
	}

	public XoneDataObject cloneRecord() {
		return cloneWithChildren(false);
	}

	public final RuleResult compareValueWithDefault(Object value, String condition) {
		RuleResult result = new RuleResult();
		boolean invertCondition = condition.contains("-not-");
		boolean equals = false;

		if (null != value) {

			if (value instanceof String) {
				String strVal = value.toString();
				if (false == StringUtils.isEmpty(strVal)) {

					String guid = normalizeGuid(strVal, true);

					String origStr = strVal.toLowerCase();

					String formattedGuid = formatGuid(guid);

					if (origStr.contains("xx")) {
						result.setCorrectedValue(formattedGuid);
					} else {
						String formattedOriginal = formatGuid(origStr);
						if (!formattedOriginal.equals(formatGuid(guid))) {
							equals = !invertCondition;
						}
					}
				}
			} else {
				equals = !invertCondition;
			}
		}
		result.setValid(!equals);
		return result;
	}

	public Object getNormalProperty(String propName) {
		Object data = null;
		String property;
		if (values.containsKey(propName)) {
			data = values.get(propName);
		} else {
			property = FieldPropertyValue(propName, "xlat");
			if (!StringUtils.isEmpty(property)) {
				if (developXlatProperties(propName, true)) {
					if (values.containsKey(propName)) {
						data = values.get(propName);
					}
				} else {
					throw new CodedException(-19199, contentSource.readText("SYS_MSG_OBJ_GETNORMALPROPFAIL", "CXoneDataObject::GetNormalProperty failed. Cannot develop slat property '{0}'").
							replace("{0}", propName));
				}
			} else {
				String linkedTo;
				if (!collection.getConnection().IsOuterJoinSupported() && !StringUtils.isEmpty(linkedTo = FieldPropertyValue(propName, "linkedto"))) {
					property = FieldPropertyValue(propName, "linkedfield");
					if (!StringUtils.isEmpty(property)) {
						restoreMappedFields(linkedTo);
						if (values.containsKey(propName)) {
							data = values.get(propName);
						}
					}
				} else {
					if (cacheValues) {
						data = collection.getFieldValue(propName);
						if (data != null) {
							values.put(propName, data);
						}
					}
				}
			}
		}

		return processValue(propName, data);
	}

	public final String computeCheckDigit(String idNumber, boolean modify) {
		String trimNumber;
		if (StringUtils.isEmpty(idNumber)) {
			return idNumber;
		}
		if (idNumber.charAt(0) == 'X') {
			trimNumber = idNumber.substring(0, idNumber.length() - 1);
		} else {
			trimNumber = idNumber;
		}

		if (StringUtils.isEmpty(trimNumber)) {
			return idNumber;
		}

		if (StringUtils.isDigit(trimNumber.charAt(0))) {
			String dniCheckNumber = getNifLetter(trimNumber);
			boolean lastDigitIsNumber = StringUtils.isDigit(trimNumber.charAt(trimNumber.length() - 1));
			String output;
			if (lastDigitIsNumber) {
				output = idNumber + dniCheckNumber;
			} else {
				char lastDigit = idNumber.charAt(idNumber.length() - 1);
				if (lastDigit == dniCheckNumber.charAt(0)) {
					return idNumber;
				}
				if (modify) {
					trimNumber = idNumber.substring(0, idNumber.length() - 1);
					output = trimNumber + dniCheckNumber;
				} else {
					return idNumber;
				}
			}
			return output;
		} else {
			if (idNumber.length() != 9) {
				return "";
			}

			String first = idNumber.substring(0, 1);
			if (!"ABCDEFGHKLMPQS".contains(first)) {
				return "";
			}
			String acum = idNumber.substring(1, 8);
			long V1 = ValueConverter.toLong(acum.substring(1, 2)) + ValueConverter.toLong(acum.substring(3, 4)) + ValueConverter.toLong(acum.substring(5, 6));
			long V2 = 0;
			for (long i = 1; i <= 4; i += 1) {
				int start = (int) (i - 1) * 2;
				int end = start + 1;

				String doubled = String.format("%02d", ValueConverter.toLong(acum.substring(start, end)) * 2);
				V2 = V2 + (ValueConverter.toLong(doubled.substring(0, 1)) + ValueConverter.toLong(doubled.substring(1, 2)));
			}

			long S = V1 + V2;
			String s = String.format("%d", S);
			long E = 10 - ValueConverter.toLong(s.substring(s.length() - 1, s.length()));
			if (E >= 10)
				E = 0;
			acum = first + acum + E;
			return acum;
		}
	}

	@ScriptAllowed
	public Object setFieldPropertyValue(Object... args) {
		return dispatchPropertyAccess("setFieldPropertyValue", CallContext.SetProperty, args);
	}

	@Override
	@ScriptAllowed
	public void setVariables(String name, Object value) {
		setVariable(name, value);
	}

	@ScriptAllowed
	public void setNodePropertyValue(Object... args) {
		Utils.checkArgsPresent("setNodePropertyValue", args);
		Utils.checkArgCount("setNodePropertyValue", args, 4);
		setNodeProperty(StringUtils.toStringValue(args[0]), StringUtils.toStringValue(args[1]), StringUtils.toStringValue(args[2]), StringUtils.toStringValue(args[3]));
	}

	@ScriptAllowed
	public Object setOwnerCollection(Object... args) {
		return setOwnerCollScript(args);
	}

	@ScriptAllowed
	public void setValue(String name, Object value) {
		put(name, JsConversions.toJava(value));
	}

	@ScriptAllowed
	public void setVariable(String key, Object value) {
		variables.put(key, value);
	}

	public XoneDataObject cloneWithChildren(boolean includePictures) {
		XoneDataObject dst = collection.newObject(false);
		if (null == dst)
			return null;
		dst.markLoaded();
		if (!copyFieldsTo(dst, includePictures)) {
			return null;
		}

		if (!contentsInitialized) {
			loadContents();
		}
		String relName;
		XoneDataCollection dstRelCol, srcRelCol;

		Set entrySet = SyncSets.synchronizedEntrySet(collections);
		Iterator it = entrySet.iterator();

		Map.Entry pair;
		String value;

		while (it.hasNext()) {
			pair = (Map.Entry) it.next();
			relName = (String) pair.getKey();
			srcRelCol = (XoneDataCollection) pair.getValue();
			value = getContentsAttribute(relName, "copy-on-clone");
			if (StringUtils.parseBooleanOr(value, true)) {
				dstRelCol = dst.Contents(relName);
				if (null != dstRelCol) {
					dstRelCol.copyContents(includePictures, srcRelCol);
					dstRelCol.setFilter(srcRelCol.getFilter());
					dstRelCol.setLinkFilter(srcRelCol.getLinkFilter());
					srcRelCol.copyMacros(dstRelCol);
				}
			}
		}

		Object[] args;
		dst.putVariables("##CLONESRC##", this);
		args = new Object[] { new EventArg("CloneSrc", this) };
		if (!dst.executeActionGroup("onclone", "action", args)) {
			dst.putVariables("##CLONESRC##", null);
			return null;
		}
		dst.putVariables("##CLONESRC##", null);
		dst.resetLoaded();
		return dst;
	}

	public final RuleResult compareNormalizedValue(Object val, String modulus) {
		RuleResult result = new RuleResult();
		boolean inverCond = modulus.contains("-not-");
		boolean equal = false;

		if (null == val) {
			result.setValid(true);
			return result;
		}

		if (!(val instanceof String)) {
			result.setValid(inverCond);
			return result;
		}

		String text = val.toString();
		if (StringUtils.isEmpty(text)) {
			result.setValid(true);
			return result;
		}

		String corrected = computeCheckDigit(text, true);

		if (!text.equals(corrected)) {
			equal = !inverCond;
		}

		result.setCorrectedValue(corrected);
		result.setValid(!equal);
		return result;
	}



	public String getIdValue(boolean forMultiple)
	{
		if (!StringUtils.isEmpty(idString) && !forMultiple)
			return idString;

		// Si es un Objeto nuevo (No tiene Id deberia ser en las InheritedCollections)
		if (numericId > 0)
		{
			if (StringUtils.isEmpty(idString))
				idString = String.format(Locale.US, "%d", numericId);

			return idString;
		}

		if (!collection.hasKeyFields())
			return forMultiple ? "NULL" : "";

		if (collection.getMultipleKey())
		{
			idString = buildKeyCondition(false);
			return buildKeyCondition(forMultiple);
		}

		if (forMultiple)
			return formatFieldValue(get(getIdFieldName()));

		idString = get(getIdFieldName()).toString();
		return idString;
	}

	public final Object bindScript(Object[] params)
	{
		this.checkParamsNotNull("bind", params);
		this.checkParamCount("bind", params, 3);

		this.bindVbscript(false,
				StringUtils.asString(params[0]),
				StringUtils.asString(params[1]),
				StringUtils.asString(params[2]));

		return true;
	}

	@ScriptAllowed
	public NativeObject toJson(Object... params)
	{
		final Set<String> keys = values.keySet();
		final NativeObject result = new NativeObject();

		Object v;
		for(final String key : keys)
			if ((v = getValueIfMatch(key, params)) != null)
				ScriptableObject.putProperty(result, key, v);

		return result;
	}

	@ScriptAllowed
	public String toJsonString() throws JSONException
	{
		Set<String> keys = values.keySet();
		JSONObject obj = new JSONObject();

		for(String key : keys)
			obj.put(key, JsConversions.toScriptable(values.get(key)));

		return obj.toString();
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return String.format("Object.%s.@%s", getName(), Integer.toHexString(hashCode()));
	}

	public final Object cloneScript(Object params[])
	{
		boolean fullClone = false;

		if (params != null)
		{
			if (params.length > 1)
			{
				throw new CodedException(-92102,
						contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT",
								"VBS Runtime Error. Incorrect number of parameters for '{0}'")
								.replace("{0}", "Clone"));
			}
			else if (params.length == 1)
			{
				fullClone = ValueConverter.toBoolean(params[0]);
			}
		}

		return cloneWithChildren(fullClone);
	}


	@Override
	public void bind(boolean first, Object... args)
	{
		Utils.checkArgsPresent("Bind", args);
		Utils.checkArgRange("Bind", args, 3, 4);

		String objId = StringUtils.asString(args[0], null);
		String eventName = StringUtils.asString(args[1], null);

		if (TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("Bind" + "(): Empty event name");
		if (TextUtils.isEmpty(objId))
			throw new IllegalArgumentException("Bind" + "(): Empty control name");

		Object obj;
		Object prm;

		eventName = eventName.toLowerCase(Locale.US);

		String attributeId = Utils.joinWithSeparator(eventName, objId);
		List<ScriptSpec> cb;

		if (attributes2 == null)
		{
			attributes2 = new ConcurrentHashMap<>();
			cb = new CopyOnWriteArrayList<>();
			attributes2.put(attributeId, cb);
		}
		else
		{
			cb = attributes2.get(attributeId);
			if (cb == null)
			{
				cb = new CopyOnWriteArrayList<>();
				attributes2.put(attributeId, cb);
			}
		}

		// Parameters
		if (args.length > 3)
		{
			prm = args[2];
			obj = args[3];
		}
		else
		{
			prm = null;
			obj = args[2];
		}

		ScriptSpec ss = new ScriptSpec(ScriptLanguage.Javascript, obj, prm, eventName, objId, first);

		if (first)
		{
			removeDeleted(cb);
		}

		cb.add(ss);
	}

	@ScriptAllowed
	public void unbind(Object... args)
	{
		Utils.checkArgsPresent("Unbind", args);
		Utils.checkArgCount("Unbind", args, 2);

		String objId = StringUtils.asString(args[0], null);
		String eventName = StringUtils.asString(args[1], null);

		if (TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("Unbind" + "(): Empty event name");
		if (TextUtils.isEmpty(objId))
			throw new IllegalArgumentException("Unbind" + "(): Empty control name");

		List<ScriptSpec> cb;

		eventName = eventName.toLowerCase(Locale.US);

		String attributeId = Utils.joinWithSeparator(eventName, objId);

		if (attributes2 == null || (cb = attributes2.get(attributeId)) == null)
			return;

		removeDeleted(cb);
	}


	public XoneDataObject(Parcel in)
	{
		appId = in.readInt();
		hidden = in.readInt() != 0;
		cached = in.readInt() != 0;
		active = in.readInt() != 0;

		numericId = in.readLong();
		idString = in.readString();
		values = ParcelUtils.readConcurrentMapSafe(in);
		attributes = new ParcelMap();
		changedFields = new Vector<>(ParcelUtils.readStringList(in));
		deletedItems = new Vector<>(ParcelUtils.readStringList(in));
		childNames = new Vector<>(ParcelUtils.readStringList(in));
		childObjects = new Vector<>();

		variables = (ParcelMap) in.readParcelable(ParcelMap.class.getClassLoader());
		activeXlats = new Vector<>(ParcelUtils.readStringList(in));

		fieldProperties = new Hashtable<>();
		changedValues = new Hashtable<>();

		cachedTimestamp = -1;
	}


	public final Object executeNodeScript(Object params[])
	{
		this.checkParamsNotNull("ExecuteNode", params);

		if (!(params[0] instanceof String))
		{
			throw new CodedException(-92108,
					contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
							"VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
							.replace("{0}", "ExecuteNode")
							.replace("{1}", "1"));
		}

		if (params.length == 1)
			return ExecuteNode(params[0].toString());

		final int size = params.length - 1;
		final Object newParams[] = new Object[size];

		System.arraycopy(params, 1, newParams, 0, size);
		final XmlNode nd = GetNode(params[0].toString());

		if (nd != null)
		{
			return ExecuteNode(nd, newParams);
		}

		throw new CodedException(-92108,
				"ExecuteNode failed. Node '" + params[0].toString() + "' not found");
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(appId);
		out.writeInt(hidden ? 1 : 0);
		out.writeInt(cached ? 1 : 0);
		out.writeInt(active ? 1 : 0);

		out.writeLong(numericId);
		out.writeString(idString);
		ParcelUtils.writeTypedMap(out, values);
		out.writeStringList(changedFields);
		out.writeStringList(deletedItems);
		out.writeStringList(childNames);

		out.writeParcelable(variables, flags);
		out.writeStringList(activeXlats);
	}

	public String getTrimmedPropertyValue(String fieldId, boolean allowEmpty, boolean trim)
	{
		final String val = StringUtils.asString(GetPropertyValue(fieldId));
		return !StringUtils.isEmpty(val) && allowEmpty && trim ? val.trim() : val;
	}

	public final Object dispatchVariables(String name, CallContext context, Object[] params)
	{
		this.checkParamsNotNull(name, params);
		final String lowerName = name.toLowerCase();

		switch (context)
		{
			case GetProperty:
			{
				this.checkParamCount(name, params, 1);

				if (params[0] instanceof String)
				{
					if (lowerName.equals("variables"))
					{
						return getVariables(params[0].toString());
					}
				}
				else if (lowerName.equals("variables"))
				{
					return getItemAt(ValueConverter.toInt(params[0]));
				}

				break;
			}

			case SetProperty:
			{
				this.checkParamCount(name, params, 2);

				if (params[0] instanceof String)
				{
					if (lowerName.equals("variables"))
					{
						putVariables(params[0].toString(), params[1]);
					}
				}
				else if (lowerName.equals("variables"))
				{
					setValueAt(ValueConverter.toInt(params[0]), params[1]);
				}

				break;
			}

			default:
				break;
		}

		return null;
	}

	public final Object[] buildMethodArgs(MethodSignature mi, Vector mParams)
	{
		try
		{
			final Map<String, TypedItem> methodParams = mi.getParameters();
			final XmlNodeList docParams;
			int i = 0;
			final Object[] ret;

			if (methodParams.size() != mParams.size())
			{
				final XmlNode method = collection.GetNode("method", "name", mi.getName());

				if (method == null)
				{
					throw new CodedException(-77223,
							contentSource.readText("SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
									"{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
									.replace("{0}", "CXoneDataObject::GetParams")
									.replace("{1}", mi.getName()));
				}

				docParams = method.getChildNodesByName("param");

				if (docParams.count() == 0)
				{
					throw new CodedException(-77224,
							contentSource.readText("SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
									"{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
									.replace("{0}", "CXoneDataObject::GetParams")
									.replace("{1}", mi.getName()));
				}

				ret = new Object[docParams.count()];

				int ix = 0;
				char ch;
				String type;

				for (int z = 0; z < docParams.count(); z++)
				{
					type = XmlUtils.getAttribute(docParams.get(z), "type");

					if (StringUtils.isEmpty(type))
						type = "T";

					ch = type.charAt(0);

					switch (ch)
					{
						case 'N':

							if (type.length() > 0)
							{
								if (ix < mParams.size())
									ret[ix] = ValueConverter.toDouble(mParams.elementAt(ix));
							}
							else if (ix < mParams.size())
								ret[ix] = ValueConverter.toInt(mParams.elementAt(ix));

							break;

						case 'D':

							if (ix < mParams.size())
								ret[ix] = CalendarUtils.toCalendar(mParams.elementAt(ix));
							break;

						case 'T':

							if (ix < mParams.size())
								ret[ix] = mParams.elementAt(ix);
							break;
					}

					ix++;
				}

				if (!mi.isOptional(ix))
					throw new Exception("No se puede ejecutar el método porque la cantidad de parámetros no es correcta y no se encuentra ninguno con la definición del XML");
			}
			else
			{
				ret = new Object[methodParams.size()];

				for (TypedItem mp : methodParams.values())
				{
					switch (mp.getType())
					{
						case 2:
						case 3:
							ret[i] = ValueConverter.toInt(mParams.elementAt(i));
							break;

						case 5:
							ret[i] = ValueConverter.toDouble(mParams.elementAt(i));
							break;

						default:
							ret[i] = mParams.elementAt(i);
							break;
					}

					i++;
				}
			}

			return ret;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public final Object dispatchPropertyAccess(String name, CallContext context, Object[] params)
	{
		this.checkParamsNotNull(name, params);

		switch (context)
		{
			case GetProperty:
			{
				this.checkParamCount(name, params, 2);

				if (!(params[0] instanceof String))
				{
					throw new CodedException(-92109,
							contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
									"VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
									.replace("{0}", name)
									.replace("{1}", "1"));
				}

				if (!(params[1] instanceof String))
				{
					throw new CodedException(-92110,
							contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
									"VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
									.replace("{0}", name)
									.replace("{1}", "2"));
				}

				try
				{
					return FieldPropertyValue(params[0].toString(),
							params[1].toString());
				}
				catch (Exception ff)
				{
					throw new CodedException(-1, ff);
				}
			}

			case SetProperty:
			{
				this.checkParamCount(name, params, 3);

				if (!(params[0] instanceof String))
				{
					throw new CodedException(-92109,
							contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
									"VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
									.replace("{0}", name)
									.replace("{1}", "1"));
				}

				if (!(params[1] instanceof String))
				{
					throw new CodedException(-92110,
							contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
									"VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
									.replace("{0}", name)
									.replace("{1}", "2"));
				}

				final String w = params[0].toString();
				final String p = params[1].toString();
				final String v = params[2].toString();

				setFieldProperty(w, p, v, true);
				recordFieldValue(w, p, v);
				break;
			}
		}

		return null;
	}

	public final Object getMethodProperty(String propName)
	{
		final String methodName = FieldPropertyValue(propName, "method");

		if (StringUtils.isEmpty(methodName))
			return getDefaultValue(propName);

		return invokeMember(methodName, propName);
	}

	public final void resetLoaded()
	{
		contentsLoaded = false;
		fullyLoaded = false;
		isPosted = true;
	}

	public final boolean evaluateContentsRule(XmlNode node, String ruleType)
	{
		boolean negated = ruleType.contains("-not-");
		XoneDataCollection contents = Contents(XmlUtils.getAttribute(node, "contents"));

		if (contents == null)
			return false;

		String fieldName = XmlUtils.getAttribute(node, "field");
		double total = 0.0;

		if (contents.getFull())
		{
			int count = contents.getCount();
			for (int i = 0; i < count; i++)
				total += contents.get(i).GetDblVal(fieldName);
		}
		else
		{
			contents.StartBrowse();
			while (contents.getCurrentItem() != null)
			{
				total += contents.getCurrentItem().GetDblVal(fieldName);
				contents.MoveNext();
			}
			contents.EndBrowse();
		}

		double abs = Math.abs(total);

		if (negated)
			return abs < 1e-05;

		return abs > 1e-05;
	}

	public final XoneDataCollection contentsScript(Object[] params)
	{
		if (params == null)
			throw new CodedException(-93100, "Error de ejecuci\u00f3n. Faltan par\u00e1metros para 'Contents'");

		if (params.length != 1)
			throw new CodedException(-93100, "Error de ejecuci\u00f3n. N\u00famero de par\u00e1metros incorrecto para 'Contents'");

		Object param = params[0];

		if (param instanceof String)
			return Contents(param.toString());

		return Contents(ValueConverter.toInt(param));
	}

	public final void markLoaded()
	{
		contentsLoaded = true;
		fullyLoaded = true;
	}

	public Object getRawValue(String name)
	{
		if (cacheValues)
			return collection.getFieldValue(name);

		if (!values.containsKey(name))
			return null;

		return values.get(name);
	}

	public final Object convertToTypeOf(Object value, Object sample)
	{
		return CalendarUtils.convertToClass(value, sample.getClass());
	}

	@Override
	public XoneDataCollection Contents(int index)
	{
		if (!contentsInitialized)
			loadContents();

		if (index >= collections.size())
			return null;

		Enumeration<String> keys = collections.keys();

		for (int i = 0; i < collections.size(); i++)
		{
			String key = keys.nextElement();

			if (i == index)
				return collections.get(key);
		}

		return null;
	}

	// Looks for the message of a rule, going up through the enclosing rule nodes
	public final String getRuleMessage(XmlNode node)
	{
		String errorMsg;

		do
		{
			String text = XmlUtils.getAttribute(node, "text");
			if (!StringUtils.isEmpty(text))
				return text;

			String msg = XmlUtils.getAttribute(node, "msg");
			if (!StringUtils.isEmpty(msg))
				return msg;

			errorMsg = XmlUtils.getAttribute(node, "errormsg");
			if (!StringUtils.isEmpty(errorMsg))
				return errorMsg;

			node = node.getParentNode();
		}
		while (node != null && "rule".equals(node.getName()));

		return errorMsg;
	}

	@Override
	public XoneDataCollection Contents(String name)
	{
		if (name == null)
			return null;

		if (!contentsInitialized)
			loadContents();

		if (!collections.containsKey(name))
			return null;

		return collections.get(name);
	}

	public final boolean validateRules(XmlNode node, RuleContext context)
	{
		if (node == null)
			return true;

		String fieldName = XmlUtils.getAttribute(node, "field");
		Object value = TextUtils.isEmpty(fieldName) ? null : GetPropertyValue(fieldName);
		XmlNodeList rules = node.getChildNodesByName("rule");

		for (int i = 0; i < rules.count(); i++)
		{
			XmlNode rule = rules.get(i);
			XoneDataObject target = resolveScopeObject(rule, context);

			if (target != null)
			{
				String scope = XmlUtils.getAttribute(rule, "target-scope");
				XoneDataObject scopeObject = TextUtils.isEmpty(scope) ? null : resolveScope(scope, context, true);
				boolean valid;

				try
				{
					valid = target.evaluateRule(fieldName, value, rule, scopeObject).isValid();
				}
				catch (Exception e)
				{
					if (!(e instanceof CodedError))
						throw e;

					if (StringUtils.parseBoolean(XmlUtils.getAttribute(rule, "raise"), false))
						throw e;

					return false;
				}

				if (!valid)
					return false;
			}
		}

		return true;
	}

	public Object evaluateProperty(String name, String propName)
	{
		return NodePropertyValue(name, propName, null);
	}

	public final Object invokeMethodScript(Object[] params)
	{
		this.checkParamsNotNull("InvokeMethod", params);
		this.checkParamCount("InvokeMethod", params, 2);

		Object param = params[0];

		if (!(param instanceof String))
		{
			throw new CodedException(-92111,
					contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
							"VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
							.replace("{0}", "InvokeMethod")
							.replace("{1}", "1"));
		}

		return invokeMember(param.toString(), null);
	}

	@Override
	public boolean ExecuteNode(String name, Object[] params)
	{
		XmlNode node = collection.GetNode(name);

		if (node == null)
			return true;

		return ExecuteNode(node, params);
	}

	@Override
	public String FieldPropertyValue(String fieldName, String propName, boolean evaluate)
	{
		if (collection == null)
			return null;

		String key = fieldName + ":" + propName;
		String value;

		if (changedValues.containsKey(key))
			value = changedValues.get(key);
		else if (fieldProperties.containsKey(key))
			value = fieldProperties.get(key);
		else
			value = collection.FieldPropertyValue(fieldName, propName);

		if (evaluate && !StringUtils.isEmpty(value) && value.contains("##"))
		{
			if (value.equals("##XONE_EMPTY_STRING##"))
				return null;

			value = PrepareSqlString(value);

			if (value.equals("NULL"))
				return null;

			if (!StringUtils.isEmpty(value) && value.startsWith("'") && value.endsWith("'") && value.length() >= 2
					&& !propName.equals("filter") && !propName.equals("linkfilter"))
			{
				value = value.substring(1, value.length() - 1);
			}
		}

		return value;
	}

	@Override
	public String NodePropertyValue(String nodeName, String attrName, String propName, boolean evaluate)
	{
		XoneDataCollection owner = this.collection;

		if (owner == null)
			return null;

		String value = owner.NodePropertyValue(nodeName, attrName, propName);

		if (!evaluate || StringUtils.isEmpty(value))
			return value;

		if (!value.contains("##"))
			return value;

		if (value.equals("##XONE_EMPTY_STRING##"))
			return null;

		String prepared = PrepareSqlString(value);

		if (prepared.equals("NULL"))
			return null;

		if (StringUtils.isEmpty(prepared) || !prepared.startsWith("'") && (!prepared.endsWith("'") || prepared.length() < 2))
			return prepared;

		return prepared.substring(1, prepared.length() - 1);
	}

	@Override
	public List getEventCallback(String name)
	{
		Map<String, List<ScriptSpec>> callbacks = this.attributes2;

		if (callbacks != null && callbacks.containsKey(name))
			return this.attributes2.get(name);

		return null;
	}

	@Override
	@ScriptAllowed
	public XoneApplication getOwnerApp()
	{
		XoneDataCollection owner = this.collection;

		if (owner == null)
			return null;

		return owner.getOwnerApp();
	}

	@Override
	@ScriptAllowed
	public XoneDataCollection getOwnerCollection()
	{
		return collection;
	}

	@Override
	@ScriptAllowed
	public XoneDataObject getParent()
	{
		return getOwnerCollection().getOwnerObject();
	}

	@Override
	public void put(String name, long value)
	{
		putItem(name, value);
	}

	@Override
	public Object DoRunScriptFunction(ScriptSpec spec, Object[] args)
	{
		ParamSet scope = new ParamSet(this);
		List<Object> list = new ArrayList<>();

		for (Object arg : args)
		{
			if (arg instanceof EventArg)
				list.add(((EventArg) arg).getValue());
			else
				list.add(arg);
		}

		Function function = (Function) spec.getValue();
		String functionName = function instanceof BaseFunction ? ((BaseFunction) function).getFunctionName() : "";

		return getOwnerApp().runJavascript(functionName, function, scope, list.toArray());
	}

	@Override
	public boolean ExecuteNode(String name)
	{
		ArrayList<Object> args;

		if (name.contains("("))
		{
			args = new ArrayList<>();
			String nodeName = parseFunctionCall(name, args);

			if (StringUtils.isEmpty(nodeName))
				throw new CodedException(-1, "Syntax Error '" + name + "'");

			name = nodeName;
		}
		else
		{
			args = null;
		}

		XmlNode node = collection.GetNode(name);

		if (node == null)
			return true;

		if (args == null)
			return ExecuteNode(node, null);

		return ExecuteNode(node, args.toArray());
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
