/*
 * Represents one runtime data collection defined by an XML node: load() reads the node's
 * attributes (connection, SQL access string, key field, filters and flags) and builds the property
 * cache. After that, LoadAll fills items with XoneDataObject rows, while StartBrowse and the Move
 * methods walk an open recordset one current object at a time. Collection, field, group and node
 * properties resolve through the application's caches, platform child nodes, the node's own
 * attributes, stylesheets and finally the parent collection named by inherits. SQL is assembled
 * from the access string, link filter, filter and sort, with field names qualified against the
 * parsed SELECT and ##...## macros expanded before the connection runs it. items and objectsById
 * are kept in step by insertObject and the RemoveItem methods, script calls arrive through Invoke
 * or the @ScriptAllowed methods, and a Parcel copy is rebound to its application by
 * attachApplication.
 */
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
import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.ScriptLogger;
import app.data.ExpressionEvaluator;
import app.data.ParamSet;
import app.data.CollectionCreator;
import app.data.ParcelMap;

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
import app.core.ValueToken;
import invocation.CallContext;
import app.layout.ViewLayout;

import com.pelvera.db.commons.DbConnection;
import app.search.DbReader;
import app.core.ObjectHolder;
import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.XmlNodeList;
import script.vbs.PropertyReference;
import css.StyleBlock;
import java.util.Arrays;
import java.util.Set;
import app.data.RowPosition;
import java.util.Locale;
import java.util.Enumeration;
import app.db.query.JoinClause;
import app.db.query.SqlStatementType;
import app.db.query.TableRef;
import app.util.CalendarUtils;
import app.search.SearchUtils;
import app.javascript.JsConversions;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.mozilla.javascript.NativeObject;
import androidx.annotation.Keep;
import java.util.Collection;
import java.util.HashSet;
import app.core.ScriptStack;
import app.javascript.ScriptUtils;
import app.task3.TaskExecutors;
import app.xml.XmlElement;
import app.data.CurrentUserDataObject;
import app.data.PasswordUser;
import java.util.Calendar;
import java.util.Date;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import android.os.Parcel;
import app.error.ParcelUtils;
import app.error.Throwables;
import app.core.ChainProcessor;
import app.core.XmlAttributes;

/**
 * Collection of data objects that scripts can reach, also passed across Android process boundaries
 * as a Parcelable.
 *
 * Script-visible data collection. It either loads rows into XoneDataObject items or browses them
 * through an open recordset. It also resolves collection, group and node properties from its XML
 * definition, inheriting from a parent collection.
 *
 * Runtime view of one data collection: its SQL access string, its loaded objects, and property
 * metadata inherited along the parent-collection chain. loadLock guards only the lazy fill of the
 * property cache.
 *
 * Contenedor la rowset y gestiona el acceso a los mismos.
 */
@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable {
    /**
     * Static Parcelable creator that Android looks up by name when it reads instances of this
     * class back from a Parcel.
     */
    public static final CollectionCreator CREATOR = new CollectionCreator();
    /**
     * Raw value of the "sql" collection attribute, set by load(). A value without spaces sets
     * initialized2 and is used directly as a table name; any other value is wrapped in parentheses
     * as a subquery aliased rrss.
     */
    public String accessString;
    /**
     * When true, lookupAllObjects reloads objects already held in objectsById from each row it
     * reads, instead of reusing them unchanged.
     */
    public boolean refreshObjects;
    /**
     * Script-set filter. buildWhereClause ANDs it after the link filter, and expandSqlPlaceholders
     * substitutes it for ##FILTER##.
     */
    public String filter;
    /**
     * Set from the "filter" attribute in load(). When it is non-empty, buildKeyCondition leaves
     * out the collection's where clause; it also replaces ##LINKFILTER##.
     */
    public String linkFilter;
    /**
     * Sort clause from the "sort" attribute. qualifySortClause cleans and qualifies it before it
     * is appended as ORDER BY.
     */
    public String sort;
    /**
     * Connection used for every query. load() sets it by name or to the application default, and
     * getConnection fills it lazily from connectionName when it is still null.
     */
    public XoneConnectionData connection;
    /**
     * Name of the "lookup-macro". The lookup methods set this macro to the master value while they
     * expand a query and reset it afterwards, and a non-forced EvaluateAllMacros leaves it
     * unexpanded.
     */
    public String macroName;
    public String groupByClause;
    public String connectionName;
    /**
     * Parsed form of the access string, built by parseSelectQuery. setMacro discards it when the
     * access string contains the changed macro name, so the next parse sees the new value.
     */
    public SqlQuery sqlParser;
    /**
     * Snapshot of items taken by doSort and doSearch so that an empty search pattern can restore
     * the full list. Every add or remove clears it, because the snapshot would then be stale.
     */
    public Vector allItems;
    public String updateIdFieldName;
    /**
     * Set from "sql-debug". It turns on console and database logging of the statements that
     * LoadAll, startBrowse, the lookups and queryRowCount run.
     */
    public boolean logSql;
    /**
     * Only consulted through canWrite, together with the application's initialized state.
     */
    public boolean writable = true;
    public String className;
    public Map macroValues;
    // Coleccion padre
    public String parentName;  	//Inheritance
    /**
     * Set to true only after LoadAll has read every row. Any removal, clearItems and the start of
     * a new LoadAll reset it, and startBrowse browses memory only while it is true.
     */
    public boolean full;
    /**
     * Set from the "threshold" attribute. When positive, insertObject keeps items at most this
     * many by evicting the oldest object recorded in pendingObjects.
     */
    public int browseMode;
    public String objectName;
    public String bookmarkValue;
    /**
     * Open result set of a database browse; null when no database browse is active. movePtr closes
     * it and sets it to null once the rows run out.
     */
    public DbResultSet recordset;
    /**
     * loadCurrentItem stores firstRow - 1 as MAP_SYS_ORDER on each browsed object.
     */
    public long firstRow;
    /**
     * Set from "maxrows"; 0 means no limit. movePtr stops advancing once browseIndex reaches it,
     * and queryRowCount caps its total at it.
     */
    public long maxRows;
    /**
     * Name of the first property marked dateto="true", found while the property cache is loaded.
     */
    public String cachedKey;
    public boolean dirty;
    /**
     * Object at the current browse position. loadCurrentItem builds or reuses it, and EndBrowse
     * and startBrowse reset it.
     */
    public XoneDataObject currentObject;
    /**
     * Counter of rows advanced in a database browse, compared with maxRows. A memory browse uses
     * it as the index into items.
     */
    public long browseIndex;
    public long lastRow;
    public boolean hasChanges;
    /**
     * Name of the first property marked colorview="true". RebuildLayout passes it to the view
     * layout.
     */
    public String colorViewFieldName;
    public boolean indexed;
    public boolean checkNumeric;
    /**
     * True when idFieldName lists several comma-separated fields. The lookups then skip reading a
     * single id column.
     */
    public boolean compositeKey;
    public boolean multipleKey;
    /**
     * Set from "check-owner" (default true). LoadAll returns without querying when the owner
     * object's id develops to NULL.
     */
    public boolean checkOwner;
    public boolean editable;
    /**
     * While set, the Move methods walk items through memoryIndex, DeleteItem only removes from
     * memory, and findObjectOrLoad does not query the database.
     */
    public boolean browsing;
    /**
     * Set from the "volatile" attribute. lookupObjectByObject and lookupObjectBySql then reload an
     * already indexed object from the row they find.
     */
    public boolean cached;
    /**
     * Set from "deferred-load" (default true). loadCurrentItem then reuses the current object and
     * marks it loaded without reading the row.
     */
    public boolean deferredLoad;
    /**
     * Set to true once the property cache has been built. awaitNodes and the index getters poll it
     * when no loader is present.
     */
    public boolean initialized;
    /**
     * True when this collection or its parent has a prop with an xlat attribute; computed in
     * load().
     */
    public boolean hasXlat;
    /**
     * Set from "stringkey". Ids are then kept as text instead of being converted to numbers,
     * PropType reports the id field as T, and quoteValue doubles embedded quotes.
     */
    public boolean dirty2;
    public boolean inRebuild;
    /**
     * Object that owns this collection. Its PrepareSqlString develops placeholders in the built
     * SQL, and replaceSqlMacros substitutes its id for =##ID##.
     */
    public XoneDataObject ownerObject;
    public XoneDataObject bookmarkObject;
    /**
     * While set, Clear, clearItems and LoadAll return true without touching items.
     */
    public boolean locked;
    /**
     * Serializes the lazy loadProperties call in PropertyName and prepare, so that two threads
     * cannot both see an empty cache and load it.
     */
    public final Object loadLock = new Object();
    public boolean loading = false;
    /**
     * Unique id taken from XoneApplication.nextId(); it is written to and read from the Parcel.
     */
    public final int instanceId;
    /**
     * The definition's "name" attribute. load() throws when it is empty, and it keys the
     * application-level property caches for this collection.
     */
    public String collectionName;
    public String childName;
    /**
     * Set from "progid". newObject resolves the object class from it when className is empty.
     */
    public String appName;
    public boolean autoLoad;
    /**
     * -1 means unknown. startBrowse fills it from queryRowCount only when a count is requested,
     * and memory operations reset it to the item count.
     */
    public long recordCount;
    public int cursor;
    public int currentIndex3;
    public int dataVersion;
    public final int collectionIndex;
    /**
     * XML node that defines the collection. Reload replaces it and runs load() again.
     */
    public XmlNode definitionNode;
    /**
     * Key column name. It defaults to "ID", can be overridden by "idfieldname", and may list
     * several fields separated by commas.
     */
    public String idFieldName;
    /**
     * Set to 1 when "stringkey" is true and to 0 otherwise, but only when idfieldname is set. It
     * is passed as the second argument of getObject whenever the id column is read.
     */
    public int currentIndex;
    /*#######################################################*/
    public Vector items;
    /**
     * Maps an object's id string to the object, for id lookups without a scan. insertObject and
     * the RemoveItem methods keep it in step with items.
     */
    public final Map objectsById;
    /**
     * Runtime macro values by name. setMacro writes them, and evaluateMacro reads them before it
     * falls back to the XML macro node.
     */
    public final ParcelMap macros;
    public final ParcelMap variables;
    /**
     * For a composite key, load() fills it with the trimmed key field names. It is written to the
     * Parcel as a string list.
     */
    public final Vector addedObjects;
    /**
     * Replaces a field name with another one in resolveFieldNameQuoted. Reload clears it.
     */
    public final Map fieldAliases;
    /**
     * Prop and button nodes collected by loadProperties. PropertyName and RebuildLayout index into
     * it, and the copy constructor shares it with the source.
     */
    public XmlNodeList cache;
    /*#######################################################*/
    public final List formulaProps;
    /**
     * Names of props that carry a bit attribute. Like formula props, they are never qualified.
     */
    public final List bitProps;
    /**
     * Maps a trimmed expression to its parsed evaluator. AddFormula fills it while holding its
     * monitor, and the copy constructor copies its ExpressionEvaluator entries.
     */
    public final Map formulas;
    public XoneApplication ownerApp;
    /**
     * Insertion order of objects while a threshold is set. Its first element is the object evicted
     * when items is full.
     */
    public Vector pendingObjects;
    /**
     * Source of localized message texts; readText falls back to the default text given in each
     * call.
     */
    public ContentSource messages;
    /**
     * Maps an event name to a list of ScriptSpec callbacks. bind and bindJava lowercase the name,
     * while bindVbscript keeps it as given.
     */
    public Map eventCallbacks;
    /**
     * When present, awaitNodes and the index getters block on it, and the property loaders signal
     * it once the cache is filled.
     */
    public SignalGate loader;
    /**
     * Layout built by RebuildLayout. newObject invalidates it, and Reload drops it.
     */
    public ViewLayout viewLayout;
    public Hashtable primaryIndex;
    public Hashtable secondaryIndex;
    /**
     * Parent collection resolved lazily from parentName by getParentCollection, or copied from the
     * source in the copy constructor.
     */
    public XoneDataCollection parentCollection;
    public String label;
    public long counter;
    public boolean flagged;
    public boolean active;
    public boolean hidden;
    public String alias;
    /**
     * Passed to setModified on an object before it is deleted. deleteAllBrowsed sets it to true
     * when it finishes or fails and to false when a delete fails.
     */
    public boolean browseDeleteDone;
    /**
     * Caches the platform child node looked up for each platform name, including null results, for
     * CollPropertyValue.
     */
    public Map macros2 = new HashMap();
    /**
     * Set from the "object-prefix" attribute when it is non-empty.
     */
    public String cachedText;
    public Map propertyValues;
    /**
     * Position in items for a memory browse. MoveNext sets it to -1 after the last item.
     */
    public long memoryIndex;
    /**
     * When set, movePtr(First) drops currentItem.
     */
    public boolean clearCurrentOnFirst;
    public XoneDataObject currentItem;
    /**
     * 1-based browse position. MovePrevious floors it at 1, and MoveLast sets it to -1.
     */
    public long currentPosition;
    /**
     * True when the access string has no space, that is, when it names a table. SQL is then built
     * as SELECT * FROM name rrss instead of wrapping the access string in parentheses.
     */
    public boolean initialized2;
    /**
     * Set from "userawsql" (default true). When that attribute is empty and a connection exists,
     * it is true only if the connection does not report subquery support. It enables field
     * qualification and embedFilters.
     */
    public boolean hasSqlFilter;
    /**
     * Set from "sql-parser" (default true). When false, LoadAll and startBrowse run the access
     * string without adding where clauses, and buildFilterSql returns it unchanged.
     */
    public boolean isEditable;
    /**
     * Column name that qualifyFieldName still qualifies even though it is not defined as a field.
     */
    private final static String OBJECT_TIMESTAMP = "OBJTIMESTAMP";
    /**
     * Custom-operator marker handed to the connection's ReplaceCustomOper.
     */
    private final static String BIT_CUST_OPERATION = "##BIT##";
    /**
     * Prefix of mapped fields. qualifyFieldName resolves these by select-column alias and throws
     * when they are not defined.
     */
    private final static String PREFIX_MAP = "MAP_";
    /**
     * In special mode, loadCurrentItem takes the current object from items at this index.
     */
    public long cachedCount;
    public String customValue;
    /**
     * hasPendingChanges reports true whenever this map is non-empty.
     */
    public final Map dirtyObjects = new Hashtable();
    public String businessRuleName;
    public String updateObjectName;
    public long recordsetPosition;
    public boolean clearing;
    /**
     * Held while loadProperties clears and refills the cache.
     */
    public final Object propertiesLock = new Object();
    /**
     * getPropertyCount loads the properties only while this is false and the cache is empty.
     */
    public boolean propertiesLoaded = false;
    public boolean loaded;
    /**
     * -1 until getGroupCount caches the number of group nodes.
     */
    public int groupCount = -1;
    /**
     * -1 until getPropertyCount caches the total, which includes the parent's properties.
     */
    public int propertyCount = -1;
    /**
     * Number of properties that come from the parent chain, set by getPropertyCount. PropertyName
     * uses it to split parent indices from local ones.
     */
    public int parentPropertyCount;
    /**
     * A value of 2 makes loadProperties walk groups and frames with assignRedefinedGroups; any
     * other value uses the flat loadRedefinedProperties.
     */
    public int propertyLoadMode;
    public final List includedNames = new ArrayList();
    /**
     * AddFormula also registers the linkedto field of any formula name found in this list.
     */
    public final List excludedNames = new ArrayList();
    /**
     * Set from "special". loadCurrentItem then takes the current object from items instead of the
     * recordset, and load() does not default objectName.
     */
    public boolean  special;
    public boolean  cached2;
    public int creationMode;
    public String extraText;
    public String extraValue;
    public long extraNumber;
    public boolean optionFlag;
    public boolean settingFlag;
    public boolean statusFlag;
    /**
     * True for copies made by the copy constructor; Reload resets it.
     */
    public boolean derivedCollection = false;

    /**
     * Creates an empty collection for a definition node; none of the node's attributes are read
     * until load() runs. Counters start at -1 to mean unknown, and the id field defaults to "ID".
     */
    public XoneDataCollection(XoneApplication ownerApp, XmlNode definitionNode, int collectionIndex) {
        this.instanceId = XoneApplication.nextId();
        this.ownerApp = ownerApp;
        this.definitionNode = definitionNode;
        this.idFieldName = "ID";
        this.currentIndex = 0;
        this.objectsById = new Hashtable<>();
        this.items = new Vector<>();
        this.pendingObjects = new Vector<>();
        this.macros = new ParcelMap();
        this.variables = new ParcelMap();
        this.addedObjects = new Vector<>();
        this.currentIndex3 = -1;
        this.cursor = -1;
        this.recordCount = -1;
        this.dataVersion = 0;
        this.fieldAliases = new Hashtable<>();
        this.autoLoad = true;
        this.cache = new app.xml.XmlNodeList();
        this.messages = ownerApp.getMessageHolder();
        this.formulaProps = new ArrayList<>();
        this.bitProps = new ArrayList<>();
        this.formulas = new Hashtable<>();
        this.eventCallbacks = new HashMap<>();
        this.collectionIndex = collectionIndex;
    }

    /**
     * A collection counts as writable only once the owning application is initialized. load() uses
     * this to choose between RebuildLayout and a plain property load.
     */
    private boolean canWrite() {
        if (!this.ownerApp.isInitialized()) {
            return false;
        } else {
            return this.writable;
        }
    }

    /**
     * Removes every ScriptSpec whose isEnabled() returns true. bind and bindJava call it when
     * callOnce is set, and unbind calls it for an event.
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
     * Runs the script of an action node. Each include child is first loaded by its language, the
     * parameters are bound onto a ParamSet, and the first resolvable script child is run through
     * the application with a path from buildNodePath. It returns that script's result, or null
     * when the node has no script child.
     */
    private Object DoRunScript(XmlNode node, Object[] params) {
        ParamSet headers = new ParamSet(this);
        XmlNodeList includes = node.getChildNodesByName("include");
        for (int i = 0; i < includes.count(); i++) {
            XmlNode inNode = includes.get(i);
            String filename = inNode.getAttribute("file");
            String language = inNode.getAttribute("language");
            // An include without a language attribute uses the application's default script
            // language.
            ScriptLanguage scriptLanguage = ScriptLanguage.fromName(StringUtils.toSafeString(language), getOwnerApp().getDefaultScriptLanguage());
            String enc = inNode.getAttribute("encoding");
            // delay-compilation defaults to false and compile defaults to true; only JavaScript
            // includes receive them.
            boolean check = StringUtils.toBoolean(inNode.getAttribute("delay-compilation"), false);
            boolean persistent = StringUtils.toBoolean(inNode.getAttribute("compile"), true);
            if (!StringUtils.isEmpty(filename)) {
                switch (scriptLanguage) {
                    case Javascript:
                        this.ownerApp.includeJavascript(filename, enc, check, persistent, new ParamSet(this));
                        break;
                    case Vbscript:
                        this.ownerApp.includeScriptFile(filename, enc, headers);
                    break;
                    case Java:
                        this.ownerApp.includeJavaFile(filename, enc);
                    default:
                        break;
                }
            }
        }
        // Parameters are bound to the node's declared names only when the caller passes any.
        if (params != null) {
            headers.bind(node, params);
        }
        XmlNodeList nodes = node.getChildNodesByName("script");
        for (int i = 0; i < nodes.count(); i++) {
            XmlNode scriptNode = nodes.get(i);
            String scriptName = XmlUtils.getAttribute(scriptNode, "name");
            if (!StringUtils.isEmpty(scriptName)) {
                // A script child with a name refers to the collection-level script of that name;
                // when that script is not found, the loop moves on to the next child.
                scriptNode = this.definitionNode.createChildNode("script", "name", scriptName);
                if (scriptNode == null) continue;
            }
            String attr = XmlUtils.getAttribute(scriptNode, "language");
            ScriptLanguage scriptLanguage = ScriptLanguage.fromName(attr, getOwnerApp().getDefaultScriptLanguage());
            String text = scriptNode.getText();
            String path = buildNodePath(node);
            // The return sits inside the loop, so only the first script child that resolves is
            // run.
            return this.ownerApp.runScript(path, scriptLanguage.getScriptName(), text, headers);
        }
        return null;
    }

    public static String buildNodePath(XmlNode node) {
        StringBuilder builder = new StringBuilder();
        XmlNodeList list = node.getParentNode().getChildNodesByName(node.getName());
        // For same-named siblings, the position is used instead of the name; the third of three
        // action siblings gives action[3].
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
            String name = node.getAttribute("name");
            builder.append(node.getName());
            if (!StringUtils.isEmpty(name)) {
                builder.append("[@");
                builder.append("name");
                builder.append("='");
                builder.append(name);
                builder.append("']");
            }
        }
        // /script is appended when the node holds a script child, so the path points at the script
        // itself.
        if (node.hasChildNodes() && node.getAllNodes() != null && !node.getAllNodes().isEmpty() && node.selectNode("script") != null) {
            builder.append("/script");
        }
        if (builder.length() == 0) {
            builder.append(node.getName());
        }
        XmlNode parentNode = node.getParentNode();
        // The walk up the tree ends only when it reaches an ancestor named coll, whose name
        // attribute becomes the prefix.
        while (true) {
            String prefix = parentNode.getName();
            String attrValue = parentNode.getAttribute("name");
            if (!StringUtils.isEmpty(attrValue)) {
                prefix = prefix + "[@";
                prefix = prefix + "name";
                prefix = prefix + "='";
                prefix = prefix + attrValue;
                prefix = prefix + "']";
            }
            builder.insert(0, "/");
            builder.insert(0, prefix);
            parentNode = parentNode.getParentNode();
            if (parentNode.getName().equals("coll")) {
                builder.insert(0, "|//");
                builder.insert(0, parentNode.getAttribute("name"));
                builder.insert(0, "@");
                return builder.toString();
            }
            builder.insert(0, "/");
        }
    }

    /**
     * Throws CodedException -91119 with the localized bad-parameter-count text, naming the
     * function, when the count differs.
     */
    private void checkParamCount(String functionName, Object[] params, int count) {
        if (params.length != count) {
            String text = this.messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            text = text.replace("{0}", functionName);
            throw new CodedException(-91119, text);
        }
    }

    /**
     * Throws CodedException -91113 when a script call arrives without a parameter array.
     */
    private void checkParamsNotNull(String functionName, Object[] params) {
        if (params == null) {
            String text = this.messages.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            text = text.replace("{0}", functionName);
            throw new CodedException(-91113, text);
        }
    }

    /**
     * Turns each element of a JSON array into a new object of the collection and inserts it at the
     * element's index. Nested arrays fill the object's content collection of the same name
     * recursively, JSON null becomes a Java null, and with onlyFields any key without a "type"
     * field property is skipped. The collection is not cleared here; the callers clear it first.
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
                // With onlyFields, a key counts as a field only when FieldPropertyValue returns a
                // non-empty type for it.
                if (!onlyFields || !TextUtils.isEmpty(collection.FieldPropertyValue(key, "type"))) {
                    if (value instanceof JSONArray) {
                        XoneDataCollection contentCollection = object.Contents(key);
                        // A nested array whose key names no content collection aborts the load;
                        // @SneakyThrows lets this checked exception propagate unchanged.
                        if (contentCollection == null) {
                            throw new Exception("loadFromJson(): Content collection " + key + " not found");
                        }

                        JSONArray subArray = (JSONArray) value;
                        loadFromJson3(contentCollection, subArray, onlyFields);
                    } else {
                        if (value == JSONObject.NULL) {
                            value = null;
                        }

                        object.put(key, value);
                    }
                }
            }

            // Inserting at the array index keeps JSON order when the collection starts empty.
            collection.insertObject(object, index);
        }

    }

    /**
     * Serves the script properties. A get returns the value, with null strings turned into "", and
     * "stringkey" reports the string-key flag. A set accepts only sort, filter and linkfilter; the
     * read-only names throw -91107, and other names are ignored. A get of an unknown name, or any
     * other call kind, ends in the illegal-call error.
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
            // A set needs exactly one non-null parameter array before the name is checked.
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
                    // A null script value clears the sort instead of storing the text "null".
                    String value = (params[0] == null) ? null : params[0].toString();
                    this.setSort(value);
                    return null;
                case "filter":
                    String filter = (params[0] == null) ? null : params[0].toString();
                    this.setFilter(filter);
                    return null;
                case "linkfilter":
                    String linkFilter = (params[0] == null) ? null : params[0].toString();
                    this.setLinkFilter(linkFilter);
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
     * One argument searches the index named after the collection, while two arguments give the
     * index name and then the pattern. It returns 1; zero or more than two arguments throw -91119.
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
     * An optional single argument, converted to boolean, asks startBrowse to count the rows first;
     * more than one argument throws -91109.
     */
    public final Object startBrowseScript(Object[] params) {
        boolean value = false;
        if (params != null) {
            if (params.length > 1) {
                String text = this.messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
                text = text.replace("{0}", "StartBrowse");
                throw new CodedException(-91109, text);
            }

            if (params.length > 0) {
                value = ValueConverter.toBoolean(params[0]);
            }
        }

        return this.startBrowse(value);
    }

    /**
     * Parses a formula once per trimmed expression and caches the evaluator. It returns true when
     * the formula is cached or parses, and false when parse returns -1. Unquoted, non-numeric word
     * tokens that are not literals are registered as field names and rewritten in the chain as
     * [name]; for excluded names, the field named by their linkedto property is registered too.
     */
    @Override
    public boolean AddFormula(String expression) {
        // Holding the formulas monitor keeps two threads from parsing and storing the same
        // expression at once.
        synchronized (this.formulas) {
            String trimmed = expression.trim();
            if (this.formulas.containsKey(trimmed)) {
                return true;
            }
            ExpressionEvaluator evaluator = new ExpressionEvaluator(messages);
            if (-1 == evaluator.parse(trimmed)) {
                return false;
            }
            List tokens = evaluator.getChain().getItems();
            for (int i = 0; i < tokens.size(); i++) {
                ValueToken token = (ValueToken) tokens.get(i);
                if (!token.isWord() && token.getValue() instanceof CharSequence) {
                    String name = token.getStringValue();
                    String encodedName = null;
                    if (!token.isQuoted() && !token.isNumeric()) {
                        if (name.startsWith("##")) {
                            // "##FLD_" tokens carry the field name between the prefix and an 8-character suffix
                            if (name.startsWith("##FLD_") && name.length() > 8) {
                                // For a 20-character token "##FLD_" + "AMOUNT" + 8 more
                                // characters, substring(6, 12) yields AMOUNT.
                                encodedName = name.substring(6, name.length() - 8);
                            }
                        } else if (!StringUtils.isLiteral(name)) {
                            encodedName = name;
                            // The bracketed form replaces the bare token in the parsed chain, so
                            // the evaluator reads it as a field reference.
                            tokens.set(i, new ValueToken("[" + name + "]"));
                        }
                    }
                    if (!StringUtils.isEmpty(encodedName)) {
                        evaluator.addName(encodedName);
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
        return insertObject((XoneDataObject) object, -1);
    }

    /**
     * Adds a condition to a parsed SELECT and returns the rebuilt SQL. An empty filter defaults to
     * the collection's where clause, and without a given query the collection's parse is used,
     * built on demand; a failed parse throws -1278. For example, WHERE x=1 with filter y=2 becomes
     * WHERE (x=1) AND y=2.
     */
    public String embedFilters(SqlQuery internalQuery, String filter) {
        if (StringUtils.isEmpty(filter)) {
            filter = this.getWhereClause(false);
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
            // With nothing to add, the query's SQL is returned as parsed.
            return internalQuery.buildSql();
        }
        // The filter goes into a copy so that the cached sqlParser keeps the unfiltered statement
        // for later calls.
        SqlQuery copyQuery = new SqlQuery(internalQuery);
        if (!copyQuery.copyFrom(internalQuery)) {
            String error = this.messages.readText("SYS_MSG_COLL_EMBEDFILTERFAIL",
                    "{0} failed. Error embedding filters in collection '{1}'");
            error = error.replace("{0}", "CXoneDataCollection::EmbedFilters");
            error = error.replace("{1}", this.collectionName);
            throw new CodedException(-1279, error);
        }
        // Each branch of a UNION gets the filter, since a single WHERE would apply to only one
        // branch.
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
            // into HAVING and WHERE is kept.
            boolean hasGroupBy = TextUtils.isEmpty(copyQuery.getGroupBy());
            String currentFilter = hasGroupBy ? copyQuery.getWhereClause() : copyQuery.getHaving();
            if (!StringUtils.isEmpty(currentFilter)) {
                filter = "(" + currentFilter + ")" + " AND " + filter;
            }
            if (hasGroupBy) {
                copyQuery.setWhereClause(filter);
                copyQuery.setHaving("");
            } else {
                copyQuery.setHaving(filter);
            }
        }
        return copyQuery.buildSql();
    }

    /**
     * Resolves both arguments with getItemByKey (text id, runtime object or index) and swaps their
     * positions in items only when both are found; it returns null either way.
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

    /**
     * Runs a query and returns every row as a collection object. Objects already indexed by id are
     * reused and reloaded only when refreshObjects is set, while new ones are loaded and appended
     * to items. A failed load or add closes the recordset and returns an empty list; any exception
     * closes it and is rethrown.
     */
    @SneakyThrows
    public final List lookupAllObjects(String query, String filter, boolean addPrefix) {
        DbResultSet recordset = null;
        try {
            if (!StringUtils.isEmpty(this.macroName)) {
                // The lookup macro holds the filter value only while the query is expanded, then
                // it is cleared again.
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
                // With a composite key no single id column is read, so the key stays null and
                // every row becomes a new object.
                if (!this.idFieldName.contains(",")) {
                    Object idValue = recordset.getObject(this.idFieldName, this.currentIndex);
                    if (!this.dirty2) {
                        // Without string keys the id is converted to an int before it is
                        // developed, so that 7 and 7.0 give the same objectsById key.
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
                if (isNew || this.refreshObjects) {
                    ret = object.loadFromResultSet(recordset);
                }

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

    /**
     * With one argument the value is developed with flags 0; the second argument supplies the
     * flags. Any other count throws -90105.
     */
    public final Object variantToStringScript(String functionName, Object[] params) {
        this.checkParamsNotNull(functionName, params);
        switch(params.length) {
            case 1:
                return this.variantToString(params[0], 0);
            case 2:
                return this.variantToString(params[0], ValueConverter.toInt(params[1]));
            default:
                throw new CodedException(-90105, "Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para \'VariantToString\'");
        }
    }

    /**
     * A locked collection reports success without clearing anything.
     */
    @Override
    public boolean Clear() {
        return this.locked ? true : clearItems();
    }

    @Override
    public void ClearCaches() {
        // Only objects held in memory are visited; get(long) returns null for missing positions,
        // so nulls are skipped.
        long count = getCount();
        for (long i = 0L; i < count; i++) {
            XoneDataObject dataObject = get(i);
            if (null != dataObject) {
                dataObject.ClearCaches();
            }
        }
    }

 /**
  * Resolves a collection attribute in this order: the application's set of known-empty names, the
  * application's value map, the special ##DBMS## name, the platform child node, the node's own
  * attribute, a stylesheet in silent mode, and finally the parent collection. Values found locally
  * are stored in the map; a final miss is recorded as empty and returns "".
  */
 @Override
 public String CollPropertyValue(String propertyName)
 {
  Set emptyProps = ownerApp.getTagSet(collectionName);
  if (emptyProps != null && emptyProps.contains(propertyName))
   return "";

  Map collPropValues = ownerApp.getMapValues(collectionName);
  if (collPropValues != null && collPropValues.containsKey(propertyName))
   return (String) collPropValues.get(propertyName);

  // ##DBMS## is never read from XML; it reports the connection's DBMS tag.
  if (propertyName.equals("##DBMS##"))
   return getConnection().getDbmsTag();

  String propVal = "";
  XmlNode platformNode;
  String platformName = ownerApp.getPlatformName();
  if (!StringUtils.isEmpty(platformName))
  {
   if (macros2.containsKey(platformName))
    platformNode = (XmlNode) macros2.get(platformName);
   else
   {
    platformNode = definitionNode.createChildNode("platform", "name", platformName);
    // A null result is cached too, so a missing platform node is looked up once per platform name.
    macros2.put(platformName, platformNode);
   }

   if (platformNode != null)
    propVal = platformNode.getAttribute(propertyName);
  }

  if (StringUtils.isEmpty(propVal)) {
   propVal = XmlUtils.getAttribute(definitionNode, propertyName);
  }

  if (!StringUtils.isEmpty(propVal))
  {
   if (collPropValues != null)
    collPropValues.put(propertyName, propVal);
   return propVal;
  }

  if (ownerApp.isSilent())
  {
   StyleBlock sb;
   String collectionClass = definitionNode.getAttribute("class");

   if (StringUtils.isEmpty(collectionClass)) {
    // With class x the stylesheet lookup tries coll.x and then .x; without a class it tries coll.
    sb = ownerApp.FindStylesheetByClassName("coll", propertyName);
   }
   else {
    sb = ownerApp.FindStylesheetByClassName("coll." + collectionClass, propertyName);
    if (sb == null) {
     sb = ownerApp.FindStylesheetByClassName("." + collectionClass, propertyName);
    }
   }
   if (sb != null)
   {
    propVal = sb.getProperty(propertyName);
    if (!StringUtils.isEmpty(propVal))
    {
     if (collPropValues != null)
      collPropValues.put(propertyName, propVal);
     return propVal;
    }
   }
  }

  try
  {
   // A value inherited from the parent is returned without being stored in this collection's
   // caches.
   if (!StringUtils.isEmpty(parentName)) {
    XoneDataCollection parentCollection = getParentCollection();
    if (parentCollection != null)
        return parentCollection.CollPropertyValue(propertyName);
   }
  }
  catch (Exception ex)
  {
   ex.printStackTrace();
  }

  // Remembering the miss lets the next call return "" at the first check.
  if (emptyProps != null)
   emptyProps.add(propertyName);

  return "";
 }

 /**
  * Non-forced evaluation leaves the lookup macro in place for a later call to fill.
  */
 public String evaluateMacros(String strInput) {
  return EvaluateAllMacros(strInput, false);
 }

 /**
  * Deletes the object held under an id; an unknown id counts as success. In browsing mode the
  * object only leaves memory, otherwise its doDeleteObject must succeed before it is removed.
  */
 @Override
 public boolean DeleteItem(String objectId) {

  XoneDataObject dataObject = get(objectId);
  if (dataObject == null)
   return true;

  dataObject.setModified(browseDeleteDone);
  if (browsing || dataObject.doDeleteObject()) {
      RemoveItem(objectId);
      return true;
  }
  return false;
 }

 /**
  * Resolves one ##NAME## token. A runtime macro value comes first, developed as a SQL literal and
  * field-qualified when the macro node sets filter="true". A token with neither a value nor a
  * macro node is returned unchanged, so EvaluateAllMacros skips it. Otherwise the node's value
  * attribute is used; when it is empty, the first id-list Node child that passes its rules builds
  * a comma list of the N column from its sql and puts it into the mask at ##LIST##.
  */
 public final String evaluateMacro(String macroId) {

  XmlNode macroNode = GetNode("macro", "name", macroId);
  boolean filtered = false;
  if (macroNode!=null) {
   String filter = XmlUtils.getAttribute(macroNode, "filter");
   filtered = StringUtils.parseBoolean(filter, false);
  }
  if (macros.hasKey(macroId)) {

   Object macroSql = macros.get(macroId);

   String strSql = filtered ?  developValue(macroSql) : StringUtils.asString(macroSql);
   // An empty runtime value falls through to the XML definition.
   if (!StringUtils.isEmpty(strSql)) {
       String preparedMacro = requireConnection().PrepareSqlString(strSql);
       return filtered ? qualifyFilter(preparedMacro) : preparedMacro;
   }
  }

  if (macroNode == null) {
      return macroId;
  }

  String strSql = XmlUtils.getAttribute(macroNode, "value");

  if (StringUtils.isEmpty(strSql)) {
   strSql = "";
   XmlNodeList nodeList = macroNode.getChildNodesByName("Node");
   for (int i = 0; i < nodeList.count(); i++) {
    XmlNode propNode = nodeList.get(i);
    if (!passesNodeRules(propNode))
     continue;

    String propName = XmlUtils.getAttribute(propNode, "name");
    // For example, rows N=3 and N=7 with mask ID IN (##LIST##) give ID IN (3,7); no rows give ID
    // IN (NULL).
    if ("id-list".equals(propName)) {
     String maskValue = XmlUtils.getAttribute(propNode, "mask");
     String sqlQuery = XmlUtils.getAttribute(propNode, "sql");

     XoneDataObject xCompany = ownerApp.getCurrentCompany();
     if (xCompany!=null) {
        // The current company fills company placeholders in the id-list query before it runs.
        sqlQuery=xCompany.PrepareSqlString(sqlQuery);
     }

     String arlist = "";
     DbResultSet rs = null;
     boolean bOk = false;

     try {
      DbConnection sqlConn = connection.GetNewConnection(10, true);
      if (sqlConn == null) {
          String msg = messages.readText("SYS_MSG_COLL_EVALMACROFAIL_01", "{0} failed. Error evaluating macro \'{1}\'. Cannot create new data connection.");
          msg= msg .replace("{0}", "CXoneDataCollection::EvaluateMacro");
          msg= msg.replace("{1}", macroId);
          throw new CodedException(-3998, msg);
      }
      if (isReadOnly() || getOwnerApp().isDebugMode()) {
        Utils.logLine("XOneDatabase.log", "EvaluateMacros (id-list): " + sqlQuery);
        ScriptLogger.logDatabase(sqlQuery);
      }
      rs = connection.CreateRecordset(sqlConn, sqlQuery);
      if (rs == null) {
          String msg = messages.readText("SYS_MSG_COLL_EVALMACROFAIL_02", "{0} failed. Error evaluating macro \'{1}\'. Error executing SQL query.");
          msg= msg.replace("{0}", "CXoneDataCollection::EvaluateMacro");
          msg= msg.replace("{1}", macroId);
          throw new CodedException(-3999, msg);
      }
      while (rs.next()) {
       String tmpArki = String.valueOf(DbReader.readLong(rs, "N"));
       if (!StringUtils.isEmpty(arlist))
        arlist += ",";

       arlist += tmpArki;
      }
      rs.close();
      bOk = true;
     }
     finally {
         // bOk is set only after the normal close, so the recordset is closed here only on a
         // failure path.
         if (!bOk && rs != null) {
             try {
                 rs.close();
             }
             catch (DbException ex) {
             }
         }
     }

     if (StringUtils.isEmpty(arlist))
      arlist = "NULL";

     strSql = StringUtils.replace(maskValue, "##LIST##", arlist);
     // Only the first matching id-list node is used.
     break;
    }
   }
  }

  strSql = getConnection().PrepareSqlString(strSql);

  // Replace custom operators such as ##BIT##
  if (strSql.contains("##")) {
      strSql = getConnection().ReplaceCustomOper(this, strSql, "##BIT##");
  }
  return filtered ? qualifyFilter(strSql) : strSql;
 }

 @Override
 public XoneDataObject get(int index)  {
  return getObjectAt(index);
 }

 /**
  * Ends a browse. The connection's pending processes are cancelled first; in browsing mode the
  * items are cleared, otherwise the current object is dropped, the recordset is closed and the
  * application stops tracking the collection. A missing connection and any other failure surface
  * as CodedException -1009 wrapping the cause.
  */
 @Override
 public boolean EndBrowse() {
  try {
   if (getConnection()==null) {
       String msg = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
       msg= msg .replace("{0}", "CXoneDataCollection::GetConnection");
       msg= msg .concat("Cannot find connection " + getConnectionName());
       throw new CodedException(-1900, msg);
   }

   getConnection().cancelProcesses(0);
   if (browsing) {
     clearItems();
    return true;
   }

   resetCurrentObject();

   if (recordset != null) {
    recordset.close();
    recordset = null;
   }

   ownerApp.removeCollection(this);
  } catch (Exception ex) {
      String msg = this.messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
      msg= msg .replace("{0}", "CXoneDataCollection::EndBrowse");
      String exmsg = ex.getMessage();
      if (exmsg == null)
          exmsg = "";
      msg= msg.concat(exmsg);
      throw new CodedException(-1009, ex, msg);
  }

  return true;
 }

 /**
  * Expands every ##...## pair left to right. A replaced pair is rescanned from the same offset,
  * because its value may contain further macros; a pair left unchanged is stepped over. Unless
  * forced, the lookup macro stays in place. For example, A=##X## with X resolving to 5 gives A=5,
  * and ## tokens still present at the end go to the application's substitutions.
  */
 @Override
 public String EvaluateAllMacros(String sql, boolean force) {
  String rdo = sql;

  // A null statement passes through as null.
  if (rdo == null)
   return null;

  int offset = 0;
  while (offset < rdo.length()) {
   int macroIni = rdo.indexOf("##", offset);
   if (macroIni == -1)
    break;

   int macroEnd = rdo.indexOf("##", macroIni + 2);
   if (macroEnd == -1)
    break;

   String macro = rdo.substring(macroIni, macroEnd + 2);
   String macroValue = (!force && !StringUtils.isEmpty(macroName) && macroName.equals(macro)) ?  macro : evaluateMacro(macro);
   if (!macro.equals(macroValue)) {
    rdo = StringUtils.replace(rdo, macro, macroValue);
    offset = macroIni;
   }
   else
    offset = macroEnd + 2;
  }

  // remove session tokens
  if (rdo.contains("##")) rdo = ownerApp.applySubstitutions(rdo);

  return rdo;
 }

 /**
  * Runs a named action from the coll-actions group with no parameters.
  */
 @Override
 public Object ExecuteAction(String actionName) {
  return ExecuteCollAction("coll-actions", actionName, null);
 }

 @Override
 public Object ExecuteCollAction(String groupName, String actionName) {
  return ExecuteCollAction(groupName, actionName, null);
 }

 /**
  * Finds the database row the connection selects for another object and returns it as an object of
  * this collection. Only the first row is used. An already indexed object is reused and reloaded
  * only for volatile collections, while a new one is loaded and appended. It returns null when
  * there is no row or the load or add fails; the finally block closes any recordset still open.
  */
 public final XoneDataObject lookupObjectByObject(IXoneObject xObject) {

  DbResultSet rs = null;
  try {
   rs = getConnection().CreateRecordset(null, new ObjectHolder(xObject), -1);

   if (rs == null) {
       String msg = messages.readText("SYS_MSG_COLL_LOOKUPOBJFAIL_02","{0} failed. Error executing data access query.");
       msg= msg .replace("{0}", "CXoneDataCollection::LookupObject");
       throw new CodedException(-5634, msg);
   }

   if (!rs.next()) {
    rs.close();
    rs = null;
    return null;
   }

   // TODO: ojo, si encuentra más de un registro?
   XoneDataObject object = null;
   String key = null;
   if (!idFieldName.contains(",")) { // Mult-field keyed not supported
       key = "";
       // A failed id read is printed and leaves the key empty, so a new object is created for the
       // row.
       try {
           Object id = rs.getObject(idFieldName, currentIndex);
           if (!dirty2) {
               id = ValueConverter.toInt(id);
           }
           key = developValue(id);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

   if (!StringUtils.isEmpty(key) && objectsById.containsKey(key))
    object = (XoneDataObject) objectsById.get(key);

   boolean newObject = false;
   if (object == null)
   {
    object = newObject(false);
    if (object == null)
    {
        rs.close();
        rs = null;
        String msg = messages.readText("SYS_MSG_COLL_LOOKUPOBJFAIL_03","{0} failed. CreateObject returned NULL.");
        msg= msg.replace("{0}", "CXoneDataCollection::LookupObject");
        throw new CodedException(-5635, msg);
    }
    newObject = true;
   }

   boolean ok = true;
   if (newObject || cached)
    ok = object.loadFromResultSet(rs);

   rs.close();
   rs = null;

   if (!ok)
    return null;

   if (newObject && !AddItem(object))
    return null;

   return object;
  }
  catch (Throwable thrown) {
   throw Throwables.propagate(thrown);
  }
  finally {
   if (rs != null)
    try {
        rs.close();
    } catch (DbException e) {
    }
  }
 }

 /**
  * Runs a query and returns its first row as an object, reusing an indexed object in the same way
  * as lookupObjectByObject. masterField is assigned to the lookup macro while the query is
  * expanded, and the flag is passed through to PrepareSqlString.
  */
 public final XoneDataObject lookupObjectBySql(String fieldName, String masterField, boolean p) {
  DbResultSet rs = null;
  try
  {
   if (!StringUtils.isEmpty(macroName)) {
    setMacro(macroName, masterField);
   }

   String strSql = evaluateMacros(connection.PrepareSqlString(fieldName, false, p));

   if (!StringUtils.isEmpty(macroName)) {
    setMacro(macroName, null);
   }
   if (logSql || getOwnerApp().isDebugMode()) {
       Utils.logLine("XOneDatabase.log", "LookupObject: " + strSql);
       ScriptLogger.logDatabase(strSql);
   }
   rs = getConnection().CreateRecordset(strSql);

   if (rs == null)
   {
     String msg = messages.readText("SYS_MSG_COLL_LOOKUPOBJFAIL_02","{0} failed. Error executing data access query.");
     msg= msg.replace("{0}", "CXoneDataCollection::LookupObject");
     throw new CodedException(-5634, msg);
   }

   if (!rs.next())
   {
    rs.close();
    rs = null;
    return null;
   }

   XoneDataObject object = null;
   String key = null;
   if (!idFieldName.contains(",")) { // Mult-field keyed not supported
       Object id = rs.getObject(idFieldName, currentIndex);
       if (!dirty2) {
           id = ValueConverter.toInt(id);
       }
       key = developValue(id);
   }

   if (!StringUtils.isEmpty(key) && objectsById.containsKey(key))
    object = (XoneDataObject) objectsById.get(key);

   boolean newObject = false;
   if (object == null)
   {
    object = newObject(false);
    if (object == null)
    {
     rs.close();
     rs = null;
     String msg = messages.readText("SYS_MSG_COLL_LOOKUPOBJFAIL_03","{0} failed. CreateObject returned NULL.");
     msg= msg.replace("{0}", "CXoneDataCollection::LookupObject");
     throw new CodedException(-5635, msg);
    }
    newObject = true;
   }

   boolean ok = true;

   if (newObject || cached)
    ok = object.loadFromResultSet(rs);

   rs.close();
   rs = null;

   if (!ok)
    return null;

   if (newObject && !AddItem(object))
    return null;

   return object;
  }
  catch (Throwable thrown) {
   throw Throwables.propagate(thrown);
  }
  finally {
   if (rs != null)
    try {
        rs.close();
    } catch (DbException e) {
    }
  }
 }

 @Override
 public XoneDataObject get(String arkiId) {
  return findObjectById(arkiId);
 }

 /**
  * A field exists when the definition has a prop or button with that name, or when it is the id
  * field; otherwise the parent is asked. It throws -17778 when inherits names a collection that
  * cannot be found.
  */
 @Override
 public boolean FieldExists(String propName) {
  if (definitionNode.createChildNode("prop", "name", propName) != null)
   return true;
  if (definitionNode.createChildNode("button", "name", propName) != null)
   return true;
  if (idFieldName.equals(propName))
   return true;
  if (StringUtils.isEmpty(parentName))
   return false;
  if (getParentCollection() == null) {
      String msg = messages.readText("SYS_MSG_COLL_FIELDEXISTSFAIL", "CXoneDataCollection::FieldExists failed. Collection \'{0}\' inherits \'{1}\' and it cannot be found.");
      msg= msg.replace("{0}", collectionName);
      msg= msg.replace("{1}", parentName);
      throw new CodedException(-17778, msg);
  }
  return getParentCollection().FieldExists(propName);
 }

 /**
  * Counts the nodes that GetNodeList selects for these arguments, skipping those with a redef
  * attribute, and adds the parent's count.
  */
 @Override
 public int FieldPropValueCount(String fieldName, String propName) {
  XmlNodeList xNodes = GetNodeList("prop", fieldName, propName, true);
  int ret = 0;
  for (int i = 0; i < xNodes.count(); i++) {

   XmlNode nodo = xNodes.get(i);
   String parent = XmlUtils.getAttribute(nodo, "redef");
   if (StringUtils.isEmpty(parent))
    ret++;
  }
  if (getParentCollection() != null)
   return ret + getParentCollection().FieldPropValueCount(fieldName, propName);
  return ret;
 }

 /**
  * Resolves one attribute of a field in this order: the application's cache, the platform child of
  * the prop or button node, the node's attribute, the B default for a button's type, and in silent
  * mode a stylesheet. With no local node, the parent is asked. Values holding ## pass through
  * checkMacroValue, and local misses are cached as "".
  */
 @Override
 public String FieldPropertyValue(String fieldName, String propertyId)
 {
  if (TextUtils.isEmpty(fieldName)) {
   // An empty field name is a caller error rather than a miss.
   throw new IllegalArgumentException("Empty field name passed to XoneDataCollection.FieldPropertyValue(). Collection name: " + getName());
  }
  if (definitionNode == null)
   return "";

  Map propValues = ownerApp.getCollPropValueCache(collectionName, "prop", fieldName);
  if (propValues != null && propValues.containsKey(propertyId))
   return (String) propValues.get(propertyId);

  XmlNode fieldNode = definitionNode.createChildNode("prop", "name", fieldName);
  if (fieldNode == null)
      fieldNode = definitionNode.createChildNode("button", "name", fieldName);

  if (fieldNode != null)
  {
   String propVal;
   String platformName = getOwnerApp().getPlatformName();

   if (!StringUtils.isEmpty(platformName))
   {
    XmlNode platformNode = fieldNode.createChildNode("platform", "name", platformName);
    if (platformNode != null)
    {
     propVal = XmlUtils.getAttribute(platformNode, propertyId);
     if (!StringUtils.isEmpty(propVal))
     {
      if (propValues != null)
       propValues.put(propertyId, propVal);
      return checkMacroValue(fieldName, propertyId, propVal);
     }
    }
   }

   propVal = XmlUtils.getAttribute(fieldNode, propertyId);

   if (!StringUtils.isEmpty(propVal))
   {
    if (propValues != null)
     propValues.put(propertyId, propVal);
    return checkMacroValue(fieldName, propertyId, propVal);
   }

   // A button node with no type attribute reports type B.
   if (propertyId.equals("type") && fieldNode.getName().equals("button"))
   {
    if (propValues!=null)
     propValues.put(propertyId, "B");
    return "B";
   }

   boolean silent = ownerApp.isSilent();
   if (silent)
   {
    String fieldType = fieldNode.getAttribute("type");
    String fieldClass = fieldNode.getAttribute("class");

    // Si estoy en runtime y no se me informa de clase a
    // nivel de campo, obtengo la de la colección
    if (StringUtils.isEmpty(fieldClass) && ownerApp.isCssExtendsDefaultNodes())
    {
     fieldClass = definitionNode.getAttribute("class");
    }

    StyleBlock sb = null;
    if (!StringUtils.isEmpty(fieldClass))
    {
     // Pueden definirse varias clases que pueden estar
     // superpuestas entre sí.
     List classes = Arrays.asList(fieldClass.split(" "));
     // Reversing the class list lets the last class win; with class="a b" and type T the lookup
     // tries prop.b:T, prop.b and .b before prop.a:T.
     Collections.reverse(classes); // La última tiene más preponderancia
     Iterator iter = classes.iterator();
     while (iter.hasNext())
     {
      String clase = (String) iter.next();
      clase = clase.trim();
      if (TextUtils.isEmpty(clase)) continue;

      sb = ownerApp.FindStylesheetByClassName("prop." + clase + ":" + fieldType, propertyId);
      if (sb == null)
      {
       sb = ownerApp.FindStylesheetByClassName("prop." + clase, propertyId);
       if (sb == null) {
        sb = ownerApp.FindStylesheetByClassName("." + clase, propertyId);
       }
      }
      
      if (sb != null) break;
     }

    } else {

     // Without any class, the lookup tries prop:T and then prop for a field of type T.
     sb = ownerApp.FindStylesheetByClassName("prop:" + fieldType, propertyId);
     if (sb == null)
     {
      sb = ownerApp.FindStylesheetByClassName("prop", propertyId);
     }
    }

    if (sb != null)
    {
     propVal = sb.getProperty(propertyId);
     if (!StringUtils.isEmpty(propVal))
     {
      if (propValues != null)
       propValues.put(propertyId, propVal);
      return checkMacroValue(fieldName, propertyId, propVal);
     }
    }
   }

   if (propValues != null)
    propValues.put(propertyId, "");
   return "";
  }

  if (!StringUtils.isEmpty(parentName))
  {
   // A missing parent is an error here, while CollPropertyValue only prints it.
   if (getParentCollection() == null)
   {
       String msg = messages.readText("SYS_MSG_COLL_XPROPVALUEFAIL", "{0} failed for collection \'{1}\'. Cannot get parent collection \'{2}\'");
       msg= msg .replace("{0}", "CXoneDataCollection::FieldPropertyValue");
       msg= msg .replace("{1}", collectionName);
       msg= msg .replace("{2}", parentName);
          throw new CodedException(-17171, msg);
   }
   return getParentCollection().FieldPropertyValue(fieldName, propertyId);
  }

  if (propValues != null)
   propValues.put(propertyId, "");

  return "";
 }

 /**
  * Checks the rule children of a node. Only current-enterprise rules are evaluated, against the
  * application's company fetched once; a missing company fails the node, and other scopes pass. A
  * rule whose scope reads as null throws.
  */
 public final boolean passesNodeRules(XmlNode xNode) {
  XmlNodeList xRules = xNode.getChildNodesByName("rule");
  XoneDataObject xCompany = null;
  for (int i = 0; i < xRules.count(); i++)
  {
   XmlNode xRule = xRules.get(i);
   String strScope = XmlUtils.getAttribute(xRule, "scope");
   if (strScope == null)
   {
    String msg = "Empty scope value while evaluating node rule";
    throw new IllegalArgumentException(msg);
   }

   if (strScope.equals("current-enterprise"))
   {
    if (xCompany == null)
     xCompany = ownerApp.getCompany();

    if (xCompany == null)
     return false;

    if (!xCompany.evaluateNode(xRule))
     return false;
   }
  }
  return true;
 }

 @Override
 public XoneDataObject get(String mainField, Object oCollection) {
   return findObject(mainField, oCollection);
 }

 /**
  * Lists the names of prop nodes, then of button nodes, then the parent's fields appended after
  * them; names redefined in both appear twice. A parent that cannot be found throws -17778.
  */
 @Override
 public ArrayList GetFields() {
  ArrayList fields = new ArrayList();
  XmlNodeList xNodes = definitionNode.getChildNodesByName("prop");

  for (int i = 0; i < xNodes.count(); i++) {
   XmlNode nodo = xNodes.get(i);
   Object fieldName = nodo.getAttribute("name");
   fields.add(fieldName);
  }

  xNodes = definitionNode.getChildNodesByName("button");
  for (int i = 0; i < xNodes.count(); i++) {
   XmlNode nodo = xNodes.get(i);
   Object fieldName = nodo.getAttribute("name");
   fields.add(fieldName);
  }

  if (!StringUtils.isEmpty(parentName)) {
      if (getParentCollection() == null) {
          String msg = messages.readText("SYS_MSG_COLL_FIELDEXISTSFAIL", "CXoneDataCollection::GetFields failed. Collection \'{0}\' inherits \'{1}\' and it cannot be found.");
          msg= msg.replace("{0}", collectionName);
          msg= msg.replace("{1}", parentName);
          throw new CodedException(-17778, msg);
      }
      ArrayList parentProperties = getParentCollection().GetFields();
      fields.addAll(parentProperties);
  }

  return fields;
}

/**
 * Looks up the node by expression in the definition and then in the parent chain; a failure while
 * resolving the parent is printed and yields null.
 */
@Override
public XmlNode GetNode(String nodeDescription) {
  XmlNode rdoNode = definitionNode.selectNode(nodeDescription);
  if (rdoNode != null) {
      return rdoNode;
  }
  if (StringUtils.isEmpty(parentName)) {
      return null;
  }
  try {
   XoneDataCollection parentCollection = getParentCollection();
   if (parentCollection!=null) {
    rdoNode = parentCollection.GetNode(nodeDescription);
   }
  }
  catch (Exception ex) {
   ex.printStackTrace();
  }
  return rdoNode;
}

 /**
  * Queries only this definition, with no inheritance, and returns null without a definition node.
  */
 public XmlNodeList GetNodeList(String childNodeName, String attrName, String attrValue, boolean b) {
  XmlNode definitionNode = this.definitionNode;
  if (definitionNode == null)
   return null;
  return definitionNode.selectNodes(childNodeName, attrName, attrValue, b);
 }

 /**
  * Returns a PropertyReference for the name after dispatching the arguments to it.
  */
 @Override
 public Object GetPropertyManager(String propertyName, Object[] args)
 {
  ScriptDispatcher propertyRef = new PropertyReference(propertyName, this, getOwnerApp());
  propertyRef.dispatch(args);
  return propertyRef;
 }

 @Override
 public MethodSignature GetTypeInfo(String name) {
  return getOwnerApp().getMethodSignature("XoneDataCollection", name);
 }

 /**
  * Reads the name of the group at a 0-based index among the group nodes (the parent's when none
  * are defined locally); an index past the end gives null.
  */
 @Override
 public String Group(int grupo) {
  XmlNodeList groupsList = GetNodeList("group");

  XmlNode groupNode = null;
  if (grupo < groupsList.count())
   groupNode = groupsList.get(grupo);
  if (groupNode != null) {
   return XmlUtils.getAttribute(groupNode, "name");
  }
  return null;
 }

    /**
     * Groups are matched by their id attribute. The order is the cache, the platform child, the
     * group attribute, the parent's value for the same group, and in silent mode the group.class,
     * .class or group stylesheet. Unlike the field and node variants, values are not passed
     * through checkMacroValue.
     */
    @Override
    public String GroupPropertyValue(String goupName, String propName)
    {
        if (definitionNode == null)
            return "";

        Map map = ownerApp.getCollPropValueCache(collectionName, "group", goupName);
        if (map != null && map.containsKey(propName))
            return (String) map.get(propName);

        XmlNode groupNode = definitionNode.createChildNode("group", "id", goupName);

        if (groupNode != null)
        {
            String platformName = getOwnerApp().getPlatformName();
            String propValue;

            if (!StringUtils.isEmpty(platformName))
            {
                XmlNode platformNode = groupNode.createChildNode("platform", "name", platformName);

                if(platformNode != null)
                {
                    propValue = XmlUtils.getAttribute(platformNode, propName);

                    if(! StringUtils.isEmpty(propValue))
                    {
                        if (map != null)
                            map.put(propName, propValue);

                        return propValue;
                    }
                }
            }

            propValue = XmlUtils.getAttribute(groupNode, propName);

            // The parent is asked before the stylesheet, so an inherited attribute outranks this
            // collection's CSS.
            if ((StringUtils.isEmpty(propValue)) && (StringUtils.isEmpty(parentName) == false) && getParentCollection() != null) {
                propValue = getParentCollection().GroupPropertyValue(goupName, propName);
            }

            if (!StringUtils.isEmpty(propValue))
            {
                if (map != null)
                    map.put(propName, propValue);

                return propValue;
            }

            if (ownerApp.isSilent())
            {
                String classNames = groupNode.getAttribute("class");
                if (StringUtils.isEmpty(classNames) && ownerApp.isCssExtendsDefaultNodes())
                    classNames = this.definitionNode.getAttribute("class");

                StyleBlock styleBlock = null;

                if (!StringUtils.isEmpty(classNames))
                {
                    List<String> list = Arrays.asList(classNames.split(" "));
                    Collections.reverse(list);

                    for(String className: list)
                    {
                        String tmp = className.trim();
                        if (TextUtils.isEmpty(tmp))
                            continue;

                        styleBlock = ownerApp.FindStylesheetByClassName("group." + tmp,propName);

                        if (styleBlock == null)
                            styleBlock = ownerApp.FindStylesheetByClassName("." + tmp,propName);

                        if (styleBlock != null)
                            break;
                    }
                }
                else
                    styleBlock = ownerApp.FindStylesheetByClassName("group", propName);

                if (styleBlock != null)
                {
                    propValue = styleBlock.getProperty(propName);

                    if (! StringUtils.isEmpty(propValue))
                    {
                        if (map != null)
                            map.put(propName, propValue);

                        return propValue;
                    }
                }
            }

            if (map != null)
                map.put(propName, "");

            return "";
        }

        if (StringUtils.isEmpty(parentName) == false)
        {
            if (getParentCollection() == null)
            {
                String errorMessage = messages.readText("SYS_MSG_COLL_XPROPVALUEFAIL",
                        "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");
                errorMessage = errorMessage.replace("{0}", "CXoneDataCollection::GroupPropertyValue");
                errorMessage = errorMessage.replace("{1}", collectionName);
                errorMessage = errorMessage.replace("{2}", parentName);

                throw new CodedException(-17171, errorMessage);
            }

            return getParentCollection().GroupPropertyValue(goupName, propName);
        }

        if (map != null)
            map.put(propName, "");

        return "";
    }

    public final boolean areConnectionsValid() {
        XmlNodeList list = definitionNode.getChildNodesByName("connection");

        for (int i = 0; i < list.count(); i++) {
            XmlNode xmlNode = list.get(i);
            String name = xmlNode.getAttribute("name");
            // A named connection that is not registered yet must be set up successfully
            if (!StringUtils.isEmpty(name) && ownerApp.getConnectionByName(name) == null && !ownerApp.setupConnection(xmlNode))
                return false;
        }

        return true;
    }

    /**
     * Returns the owner object's content collections that share this collection's name, which
     * includes this collection when the owner holds it. Without an owner the list is empty.
     */
    public final List getSameNameCollections() {
        XoneDataObject owner = getOwnerObject();
        if (owner == null)
            return new ArrayList<>();

        List list = new ArrayList<>();
        List contents = owner.GetAllContents();
        String name = getName();
        for (IXoneCollection collection : (List<IXoneCollection>) contents) {
            if (TextUtils.equals(collection.getName(), name))
                list.add(collection);
        }
        return list;
    }

    /**
     * An empty condition returns an empty list without querying, but only after the app state
     * check. The collection's own where clause is ANDed after the condition: "A=1" with where
     * "B=2" gives qualifyFilter("A=1") + " AND (B=2)".
     */
    public List findObjects(String condition) {
        // Any failure, including a CodedException raised inside, is rethrown as CodedException
        // -1002 wrapping the cause.
        try {
            getOwnerApp().checkAppState();
            if (StringUtils.isEmpty(condition))
                return new ArrayList<>();

            String whereClause = getWhereClause(false);
            String extraWhere = !StringUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : whereClause;
            String fullCondition = qualifyFilter(condition) + extraWhere;
            String query;
            // For a table name ORDERS this gives SELECT * FROM ORDERS rrss WHERE cond; other
            // access strings are wrapped as (sql) rrss, and parsed SQL gets the condition merged
            // by embedFilters.
            if (initialized2)
                query = "SELECT * FROM " + getAccessString() + " rrss WHERE " + fullCondition;
            else if (!hasSqlFilter)
                query = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + fullCondition;
            else
                query = embedFilters(fullCondition);

            return lookupAllObjects(query, null, isSqlPrefiltered());
        } catch (Exception e) {
            String message = e.getMessage();
            String errorMessage = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::FindObject");
            if (!StringUtils.isEmpty(message))
                errorMessage = errorMessage.concat(message);

            throw new CodedException(-1002, e, errorMessage);
        }
    }

    public long getRecordCount() {
        return recordCount;
    }

    /**
     * Dispatches a script call by its name, lowercased with Locale.US. Property names go to
     * invokePropertyScript with the call kind, macro and variables go to invokeProperty with the
     * original name, and getproperties and getxmlnode wrap the definition node. Unknown names
     * throw -91100.
     */
    @Override
    public Object Invoke(String name, CallContext kind, Object[] args) {
        String methodName = name.toLowerCase(Locale.US);
        switch (methodName) {
            case "createobject":
                return createObjectVbs(args);
            case "moveprevious":
                return MovePrevious();
            case "startbrowse":
                return startBrowseScript(args);
            case "accessstring":
            case "macrocount":
            case "filter":
            case "propertycount":
            case "developedaccessstring":
            case "developedlinkfilter":
            case "idfieldname":
            case "isbrowsing":
            case "stringkey":
            case "full":
            case "name":
            case "sort":
            case "count":
            case "islocked":
            case "ownerobject":
            case "multiplekey":
            case "updateidfieldname":
            case "developedfilter":
            case "groupcount":
            case "linkfilter":
            case "idoutcurrency":
            case "browselength":
            case "ownerapp":
                return invokePropertyScript(methodName, kind, args);
            case "objectindex":
                return objectIndexOf(args);
            case "swapitems":
                return wrapSwapItemsScript(args);
            case "additem":
                return addItemVbs(args);
            case "varianttostring":
                return variantToStringScript(name, args);
            case "propertygroup":
                return getPropertyGroupValue(args);
            case "propertytitle":
                return propertyTitleFromScript(args);
            case "proptype":
                return getPropType2(args);
            case "reload":
                return reloadFromScript(args);
            case "propertyname":
                return getPropertyNameValue(args);
            case "unlock":
                Unlock();
                return null;
            case "createclone":
                return CreateClone();
            case "deleteall":
                return deleteAll();
            case "propvisibility":
                return getPropVisibilityValue(args);
            case "collpropertyvalue":
                return collPropertyValueVbs(args);
            case "movelast":
                return MoveLast();
            case "movenext":
                return MoveNext();
            case "variables":
            case "macro":
                return invokeProperty(name, kind, args);
            case "loadfromjson":
                return loadFromJson(args);
            case "item":
                return item(args);
            case "lock":
                Lock();
                return null;
            case "clear":
                return Clear();
            case "group":
                return getGroupValue(args);
            case "loadall":
                return LoadAll();
            case "currentitem":
                if (getCurrentItem() == null)
                    return null;
                return getCurrentItem();
            case "browsedeleteall":
                return browseDeleteAll();
            case "findobject":
                return findObjectVbs(args);
            case "movefirst":
                return MoveFirst();
            case "getproperties":
            case "getxmlnode":
                return new XoneXmlObjectWrapper(ownerApp, definitionNode);
            case "removeitem":
                return removeItemFromScript(args);
            case "dosearch":
                return doSearchScript(args);
            case "browsedeletewithnorules":
                return browseDeleteWithNoRules();
            case "setcnnstring":
                return setConnectionStringFromScript(args);
            case "executesqlstring":
                return executeSqlStringVbs(args);
            case "generaterowid":
                return generateRowId();
            case "deleteitem":
                return deleteItemVbs(args);
            case "saveall":
                return SaveAll();
            case "endbrowse":
                return EndBrowse();
            default:
            {
                String errorMessage = messages.readText("SYS_MSG_VBS_UNKNOWNMETHOD",
                        "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", name);
                throw new CodedException(-91100, errorMessage);
            }
        }
    }

    /**
     * Builds the same query as findObjects but returns only the first matching row as an object;
     * an empty condition returns null. Failures are rethrown as -1002.
     */
    public XoneDataObject findObject(String condition) {
        try {
            getOwnerApp().checkAppState();
            if (StringUtils.isEmpty(condition))
                return null;

            String whereClause = getWhereClause(false);
            String extraWhere = !StringUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : whereClause;
            String fullCondition = qualifyFilter(condition) + extraWhere;
            String query;
            if (initialized2)
                query = "SELECT * FROM " + getAccessString() + " rrss WHERE " + fullCondition;
            else if (!hasSqlFilter)
                query = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + fullCondition;
            else
                query = embedFilters(fullCondition);

            return lookupObjectBySql(query, null, isSqlPrefiltered());
        } catch (Exception e) {
            String message = e.getMessage();
            String errorMessage = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::FindObject");
            if (!StringUtils.isEmpty(message))
                errorMessage = errorMessage.concat(message);

            throw new CodedException(-1002, e, errorMessage);
        }
    }

    /**
     * Applies the field alias map without quoting.
     */
    public String resolveFieldName(String fieldName) {
        return resolveFieldNameQuoted(fieldName, false);
    }

    public String getConnectionName() {
        return connectionName;
    }

    /**
     * For example, with string keys O'Brien becomes 'O''Brien'.
     */
    public final String quoteValue(String value) {
        // Collections with string ids quote the value doubling embedded quotes, others escape it first
        if (isReadOnly2())
            return "'" + value.replace("'", "''") + "'";

        return StringUtils.quote(value, "'");
    }

    /**
     * Maps the name through fieldAliases once, and quotes it through the connection only when
     * quoting is asked for and the name contains a space. Empty names come back unchanged.
     */
    public String resolveFieldNameQuoted(String fieldName, boolean quote) {
        if (StringUtils.isEmpty(fieldName))
            return fieldName;

        if (fieldAliases.containsKey(fieldName))
            fieldName = (String) fieldAliases.get(fieldName);

        return fieldName.indexOf(' ') != -1 && quote ? getConnection().QuoteFieldName(fieldName) : fieldName;
    }

    /**
     * Fails with a NullPointerException whose message names the collection and the connection so
     * the missing setup can be found.
     */
    public XoneConnectionData requireConnection() {
        XoneConnectionData connection = getConnection();
        if (connection != null)
            return connection;

        StringBuilder builder = new StringBuilder();
        builder.append("Cannot obtain connection while evaluating macros.");
        if (!TextUtils.isEmpty(collectionName)) {
            builder.append("\nIn data collection: ");
            builder.append(collectionName);
        }
        if (!TextUtils.isEmpty(connectionName)) {
            builder.append("\nWith connection name: ");
            builder.append(connectionName);
        }
        throw new NullPointerException(builder.toString());
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Reloads all rows into items. A locked collection returns true unchanged, and in browsing
     * mode only the onprepare action runs before full is set. Otherwise items are cleared, the
     * query is built from the access string, where clause and sort, placeholders and macros are
     * expanded, and each row becomes a new appended object. full becomes true and the owner is
     * notified only after the last row.
     */
    @Override
    public boolean LoadAll() {
        if (locked)
            return true;

        if (browsing)
        {
            boolean result = runOnPrepare();
            full = true;
            return result;
        }

        DbResultSet rs = null;
        try {
            // full stays false until every row is loaded, so a failed load leaves it false.
            full = false;
            clearItems();

            // An owner whose id develops to NULL has no rows to match, so the load ends with an
            // empty collection that is not full.
            if (checkOwner && ownerObject != null && ownerObject.getIdValue(true).equals("NULL"))
                return true;

            String accessStringDeveloped = getAccessString();
            if (StringUtils.isEmpty(accessStringDeveloped)) {
                // An empty access string ends the load with no rows unless the connection accepts
                // empty queries.
                if (!getConnection().acceptsEmptyQueries())
                    return true;
            }

            String queryString = "";
            boolean bUseSqlWhereClause = false;
            if (isEditable) {
                if (initialized2)
                    queryString = "SELECT * FROM " + accessStringDeveloped + " rrss";
                else if (!hasSqlFilter)
                    queryString = "SELECT * FROM (" + accessStringDeveloped + ") rrss";

                // Tells PrepareSqlString whether the parsed access string already has its own
                // WHERE or HAVING.
                if (hasSqlFilter && !initialized2)
                    bUseSqlWhereClause = isSqlPrefiltered();

                accessStringDeveloped = !hasSqlFilter ? queryString + getWhereClause(true) : embedFilters(null);
            }

            String orderbyfilter = qualifySortClause(sort);

            if (!StringUtils.isEmpty(orderbyfilter))
                accessStringDeveloped = accessStringDeveloped + " ORDER BY " + orderbyfilter;

            String evaluatedAccessString = expandSqlPlaceholders(accessStringDeveloped, false, bUseSqlWhereClause);

            if (ownerObject != null)
                evaluatedAccessString = ownerObject.PrepareSqlString(evaluatedAccessString);

            evaluatedAccessString = EvaluateAllMacros(evaluatedAccessString, true);

            if (logSql)
            {
                String consoleString = "\r\n" + evaluatedAccessString + "\r\n";
                ownerApp.logToConsole(consoleString);
            }

            if (logSql || getOwnerApp().isDebugMode())
            {
                Utils.logLine("XOneDatabase.log", "LoadAll: " + evaluatedAccessString);
                ScriptLogger.logDatabase(evaluatedAccessString);
            }

            getConnection().cancelProcesses(0);
            rs = getConnection().CreateRecordset(evaluatedAccessString);

            if (rs == null) {
                String errorMessage = messages.readText("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                errorMessage = errorMessage.replace("{0}", "CXoneDataCollection::LoadAll");

                throw new CodedException(-2999, errorMessage);
            }

            long rowNum = 1;

            while (rs.next())
            {
                XoneDataObject obj = newObject(false);

                if (obj == null) {

                    String errorMessage = messages.readText("SYS_MSG_COLL_LOADALLFAIL_02", "{0} cannot create a new object. CreateObject failed.");
                    errorMessage = errorMessage.replace("{0}", "CXoneDataCollection::LoadAll");

                    throw new CodedException(-1005, errorMessage);
                }

                // The 0-based row position is stored as MAP_SYS_ORDER, so the first row gets 0.
                obj.SetPropertyValue ("MAP_SYS_ORDER", (rowNum - 1));

                if (obj.loadFromResultSet(rs) == false)
                {
                    String errorMessage = messages.readText("SYS_MSG_COLL_LOADALLFAIL_03", "{0} failed. Call to XoneDataObject::Load failed.");
                    errorMessage = errorMessage.replace("{0}", "CXoneDataCollection::LoadAll");

                    throw new CodedException(-10051, errorMessage);
                }

                obj.GetObjectIdString(); // computes the object id before the object is added
                AddItem(obj);
                rowNum++;
            }

            rs.close();
            rs = null;

            full = true;

            notifyOwnerContents();

            return true;
        } catch (CodedException ce) {
            if (rs != null) {
                try { rs.close(); } catch (DbException ignored) {}
            }
            throw ce;
        } catch (Exception e) {
            if (rs != null) {
                try { rs.close(); } catch (DbException ignored) {}
            }
            throw new CodedException(-1006, e);
        }
    }

    @Override
    public void Lock() {
        locked = true;
    }

    /**
     * Builds the condition that selects one object by field value. The id field compares against
     * quoteValue, and other fields against developValue. Without a link filter, the collection's
     * where clause is ANDed.
     */
    public final String buildKeyCondition(String propName, Object value) {
        // The column as the collection's SELECT names it (t1.ID where it joins another table)
        String column = qualifyField(propName);
        if (propName.equals(getIdFieldName()))
            return column + "=" + quoteValue(value.toString());

        String condition = column + "=" + developValue(value);
        // For example, for a numeric field QTY and the value 0, assuming the column qualifies to
        // QTY and 0 develops as 0, the condition becomes ((QTY=0) OR (QTY IS NULL)).
        if (FieldExists(propName) && FieldPropertyValue(propName, "type").equals("N")) {
            try {
                // A numeric zero also matches NULL columns
                if (ValueConverter.toInt(value) == 0)
                    condition = "((" + condition + ") OR (" + column + " IS NULL))";
            } catch (Exception ignored) {}
        }
        if (StringUtils.isEmpty(linkFilter)) {
            String whereClause = getWhereClause(false);
            if (!StringUtils.isEmpty(whereClause))
                condition = condition + " AND (" + whereClause + ")";
        }
        return condition;
    }

    /**
     * Memory browsing steps memoryIndex back, but not below 0; a database browse moves the
     * recordset through movePtr.
     */
    public boolean MovePrevious() {
        currentPosition = currentPosition - 1;
        if (currentPosition < 1)
            currentPosition = 1;

        if (browsing) {
            if (memoryIndex > 0)
                memoryIndex = memoryIndex - 1;
            return loadCurrentItem();
        }
        return movePtr(RowPosition.Previous);
    }

    public String getFixedObjectName() {
        return getConnection().FixObjectName(objectName);
    }

    @Override
    public boolean MoveFirst() {
        // Memory browsing restarts at item 0, while a database browse advances a fresh recordset
        // onto its first row.
        currentPosition = 1;
        if (browsing) {
            memoryIndex = 0;
            return loadCurrentItem();
        }
        return movePtr(RowPosition.First);
    }

    @Override
    public boolean MoveLast() {
        currentPosition = -1;
        if (browsing) {
            // Memory browsing jumps to the last counted item, or to 0 when recordCount is not
            // positive.
            memoryIndex = recordCount > 0 ? recordCount - 1 : 0;
            return loadCurrentItem();
        }
        return movePtr(RowPosition.Last);
    }

    @Override
    public boolean MoveNext() {
        // For example, with recordCount 3 and memoryIndex 2, the next step sets it to -1 to mark
        // the end.
        currentPosition = currentPosition + 1;
        if (browsing) {
            memoryIndex = memoryIndex + 1;
            if (memoryIndex >= recordCount)
                memoryIndex = -1;
            return loadCurrentItem();
        }
        return movePtr(RowPosition.Next);
    }

    /**
     * Moves the recordset to a row and loads it. A recordset that cannot reach the row is closed
     * and true is returned. Without a recordset, a target beyond currentPosition also returns true
     * without loading.
     */
    @Override
    public boolean MoveTo(int index) {
        checkBrowsing();
        DbResultSet rs = recordset;
        if (rs != null) {
            if (!rs.moveToRow(index)) {
                recordset.close();
                recordset = null;
                return true;
            }
            currentPosition = index;
        }
        if (currentPosition < index)
            return true;

        return loadCurrentItem();
    }

    /**
     * Builds the SELECT that fetches one row by the given field, leaving ##ID## for the caller to
     * replace.
     */
    public String buildIdQuery(String fieldName) {
        if (initialized2)
            return "SELECT * FROM (" + getAccessString() + ") rrss WHERE rrss." + fieldName + "=##ID##";

        if (hasSqlFilter)
            return embedFilters(qualifyField(fieldName) + "=##ID##");

        return "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + fieldName + "=##ID##";
    }

    /**
     * Moves an open recordset and loads the object at the new position. First advances the
     * recordset once and resets browseIndex, Last only records maxRows - 1, Previous only steps
     * browseIndex back, and Next advances the recordset within maxRows. Errors end the browse and
     * are rethrown as -1010.
     */
    public final boolean movePtr(RowPosition position) {
        try {
            // Without a recordset nothing moves, and the application stops tracking the
            // collection.
            if (recordset == null) {
                checkBrowsing();
                return false;
            }

            switch (position) {
                case First:
                    recordset.next();
                    browseIndex = 0;
                    if (clearCurrentOnFirst && currentItem != null)
                        currentItem = null;
                    break;
                case Last:
                    if (maxRows > 0)
                        browseIndex = maxRows - 1;
                    break;
                case Next:
                {
                    boolean next;
                    // With a row limit, stop once the limit is reached
                    if (maxRows > 0) {
                        if (browseIndex < maxRows) {
                            browseIndex = browseIndex + 1;
                            next = recordset.next();
                        } else {
                            next = false;
                        }
                    } else {
                        next = recordset.next();
                    }
                    // When the rows run out the recordset is closed, so the following
                    // loadCurrentItem clears the current object and returns true.
                    if (!next) {
                        recordset.close();
                        recordset = null;
                        ownerApp.removeCollection(this);
                    }
                    break;
                }
                case Previous:
                    browseIndex = browseIndex - 1;
                    if (browseIndex < 0)
                        browseIndex = 0;
                    break;
                default:
                    break;
            }
            return loadCurrentItem();
        } catch (Exception e) {
            EndBrowse();
            String errorMessage = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::MovePtr");
            String message = e.getMessage();
            if (TextUtils.isEmpty(message))
                e.printStackTrace();
            else
                errorMessage = errorMessage.concat(message);

            throw new CodedException(-1010, e, errorMessage);
        }
    }

    /**
     * A collection left without an open recordset no longer counts as browsing for the
     * application.
     */
    private void checkBrowsing() {
        if (recordset == null)
            ownerApp.removeCollection(this);
    }

    /**
     * Text is taken as an object id, a runtime object is looked up in the database, and any other
     * value is converted to an int position.
     */
    public final XoneDataObject getItemByKey(Object key) {
        if (key instanceof String)
            return get(key.toString());

        if (key instanceof IRuntimeObject)
            return getObjectFor((IRuntimeObject) key);

        return get(ValueConverter.toInt(key));
    }

    /**
     * Looks for a child of the given tag whose name attribute matches, then asks the parent;
     * errors while resolving the parent are printed and give false.
     */
    @Override
    public boolean NodeExists(String type, String Name)
    {
        XmlNode zoneNode = definitionNode.createChildNode(type, "name", Name);

        if (zoneNode != null)
            return true;

        if (StringUtils.isEmpty(parentName) == false)
        {
            try
            {
                XoneDataCollection parentColl = getParentCollection();
                if (parentColl != null)
                    return parentColl.NodeExists(type, Name);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Resolves an attribute of a named child node of any tag. It follows the same order as
     * FieldPropertyValue and uses the tag.class, .class or tag stylesheet in silent mode. Values
     * holding ## pass through checkMacroValue, and misses are cached as "".
     */
    @Override
    public String NodePropertyValue(String type, String Name, String propName) {
        if (definitionNode == null)
            return "";

        Map map = ownerApp.getCollPropValueCache(collectionName, type, Name);
        if (map != null && map.containsKey(propName))
            return (String) map.get(propName);

        XmlNode zoneNode = definitionNode.createChildNode(type, "name", Name);

        if (zoneNode != null)
        {
            String platformName = getOwnerApp().getPlatformName();

            if(! StringUtils.isEmpty(platformName))
            {
                XmlNode platformNode = zoneNode.createChildNode("platform", "name", platformName);

                if(platformNode!= null)
                {
                    String val = XmlUtils.getAttribute(platformNode, propName);

                    if(!StringUtils.isEmpty(val))
                    {
                        if (map != null)
                            map.put(propName, val);

                        return checkMacroValue(Name, propName, val);
                    }
                }
            }

            String val = zoneNode.getAttribute(propName);

            if(!StringUtils.isEmpty(val))
            {
                if (map != null)
                    map.put(propName, val);

                return checkMacroValue(Name, propName, val);
            }

            if (ownerApp.isSilent()) {
                String classNames = zoneNode.getAttribute("class");
                if (StringUtils.isEmpty(classNames) && ownerApp.isCssExtendsDefaultNodes())
                    classNames = definitionNode.getAttribute("class");

                StyleBlock styleBlock = null;
                if (!StringUtils.isEmpty(classNames))
                {
                    List<String> list = Arrays.asList(classNames.split(" "));
                    Collections.reverse(list);

                    for (String className: list)
                    {
                        String tmp = className.trim();
                        if (TextUtils.isEmpty(tmp))
                            continue;

                        styleBlock = ownerApp.FindStylesheetByClassName(type + "." + tmp, propName);

                        if (styleBlock == null)
                            styleBlock = ownerApp.FindStylesheetByClassName("." + tmp, propName);

                        if (styleBlock != null)
                            break;
                    }
                }
                else
                    styleBlock = ownerApp.FindStylesheetByClassName(type, propName);

                if (styleBlock != null) {
                    val = styleBlock.getProperty(propName);
                    if (!StringUtils.isEmpty(val))
                    {
                        if (map != null)
                            map.put(propName, val);

                        return checkMacroValue(Name, propName, val);
                    }
                }
            }

            if (map != null)
                map.put(propName, "");

            return "";
        }

        if (StringUtils.isEmpty(parentName) == false)
        {
            if (getParentCollection() == null)
            {
                String errorMessage = messages.readText("SYS_MSG_COLL_XPROPVALUEFAIL",
                        "{0} failed for collection '{1}'. Cannot get parent collection '{2}'.");
                errorMessage = errorMessage.replace("{0}", "CXoneDataCollection::NodePropertyValue");
                errorMessage = errorMessage.replace("{1}", collectionName);
                errorMessage = errorMessage.replace("{2}", parentName);

                throw new CodedException(-17171, errorMessage);
            }

            return getParentCollection().NodePropertyValue(type, Name, propName);
        }

        if (map != null)
            map.put(propName, "");

        return "";
    }

    /**
     * Generated by the connection for the fixed object name; expandSqlPlaceholders also uses it
     * for ##ROWID##.
     */
    public String newRowId() {
        return getConnection().GenerateRowId(getFixedObjectName());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns the 0-based position of the object among the items, or -1 when it is not held.
     */
    @Override
    public int ObjectIndex(IXoneObject obj) {

        // busco el objeto
        if (!items.contains(obj)) {
            return -1;
        }
        // Recupero su indice
        for (int i = 0; i < items.size(); i++) {
            if (((XoneDataObject) items.elementAt(i)).equals(obj)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wraps a condition into a full SELECT. With a SQL parser in use the condition is merged by
     * embedFilters, and with parsing turned off the access string is returned as it is. It returns
     * "" when the statement cannot be parsed or is not a SELECT, and without hasSqlFilter it uses
     * the rrss wrapper forms.
     */
    public final String buildFilterSql(String action) {
        if (hasSqlFilter) {
            if (!isEditable) {
                return getAccessString();
            }

            if (sqlParser == null) {
                if (!parseSelectQuery()){
                    return "";
                };
            }

            if (sqlParser == null) {
                return "";
            }

            if (sqlParser.getType() == SqlStatementType.Unknown) {
                return "";
            }

            return embedFilters(action);

        } else {
            if (initialized2) {
                return "SELECT * FROM " + getAccessString() + " rrss WHERE " + action;
            } else {
                return "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + action;
            }
        }
    }

    /**
     * Parses the access string, after macro expansion, into a new sqlParser. It throws -123343
     * when the connection is not loaded. An empty expression leaves an empty parser and returns
     * true, while a statement that is not a SELECT leaves sqlParser null and returns false.
     */
    public final boolean parseSelectQuery() {
        XoneConnectionData conn = getConnection();
        if (null == conn){
            String connName = "Connection ";
            if (! TextUtils.isEmpty(connectionName)){
                connName += connectionName + " ";
            }
            throw new CodedException
                    (-123343, connName + "not loaded yet. "  +
                            "Check <connection> node and related " +
                            "connection attribute in collection: " +
                            collectionName);
        }
        sqlParser = new SqlQuery(conn.getRowIdFieldName(), messages);
        final String sqlExpr = getSqlExpression();
        if (TextUtils.isEmpty(sqlExpr))
            return true;
        final SqlStatementType type = sqlParser.parseSql(sqlExpr);
        final boolean isOk = (type == SqlStatementType.Select);
        if (! isOk) {
            sqlParser = null;
        }
        return isOk;
    }

    public boolean hasDataSource() {
        return (recordset != null);
    }

    /**
     * The id field is reported as T with string keys and as N otherwise, whatever its definition
     * says; other fields without a type default to T.
     */
    @Override
    public String PropType(String fieldName) {
        String fieldType = FieldPropertyValue(fieldName, "type");
        if (fieldName.equals(idFieldName)) {
            if (dirty2) {
                fieldType = "T";
            } else {
                fieldType = "N";
            }
        } else {
            if (StringUtils.isEmpty(fieldType)) {
                fieldType = "T";
            }
        }
        return fieldType;
    }

    /**
     * An empty value or "true" maps to "1", "false" maps to "0", and any other value is returned
     * unchanged.
     */
    @Override
    public String PropVisibility(String fieldName) {
        String fieldVisible = FieldPropertyValue(fieldName, "visible");
        if (StringUtils.isEmpty(fieldVisible)) {
            fieldVisible = "1";
        } else if (fieldVisible.equals("true")) {
            fieldVisible = "1";
        } else if (fieldVisible.equals("false")) {
            fieldVisible = "0";
        }
        return fieldVisible;
    }

    /**
     * Finds the prop or button through the inheritance chain, reads its group id, finds that group
     * through the chain again and returns its title. The platform title wins over the group's
     * title, which wins over its name; "General" is returned when there is no node or no group
     * attribute.
     */
    public String PropertyGroup(String name) {
        XoneDataCollection coll = this;
        XmlNode item = null;
        do {
            item = coll.GetNode("prop", "name", name);
            if (item != null) {
                break;
            }
            item = coll.GetNode("button", "name", name);
            if (item != null) {
                break;
            }
            coll = coll.getParentCollection();
        }
        while (coll != null);

        if (item == null) {
            return "General";
        }

        final String groupId = XmlUtils.getAttribute(item, "group");
        if (StringUtils.isEmpty(groupId)) {
            return "General";
        }

        coll = this;
        XmlNode group = null;
        do {
            group = coll.GetNode("group", "id", groupId);
            if (group != null) {
                break;
            }
            coll = coll.getParentCollection();
        }
        while (coll != null);

        String title = "";
        final String platformName = getOwnerApp().getPlatformName();
        XmlNode platform = null;
        if (!StringUtils.isEmpty(platformName)) {
            platform = group.createChildNode("platform", "name", platformName);
        }
        if (platform != null) {
            title = XmlUtils.getAttribute(platform, "title");
        }
        if (StringUtils.isEmpty(title)) {
            title = XmlUtils.getAttribute(group, "title");
        }
        if (StringUtils.isEmpty(title)) {
            title = XmlUtils.getAttribute(group, "name");
        }
        return title;
    }

    @Override
    public String PropertyName(int index) {
        // Indices below parentPropertyCount belong to the parent chain. Higher ones index the local
        // cache after subtracting parentPropertyCount; with 3, index 5 reads cache entry 2.
        if (index < parentPropertyCount) {
            if (getParentCollection() != null) {
                return getParentCollection().PropertyName(index);
            }
        } else {
            // loadLock makes the empty-cache check and the load one step, so concurrent callers
            // load once.
            synchronized (loadLock) {
                if (cache.count() == 0 && !initialized) {
                    loadProperties();
                }
            }
            final XmlNode item = cache.get(index - parentPropertyCount);
            if (item != null) {
                return XmlUtils.getAttribute(item, "name");
            }
        }
        return null;
    }

    /**
     * Title lookup order: the resolved title and caption attributes, then the node found through
     * the inheritance chain with its platform title or caption, own title, caption or text. The
     * field name is the last fallback, but a button with none of these gets an empty title.
     */
    @Override
    public String PropertyTitle(String fieldName) {
        final String title = FieldPropertyValue(fieldName, "title");
        if (!StringUtils.isEmpty(title)) {
            return title;
        }
        final String caption = FieldPropertyValue(fieldName, "caption");
        if (!StringUtils.isEmpty(caption)) {
            return caption;
        }

        XoneDataCollection coll = this;
        XmlNode item = null;
        do {
            item = coll.GetNode("prop", "name", fieldName);
            if (item != null) {
                break;
            }
            item = coll.GetNode("button", "name", fieldName);
            if (item != null) {
                break;
            }

            coll = coll.getParentCollection();
        }
        while (coll != null);

        if (item != null) {
            XmlNode platform = null;
            final String platformName = getOwnerApp().getPlatformName();
            if (!StringUtils.isEmpty(platformName)) {
                platform = item.createChildNode("platform", "name", platformName);
            }
            String platformTitle = "";
            if (platform != null) {
                platformTitle = XmlUtils.getAttribute(platform, "title");
                if (StringUtils.isEmpty(platformTitle)) {
                    platformTitle = platform.getAttribute("caption");
                }
            }
            if (!StringUtils.isEmpty(platformTitle)) {
                return platformTitle;
            }

            final String itemTitle = XmlUtils.getAttribute(item, "title");
            if (!StringUtils.isEmpty(itemTitle)) {
                return itemTitle;
            }

            String itemCaption = item.getAttribute("caption");
            if (StringUtils.isEmpty(itemCaption)) {
                itemCaption = item.getText();
            }
            if (!StringUtils.isEmpty(itemCaption)) {
                return itemCaption;
            }

            if (item.getName().equals("button")) {
                return itemCaption;
            }
            final String buttonType = item.getAttribute("type");
            if (!StringUtils.isEmpty(buttonType) && buttonType.equals("B")) {
                return itemCaption;
            }
        }

        return fieldName;
    }

    /**
     * Evaluates macros only when the access string contains ##, so plain SQL is returned as it is.
     */
    public final String getSqlExpression() {
        final String line = accessString;
        if (! line.contains("##")) {
            return line;
        }
        return this.evaluateMacros(line);
    }

    public String qualifyFilter(String filter) {
        return qualifyWhereClause(filter, null);
    }

    /**
     * Reports the sql-debug flag; evaluateMacro logs its id-list queries when it is set.
     */
    public boolean isReadOnly() {
        return logSql;
    }

    /**
     * Prefixes each identifier of a filter with its qualified column, so the filter stays
     * unambiguous over a join. Quoted text is copied as it is, and is, and, or, in, between and
     * not stay unqualified. The filter is returned unchanged when it is empty, when hasSqlFilter
     * is off, or when the parsed FROM has a single source. For example, with NAME qualifying to
     * t1.NAME, NAME='X' becomes t1.NAME='X'.
     */
    public String qualifyWhereClause(String act, SqlQuery sqlParse) {
        StringBuilder result = new StringBuilder();
        boolean wait = false;
        StringBuilder waitedString = new StringBuilder();

        if (StringUtils.isEmpty(act)) {
            return act;
        }
        if (!hasSqlFilter) {
            return act;
        }

        if (null == sqlParse) {
            if (null == sqlParser) {
                parseSelectQuery();
            }
            sqlParse = sqlParser;
        }
        if (sqlParse != null) {
            final JoinClause from = sqlParse.getSource();
            if (from != null) {
                if (from.getNext() == null) {
                    return act;
                }
            }
        }

        int leftPar = 0;
        boolean inText = false;
        String fieldName = "";

        final int len = act.length();

        for (int i = 0; i < len; i++) {
            final char s = act.charAt(i);
            switch (s) {
                // A quote toggles text mode. A pending identifier directly before a quote is
                // written without qualification.
                case '\'':
                    if (!StringUtils.isEmpty(fieldName)) {
                        result.append(fieldName);
                        fieldName = "";
                        leftPar = 0;
                        wait = false;
                    }
                    inText = !inText;
                    result.append(s);
                    break;
                case '(':
                case ')':
                case ' ':
                case '<':
                case '=':
                case '>':
                case ',':
                    // An identifier ends at a delimiter. The run of = ) > < characters and the
                    // spaces after it are saved as waitedString and appended after the qualified
                    // name.
                    if (leftPar == 1 && !inText) {
                        waitedString = new StringBuilder();
                        while (i < len) {
                            final char current = act.charAt(i);
                            if (current == ' ') {
                                break;
                            }
                            if (! this.isSqlDelimiter(current)) {
                                break;
                            }

                            waitedString.append(current);
                            i++;
                        }

                        while (i < len) {
                            final char current = act.charAt(i);
                            if (current != ' ') {
                                break;
                            }

                            waitedString.append(current);
                            i++;
                        }

                        // Stepping back one character lets the main loop reread the first
                        // character that ended the delimiter run.
                        i--;
                        leftPar = 0;
                        wait = true;
                    } else {
                        result.append(s);
                    }
                    break;
                default:
                    if (leftPar == 1) {
                        fieldName += s;
                    } else {
                        if (inText) {
                            result.append(s);
                        } else {
                            // The first character of an identifier is reread with leftPar set, so
                            // it is collected into fieldName.
                            i--;
                            leftPar = 1;
                        }
                    }
                    break;
            }

            if (wait) {
                wait = false;
                final String name = fieldName.toLowerCase();
                if (!(
                        (name.equals("is")) ||
                                (name.equals("and")) ||
                                (name.equals("or")) ||
                                (name.equals("in")) ||
                                (name.equals("between")) ||
                                (name.equals("not"))
                )) {
                    fieldName = qualifyFieldName(fieldName, sqlParse);
                }
                result.append(fieldName + waitedString);
                fieldName = "";
            }
        }

        // An identifier that ends the filter is appended without qualification.
        result.append(fieldName);
        return result.toString();
    }

    public boolean isLocked2() {
        return locked;
    }

    /**
     * Rebuilds the view layout from a freshly loaded property cache, passes it the colorview,
     * datefrom and dateto field names, and registers every property marked subject="true".
     */
    @Override
    public void RebuildLayout() {
        viewLayout = new ViewLayout();
        loadProperties();
        viewLayout.load(this, -1);
        viewLayout.setColorViewField(colorViewFieldName);
        viewLayout.bookmarkValue = bookmarkValue;
        viewLayout.cachedKey = cachedKey;
        for (int i = 0; i < cache.count(); i++) {
            final XmlNode field = cache.get(i);
            if (StringUtils.toBoolean(field.getAttribute("subject"), false)) {
                viewLayout.addSubject(field.getAttribute("name"));
            }
        }
    }

    @Override
    public boolean Reload(XmlNode newNode) {
        return this.Reload(newNode, false);
    }

    /**
     * Removes the object at a position from items and objectsById, and drops the search snapshot.
     * An out-of-range index removes nothing, but it still clears full and returns true.
     */
    @Override
    public boolean RemoveItem(int idx) {
        if (allItems != null) {
            allItems.removeAllElements();
            allItems = null;
        }

        if (idx >= 0 && idx < this.items.size()) {
            final XoneDataObject obj = (XoneDataObject) this.items.elementAt(idx);
            items.removeElement(obj);

            final String objectId = obj.GetObjectIdString();
            if (! TextUtils.isEmpty(objectId)){
                objectsById.remove(objectId);
            }
        }

        if (browsing) {
            recordCount = items.size();
        }
        full = false;
        return true;
    }

    /**
     * Copies the macros into a plain HashMap, which getAllMacros converts for scripts.
     */
    public final Map getMacrosMap() {
        HashMap map = new HashMap();
        if (macros != null) {
            Enumeration keys = macros.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                map.put(key, macros.get(key));
            }
        }
        return map;
    }

    /**
     * Cleans a sort clause for ORDER BY. Terms still holding %, $ or # markers are dropped, and
     * for parsed non-union SQL each field name other than asc or desc is qualified. For example,
     * NAME DESC becomes t1.NAME DESC when NAME qualifies to t1.NAME.
     */
    public final String qualifySortClause(String sortClause) {
        if (StringUtils.isEmpty(sortClause)) {
            return sortClause;
        }
        String clause = sortClause.trim();
        if (StringUtils.isEmpty(clause)) {
            return clause;
        }

        // Drop the terms that still hold %, $ or # markers
        int length = clause.length();
        int i = 0;
        while (i < length) {
            final String current = clause.substring(i, i + 1);
            if (current.equals("%") || current.equals("$") || current.equals("#")) {
                final int commaPos = clause.indexOf(",", i);
                if (commaPos == -1) {
                    // A marked last term cuts the clause there and returns at once, without
                    // qualification; a,#x gives a.
                    if (i > 0) {
                        final int prev = i - 1;
                        if (clause.substring(prev, i).equals(",")) {
                            return clause.substring(0, prev);
                        }
                        return clause.substring(0, i);
                    }
                    return "";
                }
                // The comma before the term is kept, so "a,#x,b" becomes "a,b".
                final String head = clause.substring(0, i);
                clause = head + clause.substring(commaPos + 1);
                length = clause.length();
                // Restarting at -1 makes the next step scan the shortened clause from its first
                // character.
                i = -1;
            }
            i++;
        }

        String result = clause.trim();
        if (!StringUtils.isEmpty(result) && hasSqlFilter && !isUnionQuery()) {
            StringBuilder builder = new StringBuilder();
            final int len = result.length();
            String fieldName = "";
            String separator = "";
            boolean inField = false;
            boolean fieldDone = false;
            for (int j = 0; j < len; j++) {
                final char c = result.charAt(j);
                if (c != ' ' && c != ',') {
                    if (inField) {
                        fieldName = fieldName + c;
                    } else {
                        j--;
                        inField = true;
                    }
                } else if (inField) {
                    separator = result.substring(j, j + 1);
                    int next;
                    // A separator absorbs the spaces that follow it, so a comma and its spaces are
                    // written back as one unit.
                    for (; j < len; j = next) {
                        next = j + 1;
                        if (next >= len || !result.substring(next, j + 2).equals(" ")) {
                            break;
                        }
                        separator = separator + result.substring(j, next);
                    }
                    inField = false;
                    fieldDone = true;
                } else {
                    builder.append(c);
                }
                if (fieldDone) {
                    final String name = fieldName.toLowerCase();
                    if (!name.equals("asc") && !name.equals("desc")) {
                        fieldName = qualifyField(fieldName);
                    }
                    if (separator.contains("  ")) {
                        separator = StringUtils.replace(separator, "  ", " ");
                    }
                    if (separator.contains(",,")) {
                        separator = StringUtils.replace(separator, ",,", ",");
                    }
                    builder.append(fieldName);
                    builder.append(separator);
                    fieldName = "";
                    separator = "";
                    fieldDone = false;
                }
            }
            if (!StringUtils.isEmpty(fieldName)) {
                final String name = fieldName.toLowerCase();
                builder.append(!name.equals("asc") && !name.equals("desc") ? qualifyField(fieldName) : fieldName);
                builder.append(separator);
            }
            result = builder.toString();
        }
        return result;
    }

    public Vector getAddedObjects() {
        return addedObjects;
    }

    /**
     * Saves in item order and stops at the first failure; objects saved before it stay saved.
     */
    @Override
    public boolean SaveAll() {
        for (int i = 0; i < items.size(); i++) {
            if (!((XoneDataObject) items.elementAt(i)).Save()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean StartBrowse() {
        return startBrowse(false);
    }

    /**
     * Copies the variables into a plain HashMap, which getAllVariables converts for scripts.
     */
    public final Map getVariablesMap() {
        HashMap map = new HashMap();
        if (variables != null) {
            Enumeration keys = variables.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                map.put(key, variables.get(key));
            }
        }
        return map;
    }

    /**
     * Runs the onprepare action and returns its result as a boolean; false when no onprepare node
     * is defined.
     */
    public final boolean runOnPrepare() {
        if (GetNode("onprepare") == null) {
            return false;
        }
        return (Boolean) ExecuteCollAction("onprepare");
    }

    /**
     * Reports the obj-loadall flag.
     */
    public boolean isModified() {
        return autoLoad;
    }

    /**
     * Reads a column of the current recordset row, using getFieldTypeSize of its PropType as the
     * read selector. The id of a numeric-key collection is converted to Long. It returns null
     * without a recordset or when the read fails.
     */
    public Object getFieldValue(String field) {
        if (recordset == null) {
            return null;
        }
        try {
            Object value = null;
            int type = getFieldTypeSize(PropType(field));
            value = recordset.getObject(field, type);
            if (field.equals(idFieldName) && !dirty2 && !(value instanceof Long)) {
                value = ValueConverter.toLong(value);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the parent named by inherits once and keeps it. Naming the collection itself throws
     * -2322, and a lookup that finds nothing is retried on the next call.
     */
    @Override
    public XoneDataCollection getParentCollection() {

        if (parentCollection != null) {
            return parentCollection;
        }

        if (StringUtils.isEmpty(parentName)) {
            return null;
        }

        if (collectionName.equals(parentName)) {
            throw new CodedException(-2322, "CXoneDataCollection::ParentCollection has failed " +
                    "for collection " + collectionName +
                    ". Cannot define a parent collection as its own.");
        }

        parentCollection = ownerApp.GetCollection(parentName);
        return parentCollection;
    }

    @Override
    public void Unlock() {
        locked = false;
    }

    /**
     * A position at or beyond the item count gives null, and a negative position reads item 0;
     * with three items, 5 gives null and -2 gives the first.
     */
    public XoneDataObject getObjectAt(int index) {
        if (items.size() <= index) {
            return null;
        }
        if (index < 0) {
            index = 0;
        }
        return (XoneDataObject) items.elementAt(index);
    }

    /**
     * Replaces the collection placeholders in a statement. ##FILTER##, ##LINKFILTER## and
     * ##ACCESS_STRING## are replaced in that order, returning early once no ## remains, and then
     * ##ROWID## gets a freshly generated id. The connection prepares the result, custom bit
     * operators are replaced, and remaining tokens go to the application. The statement is
     * returned unchanged when it has no ## or there is no connection.
     */
    public String expandSqlPlaceholders(String act, boolean hasClause, boolean isSingular) {
        if (StringUtils.isEmpty(act) || (!act.contains("##") || getConnection() == null)) {
            return act;
        }

        if (act.contains("##FILTER##")) {
            act = StringUtils.replace(act, "##FILTER##",
                    StringUtils.nullToEmpty(filter));
            if (!act.contains("##")) {
                return act;
            }
        }

        if (act.contains("##LINKFILTER##")) {
            act = StringUtils.replace(act, "##LINKFILTER##",
                    StringUtils.nullToEmpty(linkFilter));
            if (!act.contains("##")) {
                return act;
            }
        }

        if (act.contains("##ACCESS_STRING##")) {
            act = StringUtils.replace(act, "##ACCESS_STRING##",
                    StringUtils.nullToEmpty(getSqlExpression()));
            if (!act.contains("##")) {
                return act;
            }
        }

        final String sSQL = (act.contains("##ROWID##") ? StringUtils.replace(act, "##ROWID##",
                StringUtils.nullToEmpty(newRowId())) : act);
        final XoneConnectionData conn = getConnection();
        final String res = conn.PrepareSqlString(sSQL, hasClause, isSingular);
        final String res2 = (res.contains(BIT_CUST_OPERATION) ? conn.ReplaceCustomOper(this, res, BIT_CUST_OPERATION) : res);
        return (res2.contains("##") ? ownerApp.applySubstitutions(res2) : res2);
    }

    /**
     * Blocks until the property cache has been built, waiting on the loader when there is one and
     * otherwise polling initialized every 5 ms. An interruption returns the cache as it stands.
     */
    public XmlNodeList awaitNodes() {
        try {
            if (loader != null){
                loader.await();
            } else {
                while (!initialized) {
                    synchronized (this) {
                        this.wait(5L);
                    }
                }
            }
        } catch (InterruptedException e) {
        }
        return cache;
    }

    /**
     * Only IXoneObject instances can be matched to a database row; any other runtime object gives
     * null.
     */
    public XoneDataObject getObjectFor(IRuntimeObject irObj) {
        if (irObj instanceof IXoneObject) {
            return lookupObjectByObject((IXoneObject) irObj);
        } else {
            return null;
        }
    }

    /**
     * Reads the collection's replicate attribute as a boolean, false when it is absent.
     */
    public boolean isReplicated() {
        final String val = CollPropertyValue("replicate");
        return StringUtils.toBoolean(val, false);
    }

    public XoneDataObject getDataObject(IXoneObject obj) {
        return lookupObjectByObject(obj);
    }

    public String getRowIdField() {
        return getConnection().getRowIdFieldName();
    }

    /**
     * Tries the id index in memory first. On a miss it searches by the id field, converting the id
     * to a Long unless the collection uses string keys.
     */
    public XoneDataObject findObjectById(String objId) {
        Object value = objId;
        if (objectsById.containsKey(objId)) {
            return (XoneDataObject) objectsById.get(objId);
        } else {
            return findObject(getIdFieldName(), !dirty2 ? ValueConverter.toLongBoxed(objId) : value);
        }
    }

    /**
     * Returns the column expression that names a field in the parsed SELECT, caching it per
     * collection in an application map. A qualifier attribute wins, and mapped MAP_ fields resolve
     * through their select alias. Other fields take the first select column ending in .field, then
     * an x.* column as x.field, then the FROM alias; bit and formula fields, names with special
     * characters and undefined fields are returned as they are.
     */
    @SneakyThrows
    public String qualifyFieldName(String fieldName, SqlQuery sqlParse) {

        if (!hasSqlFilter) {
            return fieldName;
        }
        if (StringUtils.isEmpty(fieldName)) {
            return fieldName;
        }
        if (containsSpecialChars(fieldName)) {
            return fieldName;
        }

        Map props = ownerApp.getOrCreateMap(this.collectionName);
        if (props != null) {
            synchronized (props) {
                if (props.containsKey(fieldName)) {
                    return (String) props.get(fieldName);
                }
            }
        }

        if (this.bitProps.contains(fieldName)) {
            return fieldName;
        }
        if (this.formulaProps.contains(fieldName)) {
            return fieldName;
        }

        final String qualifier = this.FieldPropertyValue(fieldName, "qualifier");
        if (!StringUtils.isEmpty(qualifier)) {
            if (props != null) {
                synchronized (props) {
                    props.put(fieldName, qualifier);
                }
            }
            return qualifier;
        }

        // Without a given parse the access string is parsed again, unless there is no parser and
        // SQL parsing is off.
        if (null == sqlParse) {
            if (null == this.sqlParser && !isEditable) {
                return fieldName;
            }
            if (!parseSelectQuery()) {
                throw new CodedException
                        (-123343, messages.readText
                                ("SYS_MSG_COLL_SQLPARSEERROR",
                                        "Cannot parse SQL sentence for the collection."));
            }
            sqlParse = sqlParser;
        }
        if (!fieldName.equals(this.idFieldName)) {
            if (!FieldExists(fieldName)) {
                // An undefined MAP_ field cannot be resolved by alias, so it fails. The row-id
                // column and OBJTIMESTAMP are still qualified even though they are not defined.
                if (fieldName.startsWith(PREFIX_MAP)) {
                    final String txt = "No se puede cualificar el campo '" + fieldName +
                            "' porque no está definido en la colección '" + this.collectionName + "'";
                    throw new Exception(txt);
                } else {
                    if (!fieldName.equals(this.connection.getRowIdFieldName()) && !fieldName.equals(OBJECT_TIMESTAMP)) {
                        return fieldName;
                    }
                }
            }
        }
        if (fieldName.startsWith(PREFIX_MAP)) {
            for (int i = 0; i < sqlParse.getSelectColumns().size(); i++) {
                final TableRef orig = (TableRef) sqlParse.getSelectColumns().elementAt(i);
                if (orig.getAlias().equals(fieldName)) {
                    if (props != null) {
                        synchronized (props) {
                            props.put(fieldName, orig.getTable());
                        }
                    }
                    return orig.getTable();
                }
            }
        } else {
            // qualify search
            final String endsWith = "." + fieldName;
            for (int i = 0; i < sqlParse.getSelectColumns().size(); i++) {
                final TableRef orig = (TableRef) sqlParse.getSelectColumns().elementAt(i);
                if (orig.getTable().endsWith(endsWith)) {
                    String coll = "";
                    // A column with an alias matches only when the alias equals the field name,
                    // ignoring case; t1.NAME AS CLIENT is not used for NAME.
                    if (StringUtils.isEmpty(orig.getAlias())) {
                        coll = orig.getTable();
                    } else {
                        if (orig.getAlias().compareToIgnoreCase(fieldName) == 0) {
                            coll = orig.getTable();
                        }
                    }
                    if (!StringUtils.isEmpty(coll)) {
                        if (props != null) {
                            synchronized (props) {
                                props.put(fieldName, coll);
                            }
                        }
                        return coll;
                    }
                }
            }
        }

        for (int i = 0; i < sqlParse.getSelectColumns().size(); i++) {
            final TableRef orig = (TableRef) sqlParse.getSelectColumns().elementAt(i);
            // For example, with a select column t1.* and field QTY, this gives t1.QTY.
            if (orig.getTable().endsWith(".*")) {
                final String coll = orig.getTable().substring(0, orig.getTable().indexOf(".*")) + "." + fieldName;
                if (props != null) {
                    synchronized (props) {
                        props.put(fieldName, coll);
                    }
                }
                return coll;
            }
        }

        final JoinClause from = sqlParse.getSource();
        if (null == from) {
            return fieldName;
        }

        // For example, FROM ORDERS o gives o.QTY; without an alias the bare name is cached and
        // returned.
        String alias = from.getAlias();
        if (!StringUtils.isEmpty(alias)) {
            final String coll = alias + "." + fieldName;
            if (props != null) {
                synchronized (props) {
                    props.put(fieldName, coll);
                }
            }
            return coll;
        }

        if (StringUtils.isEmpty(alias)) {
            alias = fieldName;
        }

        if (props != null) {
            synchronized (props) {
                props.put(fieldName, alias);
            }
        }
        return alias;
    }

    /**
     * Row counting is reported as available only while the collection browses in memory.
     */
    public boolean isRowCountEnabled() {
        return browsing;
    }

	/**
	 * Searches memory first and then the database, through findObjectOrLoad.
	 */
	public XoneDataObject findObject(String attributeName, Object value) {
		return findObjectCached(attributeName, value, true);
	}

	/**
	 * Appends each prop and button node returned by getAllNodes, skipping redefinitions, to the
	 * property cache, and records the first colorview, datefrom and dateto field names. It then
	 * marks the cache initialized and wakes the waiters. The cache is not cleared here;
	 * loadProperties clears it first.
	 */
	public final int loadRedefinedProperties() {
		List node_proplist;
		XmlNode cur;
		String aux;

		node_proplist = definitionNode.getAllNodes();
		for (int i = 0; i < node_proplist.size(); i++) {
			cur = (XmlNode)node_proplist.get(i);
			aux = cur.getName();
			if (aux.equals("prop") || aux.equals("button")) {
				if (!StringUtils.isEmpty(cur.getAttribute("redef"))) {
					continue;
				}
				synchronized (this.cache) {
					this.cache.appendNode(cur);
				}
				// Datos de la propiedad de colores
				if (StringUtils.isEmpty(this.colorViewFieldName)
				        && (StringUtils.toBoolean(cur.getAttribute("colorview"), false))) {
					this.colorViewFieldName = cur.getAttribute("name");
				}
				if (StringUtils.isEmpty(this.bookmarkValue) && (StringUtils.toBoolean(cur.getAttribute("datefrom"), false))) {
					this.bookmarkValue = cur.getAttribute("name");
				}
				if (StringUtils.isEmpty(this.cachedKey)) {
					if (StringUtils.toBoolean(cur.getAttribute("dateto"), false)) {
						this.cachedKey = cur.getAttribute("name");
					}
				}
			}
		}
		this.initialized = true;
		if (this.loader != null) {
			this.loader.signal();
		}
		return (this.cache.count());
	}

	public boolean isReadOnly2() {
		return this.dirty2;
	}

	@Override
	public String qualifyField(String name) {
		return this.qualifyFieldName(name, null);
	}

	public XoneDataObject findObjectCached(String attributeName,
			Object value, boolean inMemory) {
		return findObjectOrLoad(attributeName, value, inMemory, true);
	}

	/**
	 * Carga los atributos para las propiedades redefinidas.
	 *
	 * @param xn the node list con el nodo actual
	 * @param groupId the group id actual
	 * @param frameId the id del frame actual
	 * @param recursivelevel the recursivelevel
	 * @return the int
	 */
	public final int assignRedefinedGroups(XmlNode xn, String groupId, String frameId, int recursivelevel) {
		// Walks the definition tree recursively, stamping each non-redefined prop and button with
		// the enclosing group id ("1" when none) and frame name before adding it to the cache.
		// Groups pass their id down, frames are stamped themselves and pass their name down, and
		// other nodes pass both through unchanged. Every recursion level also marks the cache
		// initialized and signals the loader.
		List node_proplist;
		XmlNode cur;
		String nodeType, newGroupId, currentFrameId;

		node_proplist = xn.getAllNodes();
		for (int i = 0; i < node_proplist.size(); i++) {
			cur = (XmlNode)node_proplist.get(i);
			nodeType = cur.getName();
			if (nodeType.equals("prop") || nodeType.equals("button")) {
				if (StringUtils.isEmpty(cur.getAttribute("redef"))) {
					synchronized (this.cache) {
						cur.setAttribute("group", (!TextUtils.isEmpty(groupId)) ? groupId : "1");
						if (!TextUtils.isEmpty(frameId)) {
							cur.setAttribute("frame", frameId);
						}
						this.cache.appendNode(cur);
					}
					// Datos de la propiedad de colores
					if (StringUtils.isEmpty(this.colorViewFieldName)
					        && (StringUtils.toBoolean(cur.getAttribute("colorview"), false))) {
						this.colorViewFieldName = cur.getAttribute("name");
					}
					if (StringUtils.isEmpty(this.bookmarkValue)
					        && StringUtils.toBoolean(cur.getAttribute("datefrom"), false)) {
						this.bookmarkValue = cur.getAttribute("name");
					}
					if (StringUtils.isEmpty(this.cachedKey)
					        && StringUtils.toBoolean(cur.getAttribute("dateto"), false)) {
						this.cachedKey = cur.getAttribute("name");
					}
				}
				continue;
			}
			if (nodeType.equals("group")) {
				newGroupId = cur.getAttribute("id");
				this.assignRedefinedGroups(cur, newGroupId, "", recursivelevel + 1);
			}
			else if (nodeType.equals("frame")) {
				cur.setAttribute("group", (!TextUtils.isEmpty(groupId)) ? groupId : "1");
				if (!TextUtils.isEmpty(frameId)) {
					cur.setAttribute("frame", frameId);
				}
				currentFrameId = cur.getAttribute("name");
				this.assignRedefinedGroups(cur, groupId, currentFrameId, recursivelevel + 1);
			}
			else {
				this.assignRedefinedGroups(cur, groupId, frameId, recursivelevel + 1);
			}
		}
		this.initialized = true;
		if (this.loader != null) {
			this.loader.signal();
		}
		return (this.cache.count());
	}

	/**
	 * Gets the indice secundario.
	 *
	 * @return the indice secundario
	 */
    public Hashtable getSecondaryIndex() {
        // Waits for the property cache in the same way as awaitNodes before returning the
        // secondary index.
        try {
            if (this.loader != null) {
                this.loader.await();
            } else {
                do {
                    if (this.initialized)
                        break;
                    synchronized (this) {
                        wait(5);
                    }
                } while (true);
            }
        } catch (InterruptedException e) {
            // Aqui no nos preocupamos por la excepcion
        }
        return (this.secondaryIndex);
    }

	/**
	 * One argument appends the object. With two, the first is the position and the second the
	 * object; a position of -1, or one that does not convert, appends.
	 */
	@ScriptAllowed
	public boolean addItem(Object... args) {
		XoneDataObject obj;
		int pos;

		Utils.checkArgRange("AddItem", args, 1, 2);
		if (args.length == 1) {
			return AddItem((XoneDataObject)args[0]);
		}
		pos = ValueConverter.toIntOr(args[0], -1);
		obj = (XoneDataObject)args[1];
		if (pos == -1) {
			return AddItem(obj);
		}
		return insertObject(obj, pos);
	}

	/**
	 * Vuelve a indexar el objeto por su identificador si pertenece a la coleccion.
	 *
	 * @param itm the itm
	 */
	public void indexObject(XoneDataObject itm) {
		// Re-indexes an object under its current id when it is in items. An id that develops to
		// NULL is not indexed, and the entry under any previous id is kept.
		String newid;
		if (this.items.contains(itm)) {
			newid = itm.getIdValue(true);
			if (!newid.equals("NULL")) {
				this.objectsById.put(newid, itm);
			}
		}
	}

	/**
	 * Gets the field type size.
	 *
	 * @param currentFieldType the current field type
	 * @return the field type size
	 */
	public int getFieldTypeSize(String currentFieldType) {
		// Maps a field type code to the selector passed to the recordset read. Z, N and NC give 0,
		// T, TN, PH, IMG and DR give 1, D, DT and TT give 3, and any other code starting with N
		// gives 2; for example N2 gives 2. Empty or unknown codes give 1.
		int sizeType;
		sizeType = 1;
		if (TextUtils.isEmpty(currentFieldType)) {
			return sizeType;
		}
		switch (currentFieldType) {
			case "Z" :
			case "N" :
			case "NC" :
				sizeType = 0;
				break;
			case "T" :
			case "TN" :
			case "PH" :
			case "IMG" :
			case "DR" :
				sizeType = 1;
				break;
			case "D" :
			case "DT" :
			case "TT" :
				sizeType = 3;
				break;
			default :
				if (currentFieldType.charAt(0) == 'N') {
					sizeType = 2;
				}

		}
		return sizeType;
	}

	/**
	 * Registers a JavaScript callback under the lowercased event name taken from the second
	 * argument. With three arguments the third is the function and the second also becomes the
	 * spec's object; with two, the second serves as both event name and function. Lists are
	 * copy-on-write, so callers can iterate while callbacks are added.
	 */
	@Override
	public void bind(boolean callOnce, Object... args) {
        ScriptSpec scriptSpecDef;
		List handles;
		String cEvento;
        final String METHOD_CALLED = "Bind";

		Utils.checkArgsPresent("Bind", args);
		Utils.checkArgRange("Bind", args, 2, 3);
		cEvento = StringUtils.asString(args[1], null);
		if (TextUtils.isEmpty(cEvento)) {
			throw new IllegalArgumentException(METHOD_CALLED + "(): Empty event name");
                }
		cEvento = cEvento.toLowerCase(Locale.US);
		if (this.eventCallbacks == null) {
			this.eventCallbacks = new ConcurrentHashMap();
		}
		handles = (List)this.eventCallbacks.get(cEvento);
		if (handles == null) {
			handles = new CopyOnWriteArrayList();
			this.eventCallbacks.put(cEvento, handles);
			}

		Object function = args.length > 2 ? args[2] : args[1];
		Object obj = args.length > 2 ? args[1] : null;
		scriptSpecDef = new ScriptSpec(ScriptLanguage.Javascript, function, obj, cEvento, null, callOnce);
		if (callOnce) {
			this.removeDeleted(handles);
		}
		handles.add(scriptSpecDef);
	}

	/**
	 * Same as bind but stores the callback as a Java ScriptSpec.
	 */
	@Override
	public void bindJava(boolean callOnce, Object... args) {
        ScriptSpec scriptSpecDef;
		List handles;
		String cEvento;
        final String METHOD_CALLED = "BindJava";

		Utils.checkArgsPresent("BindJava", args);
		Utils.checkArgRange("BindJava", args, 2, 3);
		cEvento = StringUtils.asString(args[1], null);
		if (TextUtils.isEmpty(cEvento)) {
			throw new IllegalArgumentException(METHOD_CALLED + "(): Empty event name");
                }
		cEvento = cEvento.toLowerCase(Locale.US);
		if (this.eventCallbacks == null) {
			this.eventCallbacks = new ConcurrentHashMap();
		}
		handles = (List)this.eventCallbacks.get(cEvento);
		if (handles == null) {
			handles = new CopyOnWriteArrayList();
			this.eventCallbacks.put(cEvento, handles);
		}

		Object function = args.length > 2 ? args[2] : args[1];
		Object obj = args.length > 2 ? args[1] : null;
		scriptSpecDef = new ScriptSpec(ScriptLanguage.Java, function, obj, cEvento, null, callOnce);
		if (callOnce) {
			this.removeDeleted(handles);
		}
		handles.add(scriptSpecDef);
	}

	/**
	 * Registers a VBScript function by name. The event name is stored exactly as given, without
	 * lowercasing.
	 */
	@Override
	public void bindVbscript(boolean callOnce, String cCollName, String cEvento, String functName) {
        ScriptSpec scriptSpecDef;
		List handles;
        final String METHOD_CALLED = "Bind";

		if (TextUtils.isEmpty(cEvento)) {
			throw new IllegalArgumentException(METHOD_CALLED + "(): Empty event name");
                }
		if (this.eventCallbacks == null) {
			this.eventCallbacks = new ConcurrentHashMap();
		}
		handles = (List)this.eventCallbacks.get(cEvento);
		if (handles == null) {
			handles = new CopyOnWriteArrayList();
			this.eventCallbacks.put(cEvento, handles);
			}
		scriptSpecDef = new ScriptSpec(ScriptLanguage.Vbscript, functName, cEvento, null, callOnce);
		if (callOnce) {
			this.removeDeleted(handles);
		}
		handles.add(scriptSpecDef);
	}

	@ScriptAllowed
	public boolean browseDeleteAll() {
		return deleteAllBrowsed();
	}

	@ScriptAllowed
	public boolean browseDeleteWithNoRules() {
		return refreshNotDeleted();
	}

	/**
	 * Deletes the rows the browse would visit with one DELETE on the update table, so no object
	 * is loaded and no delete rule runs. The items held in memory are dropped afterwards.
	 *
	 * @return true, if successful
	 */
	private boolean refreshNotDeleted() {
		// The where clause includes the link filter and filter, so only the collection's rows are
		// deleted.
		String sql = "DELETE FROM " + getFixedUpdateObjectName() + getWhereClause(true);
		getConnection().ExecuteSqlString(expandSqlPlaceholders(sql, false, false));
		return clearItems();
	}

	@ScriptAllowed
	public long browseLength() {
		return getRecordCount();
	}

	/**
	 * Inserta un objeto en la posicion especificada.
	 *
	 * @param obj the obj
	 * @param pos the pos
	 * @return true, if successful
	 */
	public boolean insertObject(XoneDataObject obj, int pos) {
		// Adds an object at a position, or appends for a negative position, skipping an object
		// already present. The object is indexed under its id unless the id is empty or NULL,
		// replacing any other object held under that id. The search snapshot is dropped, and with
		// a threshold the oldest object is evicted first. It returns true on every path.
		String newid, oldId;
		if (this.allItems != null) {
			this.allItems.removeAllElements();
			this.allItems = null;
		}
		// Indexar por el campo clave
		newid = obj.GetObjectIdString();
		if ("NULL".equals(newid)) {
			newid = null;
		}
		if (!StringUtils.isEmpty(newid)) {
			if (this.objectsById.containsKey(newid)) {
				XoneDataObject oldObj = (XoneDataObject)this.objectsById.get(newid);
				if (oldObj == null || !oldObj.equals(obj)) {
					this.objectsById.put(newid, obj);
				}
			}
			else {
				this.objectsById.put(newid, obj);
			}
		}
		// Con tamaño limitado se descarta el objeto mas antiguo de la cola
		if (this.browseMode > 0) {
			if (this.pendingObjects.contains(obj)) {
				this.pendingObjects.removeElement(obj);
			}
			if (this.items.size() >= this.browseMode) {
				XoneDataObject oldest;
				oldest = (XoneDataObject)this.pendingObjects.elementAt(0);
				oldId = oldest.GetObjectIdString();
				if (!StringUtils.isEmpty(oldId)) {
					this.objectsById.remove(oldId);
				}
				this.items.removeElement(oldest);
				this.pendingObjects.removeElement(oldest);
			}
		}
		// A position at or beyond the end appends. A positive position does not check for an
		// existing copy, unlike append.
		if (pos >= 0) {
			if (this.items.size() > pos) {
				this.items.insertElementAt(obj, pos);
			}
			else {
				this.items.addElement(obj);
			}
		}
		else {
			if (!this.items.contains(obj)) {
				this.items.addElement(obj);
			}
		}
		if (this.browseMode > 0) {
			this.pendingObjects.addElement(obj);
		}
		if (this.browsing) {
			this.recordCount = this.items.size();
		}
		return true;
	}

	/**
	 * Busca un objeto en memoria y, si no esta, en la base de datos.
	 *
	 * @param name  the name
	 * @param pivot  the pivot
	 * @param caching  the cach
	 * @param retrievePhysicalRows  whether to query the database
	 *
	 * @return the object, or null
	 */
	public XoneDataObject findObjectOrLoad(String name, Object pivot, boolean caching, boolean retrievePhysicalRows) {
		// Step 1 compares each item's value for the field with the pivot through
		// CalendarUtils.valuesEqual. MAP_$KEY, browsing mode or retrievePhysicalRows false stop
		// there with null; otherwise step 2 queries the database with the key condition, which is
		// also set as the lookup macro.
		XoneDataObject currentItem;
		Enumeration objects;
		String sqlStr, safeSqlStr;
		// PASO 1: Buscar en memoria
		objects = this.items.elements();
		while (objects.hasMoreElements()) {
			currentItem = (XoneDataObject)objects.nextElement();
			if (CalendarUtils.valuesEqual(currentItem.get(name), pivot)) {
				return currentItem;
			}
		}
		// Si ya estamos recorriendo no vamos mas alla de lo que ya tenemos en
		// memoria
		if (name.equals("MAP_$KEY") || this.browsing) {
			return null;
		}
		// Opcion de no recuperar fisicas
		if (!retrievePhysicalRows) {
			return null;
		}
		// PASO 2: No encontró en memoria se busca en la tabla
		sqlStr = buildKeyCondition(name, pivot);
		safeSqlStr = buildFilterSql(sqlStr);
		currentItem = lookupObjectBySql(safeSqlStr, sqlStr, isSqlPrefiltered());
		if (null != currentItem) {
			// A freshly fetched object has its loaded state reset before it is returned.
			currentItem.resetLoaded();
			return (currentItem);
		}
		return null;
	}

	/**
	 * Waits for the property cache in the same way as awaitNodes before returning the primary
	 * index.
	 */
	public Hashtable getPrimaryIndex() {
		try {
			if (this.loader != null) {
				this.loader.await();
			} else {
				do {
					if (this.initialized)
						break;
					synchronized (this) {
						wait(5);
					}
				} while (true);
			}
		} catch (InterruptedException e) {
		}
		return (this.primaryIndex);
	}

	@ScriptAllowed
	public boolean clear() {
		return Clear();
	}

	/** Limpiar los hashtables asociados. */
	@ScriptAllowed
	public void clearCaches() {
		ClearCaches();
	}

	@ScriptAllowed
	public Object collPropertyValue(Object... args) {
		return collPropertyValueVbs(args);
	}

	@ScriptAllowed
	public int count() {
		return getCount();
	}

	/** Create clone. */
	@ScriptAllowed
	public XoneDataCollection createClone() {
		return CreateClone();
	}

	/**
	 * With no arguments it returns a new registered object. A JavaScript object as the first
	 * argument copies its properties onto the new object, turning JS strings into Java strings and
	 * JS Dates into java.util.Date values from their numeric time. A true second argument also
	 * appends the object.
	 */
	@ScriptAllowed
	public XoneDataObject createObject(Object... args) {
		NativeObject objectProperties;
		XoneDataObject obj;
		boolean autoAdd;
		Object objectIds, objVal;
		String strKey;

		Utils.checkArgRange("CreateObject", args, 0, 2);
		if ((args == null) || (args.length == 0)) {
			return CreateObject();
		}
		objectIds = args[0];
		autoAdd = Utils.getArgBoolean(args, 1, false);
		obj = CreateObject();
		if (objectIds instanceof NativeObject) {
			objectProperties = (NativeObject)objectIds;
			for (Object oKey : objectProperties.keySet()) {
				objVal = objectProperties.get(oKey);
				strKey = oKey.toString();
                if (objVal instanceof org.mozilla.javascript.ConsString) {
					objVal = objVal.toString();
				}
                else if (objVal instanceof Scriptable && "Date".equals(((Scriptable) objVal).getClassName())) {
					objVal = new Date((long) Context.toNumber(objVal));
				}
				obj.put(strKey, objVal);
			}
		}
		if (autoAdd) {
			AddItem(obj);
		}
		return (obj);
	}

	@ScriptAllowed
	public void createPersistData(String... properties) {
		// Builds a search index named after the collection over the given properties, passing mode
		// 0 to rebuildSearchIndex where createSearchIndex passes 1.
		createPersistData(getName(), properties);
	}

	/**
	 * Genera el indice para el string suministrado.
	 *
	 * @param field the field
	 */
	@ScriptAllowed
	public void createSearchIndex(String field) {
		// Indexes a single field under an index named after the collection.
		String name;
		name = getName();
		createSearchIndex(name, new String[] {field});
	}

	/**
	 * Returns the combined link filter and filter, with macros developed, optionally as a WHERE
	 * clause.
	 */
	public final String getWhereClause(boolean addWhere) {
		return buildWhereClause(addWhere, null);
	}

	/**
	 * Returns a recordset already advanced to the first row matching field = value within the
	 * collection's SQL. Placeholders are expanded only when ## remains, and the caller must close
	 * the recordset.
	 */
	public com.pelvera.db.commons.DbResultSet openRecordset(String key, Object value) {
		String c_select;
		String condition;
		com.pelvera.db.commons.DbResultSet rs;
		c_select = buildKeyCondition(key, value);
		condition = buildFilterSql(c_select);
		if (condition.contains("##")) {
			condition = this.expandSqlPlaceholders(condition, false, isSqlPrefiltered());
		}
		rs = getConnection().CreateRecordset(condition);
		rs.next();
		return rs;
	}

	/**
	 * The updateidfieldname attribute, falling back to the key field when it is empty.
	 */
	public String getUpdateIdFieldName() {
		String cResult;
		cResult = CollPropertyValue("updateidfieldname");
		return StringUtils.isEmpty(cResult) ? this.idFieldName : cResult;
	}

	/**
	 * Ends any browse, deletes every held object in the database, then clears items.
	 */
	@ScriptAllowed
	public boolean deleteAll() {
		return clearAll();
	}

	/**
	 * An object argument deletes by its index, a number deletes by position and text deletes by
	 * id; null or any other type throws IllegalArgumentException.
	 */
	@ScriptAllowed
    public boolean deleteItem(Object... args) {
		Object x;
		final String METHOD_CALLED = "DeleteItem";

		Utils.checkArgCount("DeleteItem", args, 1);
		x = args[0];
        if (x == null) {
            throw new IllegalArgumentException(METHOD_CALLED + "(): Empty argument");
        } else if (x instanceof XoneDataObject) {
            return DeleteItem(((XoneDataObject)x).getObjectIndex());
        } else if (x instanceof Number) {
            return DeleteItem(((Number)x).intValue());
        } else if (!(x instanceof CharSequence)) {
            throw new IllegalArgumentException(METHOD_CALLED + "(): Invalid argument of type "
                    + x.getClass().getSimpleName());
        }
        return DeleteItem(x.toString());
	}

	/**
	 * Ejecuta la busqueda sobre esta coleccion.
	 *
	 * @param fldname the search value
	 */
	@ScriptAllowed
	public void doSearch(String fldname) {
		// Searches the index named after the collection with the given pattern.
		doSearch(getName(), fldname);
	}

	/**
	 * Reorders items by the given order, or by the collection's sort when no argument is given.
	 * The first call keeps a copy of the unsorted list in allItems.
	 */
	@ScriptAllowed
	public void doSort(Object... args) {
		String cOrder;
		Utils.checkArgRange("DoSort", args, 0, 1);
		cOrder = StringUtils.getArgString(args, 0, this.sort);
		if (this.allItems == null) {
			this.allItems = new Vector(this.items);
		}
		this.items = SearchUtils.sortByOrder(this.items, cOrder);
	}

	/**
	 * Construye la clausula de filtro con los filtros de la coleccion.
	 *
	 * @param addWhere whether to prefix the clause with WHERE
	 * @param query the parsed query, or null
	 * @return the filter clause
	 */
	public final String buildWhereClause(boolean addWhere, SqlQuery query) {
		// Combines the link filter and the filter as (link) AND (filter), optionally wrapped as
		// WHERE. For example, A=1 and B=2 give WHERE ((A=1) AND (B=2)). Date macros, SQL macros
		// and forced macro evaluation follow, then the owner's preparation, or
		// expandSqlPlaceholders without an owner. An empty result returns "" untouched.
		String cWhere;
		if (!StringUtils.isEmpty(this.linkFilter)) {
			cWhere = "(" + qualifyFilter(this.linkFilter) + ")";
		}
		else {
			cWhere = "";
		}
		if (!StringUtils.isEmpty(this.filter)) {
			if (!StringUtils.isEmpty(cWhere)) {
				cWhere = cWhere + " AND ";
			}
			cWhere = cWhere + "(" + qualifyWhereClause(this.filter, query) + ")";
		}
		if (!StringUtils.isEmpty(cWhere) && addWhere) {
			cWhere = " WHERE (" + cWhere + ") ";
		}
		if (!StringUtils.isEmpty(cWhere)) {
			String cExpanded = EvaluateAllMacros(replaceSqlMacros(replaceDateMacros(cWhere)), true);
			XoneDataObject owner = this.ownerObject;
			String cResult;
			if (owner != null) {
				cResult = owner.PrepareSqlString(cExpanded);
			}
			else {
				cResult = expandSqlPlaceholders(cExpanded, false, false);
			}
			// Tokens still left are evaluated by the owner's own collection, whose macros may
			// supply them.
			if (cResult.contains("##")) {
				XoneDataObject owner1 = this.ownerObject;
				if (owner1 != null) {
					cResult = owner1.getOwnerCollection().EvaluateAllMacros(cResult, true);
				}
			}
			return cResult;
		}
		return cWhere;
	}

	/**
	 * Obtiene el numero de filas de la coleccion mediante una consulta COUNT.
	 *
	 * @return the row count, or -1 if the query cannot be parsed
	 */
	public final long queryRowCount() {
		// Counts the collection's rows with a COUNT query. It returns the item count when browsing
		// in memory with an empty access string, and -1 when the statement cannot be parsed. The
		// total sums N over all result rows and is capped at maxRows, so union parts counting 4
		// and 6 give 10, or 8 when maxrows is 8.
		com.pelvera.db.commons.DbResultSet rs = null;
		try {
			String accessString = getAccessString();
			if (StringUtils.isEmpty(accessString) && this.browsing) {
				return getCount();
			}
			String sql;
			boolean bPrepare;
			if (this.initialized2) {
				// A table access string is counted without any where clause.
				sql = "SELECT COUNT(" + this.idFieldName + ") AS N FROM " + accessString + " rrss ";
				bPrepare = false;
			}
			else if (!this.hasSqlFilter || accessString.toLowerCase().contains("group by")) {
				// The filter becomes a HAVING clause here because the inner query may already
				// group rows.
				String sqlInner = accessString + " " + StringUtils.replace(getWhereClause(true), " WHERE ", " HAVING ");
				sql = "SELECT COUNT(" + this.idFieldName + ") AS N FROM (" + sqlInner + ") rrss";
				bPrepare = true;
			}
			else {
				if (this.sqlParser == null && !parseSelectQuery()) {
					return -1L;
				}
				// Se sustituyen los campos de la consulta analizada por COUNT
				SqlQuery query = new SqlQuery(this.sqlParser);
				query.copyFrom(this.sqlParser);
				if (!query.hasUnion()) {
					String countField = "COUNT(" + qualifyField(this.idFieldName) + ")";
					query.getSelectColumns().removeAllElements();
					query.addColumn(countField, "N");
				}
				else {
					for (int i = 0; i < query.getSubQueries().size(); i++) {
						SqlQuery part = (SqlQuery)query.getSubQueries().elementAt(i);
						String countField = "COUNT(" + qualifyFieldName(this.idFieldName, part) + ")";
						part.getSelectColumns().removeAllElements();
						part.addColumn(countField, "N");
					}
				}
				sql = embedFilters(query, null);
				bPrepare = false;
			}
			// Tabs and line breaks are flattened to spaces before the statement runs.
			String finalSql = EvaluateAllMacros(getConnection().PrepareSqlString(sql, false, bPrepare), true).replace('\t', ' ')
					.replace('\r', ' ').replace('\n', ' ');
			if (this.logSql) {
				String logLine = "\r\n" + finalSql + "\r\n";
				this.ownerApp.logToConsole(logLine);
			}
			if (this.logSql || getOwnerApp().isDebugMode()) {
				Utils.logLine("XOneDatabase.log", "GetRowCount: " + finalSql);
				ScriptLogger.logDatabase(finalSql);
			}
			rs = getConnection().CreateRecordset(finalSql);
			if (rs == null) {
				String cMsg = messages.readText("SYS_MSG_COLL_GETROWCOUNTFAIL", "{0} failed. Row count query failed.")
						.replace("{0}", "CXoneDataCollection::GetRowCount");
				throw new CodedException(-2000, cMsg);
			}
			long total = 0L;
			while (rs.next()) {
				total += DbReader.readLong(rs, "N");
				long max = this.maxRows;
				if (max > 0L && total > max) {
					total = max;
					break;
				}
			}
			rs.close();
			return total;
		}
		catch (CodedException rtx) {
			if (rs != null) {
				try {
					rs.close();
				} catch (DbException e) {
				}
			}
			throw rtx;
		}
		catch (Exception e) {
			if (rs != null) {
				try {
					rs.close();
				} catch (DbException e1) {
				}
			}
			String message = e.getMessage();
			String cMsg = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::GetRowCount");
			cMsg = (!TextUtils.isEmpty(message)) ? cMsg.concat(message) : cMsg;
			throw new CodedException(-87878, e, cMsg);
		}
	}

	/**
	 * Overrides a cached attribute value for a node in the application cache; the XML itself is
	 * left unchanged. Later field, group and node lookups return the stored value, and nothing
	 * happens when no cache map exists.
	 */
	public void setNodeAttribute(String section, String key, String attribute, String value) {
		if (this.definitionNode != null) {
			Map map = this.ownerApp.getCollPropValueCache(this.collectionName, section, key);
			if (map != null) {
				map.put(attribute, value);
				return;
			}
		}
	}

	public String getCustomValue() {
		return this.customValue;
	}

	@ScriptAllowed
	public boolean endBrowse() {
		return EndBrowse();
	}

	@ScriptAllowed
	public Object executeSqlString(Object... args) {
		return executeSqlStringVbs(args);
	}

	/**
	 * Elimina todos los registros de la collection.
	 *
	 * @return true, if successful
	 */
	public boolean deleteAllBrowsed() {
		// Opens a browse and deletes the object for each row's id through DeleteItem, which looks
		// the object up and runs its delete. It stops with false at the first failed delete. In
		// browsing mode it returns true without doing anything, and on errors it closes the
		// recordset and sets browseDeleteDone before rethrowing.
		String cUidToDelete;
		try {
			if (this.browsing) {
				return (true);
			}
			if (!StartBrowse()) {
				return (false);
			}
			resetCurrentObject();
			if (!this.recordset.isEmpty()) {
				do {
					cUidToDelete = this.recordset.getColumnString(getIdFieldName());
					if (!DeleteItem(cUidToDelete)) {
						EndBrowse();
						this.browseDeleteDone = false;
						return false;
					}
				} while (this.recordset.next());
			}
			EndBrowse();
			this.browseDeleteDone = true;
			return (true);
		}
		catch (CodedException rtx) {
			this.browseDeleteDone = true;
			if (this.recordset != null) {
				try {
					this.recordset.close();
				} catch (DbException e) {
				}
				this.recordset = null;
			}
			throw (rtx);
		}
		catch (Exception e) {
			String cMsg;
			String message;
			this.browseDeleteDone = true;
			if (this.recordset != null) {
				try {
					this.recordset.close();
				}
				catch (DbException e1) {
				}
				this.recordset = null;
			}
			message = e.getMessage();
			cMsg = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::BrowseDeleteAll");
			cMsg = (!TextUtils.isEmpty(message)) ? cMsg.concat(message) : cMsg;
			throw (new CodedException(-10678, e, cMsg));
		}
	}

	/**
	 * Asks the view layout to collect its edits, then reports whether any dirty objects remain. A
	 * collection that cannot write, and any failure, report false.
	 */
	public boolean hasPendingChanges() {
		boolean cResult;
		cResult = false;
		try {
			if (!canWrite()) {
				return cResult;
			}
			this.viewLayout.collectChanges();
			if (this.dirtyObjects.size() > 0) {
				cResult = true;
			}
		} catch (Exception e) {
		}
		return cResult;
	}

    /**
     * Opens a browse over the collection. With browsing and no reload needed it walks the
     * items already held; otherwise it runs the access query and positions on the first row. It
     * returns false only when the query yields no first row; errors end the browse and surface as
     * CodedException.
     */
    public boolean startBrowse(boolean withCount) {
        // Browsing mode with a completed full load reuses the items in memory without a query.
        if (browsing) {
            if (!needsReload()) {
                // Browse the items already held in memory
                XoneDataObject ownerObject = this.ownerObject;
                if (ownerObject != null) {
                    ownerObject.acceptsItem(this);
                }
                recordCount = items.size();
                browseIndex = 0L;
                return browseLoaded();
            }
        } else {
            // Any previous database browse is ended before a new recordset opens.
            EndBrowse();
        }
        try {
            recordsetPosition = 0L;
            resetCurrentObject();
            String accessString = getAccessString();
            if (StringUtils.isEmpty(accessString) && !getConnection().acceptsEmptyQueries()) {
                return true;
            }
            String wrapped = "";
            boolean prefiltered;
            if (isEditable) {
                if (this.initialized2) {
                    wrapped = "SELECT * FROM " + accessString + " rrss";
                } else if (!hasSqlFilter) {
                    wrapped = "SELECT * FROM (" + accessString + ") rrss";
                }
                prefiltered = hasSqlFilter && !this.initialized2 ? isSqlPrefiltered() : false;
                accessString = !hasSqlFilter ? wrapped + getWhereClause(true) : embedFilters(null);
            } else {
                prefiltered = false;
            }
            String sortClause = qualifySortClause(sort);
            if (!StringUtils.isEmpty(sortClause)) {
                String orderBy = " ORDER BY " + sortClause;
                accessString = accessString + orderBy;
            }
            String expanded = expandSqlPlaceholders(accessString, false, prefiltered);
            // The owner prepares the statement only when tokens remain after the placeholder
            // expansion.
            String sql = EvaluateAllMacros(this.ownerObject != null && expanded.contains("##") ? this.ownerObject.PrepareSqlString(expanded) : expanded, true);
            if (logSql) {
                String logLine = "\r\n" + sql + "\r\n";
                ownerApp.logToConsole(logLine);
            }
            if (logSql || getOwnerApp().isDebugMode()) {
                Utils.logLine("XOneDatabase.log", "StartBrowse: " + sql);
                ScriptLogger.logDatabase(sql);
            }
            DbResultSet resultSet = getConnection().CreateRecordset(sql);
            recordset = resultSet;
            if (resultSet == null) {
                String msg = messages.readText("SYS_MSG_COLL_COLLCONNOPENERR", "Error opening connection in collection '{0}'")
                        .replace("{0}", collectionName);
                throw new CodedException(-1900, msg);
            }
            // A forward-only result set cannot be counted separately, so recordCount stays -1.
            if (withCount && !resultSet.isForwardOnly()) {
                recordCount = queryRowCount();
            } else {
                recordCount = -1L;
            }
            if (!MoveFirst()) {
                recordset.close();
                recordset = null;
                return false;
            }
            // The application tracks the collection as browsing until EndBrowse or the end of the
            // rows removes it.
            ownerApp.trackCollection(this);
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

    /**
     * The items held in memory can be browsed once a full load has filled them.
     */
    private boolean needsReload() {
        return !full;
    }

    /**
     * Makes the item at browseIndex the current object of a memory browse; false when there is
     * none.
     */
    private boolean browseLoaded() {
        currentObject = browseIndex < items.size() ? (XoneDataObject) items.get((int) browseIndex) : null;
        return currentObject != null;
    }

    public boolean isDeferredLoad() {
        return deferredLoad;
    }

    @ScriptAllowed
    @Keep
    public NativeArray findAllObjects(Object... args) {
        Utils.checkArgCount("FindAllObjects", args, 1);
        // A null condition becomes "", which returns an empty JavaScript array.
        return JsConversions.listToScriptable(findObjects(StringUtils.toStringOrDefault(args[0], "")));
    }

    @ScriptAllowed
    public XoneDataObject findObject(Object... args) {
        Utils.checkArgCount("FindObject", args, 1);
        return findObject(StringUtils.toStringOrDefault(args[0], ""));
    }

    public boolean resetAndRefresh() {
        // Runs a fresh LoadAll after clearing the loaded flag.
        loaded = false;
        return LoadAll();
    }

    public boolean hasExcludedName(String name) {
        if (excludedNames.size() == 0) {
            return false;
        }
        return excludedNames.contains(name);
    }

    /**
     * Reports whether field qualification and filter embedding apply.
     */
    public boolean usesQueryBuilder() {
        return hasSqlFilter;
    }

    // "indexed": fields are stored under their "index" property as "##<index>".
    public boolean usesIndexedFields() {
        return indexed;
    }

    // "special" collections hold their objects in memory only.
    public boolean isInMemory() {
        return special;
    }

    // "volatile" collections reload loaded objects from every row read.
    public boolean isVolatile() {
        return cached;
    }

    public boolean hasKeyFields() {
        return !StringUtils.isEmpty(idFieldName);
    }

    // The id query with the given (already quoted) id in place of ##ID##.
    public String buildAccessString(String objectId) {
        // For example, for the table ORDERS and the id 42, this gives SELECT * FROM (ORDERS) rrss
        // WHERE rrss.ID=42.
        return StringUtils.replace(buildIdQuery(idFieldName), "##ID##", objectId);
    }

    // Fills the property cache once, as PropertyName does, before field definitions are used.
    public void prepare() {
        synchronized (loadLock) {
            if (cache.count() == 0 && !initialized) {
                loadProperties();
            }
        }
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
    public NativeObject getAllMacros() {
        return JsConversions.mapToScriptable(getMacrosMap());
    }

    @ScriptAllowed
    public NativeObject getAllVariables() {
        return JsConversions.mapToScriptable(getVariablesMap());
    }

    @Override
    public Collection getAttrsEvents(String nodeType, String name) {
        XmlNode node = GetNode(nodeType, "name", name);
        if (node == null) {
            return null;
        }
        return attributeNames(node);
    }

    @ScriptAllowed
    public Object getCollPropertyValue(Object... args) {
        return collPropertyValueVbs(args);
    }

    @ScriptAllowed
    public XoneConnectionData getConnection() {
        // A connection is looked up by name only once; later calls reuse it.
        if (connection == null) {
            connection = ownerApp.getConnection(connectionName);
        }
        return connection;
    }

    @Override
    @ScriptAllowed
    public int getCount() {
        // Counts the objects held in memory, not the rows of an open recordset.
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
        // Names Item as the default member for script access.
        return "Item";
    }

    /**
     * Returns the statement startBrowse would run, with where clause, sort, placeholders, owner
     * preparation and macros applied. null when there is no access string.
     */
    @ScriptAllowed
    public String getDevelopedAccessString() {
        String accessString = getAccessString();
        if (StringUtils.isEmpty(accessString)) {
            return null;
        }
        if (isEditable) {
            String wrapped = this.initialized2 ? "SELECT * FROM " + accessString + " rrss"
                    : !hasSqlFilter ? "SELECT * FROM (" + accessString + ") rrss" : "";
            if (!hasSqlFilter) {
                accessString = wrapped + getWhereClause(true);
            } else {
                accessString = embedFilters(null);
            }
        }
        String sortClause = qualifySortClause(sort);
        if (!StringUtils.isEmpty(sortClause)) {
            String orderBy = " ORDER BY " + sortClause;
            accessString = accessString + orderBy;
        }
        return developSql(expandSqlPlaceholders(accessString, false, isSqlPrefiltered()));
    }

    /**
     * Applies the owner object's SQL preparation and the macro evaluation that startBrowse
     * applies before it runs a statement.
     */
    private String developSql(String expanded) {
        return EvaluateAllMacros(this.ownerObject != null && expanded.contains("##") ? this.ownerObject.PrepareSqlString(expanded) : expanded, true);
    }

    @Override
    @ScriptAllowed
    public String getDevelopedFilter() {
        // Returns the filter with date macros, SQL macros and forced macro evaluation applied and
        // then prepared by the owner, without field qualification; null when it is empty.
        if (StringUtils.isEmpty(filter)) {
            return null;
        }
        String developed = EvaluateAllMacros(replaceSqlMacros(replaceDateMacros(filter)), true);
        XoneDataObject ownerObject = this.ownerObject;
        return ownerObject != null ? ownerObject.PrepareSqlString(developed) : developed;
    }

    @Override
    @ScriptAllowed
    public String getDevelopedLinkFilter() {
        // Develops the link filter in the same way as getDevelopedFilter; null when it is empty.
        if (StringUtils.isEmpty(linkFilter)) {
            return null;
        }
        String developed = EvaluateAllMacros(replaceSqlMacros(replaceDateMacros(linkFilter)), true);
        XoneDataObject ownerObject = this.ownerObject;
        return ownerObject != null ? ownerObject.PrepareSqlString(developed) : developed;
    }

    @Override
    public Set getEvaluatedAttributes() {
        return ownerApp.getInheritedSet(this);
    }

    @Override
    public List getEventCallback(String nodeName, String eventName) {
        // Callbacks for a node event are stored under the node and event names joined by
        // Utils.joinWithSeparator.
        return getEventCallback(Utils.joinWithSeparator(nodeName, eventName));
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

    /**
     * True only when at least one formula has been added.
     */
    public boolean hasFormulas() {
        return formulas != null && !formulas.isEmpty();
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
        // Counts the group nodes once, the parent's only when there are none locally, and keeps
        // the count.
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
        // Reads a macro value by position rather than by name.
        return (String) macros.valueAt(index);
    }

    @ScriptAllowed
    public int getMacroCount() {
        return macros.size();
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

    @ScriptAllowed
    public XoneDataObject getObject(Object... args) {
        // One argument looks up the database row for an object; two arguments search by field name
        // and value.
        Utils.checkArgRange("GetObject", args, 1, 2);
        if (args.length == 1) {
            return lookupObjectByObject((IXoneObject) args[0]);
        }
        return findObject(StringUtils.safeToString(args[0]), args[1]);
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
        // Returns the attribute names of the collection's own definition node; null without a
        // node.
        XmlNode definitionNode = this.definitionNode;
        if (definitionNode == null) {
            return null;
        }
        return attributeNames(definitionNode);
    }

    /**
     * Names of the node's attributes, in document order.
     */
    private static Collection attributeNames(XmlNode node) {
        XmlAttributes attributes = node.getAttributes();
        List names = new ArrayList();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            names.add(attributes.getQName(i));
        }
        return names;
    }

    @ScriptAllowed
    public String getPropType(Object... args) {
        return getPropType2(args);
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

    /**
     * Counts the local property nodes, loading them once when the cache is empty, and adds the
     * parent's total, which also sets parentPropertyCount. For example, 3 inherited and 5 local
     * give 8, and PropertyName(5) then reads local entry 2.
     */
    @Override
    @ScriptAllowed
    public int getPropertyCount() {
        int propertyCount = this.propertyCount;
        if (propertyCount != -1) {
            return propertyCount;
        }
        int count = cache.count();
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
    public ScriptStack getScope() {
        return getOwnerApp().getScope();
    }

    @Override
    @ScriptAllowed
    public String getSort() {
        return sort;
    }

    @ScriptAllowed
    public Object getVariable(String name) {
        // An unknown name gives null.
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
        // ##XONE_EMPTY_STRING## resolves to "". Any other value holding ## is recorded with the
        // application under the collection name as propName:attrName before it is returned
        // unchanged.
        try {
            if (!StringUtils.isEmpty(value) && value.contains("##")) {
                if (value.equals("##XONE_EMPTY_STRING##")) {
                    return "";
                }
                String key = propName + ":" + attrName;
                ownerApp.addToNamedSet(collectionName, key);
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * With one argument it must be an object and is appended. With two, either order of object and
     * position is accepted, and a null position appends; other counts throw -91115 and non-object
     * arguments throw -91114.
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

    /**
     * Characters that may follow an identifier in qualifyWhereClause; commas and opening
     * parentheses are not included.
     */
    public final boolean isSqlDelimiter(char c) {
        return c == '=' || c == ')' || c == '>' || c == '<' || c == ' ';
    }

    /**
     * The property name must be a string; any other type throws -91118.
     */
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
        return hasDataSource();
    }

    @ScriptAllowed
    public boolean isFull() {
        return getFull();
    }

    @ScriptAllowed
    public boolean isLocked() {
        return isLocked2();
    }

    public boolean hasIncludedName(String name) {
        if (includedNames.size() == 0) {
            return false;
        }
        return includedNames.contains(name);
    }

    /**
     * No arguments give a new registered object; one argument is read as the register flag for
     * newObject.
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
        return newObject(ValueConverter.toBoolean(args[0]));
    }

    public boolean isCheckNumeric() {
        return checkNumeric;
    }

    /**
     * Empties items, the id index, the search snapshot and the eviction queue, and clears full.
     * The clearing flag keeps re-entrant calls out, and a locked collection is left as it is.
     * Errors are only logged with sql-debug, and it returns true on every path.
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
                    allItems = null;
                }
                pendingObjects.removeAllElements();
                clearing = false;
                full = false;
                if (browsing) {
                    recordCount = -1L;
                }
            } catch (Exception e) {
                if (logSql) {
                    ownerApp.logToConsole(e.getMessage());
                    System.out.println(e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * A field is mapped when both its mapcol and mapfld attributes are non-empty; lookup errors
     * count as not mapped.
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

    /**
     * Text deletes by id. Integer, Long, Float or Double values are truncated to a position, and
     * any other type throws -91120.
     */
    public final boolean deleteItemVbs(Object[] args) {
        checkParamsNotNull("DeleteItem", args);
        checkParamCount("DeleteItem", args, 1);
        Object id = args[0];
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

    /**
     * Expands the collection placeholders in the statement and returns whatever the connection's
     * ExecuteSqlString returns.
     */
    public Object executeSqlStringVbs(Object[] args) {
        checkParamsNotNull("ExecuteSqlString", args);
        checkParamCount("ExecuteSqlString", args, 1);
        String sql = expandSqlPlaceholders(StringUtils.safeToString(args[0]), false, false);
        return getConnection().ExecuteSqlString(sql);
    }

    /**
     * After a load, finds the owner's Z-type props whose contents collection is one of the
     * same-named collections, and notifies the owner about those props on a background task. This
     * happens only when the owner has a parent.
     */
    public final void notifyOwnerContents() {
        XoneDataObject ownerObject = getOwnerObject();
        if (ownerObject != null && ownerObject.getParent() != null) {
            List list = getSameNameCollections();
            if (!list.isEmpty()) {
                XmlNodeList nodes = ownerObject.getOwnerCollection().GetNodeList("prop", "type", "Z");
                int count = nodes.count();
                Set<String> modifiedProps = new HashSet<>();
                for (int i = 0; i < count; i++) {
                    XmlNode node = nodes.get(i);
                    XoneDataCollection collection = ownerObject.Contents(node.getAttribute("contents"));
                    if (collection != null && list.contains(collection)) {
                        modifiedProps.add(node.getAttribute("name"));
                    }
                }
                if (!modifiedProps.isEmpty()) {
                    TaskExecutors.submitRunnable(() -> ownerObject.notifyChanged(modifiedProps));
                }
            }
        }
    }

    @ScriptAllowed
    public boolean loadAll() {
        return LoadAll();
    }

    @ScriptAllowed
    @SneakyThrows
    public XoneDataCollection loadFromJson(Object... args) {
        Utils.checkArgsPresent("loadFromJson", args);
        Utils.checkArgRange("loadFromJson", args, 1, 2);
        Object source = args[0];
        boolean strict = ScriptUtils.getBoolean((NativeObject) Utils.getArgOr(args, 1, null), "strictMode", false);
        if (source instanceof NativeArray) {
            return loadFromJsonInternal((NativeArray) source, strict);
        }
        JSONArray jsonData;
        if (source instanceof JSONArray) {
            jsonData = (JSONArray) source;
        } else {
            String json = StringUtils.safeToString(source);
            jsonData = new JSONArray(json);
        }
        clearItems();
        loadFromJson3(this, jsonData, strict);
        return this;
    }

    @ScriptAllowed
    public XoneDataCollection loadFromJsonInternal(NativeArray array, boolean strict) throws JSONException {
        JSONArray jsonArray = ScriptUtils.toJsonArrayUnchecked(array);
        clearItems();
        loadFromJson3(this, jsonArray, strict);
        return this;
    }

    @ScriptAllowed
    public void lock() {
        Lock();
    }

    /**
     * Rebuilds the property cache under propertiesLock. Mode 2 walks groups and frames, and other
     * modes collect the nodes flat. It returns the number of cached nodes.
     */
    public final int loadProperties() {
        int count;
        synchronized (propertiesLock) {
            cache.clear();
            if (propertyLoadMode != 2) {
                return loadRedefinedProperties();
            }
            count = assignRedefinedGroups(definitionNode, "", "", 0);
        }
        return count;
    }

    public final boolean containsSpecialChars(String value) {
        // Tests each of the twelve characters: space, slash, both braces, backslash, comma,
        // semicolon, carriage return, line feed, tab, colon and hash.
        for (int i = 0; i < 12; i++) {
            if (value.indexOf(" /{}\\,;\r\n\t:#".charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The criteria must be a string; any other type throws -91121.
     */
    public final Object findObjectVbs(Object[] args) {
        checkParamsNotNull("FindObject", args);
        checkParamCount("FindObject", args, 1);
        Object criteria = args[0];
        if (!(criteria instanceof String)) {
            String msg = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", "FindObject").replace("{1}", "1");
            throw new CodedException(-91121, msg);
        }
        return findObject(criteria.toString());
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
     * Replaces the items with clones of the source collection's objects, deep or shallow as asked,
     * each reassigned to this collection. A locked collection keeps its old items as well, because
     * Clear then does nothing. Failures are rethrown as -1011.
     */
    public boolean copyContents(boolean deep, XoneDataCollection collection) {
        try {
            Clear();
            for (int i = 0; i < collection.getCount(); i++) {
                XoneDataObject object = collection.get(i).cloneWithChildren(deep);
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
     * True when the parsed access string, or any of its union parts, already has a WHERE or
     * HAVING. It returns false when SQL parsing is off and throws -6631 when the statement cannot
     * be parsed.
     */
    public final boolean isSqlPrefiltered() {
        if (!isEditable) {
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
	/*#######################################################*/

	public final Object item(Object[] args)
	{
		// One argument selects by text id, runtime object or position; two arguments select by
		// field name and value. Other counts throw -91111.
		Object retObj = null;

		checkParamsNotNull("Item", args);

		switch(args.length)
		{
			case 1:
				if(args[0] instanceof String)
					retObj  = get(args[0].toString());
				else if(args[0] instanceof IRuntimeObject)
					retObj = getObjectFor((IRuntimeObject)args[0]);
				else
					retObj = get(ValueConverter.toInt(args[0]));
			break;
			case 2:
				retObj = get(args[0].toString(), args[1]);
				break;
			default:
				throw new CodedException(-91111,
						messages.readText("SYS_MSG_VBS_BADPARAMCOUNT",
						"VBS Runtime Error. Incorrect number of parameters for '{0}'")
						.replace("{0}", "Item"));
		}

		return retObj;
	}

	/**
	 * Binds a collection rebuilt from a Parcel, which has no application, message source or id
	 * index, to its application. Each item is initialized against this collection and indexed by
	 * id; id errors are printed and that item is left out of the index.
	 */
	public void attachApplication(XoneApplication application) {
		this.ownerApp = application;
		messages = ownerApp.getMessageHolder();

		for(final XoneDataObject obj : (Vector<XoneDataObject>) items) {
			obj.initialize(this);

			try {
				final String s = obj.GetObjectIdString();

				if(!TextUtils.isEmpty(s))
					objectsById.put(s, obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@ScriptAllowed
	public String name() {
		return getName();
	}

	/**
	 * Copies every macro into the destination through setMacro, which also drops the destination's
	 * parse when needed.
	 */
	public void copyMacros(XoneDataCollection destination) {
		final Enumeration e = macros.keys();

		while(e.hasMoreElements()) {
			final String key = (String)e.nextElement();
			destination.setMacro(key, (String) macros.get(key));
		}
	}

	/**
	 * Throws -10990 when the access string cannot be parsed; false when there is no parse.
	 */
	public final boolean isUnionQuery() {
		if (sqlParser == null && !parseSelectQuery())
		{
			final String err =
					messages.readText("SYS_MSG_COLL_SQLPARSEERROR_01",
							"{0} failed. Cannot parse SQL sentence for collection '{1}'").
							replace("{0}", "CXoneDataCollection::IsUnionQuery").
							replace("{1}", collectionName);

			throw new CodedException(-10990, err);
		}

		if(sqlParser == null)
			return false;

		return sqlParser.hasUnion();
	}

	public final String getGroupValue(Object[] args) {
		checkParamsNotNull("Group", args);
		checkParamCount("Group", args, 1);
		String retVal = Group(ValueConverter.toInt(args[0]));

		return retVal;
	}

	public void setOwner(XoneDataObject anOwner)
	{
		this.ownerObject = anOwner;
	}

	@ScriptAllowed
	public XoneDataObject ownerObject()
	{
		return getOwnerObject();
	}

	public boolean hasUniqueRowId(String tableName) {
		return getConnection().isUniqueRowID(getFixedObjectName(), tableName);
	}

	/**
	 * Gets or sets a macro or variable by name when the first parameter is text, and by position
	 * otherwise. A get needs one parameter and a set needs two; other call kinds return null.
	 */
	public final Object invokeProperty(String name, CallContext callType, Object[] params) {
		Object value = null;

		final String internalName = name
				.toLowerCase(Locale.US);

		checkParamsNotNull(name, params);

		switch(callType) {
			case GetProperty:
				checkParamCount(name, params, 1);

				if(params[0] instanceof String) {
					if(internalName.equals("macro")) {
						value = getMacro(params[0].toString());
					} else if(internalName.equals("variables")) {
						value = getVariables(params[0].toString());
					}
				} else {
					if(internalName.equals("macro")) {
						value = getMacro(ValueConverter.toInt(params[0]));
					} else if(internalName.equals("variables")) {
						value = getVariableAt(ValueConverter.toInt(params[0]));
					}
				}

				break;

			case SetProperty:
				checkParamCount(name, params, 2);

				if(params[0] instanceof String) {
					if(internalName.equals("macro")) {
						setMacro(params[0].toString(), StringUtils.toText(params[1]));
					} else if(internalName.equals("variables")) {
						setVariables(params[0].toString(), params[1]);
					}
				} else {
					if(internalName.equals("macro")) {
						setMacro(ValueConverter.toInt((params[0])), StringUtils.toText(params[1]));
					} else if(internalName.equals("variables")) {
						setVariableAt(ValueConverter.toInt(params[0]), params[1]);
					}
				}

				break;

			default:
				break;
		}

		return value;
	}

	/**
	 * Sets the dirty flag that isDirty reports.
	 */
	public void setReady(boolean value) {
		this.dirty = value;
	}

	@ScriptAllowed
	public String propType(Object...params) {
		return getPropType2(params);
	}

	@Deprecated
	@ScriptAllowed
	public String propVisibility(Object...params) {
		return getPropVisibility(params);
	}

	@ScriptAllowed
	public String propertyName(int index) {
		return PropertyName(index);
	}

	/**
	 * Copies every variable into the destination through setVariables.
	 */
	public final void copyVariables(XoneDataCollection destination) {
		final Enumeration e = variables.keys();

		while(e.hasMoreElements()) {
			final String key = (String) e.nextElement();
			destination.setVariables(key, variables.get(key));
		}
	}

	public void setVariableAt(int index, Object variableItem) {
		variables.setValueAt(index, variableItem);
	}

	/**
	 * Makes a sibling collection that shares the definition, layout and property cache through the
	 * copy constructor and then runs load(). The sort, filter, macros and variables are copied,
	 * but no items are. It returns null when load() fails.
	 */
	@Override
	public XoneDataCollection CreateClone() {
		final XoneDataCollection retVal = new XoneDataCollection(this, "", collectionIndex);

		if(!retVal.load())
			return null;

		retVal.setSort(sort);
		retVal.setFilter(filter);

		copyMacros(retVal);
		copyVariables(retVal);

		return retVal;
	}

	/**
	 * Only collection objects are accepted; anything else throws -9100.
	 */
	public final Object objectIndexOf(Object[] args) {
		checkParamsNotNull("ObjectIndex", args);
		checkParamCount("ObjectIndex", args, 1);
		Object retObj;

		if(args[0] instanceof XoneDataObject) {
			retObj = this.ObjectIndex((XoneDataObject) args[0]);
		} else {
			throw new CodedException(-9100, "VBS Runtime Error. Type Mismatch (1)");
		}

		return retObj;
	}

	/**
	 * Sets the checkNumeric flag that isCheckNumeric reports.
	 */
	public void setLoaded(boolean value) {
		this.checkNumeric = value;
	}

	@ScriptAllowed
	public void rebuildLayout(Object...params) {
		RebuildLayout();
	}

	@ScriptAllowed
	public boolean reload(XmlElement layoutXml) {
		return Reload(layoutXml);
	}

	@ScriptAllowed
	public boolean removeItem(Object...params) {
		Utils.checkArgCount("RemoveItem", params, 1);

		final Object val = params[0];
		boolean retVal;

		if(val == null){
			throw new IllegalArgumentException("RemoveItem" + "(): Empty argument");
		} else if(val instanceof XoneDataObject) {
			retVal = RemoveItem(((XoneDataObject)val).getObjectIndex());
		} else if(val instanceof Number) {
			retVal = RemoveItem(((Number) val).intValue());
		} else if(val instanceof CharSequence) {
			retVal = RemoveItem(val.toString());
		} else {
			throw new IllegalArgumentException("RemoveItem(): Invalid argument of type " + val.getClass().getSimpleName());
		}

		return retVal;
	}

	@Override
	public XoneDataObject CreateObject() {
		// Objects created for callers are registered through onCreate(true).
		return newObject(true);
	}

	/**
	 * Reads the definition into the fields: name, connections, flags, key field, filters, SQL,
	 * inheritance, limits and formula and bit lists. Include layouts are then expanded before the
	 * layout or property cache is built, so included props are counted, and script includes are
	 * loaded. It returns false when a connection cannot be set up or the copy's definition is
	 * missing; other failures are rethrown unchecked.
	 */
	public boolean load() {
		try {
			if(definitionNode == null) {
				return true;
			}

			collectionName = definitionNode.getAttribute("name");

			if(StringUtils.isNullOrEmpty(collectionName)) {
				// A collection without a name cannot key the application caches, so load() fails.
				throw new Exception(messages.readText("SYS_MSG_COLL_NONAME", "Cannot create a collection with an empty name."));
			}

			if(! areConnectionsValid())	{
				Utils.logLine("XOneAndroidFramework", "DataCollection.Load(): Cannot extract connections from collection " + collectionName);
				return false;
			}

			final String s = CollPropertyValue("connection");

			if(! StringUtils.isNullOrEmpty(s)) {
				connectionName = s;
				connection = ownerApp.getConnectionByName(s);
			}	else {
				connection = ownerApp.GetConnection();
			}

			cached2 = StringUtils.parseBoolean(CollPropertyValue("load-layouts"), true);

			indexed = StringUtils.parseBoolean(CollPropertyValue("indexed" ), false);
			checkOwner = StringUtils.parseBoolean(CollPropertyValue("check-owner"), true);
			special = StringUtils.parseBoolean(CollPropertyValue("special"), false);
			dirty2 = StringUtils.parseBoolean(CollPropertyValue("stringkey"), false);
			autoLoad = StringUtils.parseBoolean(CollPropertyValue("obj-loadall"), true);
			cached = StringUtils.parseBoolean(CollPropertyValue("volatile"), false);

			deferredLoad = StringUtils.parseBoolean(CollPropertyValue("deferred-load"), true);
			logSql =  StringUtils.parseBoolean(CollPropertyValue("sql-debug"), false);

			String sqlFilter = CollPropertyValue("userawsql");

			hasSqlFilter = StringUtils.parseBoolean(sqlFilter, true);

			// Without an explicit userawsql, qualification is on only when the connection reports
			// no subquery support.
			if(StringUtils.isNullOrEmpty(sqlFilter)) {
				if(getConnection() != null)
					hasSqlFilter = ! getConnection().getSubqueries();
			}

			isEditable = StringUtils.parseBoolean(CollPropertyValue("sql-parser"), true);
			final String idField = CollPropertyValue("idfieldname");

			if(! StringUtils.isNullOrEmpty(idField)) {
				idFieldName = idField;
				currentIndex = StringUtils.parseBoolean(CollPropertyValue("stringkey"), false)?1:0;

				if(idFieldName.contains(","))compositeKey = true;
				// The key field names of a composite key, read back through getAddedObjects().
				if(compositeKey) { addedObjects.clear(); for (String keyField : idFieldName.split(",")) addedObjects.add(keyField.trim()); }
			}

			String text = CollPropertyValue("object-prefix");

			if(! StringUtils.isNullOrEmpty(text))cachedText = text;

			linkFilter = CollPropertyValue("filter");
			sort = CollPropertyValue("sort");
			macroName = CollPropertyValue("lookup-macro");
			accessString = CollPropertyValue("sql");

			// A statement with no space character is taken as a table name.
			if(! StringUtils.isNullOrEmpty(accessString))initialized2 = accessString.indexOf(0x20) == -1;

			appName = CollPropertyValue("progid");
			className = CollPropertyValue("classname");
			parentName = CollPropertyValue("inherits");

			// A collection inheriting from itself would recurse forever, so the name is cleared.
			if(!TextUtils.isEmpty(parentName) && parentName.equals(collectionName))
				parentName = "";//Circular Inheritance. Clearing

			final String threshold = CollPropertyValue("threshold");

			if(! StringUtils.isNullOrEmpty(threshold)) {
				browseMode = ValueConverter.toInt(threshold);
			}

			final String maxRows = CollPropertyValue("maxrows");

			if(! StringUtils.isNullOrEmpty(maxRows)) {
				this.maxRows = ValueConverter.toInt(maxRows);
			}

			objectName = CollPropertyValue("objname");

			// Without objname, the collection name is used as the database object name, except for
			// special collections.
			if(StringUtils.isNullOrEmpty(objectName) && (! special)) objectName = collectionName;
			updateObjectName = CollPropertyValue("updateobj");

			if(getParentCollection() != null)
				hasXlat = getParentCollection().getHasXlatProperties();

			if(!hasXlat)
			{
				hasXlat = GetNodeList("prop", "xlat", null, true).count() > 0;
			}

			{
				XmlNode propNode;
				XmlNodeList formulaProperties = definitionNode.selectNodes("prop", "formula", "", true);

				for(int i = 0; i < formulaProperties.count(); i++) {
					propNode = formulaProperties.get(i);
					final String propName = propNode.getAttribute("name");
					formulaProps.add(propName);
				}

				formulaProperties = definitionNode.selectNodes("prop", "bit", "", true);

				for(int i = 0; i < formulaProperties.count(); i++) {
					propNode = formulaProperties.get(i);
					final String propName = propNode.getAttribute("name");
					bitProps.add(propName);
				}
			}

			// Include layouts are expanded before the properties are cached, so their nodes are
			// included.
			expandAllIncludeLayouts();

			// A writable application gets a full layout, which loads the properties itself;
			// otherwise only the cache is built, and only once.
			if(canWrite()) {
				if(viewLayout == null) {
					this.RebuildLayout();
				}
			} else if (! initialized) {
				loadProperties();
			}

			loadIncludes();

			return true;
		} catch (Throwable throwable) {
			throw Throwables.propagate(throwable);
		}
	}

	/**
	 * The field name must be a string; any other type throws -19131.
	 */
	public final String getPropType2(Object[] args)
	{
		String retVal;

		checkParamsNotNull("PropType", args);
		checkParamCount("PropType", args, 1);

		if (!(args[0] instanceof String))
		{
			final String err =
					messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
							"VBS Runtime Error. {0}. Parameter: {1} type mismatch.").
							replace("{0}", "PropType").
							replace("{1}", "1");

			throw new CodedException(-19131, err);
		}

		retVal = PropType(args[0].toString());
		return retVal;
	}

	@ScriptAllowed
	public boolean saveAll() {
		return SaveAll();
	}

	@Override
	@ScriptAllowed
	public void setFilter(final String criteria)
	{
		this.filter = criteria;
	}

	@Override
	@ScriptAllowed
	public void setMacro(final int index, final String macroName)
	{
		// Replaces a macro value by position rather than by name.
		macros.setValueAt(index, macroName);
	}

	@Override
	@ScriptAllowed
	public void setLinkFilter(final String criteria)
	{
		this.linkFilter = criteria;
	}

	@Override
	@ScriptAllowed
	public void setSort(final String criteria)
	{
		this.sort = criteria;
	}

	/**
	 * A null value removes the variable instead of storing null.
	 */
	@ScriptAllowed
	public void setVariable(String propertyName, Object item) {
		if (item == null) {
			if(variables.hasKey(propertyName)) {
				variables.remove(propertyName);
			}
		} else {
			variables.put(propertyName, item);
		}
	}

	@Override
	@ScriptAllowed
	public void setVariables(String propertyName, Object item) {
		setVariable(propertyName, item);
	}

	@ScriptAllowed
	public boolean startBrowse(Object...params)
	{
		boolean retVal;

		Utils.checkArgRange("StartBrowse", params, 0, 1);

		if(params == null || params.length == 0)
			retVal = StartBrowse();
		else {
			final boolean asUnion = StringUtils.toBoolean(params[0], false);
			retVal = startBrowse(asUnion);
		}
		return retVal;
	}

	@ScriptAllowed
	public boolean stringKey() {
 		// Reports the stringkey flag.
 		return isReadOnly2();
	}

	@ScriptAllowed
	public Object swapItems(Object... params) {
		return wrapSwapItemsScript(params);
	}

	/**
	 * Creates an object of the resolved class. Without a className, the progid is resolved and
	 * remembered as the class name; xonecompany and xoneuser, matched in lowercase, select their
	 * subclasses. The view layout is invalidated, and register is passed to onCreate.
	 */
	public XoneDataObject newObject(final boolean register) {
		String dynClassName = className;

		if (StringUtils.isNullOrEmpty(className)) {
			dynClassName = ownerApp.resolveClassName(appName);
			className = dynClassName;
		} else {
			dynClassName = ownerApp.resolveClassName(className);
		}

		if (viewLayout != null) {
			viewLayout.invalidate();
		}

		if (dynClassName == null) {
			dynClassName = "";
		}

		XoneDataObject nuevo;

		switch (dynClassName.toLowerCase(Locale.US)) {
			case "xonecompany":
				nuevo = new CurrentUserDataObject(this);
				break;
			case "xoneuser":
				nuevo = new PasswordUser(this);
				break;
			default:
				nuevo = new XoneDataObject(this);
				break;
		}
		nuevo.onCreate(register);
		return nuevo;
	}

	/**
	 * Makes the object at the browse position current. In special mode it comes from items at
	 * cachedCount. Otherwise a new object is created unless a deferred load can reuse the current
	 * one; it is loaded from the row or just marked loaded when deferred. It returns true with no
	 * current object when the recordset is missing or empty, and false only when a row fails to
	 * load.
	 */
	public final boolean loadCurrentItem() {
		try {
			if (special) {
				currentObject = null;

				// In special mode a negative recordCount is reset to the number of objects
				// already held.
				if (recordCount < 0) {
					recordCount = items.size();
				}

				if (recordCount != 0 && cachedCount >= 0) {
					currentObject = getObjectAt((int)cachedCount);
				}
				return true;
			} else {
				// A deferred load keeps the same object for each row and only marks it loaded, so
				// the row is read later.
				boolean createObject = currentObject == null || !deferredLoad;
				boolean resetObject = false;

				if(recordset == null || recordset.isEmpty()) {
					createObject = true;
					resetObject = true;
				}

				if (createObject) {
					resetCurrentObject();
				}

				if (resetObject) {
					return true;
				}

				XoneDataObject testObject = (createObject) ? null : currentObject;

				if (testObject == null) {
					testObject = newObject(false);

					if (testObject == null) {
						throw new CodedException(-1818,
								messages.readText("SYS_MSG_COLL_LOADCURRITEMFAIL_01",
										"{0} failed. Cannot create new object from collection '{1}'").
										replace("{0}", "CXoneDataCollection::LoadCurrentItem").
										replace("{1}", collectionName));
					}

				}

				testObject.SetPropertyValue("MAP_SYS_ORDER", ((firstRow - 1)));

				if (!deferredLoad) {
					if (!testObject.loadFromResultSet(recordset)) {
						return false;
					}
				} else {
					testObject.setLoaded(true);
				}
				currentObject = testObject;
				return true;
			}
		} catch (CodedException ex) {
			throw ex;
		} catch (Exception ex) {
			// CodedExceptions pass through unchanged, while other errors become -10089 carrying
			// their message.
			final String exS = ex.getMessage();

			String err = messages.readText("SYS_MSG_GENERALFAIL",
							"{0} failed. ").replace("{0}", "CXoneDataCollection::LoadCurrentItem");

			if (!TextUtils.isEmpty(exS)) {
				err = err + exS;
			}

			throw new CodedException(-10089, ex, err);
		}
	}

	/**
	 * The field name must be a string; any other type throws -19131.
	 */
	public final Object getPropVisibilityValue(Object[] args)
	{
		Object retObj = null;

		checkParamsNotNull("PropVisibility", args);
		checkParamCount("PropVisibility", args, 1);

		if (!(args[0] instanceof String))
		{
			final String err =
					messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
							"VBS Runtime Error. {0}. Parameter: {1} type mismatch.").
							replace("{0}","PropVisibility").
							replace("{1}", "1");

			throw new CodedException(-19131, err);
		}

		retObj = PropVisibility(args[0].toString());
		return retObj;
	}

	/**
	 * Builds a JavaScript array of each item's JSON, leaving a hole where an item is null.
	 */
	@ScriptAllowed
	public NativeArray toJson() {
		final int count = getCount();
		final NativeArray list = new NativeArray(count);

		for(int i = 0; i < count; i++) {
			final XoneDataObject obj = get(i);

			if(obj != null)
				ScriptableObject.putProperty(list, i, obj.toJson());
		}
		return list;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "Collection." + getName() + ".@"+ Integer.toHexString(hashCode());
	}

	/**
	 * The property name must be a string; any other type throws -19131.
	 */
	public final String getPropertyGroupValue(Object[] args) {
		String retVal = null;

		checkParamsNotNull("PropertyGroup", args);
		checkParamCount("PropertyGroup", args, 1);

		if (!(args[0] instanceof String))
		{
			final String err = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
					"VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "PropertyGroup").
					replace("{1}", "1");
			throw new CodedException(-19131, err);
		}

		retVal = PropertyGroup(args[0].toString());
		return retVal;
	}

	/**
	 * Removes from an event's list, under its lowercased name, every callback whose isEnabled()
	 * returns true. Nothing happens when no callbacks were ever bound.
	 */
	@ScriptAllowed
	public void unbind(Object...params) {
		Utils.checkArgsPresent("Unbind", params);
		Utils.checkArgCount("Unbind", params, 2);
		String eventName = StringUtils.asString(params[1], null);

		if(TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("Unbind" + "(): Empty event name");
		eventName = eventName.toLowerCase(Locale.US);
		final Map callbacks = this.eventCallbacks;

		if(callbacks == null) return;
		final List list = (List) callbacks.get(eventName);
		if(list != null)
			removeDeleted(list);
	}

	@ScriptAllowed
	public void unlock() {
		Unlock();
	}

	/**
	 * Ends any browse, then runs each held object's database delete. It stops with false at the
	 * first failure, leaving items in memory, and clears them only after all deletes succeed.
	 */
	public boolean clearAll()
	{
		XoneDataObject obj;

		if(! EndBrowse()) return false;

		for(int i =0; i < items.size(); i++) {
			obj = (XoneDataObject) items.elementAt(i);

			if(! obj.doDeleteObject())
				return false;
		}

		return Clear();
	}

	/**
	 * Loads each script include of the definition once. A leading slash or backslash is stripped
	 * and the path fixed, and the encoding defaults to ISO-8859-1. Only JavaScript includes
	 * receive the compile flags and a ParamSet.
	 */
	public final void loadIncludes() {
		final List processed = new ArrayList();
		final XmlNodeList list = definitionNode.getChildNodesByName("include");

		for(int i = 0; i < list.count(); i++) {
			final XmlNode node = list.get(i);
			final String fileName = node.getAttribute("file");
			String normName = fileName;

			if(fileName.startsWith("/") || fileName.startsWith("\\"))	{
				normName = normName.substring(1);
				normName = Utils.fixPath(normName, true);
			}

			final ScriptLanguage language = ScriptLanguage.fromName(node.getAttribute("language"), ownerApp.getDefaultScriptLanguage());
			String encoding = node.getAttribute("encoding");
			final boolean parseAtRuntime = StringUtils.parseBoolean(node.getAttribute("delay-compilation"), false);
			final boolean compile = StringUtils.parseBoolean(node.getAttribute("compile"), true);

			if(TextUtils.isEmpty(encoding))
				encoding = "ISO-8859-1";

			if(processed.contains(normName))continue;

			switch(language) {
				case Javascript:
					ownerApp.includeJavascript(normName, encoding, parseAtRuntime, compile, new ParamSet(this));
					break;
				case Vbscript:
					ownerApp.includeScriptFile(normName, encoding, null);
					break;
				case Java:
					ownerApp.includeJavaFile(normName, encoding);
					break;
				default:
					break;
			}

			processed.add(normName);
		}
	}

	public final String getPropertyNameValue(Object[] args) {
		String retVal;
		checkParamsNotNull("PropertyName", args);
		checkParamCount("PropertyName", args, 1);
		retVal = PropertyName(ValueConverter.toInt(args[0]));
		return retVal;
	}

	// Flags: 1 or 2 = start of day (1 also marks the time suffix), 4 = end of day, 8 = strip quotes
	@Override
	public String variantToString(Object value, int flags) {
		// Dates with non-zero flags are moved to the start or the end of the day on a copy before
		// the connection develops the value. For example, a Calendar at 10:30 with flag 4 develops
		// as 23:59:59 on the same day; flag 8 then strips the quotes.
		final boolean isDate = value instanceof Date || value instanceof Calendar;

		boolean addTime = false;
		Calendar cal = null;

		if(isDate && flags != 0) {
			if(value instanceof Calendar) {
				cal = (Calendar) value;
				// The Calendar is cloned so the caller's value keeps its time.
				value = cal = (Calendar) cal.clone();
			} else {
				value = cal = CalendarUtils.toCalendar(value);
			}

			if((flags & 3) != 0) {
				if(value == null)
					throw new IllegalArgumentException("Empty date value passed to VariantToString");

				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);

				addTime = (flags & 1) != 0;
			} else if((flags & 4) != 0) {
				if(value == null)
					throw new IllegalArgumentException("Empty date value passed to VariantToString");

				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
			}
		}
		String retVal = getConnection().DevelopObjectValue(value);

		if(addTime) {
			StringUtils.join(retVal, " 00:00:00");
		}

		if((flags & 8) != 0) {
			retVal = Utils.stripQuotes(retVal);
		}

		return retVal;
	}

	// Replaces the ##...## macros of a SQL string with the values of the current company, user and owner object
	public final String replaceSqlMacros(String p_strSrc)
	{
		// The replacements include the equals sign, so X=##ENTID## becomes X=5 for company id 5,
		// while X = ##ENTID## with spaces is not matched. Lists containing a comma or a space
		// become IN clauses; an entity collection of 3,4 gives ENT IN (3,4) for ENT=##ENTIDCOLL##.
		// Company-based macros are replaced only when a current company exists.
		String strReturn=p_strSrc;
		if (!strReturn.contains("##")) return strReturn;

		boolean bNeedReplaceEntIdCurrent=strReturn.contains("##ENTID##") || strReturn.contains("##ENTIDCOLL##") || strReturn.contains("##USERID##") || strReturn.contains("##USERIDCOLL##") || strReturn.contains("##ENTIDLEVEL##") || strReturn.contains("##ENTIDOWNER##");
		if (bNeedReplaceEntIdCurrent)
		{
			XoneDataObject compDef=ownerApp.getCurrentCompany();
			if (compDef!=null)
			{
				String cstrIdEntity=compDef.getIdValue(true);
				String strIdEntidCur="=" + cstrIdEntity;
				String strIdEntidColl=strIdEntidCur;
				if (!StringUtils.isEmpty(ownerApp.getEntIdColl()))
				{
					strIdEntidColl=ownerApp.getEntIdColl();
					if (strIdEntidColl.indexOf(',')!=-1 || strIdEntidColl.indexOf(' ')!=-1)
						strIdEntidColl=" IN (" + strIdEntidColl + ") ";
					else
						strIdEntidColl="=" + strIdEntidColl;                                  
				}
				String strIdUserCollIn=" IS NULL";
				if (!StringUtils.isEmpty(ownerApp.getUserIdColl()))
				{
					strIdUserCollIn=" IN (" + ownerApp.getUserIdColl() + ")";
				}
				String strWhere0 = StringUtils.replace(strReturn, "=##ENTID##", strIdEntidCur);
				strWhere0 = StringUtils.replace(strWhere0, "=##ENTIDCOLL##", strIdEntidColl);
				strWhere0 = StringUtils.replace(strWhere0, "=##USERIDCOLL##", strIdUserCollIn);

				if (strWhere0.contains("##ENTIDLEVEL##"))
				{
					String strEntIdLevelLike=strIdEntidCur;
					if (!StringUtils.isEmpty(ownerApp.getEntIdLevel()))
					{
						strEntIdLevelLike=ownerApp.getEntIdLevel();
						if (strEntIdLevelLike.indexOf(',')!=-1 || strEntIdLevelLike.indexOf(' ')!=-1)
							strEntIdLevelLike=" IN (" + strEntIdLevelLike + ") ";
						else
							strEntIdLevelLike="=" + strEntIdLevelLike;
					}
					strWhere0=StringUtils.replace(strWhere0, "=##ENTIDLEVEL##", strEntIdLevelLike);
				}

				if (strWhere0.contains("##ENTIDOWNER##"))
				{
					String strEntIdOwner=ownerApp.getEntIdOwner();
					if (StringUtils.isEmpty(strEntIdOwner))
					{
						strEntIdOwner=strIdEntidCur;
					} else
					{
						strEntIdOwner="=" + strEntIdOwner;
					}

					strWhere0=StringUtils.replace(strWhere0, "=##ENTIDOWNER##", strEntIdOwner);
				}

				// Double quotes become single quotes only in the company-macro path.
				strReturn=StringUtils.replace(strWhere0, "\"", "'");

				// A current user id of 0 turns =##USERID## into IS NULL.
				long idCurrentUser=ValueConverter.toLong(compDef.getRawValue("MAP_IDCURRENTUSER"));
				strReturn=StringUtils.replace(strReturn, "=##USERID##", (idCurrentUser==0) ? " IS NULL" : "=" + idCurrentUser);
			}
		}

		if (strReturn.contains("##MID##") && connection.getIsReplicating())
			strReturn=StringUtils.replace(strReturn, "##MID##", "'" + connection.getMID() + "'");

		// An owner id that develops to NULL turns =##ID## into IS NULL, so the filter matches no
		// owned row by accident.
		if (strReturn.contains("##ID##"))
		{                    
			if (ownerObject!=null)
			{
				String cstrIdValue=ownerObject.getIdValue(true);
				if (cstrIdValue.equals("NULL"))
					strReturn=StringUtils.replace(strReturn, "=##ID##", " IS NULL");
				else
					strReturn=StringUtils.replace(strReturn, "=##ID##", "=" + cstrIdValue);
			}
		}

		strReturn=connection.ReplaceCustomOper(this, strReturn, "##BIT##");

		return strReturn;
	}

	// Replaces the ##NOW##, ##NOW_TIME## and ##NOW_NOTIME## macros with the current date
	public final String replaceDateMacros(String strSrc)
	{
		// ##NOW_TIME## takes the current date and time. ##NOW_NOTIME## and ##NOW## take today at
		// midnight, developed as SQL literals.
		if (StringUtils.isEmpty(strSrc))
			return strSrc;
		if (strSrc.contains("##") && strSrc.contains("##NOW"))
		{
			Calendar now=Calendar.getInstance();
			// The timed macro must be replaced first, because clearing the time of day changes the
			// shared Calendar.
			if (strSrc.contains("##NOW_TIME##"))
				strSrc=StringUtils.replace(strSrc, "##NOW_TIME##", developValue(now));
			if (strSrc.contains("##NOW"))
			{
				CalendarUtils.clearTimeOfDay(now);
				String strToday=developValue(now);
				if (strSrc.contains("##NOW_NOTIME##"))
					strSrc=StringUtils.replace(strSrc, "##NOW_NOTIME##", strToday);
				if (strSrc.contains("##NOW##"))
					strSrc=StringUtils.replace(strSrc, "##NOW##", strToday);
			}
		}
		return strSrc;
	}

	public final String propertyTitleFromScript(Object[] arguments)
	{
		// The field name must be a string; any other type throws -19130.
		checkParamsNotNull("PropertyTitle", arguments);
		checkParamCount("PropertyTitle", arguments, 1);

		Object a = arguments[0];
		String name;
		if (a instanceof String)
			name = (String) a;
		else
		{
			String message = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			message = message.replace("{0}", "PropertyTitle").replace("{1}", "1");
			throw new CodedException(-19130, message);
		}
		return PropertyTitle(name);
	}
	@ScriptAllowed
	public void createPersistData(String indexName, String... properties)
	{   
		// Builds the index over the items held in memory, passing mode 0 where createSearchIndex
		// passes 1.
		SearchUtils.rebuildSearchIndex(ownerApp.getLocaleData(), ownerApp.getApplicationName(), indexName, this, properties, items, 0);
	}
   
	public String developObjectValue(Object paramValue, boolean paramEscape)
	{
		// The connection turns a Java value into its SQL literal form, escaping it when asked.
		return getConnection().DevelopObjectValue(paramValue, paramEscape);
	}
	public String developValue(Object paramValue)
	{
		return developObjectValue(paramValue, true);
	}
	public final void expandAllIncludeLayouts()
	{
		// Expands each include-layout child of the definition in place, in document order.
		XmlNodeList nodesInclude = definitionNode.getChildNodesByName("include-layout");
		if (nodesInclude.count() > 0)
		{
			XmlNode nodeInclude;
			Iterator nodes = nodesInclude.iterator();
			while(nodes.hasNext())
			{
				nodeInclude=(XmlNode) nodes.next();
				expandIncludeLayout(nodeInclude, null);
			} 
		}
	}
	// Moves the children of an included layout into the definition, after nodeAfter
	public final XmlNode expandIncludeLayout(XmlNode nodeInclude, XmlNode nodeAfter)
	{
		// Moves the root children of an included layout into the definition, each inserted after
		// the previous one and starting after the include node, so document order is kept. Props,
		// frames and nested includes inherit the include's group and frame when they have none,
		// and nested includes expand recursively. It returns the last node inserted, which is the
		// insertion point for the next sibling.
		String strGroup = nodeInclude.getAttribute("group");
		String strFrame = nodeInclude.getAttribute("frame");
		XmlNode nodeParent = ownerApp.loadIncludeLayout(nodeInclude).getRootNode();

		XmlNodeList childNodes = nodeParent.getChildNodes();
		if (childNodes.count()<=0)
			return nodeAfter;
		int i, iCount = childNodes.count();
		for(i=0;i<iCount;i++)
		{
			// The first child goes right after the include node, so included children A and B end
			// up as include, A, B.
			if (nodeAfter==null) nodeAfter=nodeInclude;

			XmlNode node = childNodes.get(i);
			String strName = node.getName();
			if (strName.compareTo("prop")==0 || strName.compareTo("frame")==0 || strName.compareTo("include-layout")==0)
			{
				String strGroup_Node = node.getAttribute("group");
				String strFrame_Node = node.getAttribute("frame");

				if (TextUtils.isEmpty(strGroup_Node) && !TextUtils.isEmpty(strGroup))
					node.setAttribute("group", strGroup);
				if (TextUtils.isEmpty(strFrame_Node) && !TextUtils.isEmpty(strFrame))
					node.setAttribute("frame", strFrame);
			}

			if (strName.compareTo("include-layout")==0)
			{
				nodeAfter = expandIncludeLayout(node,nodeAfter);
				nodeParent.containsNode(node);
			} else
			{
				node.removeChild(definitionNode);
				definitionNode.insertAfter(node, nodeAfter);
				nodeAfter=node;
			}
		}
		definitionNode.containsNode(nodeInclude);
		return nodeAfter;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the Parcel constructor. The application, connection, parser
		// and the objectsById index are not written.
		dest.writeInt(instanceId);
		dest.writeString(collectionName);
		dest.writeString(connectionName);
		dest.writeString(childName);
		dest.writeInt(browseDeleteDone ? 1 : 0);
		dest.writeLong(recordCount);       
		dest.writeInt(cursor);
		dest.writeInt(currentIndex3);
		dest.writeInt(dataVersion);
		dest.writeInt(collectionIndex);
		dest.writeParcelable(definitionNode, flags);
		dest.writeString(idFieldName);
		dest.writeInt(currentIndex);
		dest.writeTypedList(items);
		dest.writeParcelable(macros, flags);
		dest.writeParcelable(variables, flags);
		dest.writeStringList(addedObjects);
		dest.writeParcelable(cache, flags);
	}
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Returns the local children with the tag, and the parent's only when there are none locally;
	 * a collection that defines any group hides all inherited groups.
	 */
	@Override
	public XmlNodeList GetNodeList(String tagName)
	{
		XmlNodeList _return = definitionNode.getChildNodesByName(tagName);
		if ((_return==null || _return.count()==0) && !StringUtils.isEmpty(parentName))
			try
			{
				XoneDataCollection parentColl = getParentCollection();
				if (parentColl!=null)
					_return = parentColl.GetNodeList(tagName);
			} catch(Exception ex)
			{
				ex.printStackTrace();
			}
		return _return;
	}
	/**
	 * Returns the local nodes matching tag and attribute. When there are local nodes, each
	 * inherited node whose id (for groups) or name is not already present is appended to the local
	 * result. With no local nodes, the parent's list is returned.
	 */
	@Override
	public XmlNodeList GetNodeList(String tagName, String attrName, String attrValue)
	{
		XmlNodeList _return=definitionNode.selectNodesByTag(tagName, attrName, attrValue);
		if (!TextUtils.isEmpty(parentName))
		{
			if (_return==null || _return.count()==0)
			{
				try
				{
					XoneDataCollection parentColl=getParentCollection();
					if (parentColl!=null)
						_return = parentColl.GetNodeList(tagName, attrName, attrValue);
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}
			} else
			{
				try
				{
					XoneDataCollection parentColl=getParentCollection();
					if (parentColl!=null)
					{
						XmlNodeList parentNodes = parentColl.GetNodeList(tagName, attrName, attrValue);
						if (parentNodes!=null)
						{
							String attrNameToCheck=(tagName.equals("group")) ? "id" : "name"; 
							for(int i=0;i<parentNodes.count();i++)
								if (!_return.hasAttributeMatching(tagName, attrNameToCheck, StringUtils.asString(parentNodes.get(i).getAttribute(attrNameToCheck))))
									_return.appendNode(parentNodes.get(i));                                 
						}
					}
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return _return;
	}

	@Override
	@ScriptAllowed
	public XoneDataObject get(long index)
	{
		// The long position is cast to int before getObjectAt applies its bounds rules.
		return getObjectAt((int)index);
	}
	@ScriptAllowed
	public XoneDataObject get(Object... args)
	{
		return getObject(args);
	}
	@Override
	@ScriptAllowed
	public XoneDataObject getCurrentItem()
	{
		return currentObject;
	}
	@ScriptAllowed
	public XoneDataObject getObject(int index)
	{
		return getObjectAt(index);
	}
	@ScriptAllowed
	public XoneDataObject getObject(String id)
	{
		return findObjectById(id);
	}
	@ScriptAllowed
	public XoneDataObject getObject(IXoneObject obj)
	{
		return lookupObjectByObject(obj);
	}
	@Override
	@ScriptAllowed
	public XoneDataObject getOwnerObject()
	{
		return ownerObject;
	}

	    /**
	     * A null value is stored as "". The cached parse is dropped when the access string
	     * mentions the macro, so a statement using it is parsed again with the new value.
	     */
	    @Override
    @ScriptAllowed
    public void setMacro(String macroName, String macroValue)
    {
        if (macroValue==null)
            macroValue="";
        
        macros.put(macroName, macroValue);
        if (sqlParser!=null && accessString.contains(macroName))
            sqlParser=null;
    }

	@ScriptAllowed
	public void bind(Object... args)
	{
		bind(false, args);
	}

	@ScriptAllowed
	public XoneDataCollection loadFromJson(NativeArray value) throws JSONException
	{
		if (value==null)
			throw new IllegalArgumentException("loadFromJson(): Empty value");
		return loadFromJsonInternal(value, false);
	}
	@ScriptAllowed
	public XoneDataCollection loadFromJson(NativeArray value, NativeObject options) throws JSONException
	{
		if (value==null)
			throw new IllegalArgumentException("loadFromJson(): Empty value");
		
		boolean strictMode = ScriptUtils.getBoolean(options, "strictMode", false);
		return loadFromJsonInternal(value, strictMode);
	}
	
	/**
	 * Applies the same day-boundary flags as variantToString on a copy, and defaults the format to
	 * yyyy-MM-dd HH:mm:ss when a date was adjusted. With flag 1 a trailing 00:00:00 is removed
	 * from the developed value, and flag 8 strips the quotes.
	 */
	@Override
	public String variantToString(Object value, int option, String format)
	{
		boolean bOnlyDate = false;
		if (value instanceof Date || value instanceof Calendar)
			if ((option!=0))
			{
				if (value instanceof Calendar)
					value = ((Calendar) value).clone();
				else
					value = CalendarUtils.toCalendar(value);
				Calendar c = (Calendar) value;
				if ((option & 0x0003)!=0)
				{
					if (value==null)
						throw new IllegalArgumentException("Empty date value passed to VariantToString");
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					if ((option & 0x0001)!=0)
						bOnlyDate = true;
					
				} else
				if ((option & 0x0004) != 0)
				{
					if (value==null)
						throw new IllegalArgumentException("Empty date value passed to VariantToString");
					c.set(Calendar.HOUR_OF_DAY, 23);
					c.set(Calendar.MINUTE, 59);
					c.set(Calendar.SECOND, 59);
				}
				if (StringUtils.isEmpty(format))
					format = "yyyy-MM-dd HH:mm:ss";
			}
		String _return = getConnection().DevelopObjectValue(value, format, false);
		if (bOnlyDate)
			_return = StringUtils.removeSuffix(_return, " 00:00:00");
		if ((option & 0x0008)!=0)
		{
			_return = Utils.stripQuotes(_return);
		}
		return _return;
	}

	@Override
	public Object ExecuteCollAction(String actionName)
	{
		// The action name is used as the node path, with no action name, so the first action under
		// that node runs.
		return ExecuteCollAction(actionName, null);
	}

	/**
	 * Removes the object held under an id from the index, items and eviction queue, and drops the
	 * search snapshot. An unknown id still clears full and returns true.
	 */
	@Override
	public boolean RemoveItem(String objectId)
	{
		XoneDataObject obj=null;
		if (allItems!=null)
		{
			allItems.removeAllElements();
			allItems=null;
		}
		if (objectsById.containsKey(objectId))
		{
			obj=(XoneDataObject) objectsById.get(objectId);
			objectsById.remove(objectId);
		}
		if (obj!=null)
		{
			items.removeElement(obj);
			pendingObjects.removeElement(obj);
		}
		if (browsing)
			recordCount=items.size();
		full=false;
		return true;
	}

	/**
	 * An out-of-range position counts as success. In browsing mode the object only leaves memory;
	 * otherwise its database delete must succeed first.
	 */
	@Override
	public boolean DeleteItem(int index)
	{
		if (index>=0 && index<items.size())
		{
			XoneDataObject obj=(XoneDataObject) items.elementAt(index);
			if (browsing)
				return RemoveItem(index);
			obj.setModified(browseDeleteDone);
			if (!obj.doDeleteObject())
				return false;
			return RemoveItem(index);
		}
		return true;
	}

	/**
	 * Replaces the connection string of the collection's connection and returns 0. It returns -1
	 * for an empty string, an unnamed connection or the connection named ##MAIN_CONNECTION##,
	 * which is left unchanged.
	 */
	public final Object setConnectionStringFromScript(Object[] paramValues)
	{
		checkParamsNotNull("SetCnnString", paramValues);
		checkParamCount("SetCnnString", paramValues, 1);

		String connectionString=StringUtils.asString(paramValues[0]);

		String cnnName=getConnection().getName();  

		if ((TextUtils.isEmpty(connectionString)) || (TextUtils.isEmpty(cnnName)))
			return -1;
		else
			if (cnnName.compareToIgnoreCase("##MAIN_CONNECTION##")==0)
				return -1;
			else
			{
				getConnection().setConnString(connectionString);
				return 0;
			}
	}
    
	/**
	 * Text removes by id; anything else is converted to an int position.
	 */
	public final boolean removeItemFromScript(Object[] paramValues)
	{
		checkParamsNotNull("RemoveItem", paramValues);
		checkParamCount("RemoveItem", paramValues, 1);

		Object paramValue=paramValues[0];

		if (paramValue instanceof String) 
		{
			String strPrm=    (String) paramValue;
			return RemoveItem(strPrm);
		} else
		{
			int nPrm=ValueConverter.toInt(paramValue);
			return RemoveItem(nPrm);
		}

	}
	/**
	 * Finds the action group node through the inheritance chain and picks the named action, or the
	 * first one when no name is given. Only runscript actions, the default type, run; anything
	 * else returns null. With sql-debug, missing nodes are printed.
	 */
	@Override
	public Object ExecuteCollAction(String nodePath, String actionPath, Object[] paramValues)
	{
		XmlNode nodeAction;
		XmlNode nodePathNode;

		if (StringUtils.isEmpty(nodePath))
			return null;

		nodePathNode=GetNode(nodePath);
		if (nodePathNode==null)
		{  
			if (logSql)
				System.out.println("Colección '" + getName() + "' ExecuteCollAction no encuentra el nodo '" + nodePath + "'");
			return null;
		}

		if (!StringUtils.isEmpty(actionPath))
			nodeAction=nodePathNode.createChildNode("action", "name", actionPath);
		else
			nodeAction=nodePathNode.selectNode("action");

		if (nodeAction!=null)
		{
			String type=XmlUtils.getAttribute(nodeAction, "type");
			if (StringUtils.isEmpty(type))
				type="runscript";

			if (type.equals("runscript"))
				return DoRunScript(nodeAction, paramValues);
		} else
		{
			if (logSql)
			{
				if (StringUtils.isEmpty(actionPath))
					actionPath="";
				System.out.println("Colección '" + getName() + "' ExecuteCollAction no encuentra el nodo action[name='" + actionPath + "']");
			}
		}
		return null;
	}
    

	/**
	 * The same node without a forced reload is left as it is.
	 */
	@Override
	public boolean Reload(XmlNode node, boolean reload)
	{
		if (!reload && definitionNode.equals(node))
			return true;
		definitionNode=node;
		// Definition caches, macros and the positions (-1) are reset before load(),
		// together with the application's property cache for this collection name.
		bitProps.clear();
		fieldAliases.clear();
		formulaProps.clear();
		macros.clear();
		cache.clear();
		currentIndex3=-1;
		cursor=-1;
		recordCount=-1;
		derivedCollection=false;
		viewLayout=null;
		ownerApp.ClearCollPropValueCache(collectionName);
		return load();
	}

	/**
	 * Accepts an XmlElement or a wrapped XML node; an optional second argument forces the reload
	 * even for the same node. Other argument types throw IllegalArgumentException.
	 */
	public final boolean reloadFromScript(Object[] paramValues)
	{
		Utils.checkArgsPresent("Reload", paramValues);
		Utils.checkArgRange("Reload", paramValues, 1, 2);
		
		Object pNodeDef=Utils.getArgNonNull(paramValues, 0, null);
		XmlNode definitionNodeToSet;

		boolean reload=Utils.getArgBoolean(paramValues, 1, false);
		
		if (pNodeDef==null)
			throw new NullPointerException("Reload(): Empty XML node argument");

		if (pNodeDef instanceof XmlElement)
			definitionNodeToSet = (XmlElement) pNodeDef;
		else if (pNodeDef instanceof XoneXmlObjectWrapper)
			definitionNodeToSet = ((XoneXmlObjectWrapper) pNodeDef).getNode();
		else
			throw new IllegalArgumentException("Reload(): Invalid parameter of type " + paramValues[0].getClass().getSimpleName());

		return this.Reload(definitionNodeToSet, reload);
	}
	@ScriptAllowed
	public boolean reload(Object... args)
	{
		return reloadFromScript(args);
	}
	@ScriptAllowed
	public void createSearchIndex(String[] properties)
	{
		createSearchIndex(getName(), properties);
	}
	@ScriptAllowed
	public void createSearchIndex(String indexName, String[] properties)
	{ 
		// Builds the index over the items held in memory with mode 1.
		SearchUtils.rebuildSearchIndex(ownerApp.getLocaleData(), ownerApp.getApplicationName(), indexName, this, properties, items, 1);
	}
	/**
	 * Filters items to the search results in the order the search returns them, drawing from a
	 * snapshot taken on the first search. For example, row ids 2 and 0 over A, B, C give C, A, and
	 * ids out of range are skipped. An empty pattern restores the snapshot when one exists.
	 */
	@ScriptAllowed
	public void doSearch(String indexName, String pattern)
	{
		if (TextUtils.isEmpty(pattern) && allItems!=null)
		{                 
			items.clear();
			items = new Vector<XoneDataObject>(allItems);
			return;
		}

		List<Integer> sortedRowIds=SearchUtils.searchRowIds(ownerApp.getLocaleData(), ownerApp.getApplicationName(), indexName, pattern);                  
		if (allItems==null)                 
			allItems=new Vector<XoneDataObject>(items);
		items.clear();
		for(Integer row: sortedRowIds)
		{
			if (row>=0 && row<allItems.size())
				items.add(allItems.get(row));
		}
	}
	/**
	 * Returns the callback list bound under this exact key, or null when there is none.
	 */
	@Override
	public List getEventCallback(String eventName)
	{
		if (eventCallbacks!=null && eventCallbacks.containsKey(eventName))
			return (List) eventCallbacks.get(eventName);
		else
			return null;
	}
	@Override
	@ScriptAllowed
	public String getMacro(String macroName)
	{         
		// An unknown name gives null rather than "".
		if (!macros.hasKey(macroName))
			return null;

		return (String) (macros.get(macroName));
	}
	@Override
	@ScriptAllowed
	public XoneApplication getOwnerApp()
	{
		return ownerApp;
	}

	/**
	 * Looks up the first child of the tag whose attribute matches, then asks the parent chain;
	 * errors while resolving the parent are printed and give null.
	 */
	@Override
	public XmlNode GetNode(String TagName, String AttrName, String AttrValue)
	{
		if (definitionNode==null)
			return null;
		XmlNode _return = definitionNode.createChildNode(TagName, AttrName, AttrValue);
		if (_return!=null)
			return _return;
		if (StringUtils.isEmpty(parentName))
			return _return;
		try
		{
			XoneDataCollection parentColl = getParentCollection();
			if (parentColl!=null)
				_return = parentColl.GetNode(TagName, AttrName, AttrValue);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return _return;
	}

	/**
	 * Builds a sibling that shares the source's definition, layout, property cache, indexes and
	 * parent, waiting for the source's cache to be ready first. Only ExpressionEvaluator formulas
	 * are copied. loader stays null and initialized is set, so waits on the copy return at once.
	 */
	public XoneDataCollection(XoneDataCollection source, String strChildName, int nId)
	{
		this(source.getOwnerApp(), source.getData(), nId);
		loader = null;
		viewLayout = source.getViewLayout();
		cache = source.awaitNodes();
		initialized = true;
		primaryIndex = source.getPrimaryIndex();
		secondaryIndex = source.getSecondaryIndex();
		derivedCollection = true;
		parentCollection = source.getParentCollection();
		childName = strChildName;
		if (source.hasFormulas())
		{
			for (String formulaName : (Set<String>) source.getFormulas().keySet())
			{
				ChainProcessor formula = (ChainProcessor) source.getFormulas().get(formulaName);
				if (formula instanceof ExpressionEvaluator)
					formulas.put(formulaName, formula);
			}
		}
	}

	public XoneDataCollection(Parcel source)
	{
		// The read order must match writeToParcel(). objectsById and the definition lists start
		// empty and are not filled from items here.
		instanceId = source.readInt();
		collectionName = source.readString();
		connectionName = source.readString();
		childName = source.readString();
		browseDeleteDone = source.readInt() != 0;
		recordCount = source.readLong();
		cursor = source.readInt();
		currentIndex3 = source.readInt();
		dataVersion = source.readInt();
		collectionIndex = source.readInt();
		definitionNode = (XmlNode) source.readParcelable(XmlElement.class.getClassLoader());
		idFieldName = source.readString();
		currentIndex = source.readInt();
		items = new Vector<>(ParcelUtils.readTypedList(source, XoneDataObject.CREATOR));
		objectsById = new Hashtable<>();
		macros = (ParcelMap) source.readParcelable(ParcelMap.class.getClassLoader());
		variables = (ParcelMap) source.readParcelable(ParcelMap.class.getClassLoader());
		addedObjects = new Vector<>(ParcelUtils.readStringList(source));
		fieldAliases = new Hashtable<>();
		cache = (XmlNodeList) source.readParcelable(XmlNodeList.class.getClassLoader());
		formulaProps = new ArrayList<>();
		bitProps = new ArrayList<>();
		formulas = new Hashtable<>();
	}

	@Override
	public String NodePropertyValue(String tagName, String attrName, String attrValue, boolean flag)
	{
		return NodePropertyValue(tagName, attrName, attrValue);
	}

	@Override
	public String FieldPropertyValue(String fieldName, String propName, boolean flag)
	{
		return FieldPropertyValue(fieldName, propName);
	}

}
