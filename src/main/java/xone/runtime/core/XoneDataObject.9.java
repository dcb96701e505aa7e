package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;

import calls.CallContext;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import common.StringUtils;
import app.util.ValueConverter;

import app.core.ChainProcessor;
import data.ConditionResult;
import app.data.ParcelMap;

import errors.CodedException;

import formulas.FormulaHolder;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import app.error.ScriptLogger;

import app.core.ContentSource;
import app.core.ScriptStack;
import app.core.XmlNode;
import app.core.XmlNodeList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.x0_2;

import app.javascript.JsConversions;

import app.xml.XmlUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
    public Map customProperties;
    public long cachedTimestamp;
    public boolean active;
    public final Hashtable collections = new Hashtable();
    public XoneDataCollection collection;
    public long numericId;
    public boolean changed;
    public final Vector changedFields;
    public String changedField;
    public Object lock;

    public String idString;
    public final ParcelMap variables;
    public boolean cacheValues;
    public boolean changed2;
    public ContentSource contentSource;
    public final ConcurrentHashMap values;
    public final ParcelMap attributes2;
    public boolean readOnly;

    public boolean doRefresh(String sAccess) {
        String sId = getIdString(true);
        DbResultSet rs = null;
        try {
            // Refresh is skipped, reporting success, when the collection disables it or the object
            // has no id yet.
            if (collection.isRefreshDisabled())
                return true;
            if (StringUtils.isEmpty(sId))
                return true;
            String sObjectId = formatObjectId();
            if (collection.needsIdQuoting())
                sObjectId = collection.quoteId(sObjectId);
            if (StringUtils.isEmpty(sAccess)) {
                sAccess = collection.getAccessString();
                // An access string without an "##ID##" macro is replaced by one built from the
                // quoted id.
                if (!sAccess.contains("##ID##"))
                    sAccess = collection.buildAccessString(sObjectId);
            }
            String sSQL = PrepareSqlString(sAccess);
            if (sSQL.contains("##"))
                sSQL = collection.resolveMacros(sSQL);
            rs = collection.getConnection().CreateRecordset(sSQL);
            if (rs == null) {
                String sErr = contentSource.readText("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                sErr = sErr.replace("{0}", "CXoneDataObject::Refresh");
                throw new CodedException(-1999, sErr);
            }
            // With no matching row the object is left untouched and the refresh counts as
            // successful.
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
        // The previous state decides whether clearing the flag resets the id.
        boolean b1 = cacheValues;
        cacheValues = b;
        if(cacheValues){
            Object idFieldValue = getStoredValue(this.getIdFieldName());
            idString = StringUtils.asString(idFieldValue);
            // Collections with string ids mark the numeric id as -1.
            if(collection.hasStringId())
                numericId = -1;
            else
                numericId = ValueConverter.toLong(idFieldValue);
            // Loading discards cached child collections, their filters, cached values, old values
            // and variables.
            for (Enumeration k = collections.keys(); k.hasMoreElements();){
                XoneDataCollection dc = (XoneDataCollection)collections.get(k.nextElement());
                dc.Clear();
                dc.setFilter(null);
            }
            values.clear();
            attributes2.clear();
            clearVariables();
            setKeepItems(false);
            try {
                // Errors from afterLoad are printed and do not stop loading.
                afterLoad();
            } catch (CodedException codedException) {
                codedException.printStackTrace();
            }
        }else{
            // The id is reset to 0 and null only on a transition from loaded to not loaded.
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
        // This reserved name returns the cached timestamp instead of a property.
        if("MAP_SYS_ORDER".equals(propName))
            return cachedTimestamp;
        return resolveProperty2(propName);
    }
    @ScriptAllowed
    public NativeArray getAllContentNames(){
        return JsConversions.listToScriptable(GetAllContentNames());
    }
    @ScriptAllowed
    public x0_2 getAllVariables(){
        return JsConversions.mapToScriptable(snapshotValues());
    }
    @ScriptAllowed
    public String getContentAttr(String s, String attr){
        return getContentsFieldValue(s, attr);
    }
    @ScriptAllowed
    public XoneDataCollection getContents(Object... objArgs){
        return getContentsByArgs(objArgs);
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
            // Every changed field entry must be a String for this array copy.
            String props[] = (String[])changedFields.toArray(new String[0]);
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
            // When the id is empty, the name uses the object's index in its collection. Any
            // failure yields "DataObject.0".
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
        Utils.checkArgumentsNotNull("getNodePropertyValue", args);
        Utils.checkArgumentCountRange(s, args, 3, 4);
        // This takes three or four arguments. The fourth must be a String, and when it is absent
        // the flag defaults to false.
        return NodePropertyValue(StringUtils.asString(args[0]), StringUtils.asString(args[1]), StringUtils.asString(args[2]), StringUtils.parseBoolean((String)Utils.getArgument(args, 3, ""), false));
    }
    @ScriptAllowed
    public int getObjectIndex(){
        return getOwnerCollection().ObjectIndex(this);
    }
    @ScriptAllowed
    public Object getObjectItem(Object... args){
        return getObjectItem2(args);
    }
    public String getObjectName(){
        return collection.getObjectName();
    }
    @Override
    @ScriptAllowed
    public Object getOldItem(String item){
        // When no old value was recorded, the field's type default is returned. If that lookup
        // fails, the result is null.
        if(!attributes2.hasKey(item))
            try{
                return getDefaultValue(item);
            }catch(Exception e){
                return null;
            }
        return attributes2.get(item);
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
    public List getEventCallback(String s, String s1) {
        return getEventCallback(Utils.combineKey(s, s1));
    }
    @Override
    public ScriptStack getScope(){
        return getOwnerApp().getScriptEngine().getScope();
    }
    @Override
    public Map getFormulas() {
        Map map;
        // The map reference is returned as is; it is null when the collection has no formulas.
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
        // The "##CHGFIELD##" key returns the last changed field instead of a stored variable.
        // Unknown keys give null, and the key must not be null.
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

        // Length 2 appends the current year, as "03" becomes "03/<year>". Length 4 expands a
        // two-digit year, as "0349" becomes "03/2049" and "0375" becomes "03/1975". Length 6
        // inserts a slash, as "032024" becomes "03/2024". Other lengths are returned unchanged.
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

    /**
     * This builds a field value from the collection's "generate" rules. Without a generate node or
     * a rule entry for the field, initRule is stored as is. It always returns true.
     */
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


                            // This check runs after every character, so with places 0 or missing
                            // only the first character is examined.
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

                        // The double's text is cut or right-padded with '0' to exactly nMaxPlaces.
                        // For example, 12 becomes "12.0", which is "12.000" with 6 places and "12"
                        // with 2.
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

                    // By default this keeps the last nMaxPlaces characters. The value must be at
                    // least that long here; numeric values already are exactly that long.
                    if (sOrientation.equals("right"))
                        sValue = sValue.substring(sValue.length() - nMaxPlaces, sValue.length());
                    else
                        sValue = sValue.substring(0, nMaxPlaces);
                }

                String sName = XmlUtils.getAttribute(node, "name");
                sName = "[" + sName + "]";
                // Each rule fills only the first "[name]" placeholder left in the mask.
                sMask = StringUtils.replaceOnce(sMask, sName, sValue);
            } else if (sType.equals("sql")) {
                String sSQL = XmlUtils.getAttribute(node, "sql");
                String sValue = "";
                String sFld = XmlUtils.getAttribute(node, "name");
                sSQL = PrepareSqlString(sSQL);

                DbResultSet rs = null;
                try {
                    if(collection.isSqlLogging() || collection.getOwnerApp().isDebugMode()){
                        Utils.writeLog("XOneDatabase.log", "GenerateField (" + sField + "): " + sSQL);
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
                        // This exception is caught by the handler below and rethrown with code
                        // -10001.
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
        // The finished mask has initRule tokens replaced, then goes through callMethod with the
        // target field's type before being stored.
        SetPropertyValue(sField, this.callMethod(replaceTokens(sMask, initRule), FieldPropertyValue(sField, "type")));
        return true;
    }
    public String replaceFieldMacros(String sSQL, String sFld) {
        return replaceFieldValueMacros(sSQL, sFld, false);
    }
    public void putOldValue(String property, Object value){
        attributes2.put(property, value);
    }
    public Object getDefaultValue(String property){
        Object result = 0l;
        String typ = FieldPropertyValue(property, "type");
        if(StringUtils.isEmpty(typ)){
            // A field without its own type takes the type of its linkedfield in the collection
            // named by mapcol of the linked field.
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

        // With no type found, the id field defaults to "" for string ids and keeps 0L otherwise.
        // Other fields default to null, except that the row id field gets "".
        if(StringUtils.isEmpty(typ)){
            if (property.equals(getIdFieldName())){
                if (collection.hasStringId()) {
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


    public final ConditionResult evaluateCondition(String sField, Object objVal, XmlNode node, XoneDataObject dObj) {
        String sName = XmlUtils.getAttribute(node, "name");

        ConditionResult cr = new ConditionResult();
        boolean bNot = sName.startsWith("not-");
        String sOper = XmlUtils.getAttribute(node, "oper");
        boolean bRep = sOper.equals("or");
        // Without an early decision the outcome depends only on the operator
        boolean bValue = bRep;

        XmlNodeList children = node.getChildNodes();
        for (int r = 0; r < children.count(); r++) {
            ConditionResult crSub = evaluateRule(sField, objVal, children.get(r), dObj);

            if (!crSub.getResult()) {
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

        // The result is the inverse of bValue. With "and", an early false child yields true only
        // under a "not-" name; with "or", an early true child yields false only under "not-". With
        // no early decision, "and" gives true and "or" gives false. Any other operator always
        // gives true.
        cr.setResult(!bValue);
        return cr;
    }
    public String replaceFieldValueMacros(String sSQL, String sFld, boolean removeSurroundingQuotes) {
        String sStr = sFld;
        while (true) {
            int idx = sSQL.indexOf(sStr);

            if (idx == -1)
                return sSQL;

            // The search starts one past the token start, so it finds the closing "##" after the
            // field name. For example, with token "##FLD_", "x=##FLD_NAME##" yields the field
            // NAME.
            int idxI = sSQL.indexOf("##", ++idx);

            // A token with no closing "##" after it is a syntax error, raised with code -13667.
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

            // When the formatted value is wrapped in single quotes, one pair of quotes is removed.
            if (removeSurroundingQuotes && !StringUtils.isEmpty(sValue) && sValue.startsWith("'") && sValue.endsWith("'"))
                sValue = sValue.substring(1, sValue.length() - 1);

            // The whole span, from the token start through the closing "##", is replaced by the
            // value. The loop ends only when no occurrence of sFld remains, so a value that itself
            // contains sFld is substituted again.
            sSQL = StringUtils.replaceOnce(sSQL, sSQL.substring(idx - 1, idxI + 2), sValue);
        }
    }

    public void initialize(XoneDataCollection xec) {
        collection = xec;
        contentSource = getOwnerApp().getMessageHolder();
        // The lock is created here, so getFormulas must not run before initialize.
        lock = new Object();
        if (collection.hasFormulas()) {
            synchronized(lock) {
                customProperties = new Hashtable();
                synchronized(customProperties) {
                    Map map = collection.getFormulas();
                    for (Object key : map.keySet()) {
                        ChainProcessor funcC = (ChainProcessor)map.get(key);
                        // There is one FormulaHolder per formula, keyed by its trimmed name. Names
                        // that match after trimming overwrite each other. Without formulas,
                        // customProperties is not assigned.
                        customProperties.put(funcC.getName().trim(), new FormulaHolder(funcC, this));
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
        Utils.checkArgumentsNotNull("IsPropertyDirty", args);
        // Exactly one argument, the property name, is accepted.
        Utils.checkArgumentCount("IsPropertyDirty", args, 1);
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
                    // A before-action whose rule applies and whose action fails vetoes the insert.
                    // Any failing rule does too. The parent collection chain is walked until
                    // inheritance stops.
                    if (checkRule(auxNode) && !executeAction(auxNode, null))
                        return false;

                }

                // "inherits" defaults to true and is read only from a collection that has an
                // insert node. A collection without one keeps the previous value.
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
            sSQL = collection.resolveMacros(sSQL);

        DbResultSet rs = null;
        boolean bValue = false;

        try {
            if(collection.isSqlLogging() || collection.getOwnerApp().isDebugMode()) {
                Utils.writeLog("XOneDatabase.log", "EvaluateEofRule: " + sSQL);
                ScriptLogger.logDatabase(sSQL);
            }
            rs = collection.getConnection().CreateRecordset(sSQL);
            if (rs != null) {
                // For type "eof" the result is true when the query returns at least one row. For
                // any other type it is true when it returns none.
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
                // This exception is caught by the handler below and rethrown with code -1919.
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
                    int l1 = linkedStringProperty.length();
                    if(l1 == 0)
                        return retval;
                    if(nBit < l1){
                        // This picks the character at index length - nBit - 1. For example, "1010"
                        // with bit 1 reads index 2, which is '1'. A bit number at or past the
                        // length leaves the result at 0.
                        String chVal = linkedStringProperty.substring(linkedStringProperty.length() - nBit - 1, linkedStringProperty.length()).substring(0, 1);
                        retval = (long) ValueConverter.toInt(chVal);
                    }
                } else {
                    Long linkPropLongValue = ValueConverter.toLong(linkedPropertyValue);
                    // The shift is done in int arithmetic before widening to long. For example,
                    // bit 3 gives mask 8, and a linked value of 12 then yields 1.
                    long mask = 1 << nBit;
                    boolean isMask = (linkPropLongValue & mask) != 0L;
                    retval = isMask ? 1L : 0L;
                }
            }
        }
        return retval;
    }
}
