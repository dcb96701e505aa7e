package xone.runtime.core;

import app.script.ScriptSpec;
import app.script.ScriptLanguage;
import android.os.Parcelable;
import android.text.TextUtils;

import app.db.query.SqlQuery;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbException;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;

import app.util.SignalGate;
import app.util.CalendarUtils;
import util.StringUtils;
import app.util.ValueConverter;

import app.error.ScriptLogger;

import app.search.SearchUtils;
import app.search.DbReader;
import xml.XmlNodeList;
import app.javascript.JsConversions;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import org.mozilla.javascript.NativeObject;

import errors.CodedException;
import app.core.ContentSource;
import app.core.XmlNode;
import view.ViewLayout;

/**
 * Contenedor la rowset y gestiona el acceso a los mismos.
 */
@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable {

	public String colorViewFieldName;
	public boolean autoLoad;
	public String bookmarkValue;
	public String cachedKey;
	public String filter;
	public String linkFilter;
	public SqlQuery sqlParser;
	public Vector allItems;
	public boolean logSql;
	public Map eventCallbacks;
	public boolean hasChanges;
	public int browseMode;
	public String customValue;
	public com.pelvera.db.commons.DbResultSet recordset;
	public long cachedCount;
	public long browseIndex;
	public String sort;
	public boolean compositeKey;
	public XoneDataObject currentItem;
	public long firstRow;
	public long maxRows;
	public boolean cached;
	public boolean browsing;
	public boolean accessIsSubquery;
	public boolean useQueryParser;
	public boolean dirty2;
	public XoneDataObject ownerObject;
	public XoneDataObject currentObject;
	public boolean initialized = false;
	public final int appId;
	public String collectionName;
	public boolean browseDeleteDone;
	public long currentIndex2;
	public XmlNode definitionNode;
	public String idFieldName;
	public Vector orderedObjects;
	public final Map objectsById;
	public XmlNodeList cache;
	public final Map dirtyObjects;
	public XoneApplication ownerApp;
	public Vector allObjects;
	public ContentSource messages;
	public SignalGate loader;
	public ViewLayout viewLayout;
	public Hashtable primaryIndex;
	public Hashtable secondaryIndex;

	public XoneDataObject findObject(String attributeName, Object value) {
		return findObjectCached(attributeName, value, true);
	}

	/**
	 * Caches only direct prop and button children without "redef". For colorview, datefrom and
	 * dateto, the first flagged property wins and later ones are ignored.
	 */
	public final int loadRedefinedProperties() {
		List node_proplist;
		XmlNode cur;
		String aux;

		node_proplist = definitionNode.getChildren();
		for (int i = 0; i < node_proplist.size(); i++) {
			cur = (XmlNode)node_proplist.get(i);
			aux = cur.getName();
			if (aux.equals("prop") || aux.equals("button")) {
				if (!StringUtils.isEmpty(cur.getAttribute("redef"))) {
					continue;
				}
				synchronized (this.cache) {
					this.cache.addNode(cur);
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
		// This runs after the cache is filled because threads waiting in getPrimaryIndex or
		// getSecondaryIndex resume here.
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
		List node_proplist;
		XmlNode cur;
		String nodeType, newGroupId, currentFrameId;

		node_proplist = xn.getChildren();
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
						this.cache.addNode(cur);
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
				// Props and buttons are leaves, so their children are never visited.
				continue;
			}
			if (nodeType.equals("group")) {
				newGroupId = cur.getAttribute("id");
				this.assignRedefinedGroups(cur, newGroupId, "", recursivelevel + 1);
			}
			else if (nodeType.equals("frame")) {
				// The frame node itself gets group and frame attributes but is not added to the
				// cache.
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
		// Every nested call also reaches this point, so initialized is set and the loader
		// signalled when the first nested container ends, before the outer loop finishes.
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
        try {
            if (this.loader != null) {
                this.loader.await();
            } else {
                do {
                    if (this.initialized)
                        break;
                    wait(5);
                } while (true);
            }
        } catch (InterruptedException e) {
            // Aqui no nos preocupamos por la excepcion
        }
        return (this.secondaryIndex);
    }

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
		String newid;
		if (this.orderedObjects.contains(itm)) {
			newid = itm.getIdString(true);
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
		// Lower-casing with Locale.US keeps the key the same whatever the device locale.
		cEvento = cEvento.toLowerCase(Locale.US);
		if (this.eventCallbacks == null) {
			this.eventCallbacks = new ConcurrentHashMap();
		}
		handles = (List)this.eventCallbacks.get(cEvento);
		if (handles == null) {
			// CopyOnWriteArrayList lets handlers be added while another thread iterates over the
			// list.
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
		String newid, oldId;
		// The snapshot kept by doSort is discarded because the order is about to change.
		if (this.allItems != null) {
			this.allItems.removeAllElements();
			this.allItems = null;
		}
		// Indexar por el campo clave
		newid = obj.GetObjectIdString();
		// An id of "NULL" or an empty id is never indexed. An existing entry under the same id
		// that holds a different object is replaced.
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
			if (this.allObjects.contains(obj)) {
				this.allObjects.removeElement(obj);
			}
			if (this.orderedObjects.size() >= this.browseMode) {
				XoneDataObject obj2;
				obj2 = (XoneDataObject)this.allObjects.elementAt(0);
				oldId = obj2.GetObjectIdString();
				if (!StringUtils.isEmpty(oldId)) {
					this.objectsById.remove(oldId);
				}
				this.orderedObjects.removeElement(obj2);
				this.allObjects.removeElement(obj2);
			}
		}
		// A position at or past the end appends. A negative position appends only if the object is
		// absent, while a non-negative one can insert it a second time.
		if (pos >= 0) {
			if (this.orderedObjects.size() > pos) {
				this.orderedObjects.insertElementAt(obj, pos);
			}
			else {
				this.orderedObjects.addElement(obj);
			}
		}
		else {
			if (!this.orderedObjects.contains(obj)) {
				this.orderedObjects.addElement(obj);
			}
		}
		if (this.browseMode > 0) {
			this.allObjects.addElement(obj);
		}
		// While browsing, the cursor is moved to the new size, just past the last object.
		if (this.browsing) {
			this.currentIndex2 = this.orderedObjects.size();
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
		XoneDataObject currentItem;
		Enumeration objects;
		String sqlStr, safeSqlStr;
		// PASO 1: Buscar en memoria
		objects = this.orderedObjects.elements();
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
		sqlStr = buildFieldCondition(name, pivot);
		safeSqlStr = buildFilterSql(sqlStr);
		currentItem = lookupObjectBySql(safeSqlStr, sqlStr, isSqlPrefiltered());
		if (null != currentItem) {
			currentItem.onInit();
			return (currentItem);
		}
		return null;
	}

	/**
	 * Waits exactly like getSecondaryIndex before returning the primary index.
	 */
	public Hashtable getPrimaryIndex() {
		try {
			if (this.loader != null) {
				this.loader.await();
			} else {
				do {
					if (this.initialized)
						break;
					wait(5);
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
                if (objVal instanceof org.mozilla.javascript.l_2) {
					objVal = JsConversions.toJavaString((org.mozilla.javascript.l_2)objVal);
				}
                else if (objVal instanceof org.mozilla.javascript.k0_2) {
					objVal = JsConversions.toJavaDate((org.mozilla.javascript.k0_2)objVal);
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
	public void createPersistData(String... arg1) {
		createPersistData(getName(), arg1);
	}

	/**
	 * Genera el indice para el string suministrado.
	 *
	 * @param arg1 the field
	 */
	@ScriptAllowed
	public void createSearchIndex(String arg1) {
		String name;
		name = getName();
		createSearchIndex(name, new String[] {arg1});
	}

	public final String getWhereClause(boolean addWhere) {
		return buildWhereClause(addWhere, null);
	}

	public com.pelvera.db.commons.DbResultSet openRecordset(String key, Object value) {
		String c_select;
		String condition;
		com.pelvera.db.commons.DbResultSet rs;
		c_select = buildFieldCondition(key, value);
		condition = buildFilterSql(c_select);
		if (condition.contains("##")) {
			condition = this.expandSqlPlaceholders(condition, false, isSqlPrefiltered());
		}
		rs = getConnection().CreateRecordset(condition);
		// The result of next() is ignored, so the caller gets the recordset on its first row, or
		// past the end if there are no rows.
		rs.next();
		return rs;
	}

	public String getUpdateIdFieldName() {
		String cResult;
		cResult = CollPropertyValue("updateidfieldname");
		// An empty updateidfieldname property falls back to idFieldName.
		return StringUtils.isEmpty(cResult) ? this.idFieldName : cResult;
	}

	@ScriptAllowed
	public boolean deleteAll() {
		return clearAll();
	}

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
		doSearch(getName(), fldname);
	}

	@ScriptAllowed
	public void doSort(Object... args) {
		String cOrder;
		Utils.checkArgRange("DoSort", args, 0, 1);
		cOrder = StringUtils.getArgString(args, 0, this.sort);
		// Only the order before the first sort is kept. Later sorts do not overwrite it until
		// insertObject discards it.
		if (this.allItems == null) {
			this.allItems = new Vector(this.orderedObjects);
		}
		this.orderedObjects = SearchUtils.sortByOrder(this.orderedObjects, cOrder);
	}

	/**
	 * Construye la clausula de filtro con los filtros de la coleccion.
	 *
	 * @param addWhere whether to prefix the clause with WHERE
	 * @param query the parsed query, or null
	 * @return the filter clause
	 */
	public final String buildWhereClause(boolean addWhere, SqlQuery query) {
		String cWhere;
		if (!StringUtils.isEmpty(this.linkFilter)) {
			cWhere = "(" + qualifyLinkFilter(this.linkFilter) + ")";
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
			String cExpanded = EvaluateAllMacros(resolveParameters(resolveMacros(cWhere)), true);
			XoneDataObject owner = this.ownerObject;
			String cResult;
			if (owner != null) {
				cResult = owner.PrepareSqlString(cExpanded);
			}
			else {
				cResult = expandSqlPlaceholders(cExpanded, false, false);
			}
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
		com.pelvera.db.commons.DbResultSet rs = null;
		try {
			String accessString = getAccessString();
			if (StringUtils.isEmpty(accessString) && this.browsing) {
				return getCount();
			}
			String sql;
			boolean bPrepare;
			if (this.accessIsSubquery) {
				sql = "SELECT COUNT(" + this.idFieldName + ") AS N FROM " + accessString + " rrss ";
				bPrepare = false;
			}
			else if (!this.useQueryParser || accessString.toLowerCase().contains("group by")) {
				// Only " WHERE " with surrounding spaces is turned into HAVING, which is the form
				// buildWhereClause emits when addWhere is true.
				String sqlInner = accessString + " " + StringUtils.replace(getWhereClause(true), " WHERE ", " HAVING ");
				sql = "SELECT COUNT(" + this.idFieldName + ") AS N FROM (" + sqlInner + ") rrss";
				bPrepare = true;
			}
			else {
				if (this.sqlParser == null && !parseAccessString()) {
					return -1L;
				}
				// Se sustituyen los campos de la consulta analizada por COUNT
				SqlQuery query = new SqlQuery(this.sqlParser);
				query.copyFrom(this.sqlParser);
				if (!query.isCompound()) {
					String countField = "COUNT(" + qualifyField(this.idFieldName) + ")";
					query.getFields().removeAllElements();
					query.addField(countField, "N");
				}
				else {
					// A compound query gets one COUNT per part, so it returns one row per part.
					// These rows are summed below.
					for (int i = 0; i < query.getParts().size(); i++) {
						SqlQuery part = (SqlQuery)query.getParts().elementAt(i);
						String countField = "COUNT(" + qualifyFieldName(this.idFieldName, part) + ")";
						part.getFields().removeAllElements();
						part.addField(countField, "N");
					}
				}
				sql = buildSql(query, null);
				bPrepare = false;
			}
			// Tabs and line breaks become spaces so the statement is logged on a single line.
			String finalSql = EvaluateAllMacros(getConnection().PrepareSqlString(sql, false, bPrepare), true).replace('\t', ' ')
					.replace('\r', ' ').replace('\n', ' ');
			if (this.logSql) {
				String logLine = "\r\n" + finalSql + "\r\n";
				this.ownerApp.writeSqlLog(logLine);
			}
			if (this.logSql || getOwnerApp().isDebugMode()) {
				Utils.appendLog("XOneDatabase.log", "GetRowCount: " + finalSql);
				ScriptLogger.log(finalSql);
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
				// A positive maxRows caps the total. For example, parts counting 70 and 50 with
				// maxRows 100 give 100, and the remaining rows are not read.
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

	public void setNodeAttribute(String section, String key, String attribute, String value) {
		// Does nothing unless a definition node exists and the application returns an attribute
		// map.
		if (this.definitionNode != null) {
			Map map = this.ownerApp.getAttributeMap(this.collectionName, section, key);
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
			// On any exception the recordset is closed and cleared before the error propagates.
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

	public boolean hasPendingChanges() {
		boolean cResult;
		cResult = false;
		try {
			if (!canWrite()) {
				return cResult;
			}
			// Edits pending in the view are collected before the dirty check. Any exception makes
			// the result false.
			this.viewLayout.collectChanges();
			if (this.dirtyObjects.size() > 0) {
				cResult = true;
			}
		} catch (Exception e) {
		}
		return cResult;
	}

}
