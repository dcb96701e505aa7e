package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskExecutors;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.xml.XmlUtils;
import app.data.CodedError;
import app.data.ParcelMap;
import app.data.RuleContext;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.x0_2;

import app.errors.CodedException;

import app.core.ItemChain;
import app.core.ChainProcessor;
import app.core.ContentSource;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.core.ValueToken;
import app.javascript.ScriptUtils;
import app.javascript.JsConversions;
import app.viewmodel.XoneViewModel;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {

    public boolean readOnly;
    public boolean active;
    public boolean modified;
    public XoneViewModel eventHub;
    public Map attributes;
    public boolean cacheValues;
    public int changeCount = 0;
    public final int appId;
    public boolean creating;
    public long numericId;
    public final ConcurrentHashMap values;
    public final Vector changedFields;
    public final ParcelMap variables;
    public final Map changedValues;
    public final Map fieldProperties;
    public long cachedTimestamp;
    public XoneDataCollection collection;
    public ContentSource contentSource;
    public Object lock;
    public Map customProperties;


    @Override
    public void SetFieldPropertyValue(String fieldName, String name, String value) {
        setFieldProperty(fieldName, name, value, false);
    }

    /**
     * "MAP_SYS_ORDER" only sets cachedTimestamp and is never stored as a value. Other names are
     * mapped to field names by the collection.
     */
    @Override
    public void SetPropertyValue(String name, Object value) {
        if("MAP_SYS_ORDER".equals(name)){
            cachedTimestamp = ValueConverter.toLong(value);
            return;
        }
        String fieldName = collection.getFieldName(name);

        put(fieldName, value);
    }

    public XoneViewModel getLinkContext() {
        return eventHub;
    }

    /**
     * Resolves a key against another collection, finds the matching object there and copies one of
     * its fields into this object's "field". An unknown collection throws -1022. When "retain" is
     * false, that collection is cleared afterwards.
     */
    public boolean mapValue(XmlNode node) {
        String targetField = node.getAttributeValue("field");
        String targetColl = node.getAttributeValue("coll");
        String keyField = node.getAttributeValue("mapfld");
        String keyExpression = node.getAttributeValue("mapvalue");
        String valueField = node.getAttributeValue("targetfld");
        // Defaults to true, so the target collection is cleared only when "retain" is explicitly
        // false.
        boolean relief = StringUtils.parseBoolean(node.getAttributeValue("retain"), true);

        XoneDataCollection coll = getOwnerApp().GetCollection(targetColl);

        if (coll == null) {
            String msg = contentSource.readText("SYS_MSG_OBJ_MAPVALFAIL", "{0} failed. Cannot find collection '{1}'");
            msg = msg.replace("{0}", "CXoneDataObject::DoMapVal").replace("{1}", targetColl);

            throw new CodedException(-1022, msg);
        }

        String fieldType = coll.FieldPropertyValue(keyField, "type");

        if (StringUtils.isEmpty(fieldType)) fieldType = "N";

        Object keyValue = null;

        // "##EMPTY##" skips all key parsing and leaves keyValue null, so the lookup searches for a
        // null key.
        boolean emptyKey = (keyExpression.equals("##EMPTY##"));

        if ((!emptyKey) && (!keyExpression.equals("##FIRST##"))) {
            keyExpression = PrepareSqlString(keyExpression);

            if (keyExpression.contains("##"))
                keyExpression = collection.evaluateMacros(keyExpression);

            // An empty key is always treated as numeric
            if (StringUtils.isEmpty(keyExpression))
                fieldType = "N";

            // Only the first character of the type code is checked. Any type other than T or N
            // leaves keyValue null.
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

                // A missing company or currency turns its macro into "NULL", which also leaves
                // keyValue null. A one-letter numeric type parses as a long; a longer code parses
                // as a double.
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

        // "##FIRST##" takes the first loaded item, then the current item, and only as a last
        // resort opens a browse to get one.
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
            // Clearing only applies to keyed lookups, never to "##FIRST##".
            clearOldCollectionObject = !(relief);
        }

        Object targetValue = null;

        if (ownerObject != null) {
            targetValue = ownerObject.get(valueField);
        }

        // The browse is closed only when this method opened it, and that happens before the value
        // is written.
        if (browseStarted) {
            coll.EndBrowse();
        }

        put(targetField, targetValue);

        // The collection is cleared only after the value has been read and stored, so clearing
        // cannot affect the copied value.
        if (clearOldCollectionObject) {
            coll.Clear();
        }

        return true;
    }

    public boolean executeAction2(XmlNode node, Object[] wrap) {
        return executeActions(node, "action", null, wrap);
    }

    /**
     * Parses text such as "calc(1,'a b')" into the name "calc" and the values "1" and "a b". Each
     * value is converted by callMethod, using the type of the param node at the same position or
     * "T" when there is none. It returns null, leaving values untouched, if anything but blanks
     * sits between the name and "(", if an unexpected character follows a closed string, or if no
     * node has that name.
     */
    public final String parseFunctionCall(String code, ArrayList values) {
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
                case NP_PARAMVALUE:
                    // Quotes themselves are not kept in the parameter value
                    if (c == '\'') {
                        if (bStringInside) {
                            // A doubled quote inside a string does not close it.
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
                        // Unquoted values keep their blanks, so "f(1, 2)" yields "1" and " 2".
                        funcPart += c;
                    }
                    break;
                case NP_AFTERSTRING:
                    if (c == 0x20 || c == 0x9) {
                        continue;
                    } else if (c == ',') {
                        aParams.add(funcPart);
                    } else if (c == ')') {
                        // After a closed string, ")" adds it only if non-empty, while "," always
                        // adds it.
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

        // Text left after the last delimiter is still added, so "f(1" yields "1".
        if (!StringUtils.isEmpty(funcPart)) {
            aParams.add(funcPart);
        }

        procedureName = procedureName.trim();

        XmlNode node = GetNode(procedureName);

        if (node == null) return (null);

        XmlNodeList paramsData = node.selectNodes("param");

        for (int n = 0; n < aParams.size(); n++) {
            values.add(callMethod((String) aParams.get(n), n < paramsData.count() ? paramsData.get(n).getAttributeValue("type") : "T"));
        }

        return (procedureName);
    }

    public Object getItemAt(int index) {
        return variables.valueAt(index);
    }

    public final boolean showMessage(XmlNode node) {
        String msg = XmlUtils.getAttribute(node, "message");

        String title = XmlUtils.getAttribute(node, "caption");

        if (StringUtils.isEmpty(title))
            title = getOwnerApp().getApplicationName();

        String typesAttr = XmlUtils.getAttribute(node, "options");

        // Options are parsed as an int and widened; a missing value means 0.
        long types = 0;

        if (!StringUtils.isEmpty(typesAttr)) {
            types = ValueConverter.toInt(typesAttr);
        }

        return getOwnerApp().hasAccess(msg, title, types);
    }

    public boolean acceptsItem(XoneDataCollection collection) {
        return true;
    }

    /**
     * Deletes the single item in a content collection that matches all "key" nodes. It returns
     * true without deleting anything when the node, collection, filter or match is missing. Keys
     * whose field has no declared type are skipped.
     */
    public final boolean deleteMatching(XmlNode node) {
        if (node == null)
            return true;

        String sCollName = XmlUtils.getAttribute(node, "contents");

        if (StringUtils.isEmpty(sCollName))
            return true;

        XoneDataCollection coll = Contents(sCollName);

        if (coll == null)
            return true;

        XmlNodeList paramsData = node.selectNodes("key");

        String sFilter = "";

        for (int n = 0; n < paramsData.count(); n++) {
            XmlNode pNode = paramsData.get(n);

            String sKeyName = XmlUtils.getAttribute(pNode, "name");
            String sKeyType = coll.FieldPropertyValue(sKeyName, "type");

            if (StringUtils.isEmpty(sKeyType))
                continue;

            String sKeyValue = XmlUtils.getAttribute(pNode, "value");

            // Quotes in the raw value are parked behind a placeholder while PrepareSqlString runs.
            // Quotes it adds are then stripped, and only the originals are restored.
            sKeyValue = StringUtils.replace(sKeyValue, "'", "[%COMMENT]");
            sKeyValue = PrepareSqlString(sKeyValue);
            sKeyValue = StringUtils.replace(sKeyValue, "'", "");
            sKeyValue = StringUtils.replace(sKeyValue, "[%COMMENT]", "'");

            Object oKeyValue = callMethod(sKeyValue, sKeyType);
            sKeyValue = formatFieldValue(oKeyValue);

            if (!StringUtils.isEmpty(sFilter))
                sFilter += " AND ";

            sFilter += sKeyName + " = " + sKeyValue;
        }

        XoneDataObject objTarget = null;

        if (!StringUtils.isEmpty(sFilter)) {
            objTarget = coll.findObject4(sFilter);
        }

        if (objTarget == null)
            return true;

        return coll.DeleteItem(objTarget.GetObjectIdString());
    }

    public XoneDataObject resolveScopeObject(XmlNode node, RuleContext context) {
        boolean preserveScope = StringUtils.parseBoolean(XmlUtils.getAttribute(node, "fixed-scope"), false);
        String scope = XmlUtils.getAttribute(node, "scope");

        return resolveScope(scope, context, preserveScope);
    }

    /**
     * "current-enterprise" returns the company and "current-user" returns the user. Any other
     * non-empty scope returns null when preserveScope is set, otherwise this object, and an empty
     * scope returns this object.
     */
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

    /**
     * scope must not be null. Unknown names go through resolveScope with preserveScope set, so
     * they yield null, and an empty scope yields this object.
     */
    public final XoneDataObject resolveContextObject(String scope, XoneDataObject objContents, XoneDataObject objComponent, RuleContext context) {
        XoneDataObject target = null;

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
     * Expands macros in stages, returning as soon as no "##" remains, so later stages run only
     * when needed.
     */
    public String expandPlaceholders(String expression, Boolean processFields) {
        String result = expression;

        if (StringUtils.isEmpty(result))
            return result;

        int p = result.indexOf("##");

        if (-1 == p)
            return result;

        if (result.contains("##FLD_")) {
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

        // Quotes present at this point are protected, so the swap further down turns only quotes
        // produced by the ID, client-id, multikey and owner stages into single quotes.
        result = StringUtils.replace(result, "\"", "##QUOTES##");

        result = StringUtils.replace(result, "##ID##", getIdValue(true));

        p = result.indexOf("##");

        if (-1 == p)
            return result;

        if (result.contains("##CLIENTIDCOLL##")) {
            String sClIds = getIdAsString();

            // An empty id list turns "=##CLIENTIDCOLL##" into " IS NOT NULL ", a single id gives
            // "=5", and several give " IN (5,6)". Only the form with a leading "=" is replaced.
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

        if (result.contains("##MULTIKEY##")) {
            result = StringUtils.replace(result, "##MULTIKEY##", buildKeyCondition(true));
        }

        p = result.indexOf("##");

        if (-1 == p)
            return result;

        // Owner macros stay untouched when the collection has no owner object.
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

        // Each pass replaces the first "##ISNULL(field)##". The loop stops when none is left or
        // one has no closing ")##".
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

            // Skips the three characters of ")##".
            String remainder = result.substring(lastPos + 3, result.length());
            result = result.substring(0, pos) + newValue + remainder;

        } while (true);
    }

    /**
     * Returns true when any token in the processor's chain has exactly this list name
     * (case-sensitive). A null processor, chain or item list gives false.
     */
    public final boolean hasParameter(ChainProcessor processor, String name) {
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

    /**
     * For each prop linked to view that has no "bit" attribute, copies the source's linked field
     * into the prop's field. A null source sets those fields to null. A missing linked field
     * throws -2444 after earlier fields have already been written.
     */
    public final boolean restoreMappedValues(String view, XoneDataObject source) {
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

    /**
     * With no arguments it returns the field value. With a script object, every key must match,
     * ignoring case, the field property of the same name. An empty object matches, any other first
     * argument gives null, and errors are printed and also give null.
     */
    public final Object getValueIfMatch(String fieldName, Object... randomArgs) {
        int matchCount = 0;

        if (randomArgs == null || randomArgs.length == 0) {
            return JsConversions.toScriptable(values.get(fieldName));
        }

        Object arg0 = randomArgs[0];

        if (arg0 instanceof x0_2) {
            try {
                JSONObject obj = ScriptUtils.toJsonObject(arg0);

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

    /**
     * Copies the owner's "sourcefld" into "targetfld". It does nothing when either attribute is
     * empty or there is no owner. A null source value falls back to "default", typed by this
     * object's definition of the source field, and "##EMPTY##" keeps it null.
     */
    public boolean setFieldFromSource(XmlNode node) {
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

                    // "NULL", including a macro that resolved to it, stores null rather than a
                    // number.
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

    /**
     * Replaces each "##NONULL_field##" with "0" or "1" according to whether the field's long value
     * is zero; for example, QTY=3 gives "1". Field and owner macros are expanded first, then
     * "##VAL##" gets baseField.
     */
    public final String replaceValueTokens(String text, Object baseField) {
        String filter = text;
        boolean containFieldsBit = filter.contains("##FLD_");

        if (containFieldsBit)
            filter = replaceFieldMacros(filter, "##FLD_");

        int pos = 0;
        while (true) {
            pos = filter.indexOf("##NONULL_");

            if (-1 == pos)
                break;

            // The search starts past the opening marker, so it finds the closing "##".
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

        Object oBase = baseField;

        String sValue = formatFieldValue(oBase);

        if (sValue.startsWith("'")) {
            sValue = sValue.substring(1, sValue.length() - 2);
        }
        filter = StringUtils.replace(filter, "##VAL##", sValue);

        return filter;
    }

    /**
     * "[%VALUE]" is replaced first, so any tokens inside the value are expanded as well.
     */
    public final String replaceTokens(String text, String value) {
        String data = text;

        data = StringUtils.replace(data, "[%VALUE]", value == null ? "" : value);

        if (data.contains("[%EAN-13-DC]")) {
            // The check digit uses the first 12 characters of the text, so the text must have at
            // least 12 characters here.
            String digitCheck = computeCheckDigit(data.substring(0, 12));
            data = StringUtils.replace(data, "[%EAN-13-DC]", digitCheck);
        }

        // A single time reading keeps all date tokens consistent.
        Calendar now = Calendar.getInstance();

        if (data.contains("[%TEXT-DATE]")) {
            // Calendar months start at 0, hence +1. The format is day, month and four-digit year,
            // e.g. day 5 of month index 2 gives "0503" followed by the year.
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

        if (data.contains("[%RANDOM]")) {
            Random random = new Random();
            // %05d sets only a minimum width; nextInt may be negative or longer, so the length
            // varies.
            String rn = String.format("%05d%05d", random.nextInt(), random.nextInt());

            data = StringUtils.replace(data, "[%RANDOM]", rn);
        }

        return data;
    }

    public Object filterValue(String name, String baseTable, Object inputValue) {
        return inputValue;
    }

    /**
     * JSON arrays load into the content collection of the same name, and a missing collection
     * throws. Other values are put directly. A failure leaves earlier keys already set. Checked
     * exceptions are rethrown unchecked.
     */
    public final void loadFromJson2(XoneDataObject newObject, JSONObject contents1) throws JSONException {
        try {
            Iterator<String> keys = contents1.keys();

            while (keys.hasNext()) {
                String propertyName = keys.next();

                Object value = contents1.get(propertyName);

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

    /**
     * An empty "value" does nothing. A missing or undeclared field throws -1991. The field's own
     * type takes precedence over the node's "type" attribute.
     */
    public final boolean setValue2(XmlNode node) {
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

        Object finalValue = callMethod(valueEx, fieldType);
        put(fieldName, finalValue);

        return true;
    }

    /**
     * Does nothing without eventHub. Related fields are collected on the calling thread, and only
     * the notification runs on the executor.
     */
    public final void applySetLater(String fieldName) {
        if (eventHub == null) return;
        Set fields = getRelatedFields(fieldName);
        XoneDataObject object = this;

        TaskExecutors.submitRunnable(() -> object.applyFields(fields));
    }

    /**
     * Copies linked recordset columns into fields linked to reference. If any read fails, source
     * is marked ready and the recordset is closed before falling back to restoreMappedFields. The
     * finally block closes it again, so closeRecordset runs twice on that path.
     */
    public final boolean restoreLinkedValues(XoneDataCollection source, String reference, DbResultSet recordset) {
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

}
