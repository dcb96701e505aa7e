package xone.runtime.core;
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

import app.util.SignalGate;
import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.ScriptLogger;
import app.data.RowPosition;
import app.xml.NodeCache;
import app.xml.XmlUtils;
import css.StyleBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import errors.CodedException;
import app.core.ContentSource;
import app.core.XmlNode;
import model.XmlNodeList;
import script.InvokeKind;

/**
 * Script-visible data collection. It either loads rows into XoneDataObject items or browses them
 * through an open recordset. It also resolves collection, group and node properties from its XML
 * definition, inheriting from a parent collection.
 */
@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable
{
    public String filter;
    public String macroName;
    public String linkFilter;
    public String idFieldName;
    public String cachedKey;
    public SqlQuery sqlParser;
    public Vector allItems;
    public String cachedText;
    public boolean logSql;
    public boolean checkNumeric;
    public String className;
    public Map propertyValues;
    public String appName;
    public String objectName;
    public String groupByClause;
    public DbResultSet recordset;
    public long memoryIndex;
    public long browseIndex;
    public String sort;
    public boolean clearCurrentOnFirst;
    public XoneDataObject currentItem;
    public long currentPosition;
    public long maxRows;
    public boolean dirty;
    public String parentName;
    public boolean autoLoad;
    public boolean cached;
    public boolean browsing;
    public boolean checkOwner;
    public boolean browsing2;
    public boolean initialized2;
    public boolean hasSqlFilter;
    public boolean isEditable;
    public boolean deferredLoad;
    public XoneDataObject ownerObject;
    public boolean locked;
    public final int appId;
    public String collectionName;
    public String connectionName;
    public long recordCount;
    public final int browseLength;
    public XmlNode definitionNode;
    public String accessString;
    public int currentIndex;
    public final Map fieldAliases;
    public NodeCache cache;
    public XoneApplication ownerApp;
    public ContentSource messages;
    public SignalGate loader;

    @Override
    public String GroupPropertyValue(String goupName, String propName)
    {
        if (definitionNode == null)
            return "";

        // The cache may be null; every store below is then skipped and each call redoes the
        // lookup.
        Map map = ownerApp.getCollPropValueCache(collectionName, "group", goupName);
        if (map != null && map.containsKey(propName))
            return (String) map.get(propName);

        // A null node means this collection defines no group with that id; that case is handled
        // after this block through the parent.
        XmlNode groupNode = definitionNode.createChildNode("group", "id", goupName);

        if (groupNode != null)
        {
            String platformName = getOwnerApp().getPlatformName();
            String propValue;

            // A platform-specific attribute wins over the plain group attribute.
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

            // The parent is asked only when the local value is empty, a parent name is set and the
            // parent resolves.
            if ((StringUtils.isEmpty(propValue)) && (StringUtils.isEmpty(parentName) == false) && getParentCollection() != null) {
                propValue = getParentCollection().GroupPropertyValue(goupName, propName);
            }

            if (!StringUtils.isEmpty(propValue))
            {
                if (map != null)
                    map.put(propName, propValue);

                return propValue;
            }

            // Stylesheets are consulted only in silent mode.
            if (ownerApp.isSilent())
            {
                String classNames = groupNode.getAttributeValue("class");
                // The collection's own class list is the fallback only when the runtime is
                // enabled.
                if (StringUtils.isEmpty(classNames) && ownerApp.isRuntimeEnabled())
                    classNames = this.definitionNode.getAttributeValue("class");

                StyleBlock styleBlock = null;

                if (!StringUtils.isEmpty(classNames))
                {
                    // The list is reversed in place so the last class named is tried first, e.g.
                    // "a b" tries b before a.
                    List<String> list = Arrays.asList(classNames.split(" "));
                    Collections.reverse(list);

                    for(String className: list)
                    {
                        // Doubled spaces leave empty tokens after split; they are skipped.
                        String tmp = className.trim();
                        if (TextUtils.isEmpty(tmp))
                            continue;

                        // A group-qualified selector is tried before the bare class selector.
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

        // The group is not defined locally, so the whole lookup is delegated to the parent. A
        // named parent that cannot be obtained is an error, -17171.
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

    /**
     * Returns false at the first named connection that is neither registered nor set up
     * successfully. Connections set up before it stay registered. Connection nodes without a name
     * are skipped.
     */
    public final boolean areConnectionsValid() {
        XmlNodeList list = definitionNode.getChildNodesByName("connection");

        for (int i = 0; i < list.count(); i++) {
            XmlNode xmlNode = list.get(i);
            String name = xmlNode.getAttributeValue("name");
            // A named connection that is not registered yet must be set up successfully
            if (!StringUtils.isEmpty(name) && ownerApp.getConnectionByName(name) == null && !ownerApp.setupConnection(xmlNode))
                return false;
        }

        return true;
    }

    /**
     * Returns a new list of the owner's contents that share this collection's name; empty when
     * there is no owner.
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
     * "B=2" gives prepareCondition("A=1") + " AND (B=2)".
     */
    public List findObjects(String condition) {
        try {
            getOwnerApp().checkAppState();
            if (StringUtils.isEmpty(condition))
                return new ArrayList<>();

            String whereClause = buildWhereClause(false);
            String extraWhere = !StringUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : whereClause;
            String fullCondition = prepareCondition(condition) + extraWhere;
            String query;
            // Three query shapes. With initialized2 the access string is used directly as the
            // source. Without an SQL filter it is wrapped as a subquery aliased rrss. Otherwise
            // embedFilters places the condition.
            if (initialized2)
                query = "SELECT * FROM " + getAccessString() + " rrss WHERE " + fullCondition;
            else if (!hasSqlFilter)
                query = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + fullCondition;
            else
                query = embedFilters(fullCondition);

            return queryObjects(query, null, isSqlPrefiltered());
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

    @Override
    public Object Invoke(String name, InvokeKind kind, Object[] args) {
        String methodName = name.toLowerCase(Locale.US);
        switch (methodName) {
            case "createobject":
                return createObjectScript(args);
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
                return invokeProperty(methodName, kind, args);
            case "objectindex":
                return objectIndexScript(args);
            case "swapitems":
                return swapItemsScript(args);
            case "additem":
                return addItemScript(args);
            case "varianttostring":
                // This case and the macro case receive the original name, not the lowercased one.
                return variantToStringScript(name, args);
            case "propertygroup":
                return propertyGroupScript(args);
            case "propertytitle":
                return propertyTitleScript(args);
            case "proptype":
                return propTypeScript(args);
            case "reload":
                return reloadFromScript(args);
            case "propertyname":
                return propertyNameScript(args);
            case "unlock":
                Unlock();
                return null;
            case "createclone":
                return CreateClone();
            case "deleteall":
                return deleteAll();
            case "propvisibility":
                return propVisibilityScript(args);
            case "collpropertyvalue":
                return collPropertyValueScript(args);
            case "movelast":
                return MoveLast();
            case "movenext":
                return MoveNext();
            case "variables":
            case "macro":
                return invokeMacro(name, kind, args);
            case "loadfromjson":
                return loadFromJson(args);
            case "item":
                return itemScript(args);
            case "lock":
                Lock();
                return null;
            case "clear":
                return Clear();
            case "group":
                return groupScript(args);
            case "loadall":
                return LoadAll();
            case "currentitem":
                if (getCurrentItem() == null)
                    return null;
                return getCurrentItem();
            case "browsedeleteall":
                return browseDeleteAll();
            case "findobject":
                return findObjectScript(args);
            case "movefirst":
                return MoveFirst();
            case "getproperties":
            case "getxmlnode":
                return new XoneXmlObjectWrapper(ownerApp, definitionNode);
            case "removeitem":
                return removeItemScript(args);
            case "dosearch":
                return doSearchScript(args);
            case "browsedeletewithnorules":
                return browseDeleteWithNoRules();
            case "setcnnstring":
                return setConnectionStringScript(args);
            case "executesqlstring":
                return executeSqlScript(args);
            case "generaterowid":
                return generateRowId();
            case "deleteitem":
                return deleteItemScript(args);
            case "saveall":
                return SaveAll();
            case "endbrowse":
                return EndBrowse();
            // Unknown names fail with -91100.
            default:
            {
                String errorMessage = messages.readText("SYS_MSG_VBS_UNKNOWNMETHOD",
                        "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", name);
                throw new CodedException(-91100, errorMessage);
            }
        }
    }

    /**
     * Builds the query the same way as findObjects but returns a single object; an empty condition
     * returns null.
     */
    public XoneDataObject findObject(String condition) {
        try {
            getOwnerApp().checkAppState();
            if (StringUtils.isEmpty(condition))
                return null;

            String whereClause = buildWhereClause(false);
            String extraWhere = !StringUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : whereClause;
            String fullCondition = prepareCondition(condition) + extraWhere;
            String query;
            if (initialized2)
                query = "SELECT * FROM " + getAccessString() + " rrss WHERE " + fullCondition;
            else if (!hasSqlFilter)
                query = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + fullCondition;
            else
                query = embedFilters(fullCondition);

            return queryObject(query, null, isSqlPrefiltered());
        } catch (Exception e) {
            String message = e.getMessage();
            String errorMessage = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::FindObject");
            if (!StringUtils.isEmpty(message))
                errorMessage = errorMessage.concat(message);

            throw new CodedException(-1002, e, errorMessage);
        }
    }

    public String resolveFieldName(String fieldName) {
        return resolveFieldNameQuoted(fieldName, false);
    }

    public String getConnectionName() {
        return connectionName;
    }

    /**
     * value must not be null. Example with string ids: O'Brien becomes 'O''Brien'.
     */
    public final String quoteValue(String value) {
        // Collections with string ids quote the value doubling embedded quotes, others escape it first
        if (hasStringIds())
            return "'" + value.replace("'", "''") + "'";

        return StringUtils.quote(value, "'");
    }

    /**
     * Applies one alias lookup. Quoting through the connection happens only when quote is set and
     * the name contains a space: "Order Date" is quoted, "Name" comes back unchanged. Null or
     * empty names are returned as given.
     */
    public String resolveFieldNameQuoted(String fieldName, boolean quote) {
        if (StringUtils.isEmpty(fieldName))
            return fieldName;

        if (fieldAliases.containsKey(fieldName))
            fieldName = (String) fieldAliases.get(fieldName);

        return fieldName.indexOf(' ') != -1 && quote ? getConnection().QuoteFieldName(fieldName) : fieldName;
    }

    /**
     * Never returns null. A missing connection throws, with the collection and connection names
     * added to the message.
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

    @Override
    public boolean LoadAll() {
        if (locked)
            return true;

        if (browsing)
        {
            boolean result = runOnPrepare();
            browsing2 = true;
            return result;
        }

        DbResultSet rs = null;
        try {
            // browsing2 stays false until every row is loaded, so a failed load leaves it false.
            browsing2 = false;
            clearCaches2();

            // When checkOwner is set and the owner's id is "NULL", nothing is loaded and the
            // caches stay cleared.
            if (checkOwner && ownerObject != null && ownerObject.getIdValue(true).equals("NULL"))
                return true;

            String accessStringDeveloped = getAccessString();
            // An empty access string loads nothing unless the connection accepts empty queries.
            if (StringUtils.isEmpty(accessStringDeveloped)) {
                if (!getConnection().acceptsEmptyQueries())
                    return true;
            }

            String queryString = "";
            boolean bUseSqlWhereClause = false;
            // Only editable collections get the rrss wrapper and the where clause; others run the
            // access string as given.
            if (isEditable) {
                if (initialized2)
                    queryString = "SELECT * FROM " + accessStringDeveloped + " rrss";
                else if (!hasSqlFilter)
                    queryString = "SELECT * FROM (" + accessStringDeveloped + ") rrss";

                if (hasSqlFilter && !initialized2)
                    bUseSqlWhereClause = isSqlPrefiltered();

                accessStringDeveloped = !hasSqlFilter ? queryString + buildWhereClause(true) : embedFilters(null);
            }

            // ORDER BY is appended after all filters so that it ends the statement.
            String orderbyfilter = normalizeOrderBy(sort);

            if (!StringUtils.isEmpty(orderbyfilter))
                accessStringDeveloped = accessStringDeveloped + " ORDER BY " + orderbyfilter;

            // Order of rewriting: placeholders are expanded first, then the owner's substitution,
            // then macros. The logged text is the final statement.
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

            // Pending processes on the connection are cancelled before the new recordset opens.
            getConnection().cancelProcesses(0);
            rs = getConnection().CreateRecordset(evaluatedAccessString);

            if (rs == null) {
                String errorMessage = messages.readText("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                errorMessage = errorMessage.replace("{0}", "CXoneDataCollection::LoadAll");

                throw new CodedException(-2999, errorMessage);
            }

            // MAP_SYS_ORDER is zero-based: the first row gets 0, the third gets 2.
            long rowNum = 1;

            while (rs.next())
            {
                XoneDataObject obj = newObject(false);

                if (obj == null) {

                    String errorMessage = messages.readText("SYS_MSG_COLL_LOADALLFAIL_02", "{0} cannot create a new object. CreateObject failed.");
                    errorMessage = errorMessage.replace("{0}", "CXoneDataCollection::LoadAll");

                    throw new CodedException(-1005, errorMessage);
                }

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

            // Nulling rs keeps the catch blocks from closing it a second time.
            rs.close();
            rs = null;

            browsing2 = true;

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
     * The id field always compares through quoteValue and never receives the where clause. Other
     * properties use toSqlValue.
     */
    public final String buildKeyCondition(String propName, Object value) {
        String column = toColumnName(propName);
        if (propName.equals(getIdFieldName()))
            return column + "=" + quoteValue(value.toString());

        String condition = column + "=" + toSqlValue(value);
        // Only properties of type N qualify. A value that cannot be converted to int leaves the
        // condition unchanged.
        if (propertyExists(propName) && FieldPropertyValue(propName, "type").equals("N")) {
            try {
                // A numeric zero also matches NULL columns
                if (ValueConverter.toInt(value) == 0)
                    condition = "((" + condition + ") OR (" + column + " IS NULL))";
            } catch (Exception ignored) {}
        }
        // The where clause is added only when there is no link filter.
        if (StringUtils.isEmpty(linkFilter)) {
            String whereClause = buildWhereClause(false);
            if (!StringUtils.isEmpty(whereClause))
                condition = condition + " AND (" + whereClause + ")";
        }
        return condition;
    }

    /**
     * currentPosition never drops below 1, and memoryIndex never below 0.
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
        currentPosition = 1;
        if (browsing) {
            memoryIndex = 0;
            return loadCurrentItem();
        }
        return movePtr(RowPosition.First);
    }

    @Override
    public boolean MoveLast() {
        // currentPosition is set to -1 here rather than to a row number.
        currentPosition = -1;
        if (browsing) {
            // An empty collection keeps memoryIndex at 0.
            memoryIndex = recordCount > 0 ? recordCount - 1 : 0;
            return loadCurrentItem();
        }
        return movePtr(RowPosition.Last);
    }

    @Override
    public boolean MoveNext() {
        currentPosition = currentPosition + 1;
        if (browsing) {
            memoryIndex = memoryIndex + 1;
            // Past the last record the index becomes -1; with recordCount 3 it goes from 2 to -1.
            if (memoryIndex >= recordCount)
                memoryIndex = -1;
            return loadCurrentItem();
        }
        return movePtr(RowPosition.Next);
    }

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
        // Without a recordset, an index beyond currentPosition returns true without loading an
        // item.
        if (currentPosition < index)
            return true;

        return loadCurrentItem();
    }

    /**
     * ##ID## is left in the query for later substitution. Only the initialized2 form qualifies the
     * field with rrss; the SQL-filter form converts the field to a column name first.
     */
    public String buildIdQuery(String fieldName) {
        if (initialized2)
            return "SELECT * FROM (" + getAccessString() + ") rrss WHERE rrss." + fieldName + "=##ID##";

        if (hasSqlFilter)
            return embedFilters(toColumnName(fieldName) + "=##ID##");

        return "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + fieldName + "=##ID##";
    }

    /**
     * Without an open recordset it only runs checkBrowsing and returns false.
     */
    public final boolean movePtr(RowPosition position) {
        try {
            if (recordset == null) {
                checkBrowsing();
                return false;
            }

            switch (position) {
                // First advances the recordset to its first row and resets browseIndex to 0.
                case First:
                    recordset.next();
                    browseIndex = 0;
                    if (clearCurrentOnFirst && currentItem != null)
                        currentItem = null;
                    break;
                // Last only adjusts browseIndex when a row limit is set; the recordset itself is
                // not moved.
                case Last:
                    if (maxRows > 0)
                        browseIndex = maxRows - 1;
                    break;
                case Next:
                {
                    boolean next;
                    // With a row limit, stop once the limit is reached
                    if (maxRows > 0) {
                        // Example: with maxRows 3 and browseIndex 0, the next three calls read
                        // rows and the fourth reports no row.
                        if (browseIndex < maxRows) {
                            browseIndex = browseIndex + 1;
                            next = recordset.next();
                        } else {
                            next = false;
                        }
                    } else {
                        next = recordset.next();
                    }
                    // At the end the recordset is closed and the collection leaves the app's
                    // browsing list, so later moves take the no-recordset branch.
                    if (!next) {
                        recordset.close();
                        recordset = null;
                        ownerApp.removeBrowsingCollection(this);
                    }
                    break;
                }
                // Previous only lowers browseIndex, with a floor of 0; the recordset is not moved
                // back.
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
     * String keys are checked first, then runtime objects; any other key is converted to an int
     * index.
     */
    public final XoneDataObject getItemByKey(Object key) {
        if (key instanceof String)
            return get(key.toString());

        if (key instanceof IRuntimeObject)
            return getObjectFor((IRuntimeObject) key);

        return get(ValueConverter.toInt(key));
    }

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

                        return resolveNodeValue(Name, propName, val);
                    }
                }
            }

            String val = zoneNode.getAttributeValue(propName);

            if(!StringUtils.isEmpty(val))
            {
                if (map != null)
                    map.put(propName, val);

                return resolveNodeValue(Name, propName, val);
            }

            if (ownerApp.isSilent()) {
                String classNames = zoneNode.getAttributeValue("class");
                if (StringUtils.isEmpty(classNames) && ownerApp.isRuntimeEnabled())
                    classNames = definitionNode.getAttributeValue("class");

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

                        // Selectors here are prefixed with the node type instead of "group".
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

                        return resolveNodeValue(Name, propName, val);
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

    public String generateRowId() {
        return getConnection().GenerateRowId(getFixedObjectName());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}
