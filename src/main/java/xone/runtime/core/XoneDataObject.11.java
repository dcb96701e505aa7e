package xone.runtime.core;

import android.os.Parcelable;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import util.GroupStyle;
import util.StringUtils;
import app.util.ValueConverter;

import app.xml.XmlUtils;

import app.error.ScriptLogger;

import app.data.FlaggedValue;
import app.data.ExpressionEvaluator;
import app.data.ParcelMap;
import data.RuleResult;
import app.data.SyncSets;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import exceptions.CodedException;
import app.core.ContentSource;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.core.ValueToken;
import app.javascript.JsConversions;
import event.EventArg;
import script.CallContext;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
	public boolean hidden;
	public boolean readOnly;
	public XoneDataCollection collection;
	public final Hashtable collections = new Hashtable(); // Cached sub collection objects
	public final ConcurrentHashMap values; // Cached properties if need
	public final Vector childNames;
	public boolean cacheValues;
	public long numericId;
	public String idString;
	public boolean modified;
	public boolean deleted;
	public final ParcelMap variables;
	public boolean active;
	public final int appId;
	public final Map fieldProperties;
	public boolean deleted2;
	public final Vector changedFields;
	public boolean contentsLoaded;
	public ContentSource contentSource;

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
			throw new CodedException(-6500, contentSource.getMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01", "{0} failed. Error in formula '{1}'").replace("{0}", "XoneDataObject::GetFormulaProperty").
					replace("{1}", partialFormula));
		}

		vec = ec.getChain().getTokens();

		if (1 == vec.size()) {
			String strVal = ((ValueToken) vec.elementAt(0)).getValue().toString();
			if (strVal.startsWith("ext.")) {
				getOwnerApp().getRuntimeHost();
			}
		}
		for (int i = 0; i < vec.size(); i++) {
			Object token = ((ValueToken) vec.elementAt(i)).getValue();
			if (token instanceof String) {
				String tokenValue = token.toString();
				if (!GroupStyle.isOperator(tokenValue)) {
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
							throw new CodedException(-6501, contentSource.getMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02",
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
			second = obdo.callMethod(strVal, valueType);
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

			if (collection.isTransient() && cacheValues) {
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

		collection.setFormProperty(name, nodeName, propName, propValue);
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
					deleteObject2();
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
			if (variables.containsKey(key)) {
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
			list = tmpCollection.GetNodeList("prop", "unique-filter]", null, true);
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
						if (!collection.isSqlGrouped()) {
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
						throw new CodedException(-7500, contentSource.getMessage("SYS_MSG_OBJ_CHKUNIQFLDFAIL_01", "{0} failed. Cannot open data source to check data.").
								replace("{0}", "CXoneDataObject::CheckUniqueFields"));
					}
					recordExists = false;
					if (rs.next()) {
						recordExists = true;
					}
					rs.close();
					if (recordExists) {
						String key = node.getAttributeValue("name");
						msg = node.getAttributeValue("error-key");
						errorMessage = "";
						if (StringUtils.isEmpty(msg)) {
							errorMessage = node.getAttributeValue("error-msg");
						} else {
							errorMessage = contentSource.getMessage(msg, "");
						}
						if (StringUtils.isEmpty(errorMessage)) {
							errorMessage = contentSource.getMessage("SYS_MSG_OBJ_CHKUNIQFLDFAIL_02", "{0} failed. Field '{1}' is not unique in collection '{2}'").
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
			for (int i = 0; i < collection.getPendingObjects().size(); i++) {
				name = (String) collection.getPendingObjects().elementAt(i);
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
		return refresh3(args);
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

					String s1 = formatGuid(guid);

					if (origStr.contains("xx")) {
						result.setCorrectedValue(s1);
					} else {
						String s2 = formatGuid(origStr);
						if (!s2.equals(formatGuid(guid))) {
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
					throw new CodedException(-19199, contentSource.getMessage("SYS_MSG_OBJ_GETNORMALPROPFAIL", "CXoneDataObject::GetNormalProperty failed. Cannot develop slat property '{0}'").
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
			String dniCheckNumber = calculateCheckLetter(trimNumber);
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
					trimNumber = idNumber.substring(1, idNumber.length() - 1);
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

				String s1 = String.format("%d", (long) (ValueConverter.toLong(acum.substring(start, end)) * 2));
				V2 = V2 + (ValueConverter.toLong(s1.substring(0, 1)) + ValueConverter.toLong(s1.substring(1, 2)));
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
		return setOwnerCollection2(args);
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
		dst.setLoaded();
		if (!copyFieldsTo(dst, includePictures)) {
			return null;
		}

		if (!contentsLoaded) {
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
			value = getContentsFieldValue(relName, "copy-on-clone");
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

		String s1 = val.toString();
		if (StringUtils.isEmpty(s1)) {
			result.setValid(true);
			return result;
		}

		String o1 = computeCheckDigit(s1, true);

		if (!s1.equals(o1)) {
			equal = !inverCond;
		}

		result.setCorrectedValue(o1);
		result.setValid(!equal);
		return result;
	}

}
