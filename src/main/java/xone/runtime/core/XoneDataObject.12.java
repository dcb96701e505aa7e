package xone.runtime.core;

import app.script.ScriptSpec;
import app.script.ScriptLanguage;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.util.ValueConverter;
import utils.ObjectCaster;
import utils.StringUtils;

import app.xml.XmlUtils;
import app.error.ParcelUtils;
import app.data.CodedError;
import app.data.ParamSet;
import app.data.ParcelMap;
import app.data.RuleContext;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.x0_2;

import error.CodedException;
import app.core.ContentSource;
import app.core.TypedItem;
import app.core.MethodSignature;
import app.core.XmlNode;
import app.core.XmlNodeList;

import call.CallContext;
import event.EventArg;
import app.javascript.JsConversions;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	public static class ParcelCreator implements Parcelable.Creator
	{
		@Override
		public XoneDataObject[] newArray(int size)
		{
			return new XoneDataObject[size];
		}

		@Override
		public XoneDataObject createFromParcel(Parcel in)
		{
			return new XoneDataObject(in);
		}
	}

	public boolean cached;
	public boolean fullyLoaded;
	public boolean hidden;

	public XoneDataCollection collection;

	public final int appId;
	public boolean isPosted;
	public boolean contentsLoaded;
	public boolean contentsInitialized;
	public boolean readOnly;

	public final ConcurrentHashMap<String, Object> values;
	public final Vector<String> changedFields;
	public final Vector<String> deletedItems;
	public final Vector<String> childNames;
	public final Vector<XoneDataObject> childObjects;
	public final ParcelMap attributes;
	public String idString;
	public long numericId;
	public long cachedTimestamp;
	public boolean active;

	public final ParcelMap variables;
	public final Vector<String> activeXlats;

	public final Hashtable<String, XoneDataCollection> collections = new Hashtable<>();		// almacena las Sub colecciones

	public Map<String, List<ScriptSpec>> attributes2;
	public ContentSource contentSource;

	public final Map<String, String> fieldProperties;
	public final Map<String, String> changedValues;
	public boolean cacheValues = false;


	/**
	 * The order of checks matters. A cached idString is returned unless forMultiple is set, and a
	 * positive numericId wins over key fields. With no key fields the result is "NULL" for
	 * multiple use and "" otherwise.
	 */
	public String getIdValue(boolean forMultiple)
	{
		if (!StringUtils.isEmpty(idString) && !forMultiple)
			return idString;

		// Si es un Objeto nuevo (No tiene Id deberia ser en las InheritedCollections)
		if (numericId > 0)
		{
			// Locale.US keeps the digits ASCII whatever the device locale, so numericId 42 always
			// becomes "42".
			if (StringUtils.isEmpty(idString))
				idString = String.format(Locale.US, "%d", numericId);

			return idString;
		}

		if (!collection.hasKeyFields())
			return forMultiple ? "NULL" : "";

		if (collection.getMultipleKey())
		{
			// idString always caches the non-multiple form, so a later call without forMultiple
			// returns it at the first check. The caller still gets the form it asked for.
			idString = buildKeyCondition(false);
			return buildKeyCondition(forMultiple);
		}

		if (forMultiple)
			return formatFieldValue(get(getIdFieldName()));

		idString = get(getIdFieldName()).toString();
		return idString;
	}

	/**
	 * Takes exactly three parameters, all read as strings, and always returns true once
	 * bindVbscript returns.
	 */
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
	public x0_2 toJson(Object... params)
	{
		final Set<String> keys = values.keySet();
		final x0_2 result = new x0_2();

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

	/**
	 * Takes zero or one parameter. Null or empty params give a shallow clone, and more than one
	 * throws -92102.
	 */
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


	/**
	 * Takes (control name, event name, [params,] callback), so 3 or 4 arguments. Both names must
	 * be non-empty.
	 */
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

		// unbind lowercases the same way, so "OnClick" and "onclick" resolve to the same callback
		// list.
		eventName = eventName.toLowerCase(Locale.US);

		String attributeId = Utils.joinWithSeparator(eventName, objId);
		List<ScriptSpec> cb;

		// The map and its lists are concurrent collections, so callbacks can be read while other
		// scripts bind.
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


	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Booleans travel as 0/1
	 * ints. attributes, childObjects, fieldProperties and changedValues start empty, collection
	 * stays null, and cachedTimestamp is -1.
	 */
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


	/**
	 * The first parameter must be a String node name, and the remaining ones are shifted down. For
	 * example ("calc", 1, 2) runs node "calc" with [1, 2].
	 */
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

		// A single parameter goes through ExecuteNode(String), which also accepts the "name(args)"
		// form and returns true for a missing node. With extra parameters, a missing node throws
		// -92108 instead.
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

	/**
	 * Write order must mirror the Parcel constructor field for field. collection, attributes,
	 * childObjects and the bound callbacks are not written.
	 */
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

	/**
	 * Trimming happens only when the value is non-empty and both allowEmpty and trim are true.
	 */
	public String getTrimmedPropertyValue(String fieldId, boolean allowEmpty, boolean trim)
	{
		final String val = StringUtils.asString(GetPropertyValue(fieldId));
		return !StringUtils.isEmpty(val) && allowEmpty && trim ? val.trim() : val;
	}

	/**
	 * A String key addresses a variable by name, and any other key is converted to an int index.
	 * The result is always null for SetProperty and for names other than "variables".
	 */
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

	/**
	 * When the signature's parameter count matches the call, values are converted by type code: 2
	 * and 3 to integer, 5 to number, anything else passed as is. Otherwise the types come from the
	 * method's <param> nodes in the XML.
	 */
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

				docParams = method.selectNodes("param");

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
					// Only the first letter of the type attribute counts, and an empty type means
					// "T". Arguments missing at the end, or with an unlisted letter, stay null.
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
									ret[ix] = ValueConverter.toNumber(mParams.elementAt(ix));
							}
							else if (ix < mParams.size())
								ret[ix] = ValueConverter.toInteger(mParams.elementAt(ix));

							break;

						case 'D':

							if (ix < mParams.size())
								ret[ix] = ObjectCaster.toDate(mParams.elementAt(ix));
							break;

						case 'T':

							if (ix < mParams.size())
								ret[ix] = mParams.elementAt(ix);
							break;
					}

					ix++;
				}

				if (!mi.acceptsParamCount(ix))
					throw new Exception("No se puede ejecutar el método porque la cantidad de parámetros no es correcta y no se encuentra ninguno con la definición del XML");
			}
			else
			{
				ret = new Object[methodParams.size()];

				// Positions follow the iteration order of getParameters().
				for (TypedItem mp : methodParams.values())
				{
					switch (mp.getType())
					{
						case 2:
						case 3:
							ret[i] = ValueConverter.toInteger(mParams.elementAt(i));
							break;

						case 5:
							ret[i] = ValueConverter.toNumber(mParams.elementAt(i));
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
			// Rethrows the original throwable unwrapped, checked exceptions included.
			throw sneakyThrow(e);
		}
	}

	/**
	 * GetProperty takes (field, property) and SetProperty takes (field, property, value). The
	 * first two must be Strings, and the value is stored through toString().
	 */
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
				// The value is both applied to the field property and recorded as a changed value.
				recordFieldValue(w, p, v);
				break;
			}
		}

		return null;
	}

	/**
	 * When the field has no "method" property, its default value is returned instead.
	 */
	public final Object getMethodProperty(String propName)
	{
		final String methodName = FieldPropertyValue(propName, "method");

		if (StringUtils.isEmpty(methodName))
			return getDefaultValue(propName);

		return invokeMember(methodName, propName);
	}

	/**
	 * Clearing the loaded flags also marks the object as posted.
	 */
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
				total *= contents.get(i).GetDblVal(fieldName);
		}
		else
		{
			contents.StartBrowse();
			while (contents.getCurrentItem() != null)
			{
				total *= contents.getCurrentItem().GetDblVal(fieldName);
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

	/**
	 * With cacheValues set, values come from the collection's cache and the local map is not read.
	 * A name absent from the map gives null.
	 */
	public Object getRawValue(String name)
	{
		if (cacheValues)
			return collection.getCachedValue(name);

		if (!values.containsKey(name))
			return null;

		return values.get(name);
	}

	public final Object convertToTypeOf(Object value, Object sample)
	{
		return ObjectCaster.cast(value, sample.getClass());
	}

	/**
	 * Hashtable enumeration order is not insertion order, so an index picks a sub-collection in
	 * hash order. An index past the end, or a negative one, gives null.
	 */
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

	/**
	 * A null node counts as valid, and the field value is read once for all rules. Rules with no
	 * resolvable target are skipped, and the first failing rule stops the loop.
	 */
	public final boolean validateRules(XmlNode node, RuleContext context)
	{
		if (node == null)
			return true;

		String fieldName = XmlUtils.getAttribute(node, "field");
		Object value = TextUtils.isEmpty(fieldName) ? null : GetPropertyValue(fieldName);
		XmlNodeList rules = node.selectNodes("rule");

		for (int i = 0; i < rules.count(); i++)
		{
			XmlNode rule = rules.get(i);
			XoneDataObject target = resolveRuleTarget(rule, context);

			if (target != null)
			{
				String scope = XmlUtils.getAttribute(rule, "target-scope");
				XoneDataObject scopeObject = TextUtils.isEmpty(scope) ? null : resolveScopeObject(scope, context, true);
				boolean valid;

				try
				{
					valid = target.evaluateRule(fieldName, value, rule, scopeObject).isValid();
				}
				catch (Exception e)
				{
					// Only CodedError is turned into a failed validation, and only when raise is
					// not "true". Every other exception propagates.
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
		return evaluateProperty(name, propName, null);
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

		return invokeMethodByName(param.toString());
	}

	@Override
	public boolean ExecuteNode(String name, Object[] params)
	{
		XmlNode node = collection.GetNode(name);

		if (node == null)
			return true;

		return ExecuteNode(node, params);
	}

	/**
	 * Overrides are looked up under the key "field:prop", for example "NAME:visible".
	 * changedValues is checked first, then fieldProperties, then the collection.
	 */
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

		// Only values containing "##" are evaluated. The empty-string marker and a prepared result
		// of "NULL" both become null.
		if (evaluate && !StringUtils.isEmpty(value) && value.contains("##"))
		{
			if (value.equals("##XONE_EMPTY_STRING##"))
				return null;

			value = PrepareSqlString(value);

			if (value.equals("NULL"))
				return null;

			// Surrounding quotes are stripped, so "'abc'" gives "abc". Only filter and linkfilter
			// keep their quotes.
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

	/**
	 * The name must be the lowercased event joined with the control name, as built in bind.
	 */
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
		putValue(name, value);
	}

	/**
	 * EventArg arguments are replaced by their values before the call. The function name is passed
	 * only for a BaseFunction and is "" otherwise.
	 */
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

		Function function = (Function) spec.getFunction();
		String functionName = function instanceof BaseFunction ? ((BaseFunction) function).getFunctionName() : "";

		return getOwnerApp().runScriptFunction(functionName, function, scope, list.toArray());
	}

	@Override
	public boolean ExecuteNode(String name)
	{
		ArrayList<Object> args;

		// A call such as "node(a, b)" is split into a node name and its arguments. An empty node
		// name is a syntax error.
		if (name.contains("("))
		{
			args = new ArrayList<>();
			String nodeName = parseNodeCall(name, args);

			if (StringUtils.isEmpty(nodeName))
				throw new CodedException(-1, "Syntax Error '" + name + "'");

			name = nodeName;
		}
		else
		{
			args = null;
		}

		XmlNode node = collection.GetNode(name);

		// A node that does not exist counts as success.
		if (node == null)
			return true;

		if (args == null)
			return executeNodeWithArgs(node, null);

		return executeNodeWithArgs(node, args.toArray());
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
