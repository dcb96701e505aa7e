package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.error.ScriptLogger;
import app.error.Throwables;

import errors.CodedException;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import app.script.ScriptLanguage;

import script.vbs.PropertyReference;

import model.MessageTable;
import app.core.MethodSignature;
import model.PropertyManager;
import app.core.XmlNode;
import app.core.XmlNodeList;

import app.data.ParamSet;
import app.data.SyncCollections;

import utils.StringUtils;
import app.util.ValueConverter;

import app.xml.XmlUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
    public boolean creating;
    public boolean modified;
    public boolean skipAutoLoad;
    public boolean creatingObject;
    public boolean cached;
    public boolean deleted;
    public Map attributes;
    public boolean readOnly;
    public final Hashtable collections = new Hashtable<>();
    public final int appId;
    public boolean hidden;
    public boolean locked;
    public boolean active;
    public long numericId;
    public String idString;
    public final ConcurrentHashMap values;
    public final Vector changedFields;
    public final Vector deletedItems;
    public final Vector childObjects;
    public final Vector activeXlats;
    public final Map fieldProperties;
    public XoneDataCollection collection;
    public MessageTable messages;
    public Map customProperties;

    /**
     * Script entry point. One argument looks up an item by that string; two arguments pass both
     * strings to getObjectItemFrom. Any other count throws -92115, and a non-string argument
     * throws -92112, -92113 or -92114 depending on the form and position.
     */
    public final XoneDataObject objectItem(Object[] params) {
        checkParamsNotNull("ObjectItem", params);
        int length = params.length;
        if (length != 1) {
            if (length != 2) {
                String message = messages.getString("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "ObjectItem");
                throw new CodedException(-92115, message);
            }
            Object first = params[0];
            if (!(first instanceof String)) {
                String message = messages.getString("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                        "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ObjectItem")
                        .replace("{1}", "1");
                throw new CodedException(-92113, message);
            }
            if (!(params[1] instanceof String)) {
                String message = messages.getString("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                        "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ObjectItem")
                        .replace("{1}", "2");
                throw new CodedException(-92114, message);
            }
            return getObjectItemFrom(first.toString(), params[1].toString());
        }
        Object first = params[0];
        if (!(first instanceof String)) {
            String message = messages.getString("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", "ObjectItem").replace("{1}", "1");
            throw new CodedException(-92112, message);
        }
        return getObjectItem(first.toString());
    }

    @Override
    public void ClearCaches() {
        Map map4 = this.fieldProperties;
        // Cleared under the map's own lock, the same object other code can synchronize on when
        // reading field properties.
        synchronized (map4) {
            this.fieldProperties.clear();
        }
    }

    @Override
    public void ClearContents() {
        if (this.collections != null) {
            Enumeration keys = this.collections.keys();
            while (keys.hasMoreElements()) {
                XoneDataCollection dataCollection = (XoneDataCollection) this.collections.get(keys.nextElement());
                if (dataCollection == null) {
                    continue;
                }
                dataCollection.Unlock();
                dataCollection.Clear();
            }
        }
    }

    /**
     * Runs the pre-delete actions, then the SQL DELETE, then the post-delete actions, in that
     * order. A failing pre-delete or post-delete step sets deleted before it throws, so the flag
     * is set even when the delete is reported as failed.
     */
    public boolean doDeleteObject() {
        boolean result;
        int runActions;
        try {
            // With row counting enabled the object is treated as deleted at once: nothing runs and
            // deleted is left untouched.
            if (this.collection.isRowCountEnabled()) {
                return true;
            }
            // canDelete is consulted only when the object is already flagged as deleted; otherwise
            // deletion is allowed.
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
            if (runActions != 0 && !this.executeDelete()) {
                this.deleted = true;
                String message = messages.getString("SYS_MSG_OBJ_DELETEOBJFAIL_01", "{0} failed. Pre-delete actions have not been executed.").replace("{0}", "CXoneDataObject::DeleteObject");
                throw new CodedException(-6000, message);
            }
            // The DELETE is issued only for a named object whose id string is not "NULL". For an
            // unsaved object only the actions run.
            if (!StringUtils.isEmpty(this.getObjectName()) && !GetObjectIdString().equals("NULL")) {
                if (!result) {
                    this.deleted = true;
                    return false;
                }
                String sql = "DELETE FROM " + getCollectionPath() + " WHERE " + this.getIdFieldName() + "=" + getIdValue(true);
                // The statement is logged only for read-only collections or when the application
                // is in debug mode.
                if (this.collection.isReadOnly() || this.collection.getOwnerApp().isDebugMode()) {
                    Utils.logLine("XOneDatabase.log", sql);
                    ScriptLogger.logDatabase(sql);
                }
                // The statement is replicated only when the connection is replicating and either
                // the application is not running or this collection is replicated.
                boolean replicate = this.collection.getConnection().getIsReplicating()
                        && (!this.collection.getOwnerApp().isRunning() || this.collection.isReplicated());
                this.collection.getConnection().ExecuteSqlString(null, sql, replicate);
            }
            if (result && runActions != 0 && !this.executeDeleteActions(true)) {
                this.deleted = true;
                String message = messages.getString("SYS_MSG_OBJ_DELETEOBJFAIL_02", "{0} failed. Could not execute post-delete actions.").replace("{0}", "CXoneDataObject::DeleteObject");
                throw new CodedException(-6001, message);
            }
            this.deleted = true;
            return true;
        } catch (CodedException codedException) {
            throw codedException;
        } catch (Exception exception) {
            String exmsg = exception.getMessage();
            String message;
            message = messages.getString("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DeleteObject");
            if (!TextUtils.isEmpty(exmsg)) {
                message = message + exmsg;
            }
            throw new CodedException(-1001, exception, message);
        }
    }

    /**
     * A hidden object counts as pending insert. With a numeric key, a positive id and
     * "identity-key" (default true) mean it already has a database row. A conversion failure
     * leaves it pending.
     */
    public boolean isPendingInsert() {
        boolean pending = this.hidden;
        if (pending && !this.collection.isStringKey()) {
            try {
                if (ValueConverter.toLong(this.GetPropertyValue(this.collection.getIdFieldName())) > 0L && StringUtils.toBoolean(this.collection.CollPropertyValue("identity-key"), true)) {
                    pending = false;
                }
            } catch (Exception ignored) {
            }
        }
        return pending;
    }

    /**
     * All include files are loaded before the parameters are bound and any script runs. Only the
     * first script that resolves is executed and its result returned; null means no script ran.
     */
    @Override
    public Object DoRunScript(XmlNode node, Object[] values) {
        ParamSet params = new ParamSet(this);

        final XmlNodeList includes = node.getChildNodesByName("include");
        final int includeCount = includes.count();
        for (int i = 0; i < includeCount; ++i) {
            XmlNode includeNode = includes.get(i);
            String fileName = includeNode.getAttributeValue("file");
            String language = StringUtils.normalize(includeNode.getAttributeValue("language"));
            XoneApplication ownerApp = this.getOwnerApp();
            ScriptLanguage selectedLanguage = ScriptLanguage.fromName(language, ownerApp.getDefaultScriptLanguage());
            String encoding = includeNode.getAttributeValue("encoding");

            boolean delayCompilation = StringUtils.toBoolean(includeNode.getAttributeValue("delay-compilation"), false);
            boolean compileFile = StringUtils.toBoolean(includeNode.getAttributeValue("compile"), true);
            if (!StringUtils.isEmpty(fileName)) {
                switch (selectedLanguage) {
                    case Javascript:
                        ownerApp.includeJavascript(fileName, encoding, delayCompilation, compileFile, params);
                        break;
                    case Vbscript:
                        ownerApp.includeVbScript(fileName, encoding, params);
                        break;
                    case Java:
                        ownerApp.includeJavaFile(fileName, encoding);
                        break;
                    default:
                        break;
                }
            }
        }

        if (values != null) {
            params.bind(node, values);
        }

        final XmlNodeList scriptList = node.getChildNodesByName("script");
        final int scriptCount = scriptList.count();

        for (int i = 0; i < scriptCount; ++i) {
            XmlNode scriptNode = scriptList.get(i);
            String scriptName = XmlUtils.getAttribute(scriptNode, "name");
            if (!StringUtils.isEmpty(scriptName)) {
                // A named script refers to the collection's own script definition
                scriptNode = this.collection.GetNode("script", "name", scriptName);
                // A named script missing from the collection is skipped, and the next script node
                // is tried.
                if (scriptNode == null) {
                    continue;
                }
            }

            ScriptLanguage supportedLanguage = ScriptLanguage.fromName(XmlUtils.getAttribute(scriptNode, "language"), this.getOwnerApp().getDefaultScriptLanguage());
            String scriptText = scriptNode.getText();
            // The context path comes from the action node, not from the named script node it may
            // resolve to.
            String contextPath = XoneDataCollection.buildNodePath(node);

            return this.getOwnerApp().runScript(contextPath, supportedLanguage.getScriptName(), scriptText, params);
        }

        return null;
    }

    @Override
    public Object DoRunScriptFunction(String language, String scriptPath, String scriptText, Object[] args) {
        ParamSet params = new ParamSet(this);
        if (args != null) {
            params.bindPositional(args);
        }
        return this.getOwnerApp().runScript(scriptPath, language, scriptText, params);
    }

    public String formatFieldValue(Object fieldValue) {
        return this.formatValue(fieldValue, true);
    }

    /**
     * linkedto counts as computed only together with bit; formula, method or xlat alone is enough.
     */
    public final boolean isComputedField(String fieldName) {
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
        return this.executeActionNode(node, params);
    }

    public boolean evaluateNode(XmlNode xmlNode) {
        return this.evaluateRule(null, null, xmlNode, null).isSuccess();
    }

    /**
     * Walks the child list by index and steps back after each removal so no element is skipped.
     */
    public final boolean purgeDependents() {
        for (int i = 0; i < this.childObjects.size(); i++) {
            android.support.v4.media.session.b_2.a(this.childObjects.elementAt(i));
            if (matchCondition(null)) {
                this.childObjects.removeElement(null);
                i--;
            }
        }
        return true;
    }

    /**
     * With no arguments this only reports validity. Otherwise exactly one string argument names
     * the property to refresh.
     */
    public final Object refreshScript(Object[] params) {
        if (params == null) {
            return isValid();
        }
        if (params.length == 0) {
            return isValid();
        }
        checkParamCount("Refresh", params, 1);
        Object obj = params[0];
        if (!(obj instanceof String)) {
            String message = messages.getString("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            message = message.replace("{0}", "Refresh").replace("{1}", "1");
            throw new CodedException(-92119, message);
        }
        return refreshProperty(obj.toString());
    }

    @Override
    public boolean FieldExists(String fieldName) {
        return this.collection.FieldExists(fieldName);
    }

    @Override
    public String FieldPropertyValue(String fieldName, String propertyName) {
        return FieldPropertyValue(fieldName, propertyName, true);
    }

    public String formatValue(Object value, boolean quoted) {
        return this.collection.formatSqlValue(value, quoted);
    }

    /**
     * Runs the first node named nodeName that has at least one childName child, searching this
     * collection and then its parents. If none is found the result is true.
     */
    public final boolean executeActionGroup(String nodeName, String childName, Object[] params) {
        try {
            XoneDataCollection current = this.collection;
            boolean found = false;
            do {
                XmlNode node = current.GetNode(nodeName);
                if (node != null && node.getChildNodesByName(childName).count() > 0) {
                    found = true;
                }
                if (found && node != null) {
                    return executeActionNode(node, params);
                }
                current = current.getParentCollection();
            } while (current != null);
            return true;
        } catch (CodedException codedException) {
            throw codedException;
        } catch (Exception exception) {
            // Coded exceptions keep their code; anything else is wrapped as -10201.
            throw new CodedException(-10201, exception, "CXoneDataObject::ExecuteActionGroup ha fallado.");
        }
    }

    /**
     * Replaces the object's state with one result set row. Values and contents are cleared first
     * so fields absent from the row do not keep old values.
     */
    public boolean loadFromResultSet(DbResultSet dbresults) {
        this.values.clear();
        this.ClearContents();
        int index = 0;
        while (index < dbresults.getColumnCount()) {
            String fieldName = normalizeColumnName(dbresults.getColumnName(index));
            // Column values are read with a 1-based index
            index++;
            // The value type comes from the collection's declared property type for this column.
            Object object = dbresults.getValue(index, collection.toDbType(collection.PropType(fieldName)));
            if (object != null) {
                // A nested result set fills the contents of that name, except for "##"-prefixed
                // columns and ID, which store it as a plain value. If loading those contents
                // fails, the method returns false with the row only partly loaded.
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
                // A null column removes the field, so a later read sees it as absent rather than
                // as a stored null.
                this.values.remove(fieldName);
            }

            // With a single numeric key, numericId holds the value and idString its decimal form,
            // for example 42 gives "42". Locale.US keeps the digits ASCII. An id of 0 instead sets
            // active and leaves idString unchanged.
            if (!collection.getMultipleKey() && fieldName.equals(getIdFieldName())) {
                if (!collection.isStringKey()) {
                    long idValue = ValueConverter.toLong(object);
                    numericId = idValue;
                    if (0L == idValue) {
                        active = true;
                        continue;
                    }
                    this.idString = String.format(Locale.US, "%d", Long.valueOf(idValue));
                    continue;
                }
                // With a string key numericId is -1, and idString is updated only for a non-null
                // value.
                if (object != null) {
                    idString = object.toString();
                }
                numericId = -1L;
            }
        }

        // Loaded values must not count as pending changes, so the change list is emptied after the
        // loop.
        changedFields.removeAllElements();
        // With a multiple key the id string is the full key condition and numericId is -1.
        if (collection.getMultipleKey()) {
            this.idString = getKeyCondition();
            this.numericId = -1L;
        }

        this.setKeepItems(false);
        this.hidden = false;
        return this.afterLoad();
    }

    public final Object setOwnerCollScript(Object[] params) {
        checkParamsNotNull("SetOwnerColl", params);
        checkParamCount("SetOwnerColl", params, 1);
        Object obj = params[0];
        if (!(obj instanceof XoneDataCollection)) {
            String message = messages.getString("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            message = message.replace("{0}", "SetOwnerColl").replace("{1}", "1");
            throw new CodedException(-92120, message);
        }
        this.initialize((XoneDataCollection) obj);
        return null;
    }

    @Override
    public List<String> GetAllContentNames() {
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
            // Returns a new list, so callers can iterate while the contents change.
            Collection items = SyncCollections.synchronizedValues(this.collections);
            return new ArrayList<>(items);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Any conversion failure reads as 0.0.
     */
    @Override
    public double GetDblVal(String s) {
        Object fieldValue = get(s);
        try {
            return ValueConverter.toDouble(fieldValue);
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * A missing value reads as 0, but a failed conversion still throws.
     */
    @Override
    public long GetLong(String s) {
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
        PropertyManager manager = new PropertyReference(managerName, this, this.getOwnerApp());
        manager.dispatch(args);
        return manager;
    }

    @Override
    public Object GetPropertyValue(String fieldName) {
        return get(this.resolveFieldName(fieldName));
    }

    @Override
    public int GetRawNumberField(String fieldName) {
        return ValueConverter.toInt(GetPropertyValue(fieldName));
    }

    @Override
    public String GetRawStringField(String fieldName) {
        return this.getTrimmedPropertyValue(fieldName, false, false);
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        return this.getOwnerApp().getTypeInfo("XoneDataObject", methodName);
    }

    /**
     * Fills every xlat field that has no stored value from the matching object in its xlat
     * contents. It walks this collection and then each parent. An empty propName means all props
     * that carry an xlat attribute.
     */
    public final boolean developXlatProperties(String propName, boolean noCreate) {
        // A field already being filled is skipped. This stops the put below from re-entering this
        // method for the same field.
        if (activeXlats.contains(propName)) {
            return true;
        }
        this.collection.getAccessString();
        XoneDataCollection currentCollection = this.collection;
        boolean selfLookup = false;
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
                    Object value = this.getStoredValue(itemName);
                    if (value == null) {
                        XoneDataCollection contents = Contents(xlatName);
                        if (contents != null) {
                            boolean isRecursing = contents.isRecursing();
                            String comprField = FieldPropertyValue(itemName, "cmpfield");
                            String cmpValue = FieldPropertyValue(itemName, "cmpvalue");
                            // With cmpfield and cmpvalue both "self", the lookup key is the id of
                            // the first item in the contents, or the first item itself when no key
                            // is found.
                            if (comprField.equals("self") && cmpValue.equals("self")) {
                                selfLookup = true;
                            }

                            boolean fieldLookup;
                            String fieldName;
                            // A cmpvalue of the form "##FLD_<name>##" naming this same field reads
                            // the field's stored value instead of evaluating the expression.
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
                                            value = callMethod(cmpValue, cmpValueType);
                                        } else {
                                            value = getStoredValue(fieldName);
                                        }
                                    }

                                    boolean load;
                                    // Recursing contents are loaded only when skipAutoLoad is off,
                                    // but an object with a positive numericId always loads.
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

                                    XoneDataObject target;
                                    if (fieldLookup && value == null) {
                                        target = null;
                                    } else if (searchKey == null) {
                                        target = contents.get(0);
                                    } else {
                                        target = contents.findObjectOrLoad(searchKey, value, true, load);
                                    }

                                    // A missing target is created only when noCreate is false and
                                    // the "create" property is true. creatingObject is set while
                                    // the comparison field is written.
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
                                        // A found target without "targetfield" throws -8888, and a
                                        // targetfield that does not exist on the target throws
                                        // -8889.
                                        if (StringUtils.isEmpty(targetField)) {
                                            String detail = messages.getString("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
                                            detail = detail.replace("{0}", "CXoneDataObject::DevelopXlatProperties").replace("{1}", itemName);
                                            throw new CodedException(-8888, detail);
                                        }

                                        if (!target.FieldExists(targetField)) {
                                            String detail = messages.getString("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object.");
                                            detail = detail.replace("{0}", "CXoneDataObject::DevelopXlatProperties").replace("{1}", itemName);
                                            throw new CodedException(-8889, detail);
                                        }

                                        Object targetValue;
                                        // Computed target fields are read through get so their
                                        // formula, method or xlat is evaluated; plain fields use
                                        // the stored value.
                                        if (!target.isComputedField(targetField)) {
                                            targetValue = target.getStoredValue(targetField);
                                        } else {
                                            targetValue = target.get(targetField);
                                        }

                                        // A null target value leaves the field unset. The field
                                        // sits in activeXlats only for the duration of the put.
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

    /**
     * Builds contents from a clone of the "src" collection, so filter and sort apply to that clone
     * alone. "xlat-exist" defaults to true, which marks the contents as already loaded.
     */
    public final void loadContents(XmlNode ownerNode) {
        String source = XmlUtils.getAttribute(ownerNode, "src");
        XoneDataCollection sourceCollection = this.getOwnerApp().GetCollection(source);
        if (sourceCollection == null) {
            String message = this.messages.getString("SYS_MSG_OBJ_LOADCONTENTFAIL_01", "{0} failed. Cannot find collection '{1}' to create contents '{2}'");
            message = message.replace("{0}", "CXoneDataObject::LoadContents");
            // An empty src is reported as "Empty src attribute" rather than as a blank name.
            message = TextUtils.isEmpty(source) ? message.replace("{1}", "Empty src attribute") : message.replace("{1}", source);
            message = message.replace("{2}", ownerNode.getAttributeValue("name"));
            throw new CodedException(-9191, message);
        } else {
            XoneDataCollection datalink = sourceCollection.CreateClone();
            if (datalink == null) {
                String message = this.messages.getString("SYS_MSG_OBJ_LOADCONTENTFAIL_02", "{0} failed. Cannot clone collection '{1}'");
                message = message.replace("{0}", "CXoneDataObject::LoadContents");
                message = TextUtils.isEmpty(source) ? message.replace("{1}", "Empty src attribute") : message.replace("{1}", source);
                throw new CodedException(-9192, message);
            } else {
                datalink.setLinkFilter(XmlUtils.getAttribute(ownerNode, "filter"));
                this.addContents(XmlUtils.getAttribute(ownerNode, "name"), datalink);
                datalink.setLoaded(StringUtils.toBoolean(XmlUtils.getAttribute(ownerNode, "xlat-exist"), true));
                String sort = XmlUtils.getAttribute(ownerNode, "sort");
                if (!StringUtils.isEmpty(sort)) {
                    datalink.setSort(sort);
                }

            }
        }
    }

    /**
     * Adds nodeName to the set when the node's attribute references the field. For example,
     * fieldName "PRICE" matches the text "##FLD_PRICE##".
     */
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

    /**
     * Finds or creates an item in the named contents and sets its fields from the node. A null
     * node, no contents name or unknown contents does nothing and returns true.
     */
    public final boolean doAddContents(XmlNode xmlNode) {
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

                // Keys whose field has no type in the contents are left out of the filter.
                if (StringUtils.isEmpty(propType)) {
                    continue;
                }
                // Single quotes are swapped for a placeholder before preparing and stripping, so
                // only the outer quotes are removed. The quotes in the value are restored
                // afterwards.
                String keyValue = StringUtils.replace(StringUtils.strip(this.PrepareSqlString(StringUtils.replace(XmlUtils.getAttribute(keyNode, "value"), "'", "[%COMMENT]")), "'"), "[%COMMENT]", "'");
                objAux = this.callMethod(keyValue, propType);
                keyValue = this.formatFieldValue(objAux);
                if (!StringUtils.isEmpty(filter)) {
                    filter = filter + " AND ";
                }
                // Clauses are joined with AND, for example "A = 1 AND B = 'x'".
                filter = filter + keyName + " = " + keyValue;
            }

            // With no usable key the lookup is skipped, so a new item is always created.
            if (!StringUtils.isEmpty(filter))
                target = contents.findObjectByFilter(filter);

            if (target == null) {
                target = contents.CreateObject();
                if (target == null) {
                    String message = this.messages.getString("SYS_MSG_GENERALFAIL", "{0} failed. ");
                    message = message.replace("{0}", "CXoneDataObject::DoAddContents");
                    throw new CodedException(-8000, message);
                }

                // The new item joins the contents before its fields are set.
                contents.AddItem(target);
            }

            XmlNodeList fieldNodes = xmlNode.getChildNodesByName("field");
            for (int i = 0; i < fieldNodes.count(); ++i) {
                XmlNode fldNode = fieldNodes.get(i);
                String nS = XmlUtils.getAttribute(fldNode, "name");
                String nType = contents.FieldPropertyValue(nS, "type");
                if (StringUtils.isEmpty(nType)) continue;
                String fV = XmlUtils.getAttribute(fldNode, "value");
                // A formula is used only when the field has no literal value.
                if (StringUtils.isEmpty(fV)) {
                    String fFo = XmlUtils.getAttribute(fldNode, "formula");
                    if (!StringUtils.isEmpty(fFo))
                        objAux = this.getFormulaProperty(fFo);
                }

                if (!StringUtils.isEmpty(fV)) {
                    // Values of type "D" skip the quote handling and go straight to conversion.
                    if (!nType.equals("D")) {
                        fV = StringUtils.replace(StringUtils.strip(this.PrepareSqlString(StringUtils.replace(fV, "'", "[%COMMENT]")), "'"), "[%COMMENT]", "'");
                    }
                    objAux = this.callMethod(fV, nType);
                }
                target.SetPropertyValue(nS, objAux);
            }
            // The item is saved only when "save" is true (default false); the result is then that
            // of Save.
            boolean save = StringUtils.toBoolean(XmlUtils.getAttribute(xmlNode, "save"), false);
            return !save || target.Save();
        }
    }
}
