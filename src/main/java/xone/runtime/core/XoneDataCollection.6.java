package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.data.ParcelMap;

import errors.CodedException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import layout.ViewLayout;

import logging.SqlLogger;

import lombok.SneakyThrows;

import app.core.ContentSource;
import model.ExecutionScope;
import app.core.XmlNode;
import model.XmlNodeList;

import org.json.JSONArray;
import org.json.JSONException;
import org.mozilla.javascript.d0_2;
import org.mozilla.javascript.x0_2;

import props.PropertyList;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import app.db.query.SqlQuery;

import app.task3.TaskExecutors;

import utils.StringUtils;
import app.util.ValueConverter;

@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable {
    public String businessRuleName;
    public XoneConnectionData connection;
    public String filter;
    public String linkFilter;
    public SqlQuery sqlParser;
    public Vector allItems;
    public String accessString;
    public boolean logSql;
    public boolean dirty;
    public String groupByClause;
    public boolean compositeKey;
    public int browseMode;
    public String objectName;
    public String updateObjectName;
    public DbResultSet recordset;
    public long browseIndex;
    public long recordsetPosition;
    public String sort;
    public long firstRow;
    public boolean initialized;
    public boolean clearing;
    public boolean autoLoad;
    public boolean inRebuild;
    public boolean memoryBrowse;
    public boolean hasXlat;
    public boolean full;
    public boolean tableAccess;
    public boolean deferredLoad;
    public boolean queryBuilder;
    public boolean sqlAccess;
    public boolean checkNumeric;
    public XoneDataObject ownerObject;
    public XoneDataObject currentObject;
    public boolean locked;
    public final Object propertiesLock = new Object();
    public boolean propertiesLoaded = false;
    public final int appId;
    public String collectionName;
    public String connectionName;
    public boolean loaded;
    public long recordCount;
    public int groupCount;
    public int propertyCount;
    public int parentPropertyCount;
    public final int propertyLoadMode;
    public XmlNode definitionNode;
    public String idFieldName;
    public int currentIndex;
    public Vector items;
    public final Map objectsById;
    public final ParcelMap macros;
    public final ParcelMap variables;
    public final Map fieldAliases;
    public PropertyList propertyList;
    public final List includedNames;
    public final List excludedNames;
    public final Map formulas;
    public XoneApplication ownerApp;
    public Vector allObjects;
    public ContentSource messages;
    public ViewLayout viewLayout;
    public XoneDataCollection parentCollection;

    /**
     * Opens a browse over the collection. With memoryBrowse and no reload needed it walks the
     * items already held; otherwise it runs the access query and positions on the first row. It
     * returns false only when the query yields no first row; errors end the browse and surface as
     * CodedException.
     */
    public boolean startBrowse(boolean withCount) {
        if (memoryBrowse) {
            if (!needsReload()) {
                // Browse the items already held in memory
                XoneDataObject ownerObject = this.ownerObject;
                if (ownerObject != null) {
                    ownerObject.prepareBrowse(this);
                }
                recordCount = items.size();
                browseIndex = 0L;
                return browseLoaded();
            }
        } else {
            // A database browse starts from a closed state, so any earlier recordset is released
            // before a new one is opened.
            EndBrowse();
        }
        try {
            recordsetPosition = 0L;
            resetCurrentObject();
            String accessString = getAccessString();
            // An empty access string is only sent to connections that accept empty queries;
            // elsewhere the browse reports success without opening a recordset.
            if (StringUtils.isEmpty(accessString) && !getConnection().acceptsEmptyQueries()) {
                return true;
            }
            String wrapped = "";
            boolean prefiltered;
            // Plain and table access strings are wrapped as a derived table aliased rrss so
            // buildWhereClause can append conditions to it; with the query builder the whole
            // SELECT comes from buildSelectSql instead.
            if (sqlAccess) {
                if (this.tableAccess) {
                    wrapped = "SELECT * FROM " + accessString + " rrss";
                } else if (!queryBuilder) {
                    wrapped = "SELECT * FROM (" + accessString + ") rrss";
                }
                // Only a query-builder collection over a non-table source asks whether its SQL
                // already filters; wrapped queries always pass false.
                prefiltered = queryBuilder && !this.tableAccess ? isSqlPrefiltered() : false;
                accessString = !queryBuilder ? wrapped + buildWhereClause(true) : buildSelectSql(null);
            } else {
                prefiltered = false;
            }
            // The ORDER BY is appended after any WHERE clause, so it is always the last clause of
            // the statement.
            String sortClause = resolveSortClause(sort);
            if (!StringUtils.isEmpty(sortClause)) {
                String orderBy = " ORDER BY " + sortClause;
                accessString = accessString + orderBy;
            }
            String expanded = expandSqlPlaceholders(accessString, false, prefiltered);
            // Owner-specific "##" tokens are resolved by the owner object before the collection's
            // own macros are evaluated; without an owner they are left for EvaluateAllMacros.
            String sql = EvaluateAllMacros(this.ownerObject != null && expanded.contains("##") ? this.ownerObject.PrepareSqlString(expanded) : expanded, true);
            if (logSql) {
                String logLine = "\r\n" + sql + "\r\n";
                ownerApp.writeDebugLog(logLine);
            }
            if (logSql || getOwnerApp().isDebugMode()) {
                Utils.writeLog("XOneDatabase.log", "StartBrowse: " + sql);
                SqlLogger.log(sql);
            }
            DbResultSet resultSet = getConnection().CreateRecordset(sql);
            recordset = resultSet;
            if (resultSet == null) {
                String msg = messages.readText("SYS_MSG_COLL_COLLCONNOPENERR", "Error opening connection in collection '{0}'")
                        .replace("{0}", collectionName);
                throw new CodedException(-1900, msg);
            }
            // Counting needs a scrollable recordset; forward-only results and calls without
            // withCount leave recordCount at -1, meaning unknown.
            if (withCount && !resultSet.isForwardOnly()) {
                recordCount = countRecords();
            } else {
                recordCount = -1L;
            }
            // An empty result closes the recordset at once, and the collection is not registered
            // as browsing.
            if (!MoveFirst()) {
                recordset.close();
                recordset = null;
                return false;
            }
            // Only a browse that reached its first row is registered with the application.
            ownerApp.addBrowsingCollection(this);
            return true;
        } catch (CodedException e) {
            EndBrowse();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            EndBrowse();
            String msg = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::StartBrowse");
            String message = e.getMessage();
            String fullMessage = message != null ? msg.concat(message) : msg;
            throw new CodedException(-1008, e, fullMessage);
        }
    }

    public boolean isDeferredLoad() {
        return deferredLoad;
    }

    @ScriptAllowed
    @Keep
    public d0_2 findAllObjects(Object... args) {
        Utils.checkArgCount("FindAllObjects", args, 1);
        return JsConversions.listToScriptable(findObjects(StringUtils.toStringOrDefault(args[0], "")));
    }

    @ScriptAllowed
    public XoneDataObject findObject(Object... args) {
        Utils.checkArgCount("FindObject", args, 1);
        return findSingleObject(StringUtils.toStringOrDefault(args[0], ""));
    }

    public boolean resetAndRefresh() {
        loaded = false;
        return refresh();
    }

    public boolean hasExcludedName(String name) {
        if (excludedNames.size() == 0) {
            return false;
        }
        return excludedNames.contains(name);
    }

    public boolean usesQueryBuilder() {
        return queryBuilder;
    }

    @ScriptAllowed
    public String generateRowId() {
        return newRowId();
    }

    @ScriptAllowed
    public String getAccessString() {
        return accessString;
    }

    @ScriptAllowed
    public x0_2 getAllMacros() {
        return JsConversions.mapToScriptable(getMacrosMap());
    }

    @ScriptAllowed
    public x0_2 getAllVariables() {
        return JsConversions.mapToScriptable(getVariablesMap());
    }

    @Override
    public Collection getAttrsEvents(String nodeType, String name) {
        XmlNode node = GetNode(nodeType, "name", name);
        if (node == null) {
            return null;
        }
        return node.getAttributeList();
    }

    @ScriptAllowed
    public Object getCollPropertyValue(Object... args) {
        return collPropertyValueVbs(args);
    }

    @ScriptAllowed
    public XoneConnectionData getConnection() {
        // The connection is resolved by name on first use and then cached.
        if (connection == null) {
            connection = ownerApp.getConnection(connectionName);
        }
        return connection;
    }

    @Override
    @ScriptAllowed
    public int getCount() {
        return items.size();
    }

    @Override
    public XmlNode getData() {
        return definitionNode;
    }

    @ScriptAllowed
    public XoneConnectionData getDataConnector() {
        return getConnection();
    }

    @Override
    public String getDefaultMethod() {
        return "Item";
    }

    /**
     * Builds the same statement startBrowse would send, without opening a recordset. Returns null
     * when there is no access string.
     */
    @ScriptAllowed
    public String getDevelopedAccessString() {
        String accessString = getAccessString();
        if (StringUtils.isEmpty(accessString)) {
            return null;
        }
        if (sqlAccess) {
            String wrapped = this.tableAccess ? "SELECT * FROM " + accessString + " rrss"
                    : !queryBuilder ? "SELECT * FROM (" + accessString + ") rrss" : "";
            if (!queryBuilder) {
                accessString = wrapped + buildWhereClause(true);
            } else {
                accessString = buildSelectSql(null);
            }
        }
        String sortClause = resolveSortClause(sort);
        if (!StringUtils.isEmpty(sortClause)) {
            String orderBy = " ORDER BY " + sortClause;
            accessString = accessString + orderBy;
        }
        // Unlike startBrowse, the prefilter check is made here for every SQL access mode.
        return developSql(expandSqlPlaceholders(accessString, false, isSqlPrefiltered()));
    }

    @Override
    @ScriptAllowed
    public String getDevelopedFilter() {
        // Expansion order is now tokens, then context tokens, then macros, then the owner object's
        // SQL preparation.
        if (StringUtils.isEmpty(filter)) {
            return null;
        }
        String developed = EvaluateAllMacros(resolveContextTokens(resolveNowTokens(filter)), true);
        XoneDataObject ownerObject = this.ownerObject;
        return ownerObject != null ? ownerObject.PrepareSqlString(developed) : developed;
    }

    @Override
    @ScriptAllowed
    public String getDevelopedLinkFilter() {
        if (StringUtils.isEmpty(linkFilter)) {
            return null;
        }
        String developed = EvaluateAllMacros(resolveContextTokens(resolveNowTokens(linkFilter)), true);
        XoneDataObject ownerObject = this.ownerObject;
        return ownerObject != null ? ownerObject.PrepareSqlString(developed) : developed;
    }

    @Override
    public Set getEvaluatedAttributes() {
        return ownerApp.getEvaluatedAttributes(this);
    }

    @Override
    public List getEventCallback(String nodeName, String eventName) {
        return getEventCallback(Utils.joinEventName(nodeName, eventName));
    }

    @Override
    @ScriptAllowed
    public String getFilter() {
        return filter;
    }

    @Override
    public String getFixedUpdateObjectName() {
        return getConnection().FixObjectName(updateObjectName);
    }

    @Override
    public Map getFormulas() {
        return formulas;
    }

    @Override
    public boolean getFull() {
        return full;
    }

    @ScriptAllowed
    public String getGroup(Object... args) {
        return getGroupValue(args);
    }

    @Override
    @ScriptAllowed
    public int getGroupCount() {
        // -1 marks a count not yet computed; the number of group nodes is cached on first use.
        int groupCount = this.groupCount;
        if (groupCount != -1) {
            return groupCount;
        }
        return this.groupCount = GetNodeList("group").count();
    }

    @Override
    public boolean getHasXlatProperties() {
        return hasXlat;
    }

    @Override
    @ScriptAllowed
    public String getIdFieldName() {
        return idFieldName;
    }

    @ScriptAllowed
    public Object getItem(Object... args) {
        return item(args);
    }

    @Override
    @ScriptAllowed
    public String getLinkFilter() {
        return linkFilter;
    }

    @Override
    @ScriptAllowed
    public String getMacro(int index) {
        return (String) macros.valueAt(index);
    }

    @ScriptAllowed
    public int getMacroCount() {
        return macros.count();
    }

    @ScriptAllowed
    public boolean getMultipleKey() {
        return compositeKey;
    }

    @Override
    @ScriptAllowed
    public String getName() {
        return collectionName;
    }

    /**
     * One argument looks up by object; two take the first as a name and the second as the value to
     * find.
     */
    @ScriptAllowed
    public XoneDataObject getObject(Object... args) {
        Utils.checkArgRange("GetObject", args, 1, 2);
        if (args.length == 1) {
            return lookupObject((IXoneObject) args[0]);
        }
        return findObjectByValue(StringUtils.safeToString(args[0]), args[1]);
    }

    @ScriptAllowed
    public int getObjectIndex(IXoneObject object) {
        return ObjectIndex(object);
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public Collection getOwnAttrsEvents() {
        XmlNode definitionNode = this.definitionNode;
        if (definitionNode == null) {
            return null;
        }
        return definitionNode.getAttributeList();
    }

    @ScriptAllowed
    public String getPropType(Object... args) {
        return propTypeVbs(args);
    }

    @ScriptAllowed
    public String getPropVisibility(Object... args) {
        Utils.checkArgCount("GetPropVisibility", args, 1);
        return PropVisibility(StringUtils.safeToString(args[0]));
    }

    @Override
    public XmlNode getProperties() {
        return definitionNode;
    }

    @Override
    @ScriptAllowed
    public int getPropertyCount() {
        // -1 marks a count not yet computed. The cached total includes the parent collection's
        // properties, and parentPropertyCount keeps the parent's share.
        int propertyCount = this.propertyCount;
        if (propertyCount != -1) {
            return propertyCount;
        }
        int count = propertyList.count();
        // Properties are loaded lazily, and only when the list is empty and no load has happened
        // yet.
        if (count == 0 && !propertiesLoaded) {
            count = loadProperties();
        }
        if (getParentCollection() != null) {
            count += parentPropertyCount = getParentCollection().getPropertyCount();
        }
        this.propertyCount = count;
        return count;
    }

    @ScriptAllowed
    public String getPropertyGroup(Object... args) {
        return getPropertyGroupValue(args);
    }

    @ScriptAllowed
    public String getPropertyName(Object... args) {
        return getPropertyNameValue(args);
    }

    @ScriptAllowed
    public String getPropertyTitle(Object... args) {
        return propertyTitleFromScript(args);
    }

    @Override
    public ExecutionScope getScope() {
        return getOwnerApp().getScriptEngine().getScope();
    }

    @Override
    @ScriptAllowed
    public String getSort() {
        return sort;
    }

    @ScriptAllowed
    public Object getVariable(String name) {
        // A missing variable returns null rather than failing.
        if (!variables.hasKey(name)) {
            return null;
        }
        return variables.get(name);
    }

    @Override
    @ScriptAllowed
    public Object getVariables(String name) {
        return getVariable(name);
    }

    @Override
    public ViewLayout getViewLayout() {
        return viewLayout;
    }

    @ScriptAllowed
    public XoneXmlObjectWrapper getXmlNode() {
        return new XoneXmlObjectWrapper(ownerApp, definitionNode);
    }

    @ScriptAllowed
    public String group(int index) {
        return Group(index);
    }

    /**
     * Returns the value, registering it with the application when it still holds macros.
     */
    public final String checkMacroValue(String propName, String attrName, String value) {
        try {
            if (!StringUtils.isEmpty(value) && value.contains("##")) {
                // This marker stands for an explicit empty value and is returned as "" without
                // being registered.
                if (value.equals("##XONE_EMPTY_STRING##")) {
                    return "";
                }
                // Values still holding macros are recorded under "propName:attrName", e.g.
                // "title:label" for property title and attribute label.
                String key = propName + ":" + attrName;
                ownerApp.registerMacroUsage(collectionName, key);
            }
            return value;
        } catch (Exception e) {
            // Failures are swallowed and the value is returned unchanged.
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Accepts AddItem(object), AddItem(object, position) or AddItem(position, object). In the last
     * form a null position becomes -1.
     */
    public final boolean addItemVbs(Object[] args) {
        checkParamsNotNull("AddItem", args);
        int length = args.length;
        if (length != 1) {
            if (length != 2) {
                String msg = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "AddItem");
                throw new CodedException(-91115, msg);
            }
            Object first = args[0];
            // With two arguments one of them must be a data object; the error always names
            // parameter 1.
            if (!(first instanceof XoneDataObject) && !(args[1] instanceof XoneDataObject)) {
                String msg = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                        "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "AddItem")
                        .replace("{1}", "1");
                throw new CodedException(-91114, msg);
            }
            if (first instanceof XoneDataObject) {
                int position = ValueConverter.toInt(args[1]);
                return insertObject((XoneDataObject) args[0], position);
            }
            int position = first != null ? ValueConverter.toInt(first) : -1;
            return insertObject((XoneDataObject) args[1], position);
        }
        Object first = args[0];
        if (!(first instanceof XoneDataObject)) {
            String msg = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", "AddItem").replace("{1}", "1");
            throw new CodedException(-91114, msg);
        }
        return AddItem((IXoneObject) first);
    }

    public Object getVariableAt(int index) {
        return variables.valueAt(index);
    }

    public final boolean isSqlDelimiter(char c) {
        return c == '=' || c == ')' || c == '>' || c == '<' || c == ' ';
    }

    public final String collPropertyValueVbs(Object[] args) {
        checkParamsNotNull("CollPropertyValue", args);
        checkParamCount("CollPropertyValue", args, 1);
        Object name = args[0];
        if (!(name instanceof String)) {
            String msg = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", "CollPropertyValue").replace("{1}", "1");
            throw new CodedException(-91118, msg);
        }
        return CollPropertyValue(name.toString());
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    @ScriptAllowed
    public boolean isBrowsing() {
        return IsBrowsing();
    }

    @ScriptAllowed
    public boolean isFull() {
        return getFull();
    }

    @ScriptAllowed
    public boolean isLocked() {
        return IsLocked();
    }

    public boolean hasIncludedName(String name) {
        if (includedNames.size() == 0) {
            return false;
        }
        return includedNames.contains(name);
    }

    /**
     * No arguments, or a null array, create a default object; a single argument is read as a
     * boolean flag for createNewObject.
     */
    public final XoneDataObject createObjectVbs(Object[] args) {
        if (args == null) {
            return CreateObject();
        }
        if (args.length == 0) {
            return CreateObject();
        }
        if (args.length != 1) {
            String msg = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", "CreateObject");
            throw new CodedException(-91108, msg);
        }
        return createNewObject(ValueConverter.toBoolean(args[0]));
    }

    public boolean isCheckNumeric() {
        return checkNumeric;
    }

    /**
     * Skipped while a clear is already running or the collection is locked; it returns true in
     * every case.
     */
    public final boolean clearItems() {
        if (!clearing && !locked) {
            try {
                clearing = true;
                objectsById.clear();
                items.removeAllElements();
                Vector vector = allItems;
                if (vector != null) {
                    vector.removeAllElements();
                    // allItems is dropped, not just emptied, so later code finds it null.
                    allItems = null;
                }
                allObjects.removeAllElements();
                clearing = false;
                full = false;
                // Only memory-browsed collections reset recordCount to -1; a database browse keeps
                // its count.
                if (memoryBrowse) {
                    recordCount = -1L;
                }
            } catch (Exception e) {
                if (logSql) {
                    ownerApp.writeDebugLog(e.getMessage());
                    System.out.println(e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * A field counts as mapped only when both mapcol and mapfld are non-empty; lookup errors count
     * as not mapped.
     */
    public final boolean isMappedField(String propName) {
        try {
            if (!TextUtils.isEmpty(FieldPropertyValue(propName, "mapcol"))
                    && !TextUtils.isEmpty(FieldPropertyValue(propName, "mapfld"))) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public final boolean deleteItemVbs(Object[] args) {
        checkParamsNotNull("DeleteItem", args);
        checkParamCount("DeleteItem", args, 1);
        Object id = args[0];
        // A string argument deletes by id; a numeric one is converted to an int and deletes by
        // position.
        if (id instanceof String) {
            return DeleteItem(id.toString());
        }
        if (!(id instanceof Integer) && !(id instanceof Long) && !(id instanceof Float) && !(id instanceof Double)) {
            String msg = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", "DeleteItem").replace("{1}", "1");
            throw new CodedException(-91120, msg);
        }
        return DeleteItem(ValueConverter.toInt(id));
    }

    public final void resetCurrentObject() {
        currentObject = null;
    }

    public Object executeSqlStringVbs(Object[] args) {
        checkParamsNotNull("ExecuteSqlString", args);
        checkParamCount("ExecuteSqlString", args, 1);
        // Placeholders are expanded, but macros are not evaluated before execution.
        String sql = expandSqlPlaceholders(StringUtils.safeToString(args[0]), false, false);
        return getConnection().ExecuteSqlString(sql);
    }

    /**
     * When the owner object has a parent, finds the owner's type "Z" properties whose contents are
     * among the same-named collections and notifies the owner of those property names on a
     * background task.
     */
    public final void notifyOwnerContents() {
        XoneDataObject ownerObject = getOwnerObject();
        if (ownerObject != null && ownerObject.getParentObject() != null) {
            List list = getSameNamedCollections();
            if (!list.isEmpty()) {
                XmlNodeList nodes = ownerObject.getOwnerCollection().GetNodeList("prop", "type", "Z");
                int count = nodes.count();
                Set<String> modifiedProps = new HashSet<>();
                for (int i = 0; i < count; i++) {
                    XmlNode node = nodes.get(i);
                    XoneDataCollection collection = ownerObject.Contents(node.getAttributeValue("contents"));
                    if (collection != null && list.contains(collection)) {
                        modifiedProps.add(node.getAttributeValue("name"));
                    }
                }
                if (!modifiedProps.isEmpty()) {
                    // The set is not changed after submission, so the task reads a fixed list of
                    // property names.
                    TaskExecutors.submitRunnable(() -> ownerObject.notifyChanged(modifiedProps));
                }
            }
        }
    }

    @ScriptAllowed
    public boolean loadAll() {
        return LoadAll();
    }

    /**
     * Takes the data and an optional options object whose strictMode defaults to false. Script
     * arrays go through loadFromJsonInternal; a JSONArray is used as is; anything else is parsed
     * as JSON array text.
     */
    @ScriptAllowed
    @SneakyThrows
    public XoneDataCollection loadFromJson(Object... args) {
        Utils.checkArgsPresent("loadFromJson", args);
        Utils.checkArgRange("loadFromJson", args, 1, 2);
        Object source = args[0];
        boolean strict = ScriptUtils.getBoolean((x0_2) Utils.getArgOr(args, 1, null), "strictMode", false);
        if (source instanceof d0_2) {
            return loadFromJsonInternal((d0_2) source, strict);
        }
        JSONArray jsonData;
        if (source instanceof JSONArray) {
            jsonData = (JSONArray) source;
        } else {
            String json = StringUtils.safeToString(source);
            // Parsing happens before clearItems, so malformed JSON throws and leaves the current
            // items in place.
            jsonData = new JSONArray(json);
        }
        clearItems();
        fillFromJson(this, jsonData, strict);
        return this;
    }

    @ScriptAllowed
    public XoneDataCollection loadFromJsonInternal(d0_2 array, boolean strict) throws JSONException {
        // Conversion happens before clearing, so a failed conversion also leaves the items
        // untouched.
        JSONArray jsonArray = ScriptUtils.toJsonArrayUnchecked(array);
        clearItems();
        fillFromJson(this, jsonArray, strict);
        return this;
    }

    @ScriptAllowed
    public void lock() {
        Lock();
    }

    /**
     * Replaces the property list under propertiesLock, so concurrent loads cannot interleave. Mode
     * 2 walks the definition node; every other mode uses the default loader.
     */
    public final int loadProperties() {
        int count;
        synchronized (propertiesLock) {
            propertyList = new PropertyList();
            if (propertyLoadMode != 2) {
                return loadDefaultProperties();
            }
            count = collectProperties(definitionNode, "", "", 0);
        }
        return count;
    }

    public final boolean containsSpecialChars(String value) {
        // The bound 12 is the length of the character list; both must change together.
        for (int i = 0; i < 12; i++) {
            if (value.indexOf(" /{}\\,;\r\n\t:#".charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    public final Object findObjectVbs(Object[] args) {
        checkParamsNotNull("FindObject", args);
        checkParamCount("FindObject", args, 1);
        Object criteria = args[0];
        if (!(criteria instanceof String)) {
            String msg = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", "FindObject").replace("{1}", "1");
            throw new CodedException(-91121, msg);
        }
        return findSingleObject(criteria.toString());
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    @ScriptAllowed
    public boolean moveFirst() {
        return MoveFirst();
    }

    @ScriptAllowed
    public boolean moveLast() {
        return MoveLast();
    }

    @ScriptAllowed
    public boolean moveNext() {
        return MoveNext();
    }

    @ScriptAllowed
    public boolean movePrevious() {
        return MovePrevious();
    }

    /**
     * Replaces this collection's items with duplicates of the other collection's, each re-owned by
     * this one. Null duplicates are skipped. The first AddItem failure returns false and keeps the
     * copies made so far.
     */
    public boolean copyContents(boolean deep, XoneDataCollection collection) {
        try {
            Clear();
            for (int i = 0; i < collection.getCount(); i++) {
                XoneDataObject object = collection.get(i).duplicate(deep);
                if (object != null) {
                    object.setOwnerCollection(this);
                    if (!AddItem(object)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            String message = e.getMessage();
            String msg = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::CopyContents");
            String fullMessage = !TextUtils.isEmpty(message) ? msg.concat(message) : msg;
            throw new CodedException(-1011, e, fullMessage);
        }
    }

    /**
     * Parses the access SQL on first use and throws -6631 if that fails. True when the main query
     * or any UNION part has a WHERE or HAVING clause.
     */
    public final boolean isSqlPrefiltered() {
        if (!sqlAccess) {
            return false;
        }
        if (sqlParser == null && !parseSelectQuery()) {
            String msg = messages.readText("SYS_MSG_COLL_SQLPARSEERROR_01",
                    "{0} failed. Cannot parse SQL sentence for collection '{1}'")
                    .replace("{0}", "CXoneDataCollection::IsSqlPrefiltered").replace("{1}", collectionName);
            throw new CodedException(-6631, msg);
        }
        if (!StringUtils.isEmpty(sqlParser.getWhereClause())) {
            return true;
        }
        if (!StringUtils.isEmpty(sqlParser.getHaving())) {
            return true;
        }
        if (sqlParser.hasUnion()) {
            for (int i = 0; i < sqlParser.getSubQueries().size(); i++) {
                SqlQuery subQuery = (SqlQuery) sqlParser.getSubQueries().elementAt(i);
                if (!StringUtils.isEmpty(subQuery.getWhereClause())) {
                    return true;
                }
                if (!StringUtils.isEmpty(subQuery.getHaving())) {
                    return true;
                }
            }
        }
        return false;
    }
}
