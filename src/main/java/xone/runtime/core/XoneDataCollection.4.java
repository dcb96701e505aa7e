package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.data.ParcelMap;
import errors.CodedException;
import layout.ViewLayout;
import lombok.SneakyThrows;
import app.core.ContentSource;
import app.core.XmlNode;
import app.db.query.JoinClause;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.db.query.TableRef;
import app.util.SignalGate;
import util.StringUtils;
import app.util.ValueConverter;
import xml.XmlNodeList;
import app.xml.XmlUtils;

/**
 * Runtime view of one data collection: its SQL access string, its loaded objects, and property
 * metadata inherited along the parent-collection chain. loadLock guards only the lazy fill of the
 * property cache.
 */
@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable {
    private final static String OBJECT_TIMESTAMP = "OBJTIMESTAMP";
    private final static String BIT_CUST_OPERATION = "##BIT##";
    private final static String PREFIX_MAP = "MAP_";

    public String colorViewFieldName;
    public String bookmarkValue;
    public String objectName;
    public String cachedKey;
    public XoneConnectionData connection;
    public String filter;
    public String linkFilter;
    public SqlQuery sqlParser;
    public Vector allItems;
    public String accessString;
    public boolean logSql;
    public String sort;
    public boolean compositeKey;
    public int browseMode;
    public String groupByClause;
    public String cachedText;
    public DbResultSet recordset;
    public long cachedCount;
    public String appName;
    public String parentName;
    public boolean autoLoad;
    public boolean browsing;
    public boolean browsing2;
    public boolean initialized2;
    public boolean hasSqlFilter;
    public boolean isEditable;
    public boolean dirty2;
    public boolean locked;
    public final Object loadLock = new Object();
    public boolean initialized = false;
    public String collectionName;
    public String connectionName;
    public long currentIndex2;
    public int dataVersion;
    public String idFieldName;
    public Vector objects;
    public final Map objectsById;
    public final ParcelMap macros;
    public final ParcelMap variables;
    public final Vector addedObjects;
    public final Map fieldAliases;
    public XmlNodeList cache;
    public final List formulaProps;
    public final List bitProps;
    public XoneApplication ownerApp;
    public Vector allObjects;
    public ContentSource messages;
    public SignalGate loader;
    public ViewLayout viewLayout;
    public XoneDataCollection parentCollection;

    @Override
    public int ObjectIndex(IXoneObject obj) {

        // busco el objeto
        if (!objects.contains(obj)) {
            return -1;
        }
        // Recupero su indice
        for (int i = 0; i < objects.size(); i++) {
            // The contains() check above means this loop only runs for objects already in the
            // list. It still returns -1 if no element reports equals() for obj.
            if (((XoneDataObject) objects.elementAt(i)).equals(obj)) {
                return i;
            }
        }
        return -1;
    }

    public final String buildFilterSql(String action) {
        if (hasSqlFilter) {
            if (!isEditable) {
                // A non-editable SQL collection ignores action and returns the raw access string.
                return getAccessString();
            }

            if (sqlParser == null) {
                // The parser is built lazily on first use. A failed parse yields an empty string,
                // and the next call parses again.
                if (!parseSelectQuery()){
                    return "";
                };
            }

            if (sqlParser == null) {
                return "";
            }

            // A parser can exist with no parsed statement, as when the SQL expression was empty.
            if (sqlParser.getType() == SqlStatementType.Unknown) {
                return "";
            }

            return embedFilters(action);

        } else {
            // When initialized2 is set, the access string is used as a table name. Otherwise it is
            // wrapped as a subquery. In both cases the source gets the alias rrss so action can
            // refer to it.
            if (initialized2) {
                return "SELECT * FROM " + getAccessString() + " rrss WHERE " + action;
            } else {
                return "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + action;
            }
        }
    }

    public final boolean parseSelectQuery() {
        XoneConnectionData conn = connection;
        if (null == conn){
            String connName = "Connection ";
            if (! TextUtils.isEmpty(connectionName)){
                connName += connectionName + " ";
            }
            // Fails loudly rather than returning false, because no row-id field name can be had
            // without a connection.
            throw new CodedException
                    (-123343, connName + "not loaded yet. "  +
                            "Check <connection> node and related " +
                            "connection attribute in collection: " +
                            collectionName);
        }
        sqlParser = new SqlQuery(conn.getRowIdFieldName(), messages);
        final String sqlExpr = getSqlExpression();
        // An empty expression counts as success, but it leaves a parser with no statement.
        if (TextUtils.isEmpty(sqlExpr))
            return true;
        final SqlStatementType type = sqlParser.parseSql(sqlExpr);
        final boolean isOk = (type == SqlStatementType.Select);
        // Only SELECT statements are kept. Any other type clears the parser so it is not reused.
        if (! isOk) {
            sqlParser = null;
        }
        return isOk;
    }

    public boolean hasDataSource() {
        return (recordset != null);
    }

    @Override
    public String PropType(String fieldName) {
        String fieldType = FieldPropertyValue(fieldName, "type");
        if (fieldName.equals(idFieldName)) {
            // The id field's type depends only on dirty2, whatever its declared type: "T" when
            // dirty2 is set, "N" otherwise.
            if (dirty2) {
                fieldType = "T";
            } else {
                fieldType = "N";
            }
        } else {
            // Fields with no declared type default to text.
            if (StringUtils.isEmpty(fieldType)) {
                fieldType = "T";
            }
        }
        return fieldType;
    }

    @Override
    public String PropVisibility(String fieldName) {
        String fieldVisible = FieldPropertyValue(fieldName, "visible");
        // Missing visibility means visible. "true"/"false" map to "1"/"0", and any other value is
        // returned as written.
        if (StringUtils.isEmpty(fieldVisible)) {
            fieldVisible = "1";
        } else if (fieldVisible.equals("true")) {
            fieldVisible = "1";
        } else if (fieldVisible.equals("false")) {
            fieldVisible = "0";
        }
        return fieldVisible;
    }

    public String PropertyGroup(String name) {
        XoneDataCollection coll = this;
        XmlNode item = null;
        // Looks for a prop first, then a button, in this collection and then up each parent. The
        // nearest definition wins.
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

        // Items with no definition or no group attribute fall into "General".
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
            // Title precedence: platform-specific title, then the group's title, then its name.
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
        // Indices below dataVersion belong to the parent chain. Higher ones index the local cache
        // after subtracting dataVersion; with dataVersion 3, index 5 reads cache entry 2.
        if (index < dataVersion) {
            if (getParentCollection() != null) {
                return getParentCollection().PropertyName(index);
            }
        } else {
            // The cache is filled once, under loadLock, so concurrent callers do not initialise it
            // twice.
            synchronized (loadLock) {
                if (cache.count() == 0 && !initialized) {
                    initPropertyCache();
                }
            }
            final XmlNode item = cache.get(index - dataVersion);
            if (item != null) {
                return XmlUtils.getAttribute(item, "name");
            }
        }
        // Null when the index is out of range, or when it is inherited and there is no parent.
        return null;
    }

    @Override
    public String PropertyTitle(String fieldName) {
        // Title lookup order: field title, field caption, then the prop/button node found up the
        // parent chain.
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
                    platformTitle = platform.getAttributeValue("caption");
                }
            }
            if (!StringUtils.isEmpty(platformTitle)) {
                return platformTitle;
            }

            final String itemTitle = XmlUtils.getAttribute(item, "title");
            if (!StringUtils.isEmpty(itemTitle)) {
                return itemTitle;
            }

            String itemCaption = item.getAttributeValue("caption");
            if (StringUtils.isEmpty(itemCaption)) {
                itemCaption = item.getText();
            }
            if (!StringUtils.isEmpty(itemCaption)) {
                return itemCaption;
            }

            // At this point the caption is empty. Buttons, and props of type "B", get that empty
            // caption back rather than the field name.
            if (item.getName().equals("button")) {
                return itemCaption;
            }
            final String buttonType = item.getAttributeValue("type");
            if (!StringUtils.isEmpty(buttonType) && buttonType.equals("B")) {
                return itemCaption;
            }
        }

        // Only fields with no definition, or a plain prop with no text at all, fall back to their
        // own name.
        return fieldName;
    }

    public final String getSqlExpression() {
        final String line = accessString;
        // Macro evaluation is skipped when the string has no "##" marker.
        if (! line.contains("##")) {
            return line;
        }
        return this.evaluateMacros(line);
    }

    public String qualifyFilter(String filter) {
        return qualifyWhereClause(filter, null);
    }

    public boolean isReadOnly() {
        return logSql;
    }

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

        // With no parser passed in, the collection's own parser is used, parsed on demand.
        if (null == sqlParse) {
            if (null == sqlParser) {
                parseSelectQuery();
            }
            sqlParse = sqlParser;
        }
        if (sqlParse != null) {
            final JoinClause from = sqlParse.getSource();
            if (from != null) {
                // A single-table source needs no qualification, so the clause is returned
                // unchanged.
                if (from.getNext() == null) {
                    return act;
                }
            }
        }

        int leftPar = 0;
        boolean inText = false;
        String fieldName = "";

        final int len = act.length();

        // Walks the clause one character at a time. A token is collected until a delimiter, then
        // qualified together with the operator characters and spaces that follow it. Text inside
        // single quotes is copied verbatim.
        for (int i = 0; i < len; i++) {
            final char s = act.charAt(i);
            switch (s) {
                case '\'':
                    // A quote flushes any pending token without qualification.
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
                    // This delimiter ends a token. The operator run and the trailing spaces are
                    // gathered into waitedString, and i is stepped back one so the for-loop's
                    // increment lands on the first unread character.
                    if (leftPar == 1 && !inText) {
                        waitedString = new StringBuilder();
                        while (i < len) {
                            final char current = act.charAt(i);
                            if (current == ' ') {
                                break;
                            }
                            if (! this.isOperatorChar(current)) {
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
                            // Re-reads this character as the first one of a new token.
                            i--;
                            leftPar = 1;
                        }
                    }
                    break;
            }

            if (wait) {
                wait = false;
                final String name = fieldName.toLowerCase();
                // SQL keywords pass through. Every other token is qualified; e.g. "a = 1" becomes
                // "<qualified a> = 1".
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

        // A token that runs to the end of the string is appended as it stands, without
        // qualification.
        result.append(fieldName);
        return result.toString();
    }

    public boolean isLocked2() {
        return locked;
    }

    @Override
    public void RebuildLayout() {
        // Rebuilds the layout from a freshly refilled property cache, then copies over the view
        // settings and every field marked subject="true".
        viewLayout = new ViewLayout();
        initPropertyCache();
        viewLayout.load(this, -1);
        viewLayout.setColorViewField(colorViewFieldName);
        viewLayout.bookmarkValue = bookmarkValue;
        viewLayout.cachedKey = cachedKey;
        for (int i = 0; i < cache.count(); i++) {
            final XmlNode field = cache.get(i);
            if (StringUtils.toBoolean(field.getAttributeValue("subject"), false)) {
                viewLayout.addSubject(field.getAttributeValue("name"));
            }
        }
    }

    @Override
    public boolean Reload(XmlNode newNode) {
        return this.Reload(newNode, false);
    }

    @Override
    public boolean RemoveItem(int idx) {
        // Drops the allItems snapshot so it cannot hold the removed object.
        if (allItems != null) {
            allItems.removeAllElements();
            allItems = null;
        }

        // An out-of-range index removes nothing but still resets the browse state and returns
        // true.
        if (idx >= 0 && idx < this.objects.size()) {
            final XoneDataObject obj = (XoneDataObject) this.objects.elementAt(idx);
            objects.removeElement(obj);

            final String objectId = obj.GetObjectIdString();
            // Objects with an empty id were never indexed by id, so there is nothing to remove
            // from that map.
            if (! TextUtils.isEmpty(objectId)){
                objectsById.remove(objectId);
            }
        }

        if (browsing) {
            // Moves the browse cursor past the end of the shrunken list.
            currentIndex2 = objects.size();
        }
        browsing2 = false;
        return true;
    }

    public final Map getMacrosMap() {
        // Returns a new map, so changes made by the caller do not reach the macros.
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
                    if (i > 0) {
                        final int prev = i - 1;
                        if (clause.substring(prev, i).equals(",")) {
                            // With no later comma, the rest of the clause is cut; e.g. "a,#x"
                            // becomes "a".
                            return clause.substring(0, prev);
                        }
                        return clause.substring(0, i);
                    }
                    return "";
                }
                String head = "";
                if (i > 0) {
                    final int prev = i - 1;
                    head = clause.substring(prev, i).equals(",") ? clause.substring(0, prev) : clause.substring(0, i);
                }
                clause = head + clause.substring(commaPos + 1, clause.length() - commaPos);
                length = clause.length();
                // Rescans from the start after each removal, because positions have shifted.
                i = -1;
            }
            i++;
        }

        String result = clause.trim();
        // Sort fields are qualified only for SQL-filtered, non-union collections. asc/desc pass
        // through, and doubled spaces or commas in separators are collapsed.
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
                    for (; j < len; j = next) {
                        next = j + 1;
                        if (!result.substring(next, j + 2).equals(" ")) {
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
                        fieldName = qualifySortFieldName(fieldName);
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
                builder.append(!name.equals("asc") && !name.equals("desc") ? qualifySortFieldName(fieldName) : fieldName);
                builder.append(separator);
            }
            result = builder.toString();
        }
        return result;
    }

    public Vector getAddedObjects() {
        return addedObjects;
    }

    @Override
    public boolean SaveAll() {
        // Stops at the first object that fails to save. Objects saved before it stay saved, and
        // later ones are not attempted.
        for (int i = 0; i < objects.size(); i++) {
            if (!((XoneDataObject) objects.elementAt(i)).Save()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean StartBrowse() {
        return startBrowse2(false);
    }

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

    public final boolean runOnPrepare() {
        // With no onprepare node the action is not run and false is returned.
        if (GetNode("onprepare") == null) {
            return false;
        }
        return (Boolean) ExecuteCollAction("onprepare");
    }

    public boolean isModified() {
        return autoLoad;
    }

    public Object getFieldValue(String field) {
        if (recordset == null) {
            return null;
        }
        try {
            Object value = null;
            int type = getFieldTypeSize(PropType(field));
            value = recordset.getObject(field, type);
            // Unless dirty2 is set, the id is normalised to Long whatever type the recordset
            // returned.
            if (field.equals(idFieldName) && !dirty2 && !(value instanceof Long)) {
                value = ValueConverter.toLong(value);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public XoneDataCollection getParentCollection() {

        if (parentCollection != null) {
            return parentCollection;
        }

        if (StringUtils.isEmpty(parentName)) {
            return null;
        }

        // A collection naming itself as parent would make every parent-chain walk loop forever.
        if (collectionName.equals(parentName)) {
            throw new CodedException(-2322, "CXoneDataCollection::ParentCollection has failed " +
                    "for collection " + collectionName +
                    ". Cannot define a parent collection as its own.");
        }

        // The resolved parent is cached. A name with no match stays null and is looked up again on
        // the next call.
        parentCollection = ownerApp.GetCollection(parentName);
        return parentCollection;
    }

    @Override
    public void Unlock() {
        locked = false;
    }

    public XoneDataObject getObjectAt(int index) {
        if (objects.size() <= index) {
            return null;
        }
        if (index < 0) {
            index = 0;
        }
        return (XoneDataObject) objects.elementAt(index);
    }

    public String expandSqlPlaceholders(String act, boolean hasClause, boolean isSingular) {
        // Without "##" markers or a connection, the string is returned untouched.
        if (StringUtils.isEmpty(act) || (!act.contains("##") || getConnection() == null)) {
            return act;
        }

        // Order matters. FILTER, LINKFILTER and ACCESS_STRING are replaced first, then ROWID, then
        // the connection's own preparation, the custom bit operator and finally session tokens.
        // Each step returns early once no "##" is left, and null values become empty strings.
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
                StringUtils.nullToEmpty(generateRowId2())) : act);
        final XoneConnectionData conn = getConnection();
        final String res = conn.PrepareSqlString(sSQL, hasClause, isSingular);
        final String res2 = (res.contains(BIT_CUST_OPERATION) ? conn.ReplaceCustomOper(this, res, BIT_CUST_OPERATION) : res);
        return (res2.contains("##") ? ownerApp.replaceSessionTokens(res2) : res2);
    }

    public XmlNodeList awaitNodes() {
        try {
            if (loader != null){
                loader.await();
            } else {
                // Without a loader, polls every 5 ms until initialized is set.
                while (!initialized) {
                    synchronized (this) {
                        this.wait(5L);
                    }
                }
            }
        } catch (InterruptedException e) {
        }
        // An interrupt ends the wait, and the cache is returned in whatever state it is.
        return cache;
    }

    public XoneDataObject getObjectFor(IRuntimeObject irObj) {
        if (irObj instanceof IXoneObject) {
            return findObject3((IXoneObject) irObj);
        } else {
            return null;
        }
    }

    public boolean isReplicated() {
        final String val = CollPropertyValue("replicate");
        return StringUtils.toBoolean(val, false);
    }

    public XoneDataObject getDataObject(IXoneObject obj) {
        return findObject3(obj);
    }

    public String getRowIdField() {
        return getConnection().getRowIdFieldName();
    }

    public XoneDataObject findObjectById(String objId) {
        Object value = objId;
        // The id map is tried first. Otherwise the id field is searched, with the id converted to
        // a Long unless dirty2 is set.
        if (objectsById.containsKey(objId)) {
            return (XoneDataObject) objectsById.get(objId);
        } else {
            return findObject2(getIdFieldName(), !dirty2 ? ValueConverter.toLongBoxed(objId) : value);
        }
    }

    @SneakyThrows
    public String qualifyFieldName(String fieldName, SqlQuery sqlParse) {

        if (!hasSqlFilter) {
            return fieldName;
        }
        if (StringUtils.isEmpty(fieldName)) {
            return fieldName;
        }
        if (containsSpecialChar(fieldName)) {
            return fieldName;
        }

        // Resolved names are cached per collection name in the owner application, so each field is
        // worked out once.
        Map props = ownerApp.getOrCreateMap(this.collectionName);
        if (props != null) {
            synchronized (props) {
                if (props.containsKey(fieldName)) {
                    return (String) props.get(fieldName);
                }
            }
        }

        // Bit and formula properties are not table columns and are never qualified.
        if (this.bitProps.contains(fieldName)) {
            return fieldName;
        }
        if (this.formulaProps.contains(fieldName)) {
            return fieldName;
        }

        // An explicit qualifier attribute overrides anything derived from the SQL.
        final String qualifier = this.FieldPropertyValue(fieldName, "qualifier");
        if (!StringUtils.isEmpty(qualifier)) {
            if (props != null) {
                synchronized (props) {
                    props.put(fieldName, qualifier);
                }
            }
            return qualifier;
        }

        if (null == sqlParse) {
            // A non-editable collection that has not parsed its SQL returns the name unqualified
            // rather than parsing.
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
                // Undefined MAP_ fields are an error. Other undefined fields stay unqualified,
                // except the row-id field and OBJTIMESTAMP, which go on to be resolved.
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
            // MAP_ fields resolve to the column whose alias is the field name.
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
                // A column ending in ".field" matches when it has no alias, or an alias equal to
                // the field name ignoring case.
                if (orig.getTable().endsWith(endsWith)) {
                    String coll = "";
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
            // The first "t.*" column qualifies the field with its table; "c.*" turns "name" into
            // "c.name".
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

        String alias = from.getAlias();
        // Falls back to the FROM alias, so that alias "x" gives "x.name".
        if (!StringUtils.isEmpty(alias)) {
            final String coll = alias + "." + fieldName;
            if (props != null) {
                synchronized (props) {
                    props.put(fieldName, coll);
                }
            }
            return coll;
        }

        // With no alias the bare field name is cached and returned.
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

    public boolean isRowCountEnabled() {
        return browsing;
    }
}
