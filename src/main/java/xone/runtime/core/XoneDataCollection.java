package xone.runtime.core;

import app.script.ScriptLanguage;
import app.script.ScriptSpec;
import android.os.Parcelable;
import android.text.TextUtils;

import app.db.query.SqlQuery;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.SignalGate;
import util.StringUtils;
import app.util.ValueConverter;

import app.error.ScriptLogger;
import app.data.ExpressionEvaluator;
import app.data.ParamSet;
import app.data.CollectionCreator;
import app.data.ParcelMap;

import xml.NodeCache;
import app.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.CodedException;
import app.core.ContentSource;
import app.core.XmlNode;
import model.XmlNodeList;
import app.core.ValueToken;
import invocation.CallContext;
import view.ViewLayout;

/**
 * Collection of data objects that scripts can reach, also passed across Android process boundaries
 * as a Parcelable.
 */
@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable {
    /**
     * Android requires a public static CREATOR field on every Parcelable class to rebuild
     * instances from a Parcel.
     */
    public static final CollectionCreator CREATOR = new CollectionCreator();
    public String accessString;
    public boolean refreshObjects;
    public String filter;
    public String linkFilter;
    public String sort;
    public XoneConnectionData connection;
    public String macroName;
    public String groupByClause;
    public String connectionName;
    public SqlQuery sqlParser;
    public Vector allItems;
    public String updateIdFieldName;
    public boolean logSql;
    public boolean writable;
    public String className;
    public Map macroValues;
    public String parentName;
    public boolean full;
    public int browseMode;
    public String objectName;
    public String bookmarkValue;
    public DbResultSet recordset;
    public long firstRow;
    public long maxRows;
    public String cachedKey;
    public boolean dirty;
    public XoneDataObject currentObject;
    public long browseIndex;
    public long lastRow;
    public boolean hasChanges;
    public String colorViewFieldName;
    public boolean indexed;
    public boolean checkNumeric;
    public boolean compositeKey;
    public boolean multipleKey;
    public boolean checkOwner;
    public boolean editable;
    public boolean browsing;
    public boolean cached;
    public boolean deferredLoad;
    public boolean initialized;
    public boolean hasXlat;
    public boolean stringKey;
    public boolean inRebuild;
    public XoneDataObject ownerObject;
    public XoneDataObject bookmarkObject;
    public boolean locked;
    public final Object loadLock = new Object();
    public boolean loading = false;
    public final int instanceId;
    public String collectionName;
    public String childName;
    public String appName;
    public boolean autoLoad;
    public long recordCount;
    public int currentIndex;
    public int previousIndex;
    public int loadState;
    public final int collectionIndex;
    public XmlNode definitionNode;
    public String idFieldName;
    public int idFieldType;
    public Vector items;
    public final Map objectsById;
    public final ParcelMap macros;
    public final ParcelMap variables;
    public final Vector addedObjects;
    public final Map propertyCache;
    public NodeCache nodeCache;
    public final List formulaProps;
    public final List bitProps;
    public final Map formulas;
    public XoneApplication ownerApp;
    public Vector pendingObjects;
    public ContentSource messages;
    public Map eventCallbacks;
    public SignalGate loader;
    public ViewLayout viewLayout;
    public Hashtable pendingSearches;
    public Hashtable fieldAliases;
    public XoneDataCollection parentCollection;

    public XoneDataCollection(XoneApplication ownerApp, XmlNode definitionNode, int collectionIndex) {
        this.instanceId = XoneApplication.nextInstanceId();
        this.ownerApp = ownerApp;
        this.definitionNode = definitionNode;
        this.idFieldName = "ID";
        this.idFieldType = 0;
        this.objectsById = new Hashtable<>();
        this.items = new Vector<>();
        this.pendingObjects = new Vector<>();
        this.macros = new ParcelMap();
        this.variables = new ParcelMap();
        this.addedObjects = new Vector<>();
        // -1 in both indexes means no object is current yet; recordCount also starts at -1 until
        // it is set.
        this.previousIndex = -1;
        this.currentIndex = -1;
        this.recordCount = -1;
        this.loadState = 0;
        this.propertyCache = new Hashtable<>();
        this.autoLoad = true;
        this.nodeCache = new NodeCache();
        this.messages = ownerApp.getMessageHolder();
        this.formulaProps = new ArrayList<>();
        this.bitProps = new ArrayList<>();
        this.formulas = new Hashtable<>();
        this.eventCallbacks = new HashMap<>();
        this.collectionIndex = collectionIndex;
    }

    private boolean canWrite() {
        // Writing is refused until the owning application has finished initializing, whatever the
        // writable flag says.
        if (!this.ownerApp.isInitialized()) {
            return false;
        } else {
            return this.writable;
        }
    }

    /**
     * Drops every entry whose isEnabled() is true, in place, through the iterator so the list is
     * not modified while being walked.
     */
    public static void removeDeleted(List list) {
        for (Iterator<ScriptSpec> iterator = ((List<ScriptSpec>) list).iterator(); iterator.hasNext(); ) {
            ScriptSpec spec = iterator.next();
            if (spec.isEnabled()) {
                iterator.remove();
            }
        }
    }

    /**
     * Includes are loaded before the parameters are bound and the script runs, so the script can
     * use what they define. Only the first script child is ever run, because the loop returns on
     * it.
     */
    private Object DoRunScript(XmlNode node, Object[] params) {
        ParamSet headers = new ParamSet(this);
        XmlNodeList includes = node.getChildNodesByName("include");
        for (int i = 0; i < includes.count(); i++) {
            XmlNode inNode = includes.get(i);
            String filename = inNode.getAttributeValue("file");
            String language = inNode.getAttributeValue("language");
            ScriptLanguage scriptLanguage = ScriptLanguage.fromName(StringUtils.toSafeString(language), getOwnerApp().getDefaultScriptLanguage());
            String enc = inNode.getAttributeValue("encoding");
            boolean check = StringUtils.toBoolean(inNode.getAttributeValue("delay-compilation"), false);
            boolean persistent = StringUtils.toBoolean(inNode.getAttributeValue("compile"), true);
            if (!StringUtils.isEmpty(filename)) {
                switch (scriptLanguage) {
                    case Javascript:
                        // Javascript includes get a fresh ParamSet, not the headers that will
                        // later carry the bound parameters.
                        this.ownerApp.includeJavascript(filename, enc, check, persistent, new ParamSet(this));
                        break;
                    case Vbscript:
                        this.ownerApp.includeVbScript(filename, enc, headers);
                    break;
                    // Java falls through to default, which only breaks.
                    case Java:
                        this.ownerApp.includeJavaFile(filename, enc);
                    default:
                        break;
                }
            }
        }
        if (params != null) {
            headers.bind(node, params);
        }
        XmlNodeList nodes = node.getChildNodesByName("script");
        for (int i = 0; i < nodes.count(); i++) {
            XmlNode scriptNode = nodes.get(i);
            String scriptName = XmlUtils.getAttribute(scriptNode, "name");
            // A named script is replaced by the child created for that name under the collection
            // definition; if none comes back, the next script child is tried.
            if (!StringUtils.isEmpty(scriptName)) {
                scriptNode = this.definitionNode.createChildNode("script", "name", scriptName);
                if (scriptNode == null) continue;
            }
            String attr = XmlUtils.getAttribute(scriptNode, "language");
            ScriptLanguage scriptLanguage = ScriptLanguage.fromName(attr, getOwnerApp().getDefaultScriptLanguage());
            String text = scriptNode.getText();
            String path = buildNodePath(node);
            return this.ownerApp.runScript(path, scriptLanguage.getScriptName(), text, headers);
        }
        return null;
    }

    public static String buildNodePath(XmlNode node) {
        StringBuilder builder = new StringBuilder();
        XmlNodeList list = node.getParentNode().getChildNodesByName(node.getName());
        if (list.count() != 1) {
            builder.append(node.getName());
            for (int i = 0; i < list.count(); i++) {
                XmlNode nodeEx = list.get(i);
                if (nodeEx.equals(node)) {
                    if (builder.length() > 0) {
                        builder.append("[");
                    }
                    builder.append(i+1);
                    builder.append("]");
                    break;
                }
            }
        } else {
            String name = node.getAttributeValue("name");
            builder.append(node.getName());
            if (!StringUtils.isEmpty(name)) {
                builder.append("[@");
                builder.append("name");
                builder.append("='");
                builder.append(name);
                builder.append("']");
            }
        }
        // A node that itself holds a script child gets "/script" appended, so the path points at
        // that child.
        if (node.hasChildNodes() && node.getAllNodes() != null && !node.getAllNodes().isEmpty() && node.selectNode("script") != null) {
            builder.append("/script");
        }
        if (builder.length() == 0) {
            builder.append(node.getName());
        }
        XmlNode parentNode = node.getParentNode();
        // The only way out of this loop is reaching a parent named "coll", so the node must have
        // such an ancestor.
        while (true) {
            String prefix = parentNode.getName();
            String attrValue = parentNode.getAttributeValue("name");
            if (!StringUtils.isEmpty(attrValue)) {
                prefix = prefix + "[@";
                builder.append("name");
                builder.append("='");
                prefix = prefix + attrValue;
                builder.append("']");
            }
            builder.insert(0, "/");
            builder.insert(0, prefix);
            parentNode = parentNode.getParentNode();
            if (parentNode.getName().equals("coll")) {
                builder.insert(0, "|//");
                builder.insert(0, parentNode.getAttributeValue("name"));
                builder.insert(0, "@");
                return builder.toString();
            }
            builder.insert(0, "/");
        }
    }

    private void checkParamCount(String functionName, Object[] params, int count) {
        if (params.length != count) {
            String text = this.messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            text = text.replace("{0}", functionName);
            throw new CodedException(-91119, text);
        }
    }

    private void checkParamsNotNull(String functionName, Object[] params) {
        if (params == null) {
            String text = this.messages.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            text = text.replace("{0}", functionName);
            throw new CodedException(-91113, text);
        }
    }

    /**
     * SneakyThrows lets the checked Exception for a missing content collection escape without
     * being declared.
     */
    @SneakyThrows
    public static void loadFromJson3(XoneDataCollection collection, JSONArray array, boolean onlyFields) throws JSONException {
        for (int index = 0; index < array.length(); index++) {
            XoneDataObject object = new XoneDataObject(collection);
            JSONObject json = (JSONObject) array.get(index);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                // With onlyFields set, keys that have no "type" field property are skipped.
                if (!onlyFields || !TextUtils.isEmpty(collection.FieldPropertyValue(key, "type"))) {
                    // Array values are loaded recursively into the content collection of the same
                    // name; a missing one aborts the whole load.
                    if (value instanceof JSONArray) {
                        XoneDataCollection contentCollection = object.Contents(key);
                        if (contentCollection == null) {
                            throw new Exception("loadFromJson(): Content collection " + key + " not found");
                        }

                        JSONArray subArray = (JSONArray) value;
                        loadFromJson3(contentCollection, subArray, onlyFields);
                    } else {
                        // JSON null is stored as a Java null, not as the JSONObject.NULL marker.
                        if (value == JSONObject.NULL) {
                            value = null;
                        }

                        object.put(key, value);
                    }
                }
            }

            // Each object goes in at its position in the array.
            collection.insertObject(object, index);
        }

    }

    /**
     * Unknown names fall through to the illegal-call error on get. On set, read-only names throw,
     * and unknown names are ignored and return null.
     */
    private Object invokePropertyScript(String propertyName, CallContext mode, Object[] params) {
        if (mode == CallContext.GetProperty) {
            switch (propertyName) {
                case "count":
                    return this.getCount();
                case "name":
                    return StringUtils.valueOrDefault(this.getName(), "");
                case "full":
                    return this.getFull();
                case "propertycount":
                    return this.getPropertyCount();
                case "macrocount":
                    return this.getMacroCount();
                case "groupcount":
                    return this.getGroupCount();
                case "filter":
                    return StringUtils.valueOrDefault(this.getFilter(), "");
                case "developedfilter":
                    return StringUtils.valueOrDefault(this.getDevelopedFilter(), "");
                case "developedaccessstring":
                    return StringUtils.valueOrDefault(this.getDevelopedAccessString(), "");
                case "developedlinkfilter":
                    return StringUtils.valueOrDefault(this.getDevelopedLinkFilter(), "");
                case "linkfilter":
                    return StringUtils.valueOrDefault(this.getLinkFilter(), "");
                case "sort":
                    return StringUtils.valueOrDefault(this.getSort(), "");
                case "browselength":
                    return this.getRecordCount();
                case "isbrowsing":
                    return this.hasDataSource();
                case "idoutcurrency":
                    return 0;
                case "ownerobject":
                    return this.getOwnerObject();
                case "accessstring":
                    return StringUtils.valueOrDefault(this.getAccessString(), "");
                case "islocked":
                    return this.isLocked2();
                case "stringkey":
                    return this.isReadOnly2();
                case "updateidfieldname":
                    return StringUtils.valueOrDefault(this.getUpdateIdFieldName(), "");
                case "ownerapp":
                    return this.getOwnerApp();
                case "idfieldname":
                    return this.getIdFieldName();
                case "multiplekey":
                    return this.getMultipleKey();
            }
        } else if (mode == CallContext.SetProperty) {
            // Setting needs exactly one argument; a null argument clears the property to null.
            this.checkParamsNotNull(propertyName, params);
            this.checkParamCount(propertyName, params, 1);
            switch (propertyName) {
                case "name":
                case "count":
                case "full":
                case "isbrowsing":
                case "propertycount":
                case "macrocount":
                case "groupcount":
                case "developedfilter":
                case "developedaccessstring":
                case "developedlinkfilter":
                case "accessstring":
                case "stringkey":
                case "updateidfieldname":
                case "idfieldname":
                case "idoutcurrency":
                case "multiplekey":
                case "ownerobject":
                case "ownerapp":
                case "browselength":
                    String text = this.messages.readText("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.");
                    text = text.replace("{0}", propertyName);
                    throw new CodedException(-91107, text);
                case "sort":
                    String value = (params[0] == null) ? null : params[0].toString();
                    this.setSort(value);
                    return null;
                case "filter":
                    String value1 = (params[0] == null) ? null : params[0].toString();
                    this.setFilter(value1);
                    return null;
                case "linkfilter":
                    String value2 = (params[0] == null) ? null : params[0].toString();
                    this.setLinkFilter(value2);
                    return null;
                default:
                    return null;
            }
        }


        String msg = this.messages.readText("SYS_MSG_VBS_ILLEGALFUNCALL", "VBS Runtime Error. Illegal call to '{0}'");
        msg = msg.replace("{0}", propertyName);
        throw new CodedException(-91107, msg);
    }

    /**
     * Takes one or two arguments: with one, it searches this collection by its own name; with two,
     * the first is the name and the second the search value. Always returns 1.
     */
    public final Object doSearchScript(Object[] params) {
        this.checkParamsNotNull("DoSearch", params);
        if (params.length != 0 && params.length <= 2) {
            if (params.length == 1) {
                this.doSearch(this.getName(), StringUtils.toSafeString(params[0]));
            }

            if (params.length == 2) {
                this.doSearch(StringUtils.toSafeString(params[0]), StringUtils.toSafeString(params[1]));
            }

            return 1;
        } else {
            String text = this.messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            text = text.replace("{0}", "DoSearch");
            throw new CodedException(-91119, text);
        }
    }

    /**
     * Takes zero or one argument; with no parameter array, browsing starts with false.
     */
    public final Object startBrowseScript(Object[] params) {
        boolean value = false;
        if (params != null) {
            if (params.length > 1) {
                String text = this.messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
                text = text.replace("{0}", "StartBrowse");
                throw new CodedException(-91109, text);
            }

            value = ValueConverter.toBoolean(params[0]);
        }

        return this.startBrowse2(value);
    }

    @Override
    public boolean AddFormula(String expression) {
        // Formulas are cached under their trimmed text, and all access to the cache shares this
        // lock.
        synchronized (this.formulas) {
            String trimmed = expression.trim();
            if (this.formulas.containsKey(trimmed)) {
                return true;
            }
            ExpressionEvaluator evaluator = new ExpressionEvaluator(messages);
            // A parse failure returns false and caches nothing, so the next call parses again.
            if (-1 == evaluator.parse(trimmed)) {
                return false;
            }
            List tokens = evaluator.getTokens().asList();
            for (int i = 0; i < tokens.size(); i++) {
                ValueToken token = (ValueToken) tokens.get(i);
                if (!token.isWord() && token.getValue() instanceof CharSequence) {
                    String name = token.getStringValue();
                    String encodedName = null;
                    if (!token.isQuoted() && !token.isNumeric()) {
                        if (name.startsWith("##")) {
                            // "##FLD_" tokens carry the field name between the prefix and an 8-character suffix
                            if (name.startsWith("##FLD_") && name.length() > 8) {
                                encodedName = name.substring(6, name.length() - 8);
                            }
                        } else if (!StringUtils.isLiteral(name)) {
                            encodedName = name;
                            tokens.set(i, new ValueToken("[" + name + "]"));
                        }
                    }
                    if (!StringUtils.isEmpty(encodedName)) {
                        evaluator.addName(encodedName);
                        // For these names the field they are linked to is registered as well;
                        // failures reading that property are printed and ignored.
                        if (hasExcludedName(encodedName)) {
                            try {
                                String linked = FieldPropertyValue(encodedName, "linkedto");
                                if (!StringUtils.isEmpty(linked)) {
                                    evaluator.addName(linked);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            this.formulas.put(expression.trim(), evaluator);
            return true;
        }
    }

    @Override
    public boolean AddItem(IXoneObject object) {
        // -1 asks insertObject to append.
        return insertObject((XoneDataObject) object, -1);
    }

    public String embedFilters(SqlQuery internalQuery, String filter) {
        // An empty filter is replaced by the collection's own where clause; if that is empty too,
        // the SQL is returned unchanged.
        if (StringUtils.isEmpty(filter)) {
            filter = this.buildWhereClause(false);
        }
        if (null == internalQuery) {
            if (null == this.sqlParser && !this.parseSelectQuery()) {
                String error = this.messages.readText("SYS_MSG_COLL_SQLPARSEERROR_01",
                        "{0} failed. Cannot parse SQL sentence for collection '{1}'");
                error = error.replace("{0}", "CXoneDataCollection::EmbedFilters");
                error = error.replace("{1}", this.collectionName);
                throw new CodedException(-1278, error);
            }
            internalQuery = this.sqlParser;
        }
        if (StringUtils.isEmpty(filter)) {
            return internalQuery.buildSql();
        }
        // Changes are made on a copy so the parsed query kept in sqlParser stays unmodified.
        SqlQuery copyQuery = new SqlQuery(internalQuery);
        if (!copyQuery.copyFrom(internalQuery)) {
            String error = this.messages.readText("SYS_MSG_COLL_EMBEDFILTERFAIL",
                    "{0} failed. Error embedding filters in collection '{1}'");
            error = error.replace("{0}", "CXoneDataCollection::EmbedFilters");
            error = error.replace("{1}", this.collectionName);
            throw new CodedException(-1279, error);
        }
        // For a UNION the filter is ANDed into every subquery, since each has its own WHERE.
        if (copyQuery.hasUnion()) {
            for (int i = 0; i < copyQuery.getSubQueries().size(); i++) {
                SqlQuery subQuery = (SqlQuery) copyQuery.getSubQueries().elementAt(i);
                if (StringUtils.isEmpty(subQuery.getWhereClause())) {
                    subQuery.setWhereClause(filter);
                } else {
                    subQuery.setWhereClause("(" + subQuery.getWhereClause() + ")" + " AND " + filter);
                }
            }
        } else {
            // True when there is no GROUP BY: the filter then goes into WHERE. Otherwise it goes
            // into HAVING and WHERE is cleared.
            boolean hasGroupBy = TextUtils.isEmpty(copyQuery.getGroupBy());
            String currentFilter = hasGroupBy ? copyQuery.getWhereClause() : copyQuery.getHaving();
            if (!StringUtils.isEmpty(currentFilter)) {
                // The existing condition is wrapped so its ORs do not mix with the new filter: "A
                // OR B" plus "C" gives "(A OR B) AND C".
                filter = "(" + currentFilter + ")" + " AND " + filter;
            }
            if (hasGroupBy) {
                copyQuery.setWhereClause(filter);
                copyQuery.setHaving("");
            } else {
                copyQuery.setHaving(filter);
                copyQuery.setWhereClause("");
            }
        }
        return copyQuery.buildSql();
    }

    /**
     * The items are swapped only when both keys resolve to objects in the list; otherwise nothing
     * changes.
     */
    public final Object wrapSwapItemsScript(Object[] params) {
        this.checkParamCount("WrapSwapItems", params, 2);
        this.checkParamsNotNull("WrapSwapItems", params);
        XoneDataObject item1 = this.getItemByKey(params[0]);
        XoneDataObject item2 = this.getItemByKey(params[1]);
        int idx1 = this.items.indexOf(item1);
        int idx2 = this.items.indexOf(item2);
        if (idx1 != -1 && idx2 != -1) {
            Collections.swap(this.items, idx1, idx2);
        }
        return null;
    }

    public String embedFilters(String filter) {
        return this.embedFilters((SqlQuery) null, filter);
    }

    @SneakyThrows
    public final List lookupAllObjects(String query, String filter, boolean addPrefix) {
        DbResultSet recordset = null;
        try {
            // The filter is exposed through the macro only while the SQL is being prepared and is
            // cleared before the query runs.
            if (!StringUtils.isEmpty(this.macroName)) {
                this.setMacro(this.macroName, filter);
            }
            String queryString = this.evaluateMacros(this.connection.PrepareSqlString(query, false, addPrefix));
            if (!StringUtils.isEmpty(this.macroName)) {
                this.setMacro(this.macroName, null);
            }
            if (this.logSql || this.getOwnerApp().isDebugMode()) {
                Utils.logLine("XOneDatabase.log", "LookupAllObjects: " + queryString);
                ScriptLogger.logDatabase(queryString);
            }
            if (null == (recordset = this.getConnection().CreateRecordset(queryString))) {
                String str = this.messages.readText("SYS_MSG_COLL_LOOKUPOBJFAIL_02",
                        "{0} failed. Error executing data access query.");
                str = str.replace("{0}", "CXoneDataCollection::LookupAllObjects");
                throw new CodedException(-5634, str);
            }
            List objects = new ArrayList();
            while (recordset.next()) {
                String key = null;
                // With a composite id ("A,B") no key is built, so every row creates a new object.
                if (!this.idFieldName.contains(",")) {
                    Object idValue = recordset.getObject(this.idFieldName, this.idFieldType);
                    // Numeric keys are converted to int first, so "5" and 5 develop to the same
                    // key.
                    if (!this.stringKey) {
                        idValue = ValueConverter.toInt(idValue);
                    }
                    key = this.developValue(idValue);
                }
                XoneDataObject object;
                if (!StringUtils.isEmpty(key) && this.objectsById.containsKey(key)) {
                    object = (XoneDataObject) this.objectsById.get(key);
                } else {
                    object = null;
                }

                boolean isNew = false;
                if (object == null) {
                    if ((object = this.newObject(false)) == null) {
                        recordset.close();
                        recordset = null;
                        String str = this.messages.readText("SYS_MSG_COLL_LOOKUPOBJFAIL_03",
                                "{0} failed. CreateObject returned NULL.");
                        str = str.replace("{0}", "CXoneDataCollection::LookupAllObjects");
                        throw new CodedException(-5635, str);
                    }
                    isNew = true;
                }

                boolean ret = true;
                // Objects already held are reloaded from the row only when refreshObjects is set.
                if (isNew || this.refreshObjects) {
                    ret = object.loadFromResultSet(recordset);
                }

                // A failed row load or a failed add discards everything found so far and returns
                // an empty list.
                if (!ret) {
                    recordset.close();
                    return new ArrayList();
                }

                if (isNew && !this.AddItem(object)) {
                    recordset.close();
                    return new ArrayList();
                }

                objects.add(object);
            }
            recordset.close();
            return objects;
        } catch (Exception ex) {
            if (null != recordset) {
                try {
                    recordset.close();
                } catch (DbException ignored) {
                    // the original error is the one reported
                }
            }
            throw ex;
        }
    }

    public final Object variantToStringScript(String functionName, Object[] params) {
        this.checkParamsNotNull(functionName, params);
        switch(params.length) {
            case 1:
                // With one argument the second defaults to 0.
                return this.variantToString(params[0], 0);
            case 2:
                return this.variantToString(params[0], ValueConverter.toInt(params[1]));
            default:
                throw new CodedException(-90105, "Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para \'VariantToString\'");
        }
    }

    @Override
    public boolean Clear() {
        // While locked, nothing is cleared but success is still reported.
        return this.locked ? true : clearCaches2();
    }

    @Override
    public void ClearCaches() {
        long count = getCount();
        // Walks by index up to the count taken at the start; null entries are skipped.
        for (long i = 0L; i < count; i++) {
            XoneDataObject dataObject = get(i);
            if (null != dataObject) {
                dataObject.ClearCaches();
            }
        }
    }

}
