package xone.runtime.core;

import app.script.ScriptSpec;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.util.CalendarUtils;
import util.StringUtils;
import app.util.ValueConverter;

import app.xml.XmlUtils;
import data.EditFieldStyle;
import app.data.ExpressionEvaluator;
import app.data.ParcelMap;
import data.RuleResult;

import j$.util.concurrent.ConcurrentHashMap;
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
import formula.FormulaRule;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, android.os.Parcelable
{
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

	public static final Parcelable.Creator<XoneDataObject> CREATOR = new ParcelCreator();
	public boolean deleted;
	public boolean deleted2;
	public boolean changed;
	public Calendar lastModified;
	public boolean fullyLoaded;
	public boolean contentsLoaded;
	public boolean contentsInitialized;
	public String changedField;
	public boolean creatingObject;
	public boolean readOnly;
	public boolean active;
	public XoneViewModel viewModel;
	public Map attributes2;
	public boolean modified;
	public boolean creating;
	public boolean dependent;
	public boolean isPosted;
	public boolean cacheValues;
	public final Hashtable collections = new Hashtable<>();
	public int changeCount = 0;
	public final int appId;
	public boolean cached;
	public boolean hidden;
	public boolean changed2;
	public long numericId;
	public String idString;
	public final ConcurrentHashMap values;
	public final ParcelMap attributes;
	public final Vector changedFields;
	public final Vector deletedItems;
	public final Vector childNames;
	public final Vector childObjects;
	public final ParcelMap variables;
	public final Vector activeXlats;
	public final Map fieldProperties;
	public final Map changedValues;
	public long cachedTimestamp;
	public XoneDataCollection collection;
	public ContentSource messageSource;
	public Object lock;
	public Map customProperties;

	//////////////////////////////////////////////////////////////////
	public XoneDataObject(XoneDataCollection collection)
	//////////////////////////////////////////////////////////////////
	{
		appId = XoneApplication.nextId();
		cached = true;
		values = new ConcurrentHashMap<>();
		attributes = new ParcelMap();
		changedFields = new Vector<>();
		deletedItems = new Vector<>();
		childNames = new Vector<>();
		this.collection = collection;
		hidden = true;
		childObjects = new Vector<>();
		variables = new ParcelMap();
		activeXlats = new Vector<>();
		messageSource = getOwnerApp().getMessageHolder();
		fieldProperties = new Hashtable<>();
		changedValues = new Hashtable<>();
		cachedTimestamp = -1L;
		lock = new Object();
		// Formula rules are built only when the collection has pending changes. Otherwise
		// customProperties stays null, so readers must allow for that.
		if (this.collection.hasPendingChanges())
		{
			synchronized (lock)
			{
				// The new map is assigned and locked in one step, so nothing can fill it before
				// the formulas are copied.
				synchronized (customProperties = new Hashtable<>())
				{
					Map m = this.collection.getFormulas();
					for (String key : (Set<String>) m.keySet())
					{
						ExpressionEvaluator exp = (ExpressionEvaluator) m.get(key);
						FormulaRule rule = new FormulaRule(exp, this);
						// Keys are the trimmed expression names. Two formulas whose names trim to
						// the same text leave only the last one.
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
					// Unknown property names read as null rather than failing.
					default:
						return null;
				}
			case SetProperty:
				checkParamsNotNull(name, params);
				checkParamCount(name, params, 1);
				if (name.equals ("ownercollection"))
				{
					Object obj = params[1];
					if (obj instanceof XoneDataCollection)
						initialize((XoneDataCollection) obj);
					else
					{
						String text = messageSource.readText("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch.");
						throw new CodedException(-92116, text);
					}
				}
				// Assigning any of these read-only names throws -92107.
				if (name.equals ("contentscount") || name.equals ("dirty") ||
						name.equals ("ownerapp"))
				{
					String text = messageSource.readText("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.");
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
		checkParamsNotNull(METHOD_NAME, params);
		checkParamCount(METHOD_NAME, params, 1);
		Object obj = params[0];
		// Only a String parameter is accepted. Anything else throws -92117.
		if (obj instanceof String)
			return PropertyGroup (obj.toString());
		else
		{
			String text = messageSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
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
		checkParamsNotNull(METHOD_NAME, params);
		checkParamCount(METHOD_NAME, params, 1);
		Object obj = params[0];
		// Only a String parameter is accepted. Anything else throws -92118.
		if (obj instanceof String)
			return PropertyTitle (obj.toString());
		else
		{
			String text = messageSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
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
			// Entries whose isEnabled() is true are removed from the list in place.
			if (spec.isEnabled())
				iterator.remove();
		}
	}

	//////////////////////////////////////////////////////////////////
	private String resolveFieldName (String fieldName)
	//////////////////////////////////////////////////////////////////
	{
		return collection.getFieldName (fieldName);
	}

	//////////////////////////////////////////////////////////////////
	private String resolveFieldNameFlag (String fieldName, boolean exact)
	//////////////////////////////////////////////////////////////////
	{
		return collection.resolveFieldName (fieldName, exact);
	}

	//////////////////////////////////////////////////////////////////
	public static void loadFromJsonArray(
            XoneDataCollection targetCollection,
            JSONArray jsonArray) throws Exception
	//////////////////////////////////////////////////////////////////
	{
		// Elements must be JSON objects, or the cast throws. Nested arrays are loaded into the
		// named child collection before the parent object is inserted at index i.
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
					// A nested array whose contents collection is missing aborts the whole load.
					// Objects inserted earlier stay in place.
					if (c2 == null) throw new Exception("loadFromJson(): Content collection " + key + " not found");
					XoneDataObject.loadFromJsonArray(c2,(JSONArray) currentKey);
				}
				else
					xdo.put(key, currentKey);
			}
			targetCollection.insertObject(xdo, i);
		}
	}

	/**
	 * This copies the entries of variables, not values, into a new HashMap. Changes to the
	 * snapshot do not touch the object.
	 */
	private Map snapshotValues ()
	{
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
		// The count must match exactly. Optional parameters are not accepted here.
		if (params.length != expected)
		{
			String text = messageSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
			text = text.replace("{0}", methodName);
			throw new CodedException(-92119, text);
		}
	}

	//////////////////////////////////////////////////////////////////
	private void checkParamsNotNull(String methodName, Object[] params)
	//////////////////////////////////////////////////////////////////
	{
		if (params == null)
		{
			String text = messageSource.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
			text = text.replace("{0}", methodName);
			throw new CodedException(-92113, text);
		}
	}

	//////////////////////////////////////////////////////////////////
	private boolean checkRule(XmlNode oNode)
	//////////////////////////////////////////////////////////////////
	{
		return evaluateRuleValue(oNode, null);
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
		// Both flags come from substring tests. For example, "is-not-greater-than" sets both of
		// them.
		boolean greater = ruleName.contains("greater-than");
		boolean negateResult = ruleName.contains("not");
		String compareField = XmlUtils.getAttribute(node, "field");
		Object compareValue;
		// Without a "field" attribute, the literal "value" attribute is used with its "type",
		// defaulting to "N2". Otherwise the named field is read from rows.
		if(StringUtils.isEmpty(compareField))
		{
			compareField = XmlUtils.getAttribute(node, "value");
			String type = XmlUtils.getAttribute(node, "type");
			compareValue = rows.callMethod(compareField, StringUtils.isEmpty(type) ? "N2" : type);
		}
		else
			compareValue = rows.GetPropertyValue(compareField);

		String sourceField = XmlUtils.getAttribute(node, "srcfield");
		// A "srcfield" attribute replaces the incoming value with that field of this object. The
		// value is then cast to match compareValue.
		value = castTo(StringUtils.isEmpty(sourceField) ? value : GetPropertyValue(sourceField), compareValue);

		switch(value.getClass().getName().toLowerCase())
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
				Calendar c1 = CalendarUtils.toCalendar(value);
				Calendar c2 = CalendarUtils.toCalendar(compareValue);
				if(greater)
					return negateResult ? c1.getTime().getTime() > c2.getTime().getTime() : c1.getTime().getTime() <= c2.getTime().getTime();
				return negateResult ? c1.getTime().getTime() < c2.getTime().getTime() : c1.getTime().getTime() >= c2.getTime().getTime();

			// Types not listed compare as false.
			default:
				return false;
		}
	}

	/////////////////////////////////////////////////////////////////
	public Object parseValue(String value, String fieldType, String dateMask)
	/////////////////////////////////////////////////////////////////
	{
		// Numeric types keep this 0L when parsing fails or an "NC" value is not a recognised true
		// word.
		Object newvalue = 0L;
		Calendar currentTime = Calendar.getInstance();
		try
		{
			// Null or empty input is returned as given, and both markers give null before any type
			// handling.
			if (StringUtils.isEmpty(value))	return value;
			if (value.equals("##NULL##") || value.equals("##EMPTY##"))	return null;
			Object value2 = null;
			if (!StringUtils.isEmpty(fieldType))
			{
				// A missing type, or the literal "type", is treated as text ("T").
				if (fieldType.equals("type")) fieldType = "T";
			}
			else fieldType = "T";
			// One pair of surrounding quotes is removed here. Text types remove a second pair
			// below, so "''''" ends as "".
			if (value.startsWith("'") && value.endsWith("'") && value.length()>=2)
				value = value.substring(1, value.length() - 1);
			// For date types, ##NOW## and ##NOW_NOTIME## clear the time part and ##NOW_TIME##
			// keeps it. For "TD" the result is an eight-digit string.
			if (value.equals("##NOW##") || value.equals("##NOW_NOTIME##") || value.equals("##NOW_TIME##"))
			{
				if (fieldType.charAt(0) == 'D')
				{
					if (value.equals("##NOW##") || value.equals("##NOW_NOTIME##"))
						CalendarUtils.clearTime (currentTime);
					value2 = currentTime;
				}
				else if (fieldType.equals("TD"))
					value2 = String.format("%04d%02d%02d", currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));
			}
			// These macros return a long whatever the field type.
			if (value.equals("##DAY##")) value2 = (long) currentTime.get (Calendar.DAY_OF_MONTH);
			if (value.equals("##MONTH##")) value2 = (long) currentTime.get (Calendar.MONTH);
			if (value.equals("##YEAR##")) value2 = (long) currentTime.get (Calendar.YEAR);
			if (value2 != null) return value2;
			// Macro expansion is tried in two stages. The collection's replaceMacros runs only if
			// "##" is still left after PrepareSqlString.
			if (value.contains ("##")) value = PrepareSqlString (value);
			if (value.contains ("##")) value = collection.replaceMacros (value);
			if (fieldType.startsWith("T") || fieldType.equals("AT") || fieldType.equals("PH") ||
				fieldType.equals("WEB")  || fieldType.equals("IMG") || fieldType.equals("X") ||
				fieldType.equals("VD"))
			{
				if (value.equals("''")) value = "";
				else if (value.startsWith ("'") && value.endsWith ("'") && value.length()>1)
					value = value.substring(1, value.length() - 1);
				value2 = value;
			}
			// Non-numeric types take value2. That is null for date types until the date is parsed
			// below.
			if (fieldType.charAt(0) != 'N')
				newvalue = value2;
			else if (value.equals("NULL"))
				newvalue = null;
			else if (fieldType.equals("NC"))
			{
				// These matches are case-sensitive, so "Yes" leaves the value at 0L.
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
			if (fieldType.startsWith ("D"))
			{
				final String trimmedValue = value.trim();
				// A blank date returns null, because value2 is never set for types starting with
				// "D".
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
					// A mask wrapped in markers loses two characters from each end, so "##dmy##"
					// becomes "dmy".
					if (dateMask.startsWith("#"))
						dateMask = dateMask.substring(2, dateMask.length() - 2);
					int iFormat = 0;
					// Any mask other than "mdy" or "dmy" is read as year first.
					if (dateMask.equals("mdy"))
						iFormat = 0;
					else if (dateMask.equals("dmy"))
						iFormat = 1;
					else
						iFormat = 2;

					// s1 is the month, s2 the day and s3 the year
					String[] array = StringUtils.split(value, '/');
					String s1 = null, s2 = null, s3 = null;
					switch (iFormat)
					{
					case 0:
						s1 = array[0];
						s2 = array[1];
						s3 = array[2];
						break;
					case 1:
						s2 = array[0];
						s1 = array[1];
						s3 = array[2];
						break;
					default:
						s3 = array[0];
						s1 = array[1];
						s2 = array[2];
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

					// The fields are put back into the order of the application's source format.
					// For example, mask "dmy", value "25/12/2020" and source "mdy" give
					// "12/25/2020".
					switch (iSourceFormat)
					{
					case 0:
						sourceDate = s1 + "/" + s2 + "/" + s3;
						if (array.length > 3) sourceDate += " " + array[3];
						break;
					case 1:
						sourceDate = s2 + "/" + s1 + "/" + s3;
						break;
					case 2:
						sourceDate = s3 + "/" + s1 + "/" + s2;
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
			throw new CodedException(-7000, ex);
		}
	}

	/////////////////////////////////////////////////////////////////
	public final Object accessItemProperty(String name,
	/////////////////////////////////////////////////////////////////
			CallContext context, Object[] params)
	{
		checkParamsNotNull(name, params);
		// Get takes one or two parameters, and Set needs exactly two: the field name and the
		// value.
		if(params.length < 1 || params.length > 2)
		{
			String text = messageSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
			text = text.replace("{0}", name);
			throw new CodedException(-92104, text);
		}
		Object field = params[0];
		if (!(field instanceof String))
		{
			String text = messageSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			text = text.replace("{0}", name);
			text = text.replace("{1}", "1");
			throw new CodedException(-92116, text);
		}
		String fieldName = field.toString();
		// "Item" and "OldItem" match case-insensitively. Other names fall through and return null.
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
					String text = messageSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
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

		return null;
	}

	/////////////////////////////////////////////////////////////////
	public final boolean copyFieldsTo (XoneDataObject target,
	/////////////////////////////////////////////////////////////////
			boolean force)
	{
		// Values are copied straight from the map. The id and row-id fields are skipped unless
		// force is set, and the method always returns true.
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
			// Parameters come as name/value pairs, so the count must be even. For example, {"A",
			// 1, "B", 2} sets two fields.
			if ((iLimit & 1) != 0)
			{
				String text = messageSource.readText("SYS_MSG_OBJ_CREATEFAIL_01", "{0} failed. Parameter array count must be an even number.");
				text = text.replace("{0}", "CXoneDataObject::Create");
				throw new CodedException(-19195, text);
			}
			for (iPos = 0; iPos < iLimit; iPos += 2)
			{
				field = params[iPos];
				value = params[iPos + 1];
				if (!(field instanceof String))
				{
					String text = messageSource.readText("SYS_MSG_OBJ_CREATEFAIL_02", "{0} failed. Parameter {1} must be a string.");
					text = text.replace("{0}", "CXoneDataObject::Create");
					// The reported position is the zero-based array index of the bad name.
					text = text.replace("{1}", StringUtils.toText(Integer.valueOf(iPos)));
					throw new CodedException(-19196, text);
				}
				String name = field.toString();
				if (!FieldExists (name))
				{
					String text = messageSource.readText("SYS_MSG_OBJ_CREATEFAIL_03", "{0} failed. Field '{1}' is not defined in collection '{2}'");
					text = text.replace("{0}", "CXoneDataObject::Create");
					text = text.replace("{1}", name);
					text = text.replace("{2}", collection.getName());
					throw new CodedException(-19197, text);
				}
				// Pairs are stored as they are checked. If a later pair fails, the earlier ones
				// stay set.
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
		Object obj1;
		int iPos;
		boolean rSuccess;

		// Without a separate row source, comparisons read from this object.
		if(rows == null) rows = this;
		// The rule name comes from "name", falling back to "value". It is lower-cased with
		// Locale.US so the device locale cannot change how it matches.
		String ruleName = XmlUtils.getAttribute(node, "name");
		if (TextUtils.isEmpty(ruleName))
			ruleName = XmlUtils.getAttribute(node, "value");
		if (TextUtils.isEmpty(ruleName)) throw new IllegalArgumentException("Empty rule name");

		final String ruleNameLower = ruleName.toLowerCase(Locale.US);
		switch (ruleNameLower)
		{
			case "for-each":
				return evaluateCondition(field, value, node, rows);

			case "combined":
			case "not-combined":
				RuleResult c1 = evaluateCondition(field, value, node, rows);
				c1.complete();
				return validateField(field, value, node, c1, false);

			case "fail-if-not-valid":
			case "fail-if-valid":
				return evaluateRules(node, ruleNameLower);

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
				rSuccess = checkDateType(value, ruleNameLower);
				return validateField(field, value, node, null, rSuccess);

			case "is-valid-ccc":
			case "is-not-valid-ccc":
				return validateField (field, value, node, compareValueWithDefault(value, ruleNameLower), false);

			case "is-valid-nif":
			case "is-not-valid-nif":
				return validateField(field, value, node, compareNormalizedValue(value, ruleNameLower), false);

			case "is-zero-contents":
			case "is-not-zero-contents":
				rSuccess = checkZeroContents(node, ruleNameLower);
				return validateField(field, value, node, null, rSuccess);

			case "false":
				rSuccess = true;
				return validateField(field, value, node, null, rSuccess);

			// Script errors are printed and swallowed. Any other exception leaves rSuccess true,
			// so the rule passes.
			case "runscript":
				// the rule passes unless the script leaves a zero result
				rSuccess = true;
				try
				{
					// The value is pushed before the call and popped after it, so the script sees
					// it on the call stack. Its result is then the popped value.
					getOwnerApp().pushCallStack(value);
					try
					{
						DoRunScript(node, null);
					}
					catch (ScriptException ole)
					{
						ole.printStackTrace();
					}
					obj1 = getOwnerApp().PopValue();
					iPos = ValueConverter.toInt(obj1);
					rSuccess = iPos != 0;
				}
				catch (Exception ex)
				{}
				return validateField(field, value, node, null, rSuccess);

			// An empty method name fails the rule. Exceptions during the call leave rSuccess true.
			case "executemethod":
				final String methodName = XmlUtils.getAttribute(node, "methodname");

				if(TextUtils.isEmpty(methodName))
					return validateField(field, value, node, null, false);

				rSuccess = true;
				try
				{
					getOwnerApp().pushCallStack(value);
					getMethodProperty(methodName);

					obj1 = getOwnerApp().PopValue();

					iPos = ValueConverter.toInt(obj1);
					rSuccess = (iPos != 0);
				}
				catch (Exception ex)
				{
				}
				return validateField(field, value, node, null, rSuccess);

			// Unknown rule names go through validateField with a failed result.
			default:
				return validateField(field, value, node, null, false);
		}
	}

	public final boolean runNamedMethod(final XmlNode rule)
	{
		// The "methodname" attribute is tried first, then "method". The method's result is
		// ignored, and this always returns true, even when no method is named.
		String sMethod = XmlUtils.getAttribute(rule, "methodname");
		if (StringUtils.isEmpty(sMethod))
			sMethod = XmlUtils.getAttribute(rule, "method");
		if (StringUtils.isEmpty(sMethod))
			return true;
		getMethodProperty (sMethod);
		return true;
	}
}
