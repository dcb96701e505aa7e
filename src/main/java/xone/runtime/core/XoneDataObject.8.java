package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.util.Base64Codec;
import util.GroupStyle;
import util.ObjectCaster;
import util.StringUtils;
import app.util.ValueConverter;

import app.xml.XmlUtils;
import app.error.HashType;

import app.data.FlaggedValue;
import app.data.ExpressionEvaluator;
import app.data.ParcelMap;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import script.CallContext;
import errors.CodedException;
import observers.CachedObserver;
import app.core.ContentSource;
import app.core.XmlNode;
import app.core.ValueToken;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	public final Hashtable collections = new Hashtable<>();
	/**
	 * Object item collection.
	 */
	public final ConcurrentHashMap values;
	/**
	 * Object item modifications collection.
	 */
	public final Vector changedFields;
	/**
	 * Original field values of a modified object.
	 */
	public final ParcelMap attributes2;
	/**
	 * Translated fields that had no value yet.
	 */
	public final Vector deletedItems;
	/**
	 * Collection of observers.
	 */
	public Map customProperties;
	/**
	 * Reference to content handler.
	 */
	public ContentSource contentSource;
	/**
	 * Nesting depth of putItem calls.
	 */
	public int changeCount = 0;
	/**
	 * Locker.
	 */
	public Object lock;
	/**
	 * Object modification indicator. This flag is also set when a object property changes.
	 */
	public boolean changed2;
	/**
	 * Object record modification indicator.
	 */
	public boolean changed;
	public boolean deleted2;
	public boolean active;
	/**
	 * Object fully loaded indicator.
	 */
	public boolean fullyLoaded;
	/**
	 * The numeric identifier of the object.
	 */
	public long numericId;
	/**
	 * Suppresses change tracking unless contents are loaded.
	 */
	public boolean loading;
	/**
	 * Modification date to stamp audit info.
	 */
	public Calendar lastModified; //OBJTIMESTAMP
	public final int appId;
	/**
	 * A flag indicating whether object contents was cached from contents provider
	 */
	public boolean contentsLoaded;
	/**
	 * Reference to owner collection.
	 */
	public XoneDataCollection collection;
	/**
	 * Whether changes stamp OBJTIMESTAMP.
	 */
	public boolean readOnly;

	/**
	 *
	 * @param name Field name or private variable
	 * @return Changed name
	 */
	public String toIndexedName(String name)
	{
		// Any error while reading the index property is swallowed, and the name comes back
		// unchanged.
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
		// Cleared on every call so the flag reflects only this call's change.
		changed2 = false;
		try
		{
			// The counter is raised before any early return, so the finally block still balances
			// it when the name is empty, skipped or fails validation.
			changeCount++;

			String type, code;
			FlaggedValue fffi;
			if (StringUtils.isNullOrEmpty(name)) return;
			// Names starting with '#' or '@' are ignored, which includes the "##" names made by
			// toIndexedName.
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
			attributes2.remove(name);
			if (previous != null) attributes2.put(name, previous);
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
					// A failed validation stops here unless it set the flag; when flagged, the
					// value is not stored and no change is tracked.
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
					// An empty date becomes null, which falls through to the non-string branch
					// below and removes the field.
					if (StringUtils.isNullOrEmpty(code)) v2 = null;
					else v2 = StringUtils.toDate(getOwnerApp().getDateFormat(), code);
				}
				else if (type.startsWith("N")) 
			    {
					// A bare "N" type parses to a long; any longer N type, such as "N2", parses to
					// a double.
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
						attributes2.put(name, previous);
						// MAP_ fields and values written during a load before contents are cached
						// are stored but never listed in changedFields.
						if (name.startsWith("MAP_") || (loading && !contentsLoaded)) b2 = false;
						values.put(name, v2);
						b3 = true;
					}
				}
			}

			if (!(v2 instanceof String) && !b3)
			{
				// A numeric ID of 0 counts as no value, so the ID entry is removed from values
				// instead of stored.
				if (name.equals("ID") && ObjectCaster.isNumeric(v2) &&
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
					if (previous != null) attributes2.put(name, previous);
					else attributes2.remove(name);

					if (v2 == null) values.remove(name);
					else values.put(name, v2);
				}
			}

			// A change is tracked only when the value differs or the field is volatile, contents
			// are not mid-load, and validation passed.
			if ((!ObjectCaster.areEqual(previous, v2) || b1) &&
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
							CachedObserver item = (CachedObserver)((Map.Entry)o).getValue();
							if (item.getFilter().matches(name)) item.refresh();
						}
					}
				}
			}
			if (changed && fullyLoaded && collection.getOwnerObject() != null)
				collection.getOwnerObject().setKeepItems(changed);

			if (this.changed2)
			{
				// numericId follows the ID field only when the collection uses numeric keys.
				if (name.equals(getIdFieldName()) && !collection.hasStringKeys())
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
				// Stamping is a recursive putItem; leaving out OBJTIMESTAMP and MAP_ fields here
				// is what stops it from recursing without end.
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
				// Resets a count that went below zero, so the next outer call starts again from
				// one.
				changeCount = 0;
				if (customProperties != null)
				{
					for (Object o : customProperties.entrySet())
					{
						CachedObserver item = (CachedObserver)((Map.Entry)o).getValue();
						if (!item.isPending()) continue;
						try { item.flush(); }
						catch (Exception be)
						{
							String message = be.getMessage();
							String s = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
							s = s.replace("{0}", "CXoneDataObject::PutItem");
							if (!TextUtils.isEmpty(message)) s += message;
							// A failing flush throws out of the finally block, which replaces any
							// exception the body was already throwing.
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
		// A 22-character value with no "xx" or "XX" is returned as it is, even when force is set.
		if (l != 22 || value.contains("xx") || value.contains("XX"))
		{
			if (l == 23 && value.charAt(4) == '-' && value.charAt(9) == '-' && value.charAt(12) == '-')
			{
				// Turns a 23-character value with dashes at 4, 9 and 12 into 22 characters: 8,
				// '#', 2, '#', 10.
				value = value.substring(0, 4) + value.substring(5, 9) + "#" + 
					value.substring(10, 12) + "#" + value.substring(13, 23);
			}
			else if (l == 20 && !value.contains("-"))
			{
				// A 20-character value without dashes is split 8, 2, 10 with '#' between the
				// parts, giving 22 characters.
				value = value.substring(0, 8) + "#" + value.substring(8, 10) + "#" + value.substring(10, 20);
			}
			if (value.length() == 22 && (value.substring(9, 11).equals("XX") || value.substring(9, 11).equals("xx") || force))
			{
				value = value.substring(0, 9) + getControlDigit(value) + value.substring(10, 21);
			}
		}
		return value;
	}
	
	public final String computeCheckDigit(String codeValue)
	{
        int value, checkDigit = 0;

        // Any length other than 12 yields "0".
        if (codeValue.length() == 12)
        {
            value = 0;
            // Digits at even positions weigh 1 and odd ones weigh 3; for "000000000001" the sum is
            // 3 and the digit is 7.
            for (int i = 0; i < 12; i++)
            	if ((i % 2) == 0)
            		value = value + ValueConverter.toInt(codeValue.substring(i, i + 1));
            	else
            		value = value + ValueConverter.toInt(codeValue.substring(i, i + 1)) * 3;
            checkDigit = 10 - (value % 10);
          
            // A sum that is a multiple of 10 gives 0, not 10.
            if (checkDigit == 10) checkDigit = 0;
        }
	    return String.format("%01d", checkDigit);
	}
	
	public boolean validateNode2(XmlNode n2)
	{
		String field = XmlUtils.getAttribute(n2, "field");
		String coll = XmlUtils.getAttribute(n2, "coll");
		XoneDataObject dobj = findMappedObject(field, coll);
		// With no mapped object the node counts as valid.
		if (dobj != null) return dobj._executeAction(n2, null);
		return true;
	}

	@ScriptAllowed
	public Object fieldPropertyValue(Object... args) { return dispatchPropertyAccess("fieldPropertyValue", CallContext.GetProperty, args); }
	public boolean isValid()
	{
		return refresh2(null);
	}
	
	/**
	 * Sets only deleted2; changed and changed2 stay as they are.
	 */
	public void setModified(boolean changedFields2)
	{
		this.deleted2 = changedFields2;
	}

	public final String toIsoDate(String dateStr)
	{
		if (StringUtils.isNullOrEmpty(dateStr)) return dateStr;
		int len = dateStr.length();
		int len2 = StringUtils.countChar(dateStr, '/');
		// Only strings with exactly two slashes are read as day/month/year; anything else comes
		// back unchanged.
		if (len2 != 2) return dateStr;
		int idx1 = dateStr.indexOf("/");
		int idx2 = dateStr.indexOf("/", idx1 + 1);
		int year = ValueConverter.toInt(dateStr.substring(idx2 + 1, len));
		// Two-digit years below 50 go to the 2000s and the others to the 1900s; "5/3/24" becomes
		// "20240305" and "1/1/75" becomes "19750101".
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
				Vector v1 = calculator.getChain().getTokens();
				for (int i = 0; i < v1.size(); i++)
				{
					obj = v1.elementAt(i);
					if (obj instanceof String)
					{
						code = obj.toString();
						if (!GroupStyle.matches(code))
							if (code.startsWith("[") && code.endsWith("]"))
							{
								XmlNode n2 = n.createChildNode("param", "name", code.substring(1, code.length() - 1));
								if (n2 != null)
								{
									XoneDataObject dobj = resolveScope(XmlUtils.getAttribute(n2, "place"), null, true);
									if (dobj != null)
									{
										String name = XmlUtils.getAttribute(n2, "value");
										if (!StringUtils.isNullOrEmpty(name))
										{
											code = XmlUtils.getAttribute(n2, "type");
											// Parameters without a type are read as N2.
											if (StringUtils.isNullOrEmpty(code)) code = "N2";
											obj = dobj.callMethod(name, code);
											// The token is replaced in place, so the index still
											// points at the next token.
											v1.removeElementAt(i);
											v1.insertElementAt(new ValueToken(obj), i);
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
}
