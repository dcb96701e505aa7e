package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.util.ValueConverter;
import app.util.CalendarUtils;
import utils.StringUtils;

import app.xml.XmlUtils;

import app.error.ScriptLogger;
import app.error.HashType;
import app.data.CodedError;
import app.data.ParcelMap;
import rules.RuleResult;

import binding.ObjectBinding;
import scripting.JsonConverter;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import org.json.JSONObject;
import org.mozilla.javascript.x0_2;

import errors.CodedException;
import errors.ScriptException;
import app.core.ContentSource;
import app.core.XmlNode;
import app.core.XmlNodeList;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
	public boolean deleted;
	public boolean lazyXlat;
	public boolean updatingXlat;
	public boolean skipXlatRefresh;
	public ObjectBinding binding;
	public Map attributes;
	public boolean trackChanges;
	public boolean loading;
	public final Hashtable collections = new Hashtable<>();
	public final int index;
	public boolean keepItems;
	public long numericId;
	public final ParcelMap parcelData;
	public final Vector changedFields;
	public XoneDataCollection collection;
	public ContentSource messages;
	public Object lock;
	public Map customProperties;

	/**
	 * Restores the objects linked through a "mapcol" field and then applies its "xlat"
	 * translation. Returns true at once when the field has no mapcol. Throws -3200 when the map
	 * collection cannot be resolved. A null key, a numeric key <= 0 or an empty text key unlinks
	 * through applyLinkedObject(field, null).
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
			// "##OWNERCOLL##" resolves to the owner object's collection. With no owner object it
			// falls back to "default-mapcol".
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
				String message = messages.getString("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01",
						"{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.")
						.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", mapColl).replace("{2}", field);
				throw new CodedException(-3200, message);
			}
			Object fieldValue = GetPropertyValue(field);
			if (fieldValue == null)
			{
				return applyLinkedObject(field, null);
			}
			String mapField = FieldPropertyValue(field, "mapfld");
			String mapType = ownerCollection.FieldPropertyValue(mapField, "type");
			// An untyped map field that is the id field takes its type from the id kind.
			if (StringUtils.isEmpty(mapType) && mapField.equals(ownerCollection.getIdFieldName()))
			{
				if (ownerCollection.hasStringId())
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
					return applyLinkedObject(field, null);
				}
			}
			else
			{
				if (StringUtils.isEmpty(StringUtils.safeToString(fieldValue)))
				{
					return applyLinkedObject(field, null);
				}
				numericValue = -1L;
			}
			// The owner object is reused only when it belongs to the resolved collection and its
			// key matches. Numeric keys are compared as longs, text keys with equals.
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
				// With no owner object, value stays null, so the lookup below always runs.
				linkedObject = ownerObject;
				value = linkedObject;
			}
			boolean clearAfter;
			if (value == null)
			{
				boolean inMemory = ownerCollection.isInMemory();
				linkedObject = ownerCollection.findObject(mapField, fieldValue, inMemory, inMemory);
				value = linkedObject;
				// An object found by lookup in a collection without "retain" is cleared from that
				// collection afterwards. A reused owner object never triggers the clear.
				clearAfter = !retain;
			}
			else
			{
				clearAfter = false;
			}
			if (value != null)
			{
				if (!applyLinkedObject(field, linkedObject))
				{
					return false;
				}
			}
			else if (!ownerCollection.isInMemory() && !ownerCollection.isVolatile())
			{
				// Nothing was found in memory, so the database is queried unless the collection is
				// in-memory or volatile.
				Recordset recordset = ownerCollection.queryByField(mapField, fieldValue);
				if (recordset == null)
				{
					return false;
				}
				if (!applyLinkedRecordset(ownerCollection, field, recordset))
				{
					return false;
				}
			}
			XoneDataObject parentObject = collection.getOwnerObject();
			// Callers that set skipXlatRefresh suppress the parent's refresh.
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
						// The "self"/"self" pair uses the first item of the translation
						// collection. It is fully loaded first only for an object with a positive
						// id.
						if (!xlatCollection.getFull() && numericId > 0L)
						{
							xlatCollection.LoadAll();
						}
						xlatObject = xlatCollection.get(0);
					}
					else
					{
						String cmpType = xlatCollection.FieldPropertyValue(cmpField, "type");
						value = convertValue(cmpValue, cmpType);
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
						// The last argument is true unless lazyXlat is set on an object without a
						// positive id.
						xlatObject = xlatCollection.findObject(cmpField, value, true, lazy && numericId > 0L ? true : !lazy);
					}
					// With create="true" a missing translation object is made, given the compare
					// value, and added. A null from CreateObject throws -9000.
					if (xlatObject == null && StringUtils.parseBoolean(FieldPropertyValue(field, "create"), false))
					{
						xlatObject = xlatCollection.CreateObject();
						if (xlatObject == null)
						{
							String shownValue = formatValue(get(field));
							String message = messages.getString("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02", "{0} failed. Field '{1}' Value: {2}")
									.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", field)
									.replace("{2}", shownValue);
							throw new CodedException(-9000, message);
						}
						// refreshXlatFields on this object does nothing while this flag is set.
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
							String message = messages.getString("SYS_MSG_OBJ_NOXLATTARGET",
									"{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.")
									.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", field);
							throw new CodedException(-8888, message);
						}
						if (!xlatObject.FieldExists(targetField))
						{
							String message = messages.getString("SYS_MSG_OBJ_XLATMISSINGFLD",
									"{0} failed. Field '{1}' is missing in derived object.")
									.replace("{0}", "CXoneDataObject::RestoreMappedFields").replace("{1}", targetField);
							throw new CodedException(-8889, message);
						}
						// The field's value is copied into "targetfield". A missing or unknown
						// target throws -8888 or -8889 before anything is written.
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

	/**
	 * Returns the check letter for the digits of a document number. Input that is empty after
	 * trimming is returned unchanged. A leading X is dropped together with the final character,
	 * and any other non-digit characters are skipped.
	 */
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
			// Worked example for 100: 100 = 4*24 + 4, then 4 = 0*24 + 4, so digitSum is 8. 8 mod
			// 23 is 8, the same as 100 mod 23, and it picks the letter at index 8.
			double quotient = (int) (number / 24.0);
			digitSum += number - 24.0 * quotient;
			if (!(Math.abs(quotient) > 1e-05))
			{
				double remainder = digitSum - (int) (digitSum / 23.0) * 23.0;
				// The remainder is always in 0..22, one index into the 23-letter table.
				return "TRWAGMYFPDXBNJZSQVHLCKE".substring((int) remainder, (int) (remainder + 1.0));
			}
			number = quotient;
		}
	}

	public final RuleResult evaluateRuleList(XmlNode node, String ruleType)
	{
		// Without "-not-", any rule that passes fails the whole list. With it, any rule that fails
		// does. A node with no rules succeeds.
		boolean negated = ruleType.contains("-not-");
		String fieldName = XmlUtils.getAttribute(node, "field");
		Object value = GetPropertyValue(fieldName);
		RuleResult result = new RuleResult();
		// Raising is the default. With raise="false" the first triggering rule ends the loop and
		// the result is unsuccessful.
		boolean raise = StringUtils.parseBoolean(XmlUtils.getAttribute(node, "raise"), true);
		XmlNodeList rules = node.selectNodes("rule");
		for (int i = 0; i < rules.count(); i++)
		{
			XmlNode rule = rules.get(i);
			boolean passed;
			int code;
			try
			{
				passed = evaluateFieldRule(fieldName, value, rule, null).isSuccess();
				code = 0;
			}
			catch (CodedError e)
			{
				code = e.getCode();
				passed = false;
			}
			// A rule that returns without throwing has no code of its own, so -7500 is reported
			// for it.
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
					result.setSuccess(false);
					return result;
				}
			}
			else if (!negated)
			{
				if (raise)
				{
					String message = getRuleMessage(node);
					String text = StringUtils.isEmpty(message) ? messages.getString("SYS_MSG_OBJ_RULEFAIL_02", "Validation rule failed.") : message;
					throw new CodedError(code, text);
				}
				result.setSuccess(false);
				return result;
			}
		}
		result.setSuccess(true);
		return result;
	}

	public String getIdString()
	{
		// Only numericId is formatted, in decimal.
		return String.format("%d", numericId);
	}

	/**
	 * Copies values from a changed source object into this object's fields as described by its
	 * "xlatrefresh" actions. Does nothing when source is null or updatingXlat is set, and always
	 * returns true.
	 */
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
				XmlNodeList actions = refreshNode.selectNodesByAttribute("action", "coll", XmlUtils.getAttribute(contents.get(i), "name"));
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
								Object cmpValue = convertValue(XmlUtils.getAttribute(targetProp, "cmpvalue"), source.FieldPropertyValue(cmpField, "type"));
								if (cmpValue instanceof String)
								{
									String text = cmpValue.toString();
									cmpValue = text;
									// Strip the surrounding quotes of a text literal
									if (text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'')
									{
										// A bare '' literal becomes the empty string.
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
								// Values are matched with equals, so cmpvalue and the source value
								// must be of the same Java type to match.
								equals = cmpValue.equals(sourceValue);
							}
							else
							{
								// cmpfield="self" always copies.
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

	/**
	 * NONE returns the text's bytes encoded without hashing. Every failure, including an algorithm
	 * name MessageDigest does not know, is rethrown through rethrow$.
	 */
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
					digest = MessageDigest.getInstance("SHA2");
					break;
				case SHA3:
					digest = MessageDigest.getInstance("SHA3");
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
					return StringUtils.encodeBytes(i7.a_2.c(i7.h_2.l).b(10, text.toCharArray()), encoding);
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
			throw rethrow$(e);
		}
	}

	public final String getContentsAttribute(String contentsName, String attribute)
	{
		XmlNode node = collection.GetNode("contents", "name", contentsName);
		if (node != null)
		{
			return XmlUtils.getAttribute(node, attribute);
		}
		// An unknown contents name gives the empty string, not null.
		return "";
	}

	/**
	 * Stops at the first collection whose SaveAll fails, leaving later ones unsaved. Hashtable
	 * enumeration order is unspecified.
	 */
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
			if (!((XoneDataCollection) collections.get(keys.nextElement())).SaveAll())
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
			// Arguments are checked before any parsing. A script object goes through its JSON
			// text, and any other value is parsed from its string form.
			Utils.checkNullArguments("loadFromJson", args);
			Utils.checkArgumentsCount("loadFromJson", args, 1);
			Object source = args[0];
			JSONObject json;
			if (source instanceof x0_2)
			{
				String text = JsonConverter.toJsonString(source, false);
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
			fillFromJson(this, json);
			// Returns this so script calls can be chained.
			return this;
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	public boolean canDelete()
	{
		// An object with an empty id passes without any delete rule being checked.
		String id = getIdValue(true);
		try
		{
			if (StringUtils.isEmpty(id))
			{
				return true;
			}
			// Use the delete rules of the nearest collection, walking up the parents
			XoneDataCollection current = this.collection;
			// The nearest collection whose "delete" node has at least one rule supplies the rules.
			// Parents are walked until one is found.
			XmlNodeList rules;
			do
			{
				XmlNode deleteNode = current.GetNode("delete");
				if (deleteNode != null)
				{
					rules = deleteNode.selectNodes("rule");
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
			// The read-only check runs only after every rule has passed and throws -8101.
			if (StringUtils.parseBoolean(this.collection.CollPropertyValue("readonly"), false))
			{
				String message = messages.getString("SYS_MSG_OBJ_CANNOTDELETE", "Cannot delete object. Collection '{0}' is read-only.")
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
			String prefix = messages.getString("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::CanDelete");
			String text = !TextUtils.isEmpty(message) ? prefix.concat(message) : prefix;
			throw new CodedException(-10151, e, text);
		}
	}

	public final RuleResult evaluateFailIfNull(XmlNode node, String ruleType)
	{
		String fieldName = XmlUtils.getAttribute(node, "field");
		// A node without a field always succeeds.
		if (TextUtils.isEmpty(fieldName))
		{
			RuleResult result = new RuleResult();
			result.setSuccess(true);
			return result;
		}
		Object value = GetPropertyValue(fieldName);
		boolean failed = value == null;
		if (!failed && ruleType.contains("zero") && CalendarUtils.isZeroDate(value))
		{
			failed = true;
		}
		if (!failed && ruleType.contains("empty") && value instanceof String && StringUtils.isEmpty(value.toString()))
		{
			failed = true;
		}
		// Under a "zero" rule, a value that cannot be converted to a number also fails.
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
					? messages.getString("SYS_MSG_OBJ_FAILIFNULLFAIL", "{0} failed. Rule '{1}' has failed.")
					.replace("{0}", "CXoneDataObject::EvaluateFailIfNull").replace("{1}", ruleType) : message;
			// The "msg" attribute replaces the default text, and the code is always -7000.
			throw new CodedError(-7000, text);
		}
		RuleResult result = new RuleResult();
		result.setSuccess(true);
		return result;
	}

	public final Object getExternalFieldValue(String name)
	{
		// A "value" attribute takes precedence over "sql". After the SQL step, a "script" child
		// still runs and its popped value is returned instead.
		XmlNode formulaNode = GetNode("ext-formula");
		if (formulaNode != null)
		{
			XmlNode param = formulaNode.selectNodeByAttribute("param", "name", name);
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
					return convertValue(PrepareSqlString(valueText), type);
				}
				String sql = XmlUtils.getAttribute(param, "sql");
				Object value = null;
				if (!StringUtils.isEmpty(sql))
				{
					StringUtils.isEmpty(XmlUtils.getAttribute(param, "cache"));
					String query = PrepareSqlString(sql);
					if (query.contains("##"))
					{
						query = collection.replaceMacros(query);
					}
					Recordset recordset = null;
					try
					{
						if (collection.isSqlLogEnabled() || collection.getOwnerApp().isDebugMode())
						{
							Utils.appendToLog("XOneDatabase.log", "ext-formula[" + name + "]: " + query);
							ScriptLogger.log(query);
						}
						recordset = collection.getConnection().CreateRecordset(query);
						if (recordset == null)
						{
							String message = messages.getString("SYS_MSG_OBJ_GETEXTFORMULAFAIL",
									"{0} failed. Error executing SQL statement ({1})")
									.replace("{0}", "CXoneDataObject::GetExternalFieldValue")
									.replace("{1}", query);
							throw new CodedException(-1999, message);
						}
						String resultField = XmlUtils.getAttribute(param, "field");
						if (StringUtils.isEmpty(resultField))
						{
							// Without a "field" attribute the column named "N" is read.
							resultField = "N";
						}
						if (recordset.next())
						{
							value = recordset.getValue(resultField, collection.getDataType(type));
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
						// The recordset is closed before the error is wrapped as -10171.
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
						String prefix = messages.getString("SYS_MSG_GENERALFAIL", "{0} failed. ")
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
						// A failing script yields null rather than an error.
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
		// Turning tracking off also discards the fields recorded so far.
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
				// Returns false when the value converts to a date and true otherwise, null
				// included. "-not-" swaps both results.
				CalendarUtils.convert(value, Calendar.getInstance().getClass());
				return negated;
			}
			catch (Exception e)
			{
				return !negated;
			}
		}
		return !negated;
	}
}
