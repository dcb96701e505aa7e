package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.SignalGate;
import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.ScriptLogger;
import app.data.ParcelMap;
import app.xml.XmlUtils;
import app.search.DbReader;
import app.core.ObjectHolder;
import app.core.MethodSignature;
import app.core.PropertyManager;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.core.ContentSource;
import script.vbs.PropertyReference;
import css.StyleBlock;

import app.exceptions.CodedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable {

 public boolean cached;
 public XoneConnectionData connection;
 public String macroName;
 public boolean logSql;
 public String label;
 public DbResultSet recordset;
 public long counter;
 public String connectionName;
 public boolean flagged;
 // Coleccion padre
 public String parentName;
 public boolean browsing;
 public boolean active;
 public boolean dirty2;
 public boolean hidden;
 public boolean initialized = false;
 public final int appId;
 public String collectionName;
 public String alias;
 public boolean browseDeleteDone;
 public XmlNode definitionNode;
 public String idFieldName;
 public int currentIndex;
 public final Map objectsById;
 public final ParcelMap macros;
 public final List formulaProps;
 public XoneApplication ownerApp;
 public ContentSource messages;
 public Map macros2;
 public SignalGate loader;
 public XoneDataCollection parentCollection;

 @Override
 public String CollPropertyValue(String propertyName)
 {
  // Lookup order: known-missing set, value cache, ##DBMS##, platform node, definition attribute,
  // stylesheet (silent mode only), parent collection.
  Set emptyProps = ownerApp.getMissingCollProps(collectionName);
  if (emptyProps != null && emptyProps.contains(propertyName))
   return "";

  Map collPropValues = ownerApp.getMapValues(collectionName);
  if (collPropValues != null && collPropValues.containsKey(propertyName))
   return (String) collPropValues.get(propertyName);

  if (propertyName.equals("##DBMS##"))
   return getConnection().getDbmsTag();

  String propVal = "";
  XmlNode platformNode;
  String platformName = ownerApp.getPlatformName();
  if (!StringUtils.isEmpty(platformName))
  {
   // A platform node lookup is cached per platform name even when it is null. Later calls
   // therefore do not search the definition again.
   if (macros2.containsKey(platformName))
    platformNode = (XmlNode) macros2.get(platformName);
   else
   {
    platformNode = definitionNode.createChildNode("platform", "name", platformName);
    macros2.put(platformName, platformNode);
   }

   if (platformNode != null)
    propVal = platformNode.getAttributeValue(propertyName);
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
   String collectionClass = definitionNode.getAttributeValue("class");

   if (StringUtils.isEmpty(collectionClass)) {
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

  // Parent values are returned uncached. If the parent lookup fails, the error is printed and the
  // property falls through to being recorded as missing.
  try
  {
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

  // This is a negative cache. From now on the first check returns "" for this property without any
  // lookup.
  if (emptyProps != null)
   emptyProps.add(propertyName);

  return "";
 }

 public String evaluateMacros(String strInput) {
  return EvaluateAllMacros(strInput, false);
 }

 @Override
 public boolean DeleteItem(String objectId) {

  XoneDataObject dataObject = get(objectId);
  // An object that is not loaded counts as already deleted.
  if (dataObject == null)
   return true;

  dataObject.setModified(browseDeleteDone);
  // While browsing, the short-circuit skips deleteObject2 and the object is only removed from
  // memory.
  if (browsing || dataObject.deleteObject2()) {
      RemoveItem(objectId);
      return true;
  }
  return false;
 }

 public final String evaluateMacro(String macroId) {

  XmlNode macroNode = GetNode("macro", "name", macroId);
  boolean filtered = false;
  if (macroNode!=null) {
   String filter = XmlUtils.getAttribute(macroNode, "filter");
   filtered = StringUtils.parseBoolean(filter, false);
  }
  // An entry in the macros map wins over the XML value. The node is still read first, only for its
  // filter flag.
  if (macros.hasKey(macroId)) {

   Object macroSql = macros.get(macroId);

   String strSql = filtered ?  developValue(macroSql) : StringUtils.asString(macroSql);
   if (!StringUtils.isEmpty(strSql)) {
       String preparedMacro = requireConnection().PrepareSqlString(strSql);
       return filtered ? qualifyFilter(preparedMacro) : preparedMacro;
   }
  }

  // Neither a stored macro nor a definition node exists, so the token is returned unchanged.
  // EvaluateAllMacros then skips over it.
  if (macroNode == null) {
      return macroId;
  }

  String strSql = XmlUtils.getAttribute(macroNode, "value");

  if (StringUtils.isEmpty(strSql)) {
   strSql = "";
   // Only the first Node named id-list that passes its rules is used; the loop stops there. If
   // none qualifies, strSql stays empty.
   XmlNodeList nodeList = macroNode.getChildNodesByName("Node");
   for (int i = 0; i < nodeList.count(); i++) {
    XmlNode propNode = nodeList.get(i);
    if (!passesNodeRules(propNode))
     continue;

    String propName = XmlUtils.getAttribute(propNode, "name");
    if ("id-list".equals(propName)) {
     String maskValue = XmlUtils.getAttribute(propNode, "mask");
     String sqlQuery = XmlUtils.getAttribute(propNode, "sql");

     XoneDataObject xCompany = ownerApp.getCurrentCompany();
     if (xCompany!=null) {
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
         // The success path has already closed rs. The bOk flag limits this close to the failure
         // paths, and any error from that close is ignored.
         if (!bOk && rs != null) {
             try {
                 rs.close();
             }
             catch (DbException ex) {
             }
         }
     }

     // An empty result becomes the literal NULL, so a mask such as "ID IN (##LIST##)" still yields
     // valid SQL. With rows 3 and 7 the same mask gives "ID IN (3,7)".
     if (StringUtils.isEmpty(arlist))
      arlist = "NULL";

     strSql = StringUtils.replace(maskValue, "##LIST##", arlist);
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
   // When browsing, only the caches are cleared. The recordset stays open and the collection stays
   // registered with the application.
   if (browsing) {
     clearCaches2();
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

 @Override
 public String EvaluateAllMacros(String sql, boolean force) {
  String rdo = sql;

  if (rdo == null)
   return null;

  int offset = 0;
  // Each ##...## pair is looked up in turn. After a replacement the scan restarts at the same
  // index, so macros produced by the replacement text are expanded too. A token that evaluates to
  // itself is stepped over.
  while (offset < rdo.length()) {
   int macroIni = rdo.indexOf("##", offset);
   if (macroIni == -1)
    break;

   int macroEnd = rdo.indexOf("##", macroIni + 2);
   if (macroEnd == -1)
    break;

   String macro = rdo.substring(macroIni, macroEnd + 2);
   // Unless force is set, the collection's own bound macro (macroName) is left in place rather
   // than evaluated.
   String macroValue = (!force && !StringUtils.isEmpty(macroName) && macroName.equals(macro)) ?  macro : evaluateMacro(macro);
   if (!macro.equals(macroValue)) {
    rdo = StringUtils.replace(rdo, macro, macroValue);
    offset = macroIni;
   }
   else
    offset = macroEnd + 2;
  }

  // remove session tokens
  if (rdo.contains("##")) rdo = ownerApp.replaceSessionTokens(rdo);

  return rdo;
 }

 @Override
 public Object ExecuteAction(String actionName) {
  return ExecuteCollAction("coll-actions", actionName, null);
 }

 @Override
 public Object ExecuteCollAction(String groupName, String actionName) {
  return ExecuteCollAction(groupName, actionName, null);
 }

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
   // Keys made of several fields never match a loaded object, so each hit creates a new object.
   if (!idFieldName.contains(",")) { // Mult-field keyed not supported
       key = "";
       try {
           Object id = rs.getObject(idFieldName, currentIndex);
           // Unless dirty2 is set, the id is normalised to an int before it becomes the key. That
           // way the key matches however the driver typed the column.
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
   // An object that is already loaded is refreshed from the row only when the collection is
   // cached.
   if (newObject || cached)
    ok = object.loadFromResultSet(rs);

   rs.close();
   rs = null;

   if (!ok)
    return null;

   // The new object is registered only after it has loaded successfully. A failed load returns
   // null and leaves the collection unchanged.
   if (newObject && !AddItem(object))
    return null;

   return object;
  }
  catch (Throwable thrown) {
   // Checked exceptions are rethrown as they are, without wrapping.
   throw sneakyThrow(thrown);
  }
  finally {
   if (rs != null)
    try {
        rs.close();
    } catch (DbException e) {
    }
  }
 }

 public final XoneDataObject lookupObjectBySql(String fieldName, String masterField, boolean p) {
  DbResultSet rs = null;
  try
  {
   // macroName is bound to masterField only while this statement is built and is reset right
   // after.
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
   throw sneakyThrow(thrown);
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
  // A parent that is named but cannot be found is an error here, whereas GetNode returns null in
  // that case.
  if (getParentCollection() == null) {
      String msg = messages.readText("SYS_MSG_COLL_FIELDEXISTSFAIL", "CXoneDataCollection::FieldExists failed. Collection \'{0}\' inherits \'{1}\' and it cannot be found.");
      msg= msg.replace("{0}", collectionName);
      msg= msg.replace("{1}", parentName);
      throw new CodedException(-17778, msg);
  }
  return getParentCollection().FieldExists(propName);
 }

 @Override
 public int FieldPropValueCount(String fieldName, String propName) {
  XmlNodeList xNodes = GetNodeList("prop", fieldName, propName, true);
  int ret = 0;
  // Nodes with a redef attribute redefine an entry rather than add one, so they are not counted.
  // Parent counts are added recursively.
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

 @Override
 public String FieldPropertyValue(String fieldName, String propertyId)
 {
  if (TextUtils.isEmpty(fieldName)) {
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
      return resolveMacroValue(fieldName, propertyId, propVal);
     }
    }
   }

   propVal = XmlUtils.getAttribute(fieldNode, propertyId);

   if (!StringUtils.isEmpty(propVal))
   {
    if (propValues != null)
     propValues.put(propertyId, propVal);
    return resolveMacroValue(fieldName, propertyId, propVal);
   }

   // A button with no explicit type reports type "B".
   if (propertyId.equals("type") && fieldNode.getName().equals("button"))
   {
    if (propValues!=null)
     propValues.put(propertyId, "B");
    return "B";
   }

   boolean silent = ownerApp.isSilent();
   if (silent)
   {
    String fieldType = fieldNode.getAttributeValue("type");
    String fieldClass = fieldNode.getAttributeValue("class");

    // Si estoy en runtime y no se me informa de clase a
    // nivel de campo, obtengo la de la colección
    if (StringUtils.isEmpty(fieldClass) && ownerApp.isRuntimeEnabled())
    {
     fieldClass = definitionNode.getAttributeValue("class");
    }

    StyleBlock sb = null;
    if (!StringUtils.isEmpty(fieldClass))
    {
     // Pueden definirse varias clases que pueden estar
     // superpuestas entre sí.
     List classes = Arrays.asList(fieldClass.split(" "));
     Collections.reverse(classes); // La última tiene más preponderancia
     Iterator iter = classes.iterator();
     while (iter.hasNext())
     {
      String clase = (String) iter.next();
      clase = clase.trim();
      if (TextUtils.isEmpty(clase)) continue;

      // Each class is tried from most to least specific: "prop.cls:type", then "prop.cls", then
      // ".cls".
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

     // A field without a class falls back to the generic "prop:type" and then "prop" rules.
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
      return resolveMacroValue(fieldName, propertyId, propVal);
     }
    }
   }

   // A field defined here but lacking the property caches "" and does not consult the parent. The
   // parent is used only when the field node is absent.
   if (propValues != null)
    propValues.put(propertyId, "");
   return "";
  }

  // Reaching this point means the field is not defined in this collection, so the inherited
  // definition is used.
  if (!StringUtils.isEmpty(parentName))
  {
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
  * Returns false only when a current-enterprise rule fails or there is no company. Rules with any
  * other scope pass, and a node without rules passes.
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
    // The company is fetched once per call and reused for every rule.
    if (xCompany == null)
     xCompany = ownerApp.getCompany();

    if (xCompany == null)
     return false;

    if (!xCompany.evaluateRule(xRule))
     return false;
   }
  }
  return true;
 }

 @Override
 public XoneDataObject get(String mainField, Object oCollection) {
   return findObject2(mainField, oCollection);
 }

 @Override
 public ArrayList GetFields() {
  ArrayList fields = new ArrayList();
  XmlNodeList xNodes = definitionNode.getChildNodesByName("prop");

  for (int i = 0; i < xNodes.count(); i++) {
   XmlNode nodo = xNodes.get(i);
   Object fieldName = nodo.getAttributeValue("name");
   fields.add(fieldName);
  }

  xNodes = definitionNode.getChildNodesByName("button");
  for (int i = 0; i < xNodes.count(); i++) {
   XmlNode nodo = xNodes.get(i);
   Object fieldName = nodo.getAttributeValue("name");
   fields.add(fieldName);
  }

  if (!StringUtils.isEmpty(parentName)) {
      if (getParentCollection() == null) {
          String msg = messages.readText("SYS_MSG_COLL_FIELDEXISTSFAIL", "CXoneDataCollection::GetFields failed. Collection \'{0}\' inherits \'{1}\' and it cannot be found.");
          msg= msg.replace("{0}", collectionName);
          msg= msg.replace("{1}", parentName);
          throw new CodedException(-17778, msg);
      }
      // Own props come first, then buttons, then the inherited fields. Names repeated across
      // levels are not removed.
      ArrayList parentProperties = getParentCollection().GetFields();
      fields.addAll(parentProperties);
  }

  return fields;
}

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

 public XmlNodeList GetNodeList(String childNodeName, String attrName, String attrValue, boolean b) {
  XmlNode definitionNode = this.definitionNode;
  if (definitionNode == null)
   return null;
  return definitionNode.selectNodes(childNodeName, attrName, attrValue, b);
 }

 @Override
 public Object GetPropertyManager(String propertyName, Object[] args)
 {
  PropertyManager propertyRef = new PropertyReference(propertyName, this, getOwnerApp());
  propertyRef.dispatch(args);
  return propertyRef;
 }

 @Override
 public MethodSignature GetTypeInfo(String arg0) {
  return getOwnerApp().getTypeInfo("XoneDataCollection", arg0);
 }

 @Override
 public String Group(int grupo) {
  XmlNodeList groupsList = GetNodeList("group");

  XmlNode groupNode = null;
  // An index at or past the number of groups yields null.
  if (grupo < groupsList.count())
   groupNode = groupsList.get(grupo);
  if (groupNode != null) {
   return XmlUtils.getAttribute(groupNode, "name");
  }
  return null;
 }

}
