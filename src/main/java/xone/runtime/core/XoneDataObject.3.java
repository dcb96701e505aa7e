package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.xml.XmlUtils;

import app.error.ScriptLogger;
import app.error.ExceptionHelper;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import app.exception.CodedException;
import app.core.ChainProcessor;
import app.core.ContentSource;
import app.core.MethodSignature;
import app.core.XmlNode;
import app.core.XmlNodeList;

import app.layout.PageSource;
import app.layout.ViewLayout;
import app.layout.XonePropertyCollection;

import app.data.ChangeAction;
import app.event.EventArg;
import app.script.CallContext;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {

  public boolean isPosted;
  public boolean modified;
  public boolean readOnly;
  public boolean dependent;

  public String changedField;

  public boolean locked;
  public boolean deleted;
  public boolean loading;
  public boolean contentsInitialized;
  public boolean valid;

  /**
   * This map is emptied and refilled by loadContents. LoadAll reads it by name.
   */
  public final Hashtable collections = new Hashtable<>();

  public boolean temporary;

  public long numericId;

  public final Vector activeXlats;
  public final Vector relatedObjects;
  public final Vector pendingObjects;

  public XoneDataCollection collection;

  public ContentSource contentSource;

  public final void loadContents() {
    try {
      collections.clear();

      XoneDataCollection current = this.collection;
      XmlNodeList contentsNodes = current.GetNodeList("contents");

      // Walk up the parent collections, merging their contents, until some contents are found
      while (current != null) {
        current = current.getParentCollection();

        if (current != null) {
          try {
            for (XmlNode node : current.GetNodeList("contents")) {
              // A parent node is skipped when a node with the same name is already listed, so a
              // child's definition overrides an ancestor's.
              if (!contentsNodes.containsNode(node.getName(), "name", node.getAttributeValue("name"))) {
                contentsNodes.addNode(node);
              }
            }
          } catch (Exception ex) {
            // A parent whose contents cannot be read is logged and skipped, and the walk continues
            // upward.
            ex.printStackTrace();
          }
        }

        // The check comes after the first parent is merged, so the immediate parent's contents are
        // always added, even when this collection declares its own. The walk stops at the first
        // level where the merged list is non-empty.
        if (contentsNodes.count() != 0) break;
      }

      for (int i = 0; i < contentsNodes.count(); i++) {
        createContents(contentsNodes.get(i));
      }

      // This flag is set only after every contents was created. After a failure it stays false, so
      // LoadAll tries again.
      contentsInitialized = true;
    } catch (CodedException ce) {
      // Coded errors pass through unchanged. Any other failure is wrapped as -10131 with its
      // message appended.
      throw ce;
    } catch (Exception ex) {
      String errorMessage = ex.getMessage();
      String msg =
          contentSource.otherwise("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::LoadContents");

      if (!TextUtils.isEmpty(errorMessage)) msg += errorMessage;

      throw new CodedException(-10131, ex, msg);
    }
  }

  public final boolean hasParameter(XonePropertyCollection element, String paramName) {
    ChainProcessor firstChain = element.getFirstChain();
    ChainProcessor secondChain = element.getSecondChain();

    // The first chain is checked before the second.
    if (chainHasParameter(firstChain, paramName)) return true;

    return chainHasParameter(secondChain, paramName);
  }

  @Override
  public Object Invoke(String name, CallContext context, Object[] args) {
    // Names are matched case-insensitively. Locale.US keeps the lowercasing independent of the
    // device locale.
    String lowerName = name.toLowerCase(Locale.US);

    switch (lowerName) {
      case "olditem":
      case "item":
        // The name is passed on as written, not lowercased.
        return accessItemProperty(name, context, args);
      case "create":
        if (args.length == 1) {
          Object firstArg = args[0];
          // A single array argument is unwrapped, so both a flat argument list and one array of
          // pairs are accepted.
          if (firstArg instanceof Object[]) {
            return createFromPairs((Object[]) firstArg);
          }
        }
        return createFromPairs(args);
      case "objectindex":
        return getOwnerCollection().ObjectIndex(this);
      case "propertygroup":
        return propertyGroup(args);
      case "propertytitle":
        return propertyTitle(args);
      case "idfieldname":
      case "dirty":
      case "contentscount":
      case "ownercollection":
      case "ownerapp":
        return dispatchProperty(lowerName, context, args);
      case "contents":
        return invokeContents(args);
      case "executenode":
        return executeNode(args);
      case "setownercoll":
        return setOwnerColl(args);
      case "variables":
        return invokeVariables(name, context, args);
      case "loadfromjson":
        return loadFromJson(args);
      case "bind":
        return bind(args);
      case "save":
        return Save();
      case "deleteobject":
        return deleteObject();
      case "clone":
        return cloneObject(args);
      case "isnew":
        return isNew();
      case "invokemethod":
        return invokeMethod(args);
      case "loadall":
        return LoadAll();
      case "objectitem":
        return objectItem(args);
      case "refresh":
        return refresh(args);
      case "fieldpropertyvalue":
        return invokeFieldPropertyValue(name, context, args);
      case "clearallvariables":
        clearAllVariables();
        return null;
      default:
        throw new CodedException(-92101, "Funcion/metodo/propiedad " + name + " desconocida.");
    }
  }

  public boolean addToField(XmlNode node, XoneDataObject dataObject) {
    String field = XmlUtils.getAttribute(node, "field");
    String value = XmlUtils.getAttribute(node, "value");

    if (dataObject == null) dataObject = this;

    // The parsed value's class name decides whether it is added to the current value. For example,
    // with a Long, current 5 and value 3 store 8. Other types overwrite the field with the parsed
    // value.
    Object increment = parseValue(value, dataObject.FieldPropertyValue(field, "type"));
    Object currentValue = coerceValue(dataObject.GetPropertyValue(field), increment);
    String typeName = increment.getClass().getSimpleName().toLowerCase();

    if (typeName.equals("int") || typeName.equals("long")) {
      increment = ValueConverter.toLong(currentValue) + ValueConverter.toLong(increment);
    } else if (typeName.equals("double") || typeName.equals("single")) {
      increment = ValueConverter.toDouble(currentValue) + ValueConverter.toDouble(increment);
    }

    dataObject.put(field, increment);
    return true;
  }

  public final boolean executeDelete() {
    return executeDeleteActions(false);
  }

  public final boolean loadContentsFromRecordset(String name, DbResultSet rst) {
    XoneDataCollection contents = Contents(name);

    if (contents == null) {
      // If no contents has this name, the field's "contents" property is tried as the contents
      // name.
      String contentsName = collection.FieldPropertyValue(name, "contents");

      if (TextUtils.isEmpty(contentsName)) {
        getOwnerApp().setError(-1, "Cannot find contents with name '" + name + "'");
        return false;
      }

      contents = Contents(contentsName);

      if (contents == null) {
        getOwnerApp().setError(-1, "Cannot find contents with name '" + name + "'");
        return false;
      }
    }

    // The target is unlocked and emptied first, so existing items are discarded even if loading
    // fails partway.
    contents.Unlock();
    contents.Clear();

    while (rst.next()) {
      XoneDataObject item = contents.createObject(false);

      if (item == null) {
        // A generic message replaces the error only when one is already set. Otherwise false is
        // returned with the error unchanged.
        if (getOwnerApp().getError().getNumber() != 0) {
          getOwnerApp().setError(-1, "Cannot create new object for contents '" + name + "'");
        }
        return false;
      }

      if (!item.loadFromResultSet(rst)) {
        if (getOwnerApp().getError().getNumber() != 0) {
          getOwnerApp().setError(-1, "Error loading object data for contents '" + name + "'");
        }
        return false;
      }

      if (!contents.AddItem(item)) {
        if (getOwnerApp().getError().getNumber() != 0) {
          getOwnerApp().setError(-1, "Cannot add new object to contents '" + name + "'");
        }
        return false;
      }
    }

    // The collection is marked full only after every row loaded. An empty result set gives an
    // empty, full collection.
    contents.setFull(true);
    return true;
  }

  public final boolean acceptNode(XmlNode node) {
    return true;
  }

  public boolean executeDeleteActions(boolean bAfter) {
    XoneDataCollection collection;
    XmlNode deleteNode;
    XmlNodeList list;
    XmlNode action;

    String idValue = getIdValue(true);
    try {

      // Objects without an id have no delete actions to run.
      if (StringUtils.isNullOrEmpty(idValue)) return true;

      collection = this.collection;

      do {

        deleteNode = collection.GetNode("delete");

        // A level without a delete node ends the walk with success, so its ancestors' delete
        // actions never run.
        if (deleteNode == null) return true;

        list = deleteNode.getChildNodes(bAfter ? "afteraction" : "action");

        for (int x = 0; x < list.count(); x++) {
          action = list.get(x);

          // Actions whose rule fails are skipped. The first failing action stops the rest and
          // reports failure.
          if (checkRule(action) && !dispatchAction(null, action, ChangeAction.Delete, null)) return false;
        }

        collection = collection.getParentCollection();

      } while (collection != null);

      return true;
    } catch (CodedException ce) {
      throw ce;
    } catch (Exception ex) {
      String errorMessage = ex.getMessage();
      String msg =
          contentSource.otherwise("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::ExecuteDeleteActions");

      if (!TextUtils.isEmpty(errorMessage)) msg += errorMessage;

      throw new CodedException(-10171, ex, msg);
    }
  }

  public final void closeRecordset(DbResultSet rst) {
    // A null recordset is ignored, and errors while closing are logged rather than thrown.
    if (null == rst) return;

    try {
      rst.close();
    } catch (DbException ex) {
      ex.printStackTrace();
    }
  }

  public final boolean executeCompSql(XmlNode node) {
    try {
      String strSql = PrepareSqlString(XmlUtils.getAttribute(node, "fill"));

      DbResultSet rst = null;

      String strValue, formattedValue;

      try {
        // SQL is logged only for read-only collections or in debug mode.
        if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
          Utils.logLine("XOneDatabase.log", "DoExecuteCompSql: " + strSql);

          ScriptLogger.logDatabase(strSql);
        }
        rst = collection.getConnection().CreateRecordset(strSql);

        if (null == rst)
          throw new CodedException(
              -98878,
              contentSource.otherwise(
                      "SYS_MSG_OBJ_EXECCOMPSQLFAIL_01", "{0} failed. Fill SQL sentence has failed.")
                  .replace("{0}", "CXoneDataObject::DoExecuteComSql"));

        strValue = "";
        while (rst.next()) {
          Object idValue = rst.getObject(getIdFieldName(), collection.getCurrentIndex());

          // Ids are formatted as field values only for collections reporting isReadOnly2.
          // Otherwise their plain string form is used.
          if (!collection.isReadOnly2()) formattedValue = StringUtils.asString(idValue);
          else formattedValue = this.formatFieldValue(idValue);

          if (!StringUtils.isNullOrEmpty(strValue)) strValue += ",";

          strValue += formattedValue;
        }
        rst.close();
      } catch (Exception ex) {
        if (rst != null) {
          try {
            rst.close();
          } catch (DbException ignored) {
          }
        }
        throw ex;
      }

      if (StringUtils.isNullOrEmpty(strValue)) return true;

      // The ids from the fill query, joined as "3,7", replace ##COLLID##. When the fill query
      // returns no rows, nothing is executed and the result is success.
      strSql =
          PrepareSqlString(StringUtils.replace(XmlUtils.getAttribute(node, "sql"), "##COLLID##", strValue));

      XmlNodeList nl = node.getChildNodes("parameter");

      for (int i = 0; i < nl.count(); i++) {
        XmlNode parameter = nl.get(i);

        String paramValue = XmlUtils.getAttribute(parameter, "value");

        if (StringUtils.isNullOrEmpty(paramValue)) continue;

        String paramSql = PrepareSqlString(paramValue);

        if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
          Utils.logLine("XOneDatabase.log", "DoExecuteCompSql: " + paramSql);

          ScriptLogger.logDatabase(paramSql);
        }
        DbResultSet rst2 = collection.getConnection().CreateRecordset(paramSql);

        try {
          if (null == rst2)
            throw new CodedException(
                -98878,
                contentSource.otherwise(
                        "SYS_MSG_OBJ_EXECCOMPSQLFAIL_02", "{0} failed. Compound SQL sentence failed.")
                    .replace("{0}", "CXoneDataObject::DoExecuteComSql"));

          // Only the NVAL column of the first row is used. A parameter query with no rows leaves
          // its placeholder in the statement unchanged.
          if (rst2.next()) {
            Object value = rst2.getObject("NVAL", 1);

            strSql = StringUtils.replace(strSql, XmlUtils.getAttribute(parameter, "name"), formatFieldValue(value));
          }
          rst2.close();
        } catch (Exception ex) {
          if (rst2 != null) {
            try {
              rst2.close();
            } catch (DbException ignored) {
            }
          }
          throw ex;
        }
      }

      // Success means the connection returned a non-null result.
      return (null != collection.getConnection().ExecuteSqlString(strSql));
    } catch (Throwable t) {
      // Rethrows any Throwable, checked ones included, without wrapping it.
      throw sneakyThrow(t);
    }
  }

  public final void collectLinkedProperties(String property, Set<String> properties) {
    try {
      String contentsName, filter;

      Collection<? extends IXoneCollection> linkedCollections = GetAllContents();

      if (linkedCollections.isEmpty()) {
        return;
      }

      for (IXoneCollection linkedCollection : linkedCollections) {
        filter = linkedCollection.getLinkFilter();

        if (TextUtils.isEmpty(filter)) {
          continue;
        }

        // This is a plain substring test, so property "ID" also matches a filter mentioning
        // "IDCLIENT".
        if (!filter.contains(property)) {
          continue;
        }

        contentsName = linkedCollection.getName();

        XmlNodeList propNodes = collection.GetNodeList("prop", "contents", contentsName);

        for (XmlNode propNode : propNodes) {
          if (!TextUtils.equals(propNode.getAttributeValue("type"), "Z")) {
            continue;
          }

          filter = propNode.getAttributeValue("name");

          if (TextUtils.isEmpty(filter)) {
            continue;
          }

          properties.add(filter);
        }
      }
    } catch (Exception ex) {
      throw ExceptionHelper.propagate(ex);
    }
  }

  public boolean LoadAll() {
    XoneDataCollection obj;

    // Contents are created lazily on first use.
    if (!contentsInitialized) loadContents();

    Enumeration<String> names = (Enumeration<String>) collections.keys();

    String name;

    while (names.hasMoreElements()) {
      name = names.nextElement();

      obj = (XoneDataCollection) collections.get(name);

      // Full or unmodified collections are not reloaded. Hashtable order is unspecified, and the
      // first failure stops the loop.
      if (obj.getFull()) continue;

      if (!obj.isModified()) continue;

      if (!obj.LoadAll()) return false;
    }
    return true;
  }

  public final boolean executeSqlAction(XmlNode rstValue) {

    String strSql = PrepareSqlString(XmlUtils.getAttribute(rstValue, "sql"));

    if (strSql.contains("##")) {
      strSql = collection.evaluateMacros(strSql);
    }

    String idValue = getIdValue(true);
    // Quotes, spaces and equals signs are removed before the id is tested. getIdValue must not
    // return null here.
    if (idValue.contains("'")) idValue = StringUtils.removeAll(idValue, "'");
    if (idValue.contains(" ")) idValue = StringUtils.removeAll(idValue, " ");
    if (idValue.contains("=")) idValue = StringUtils.removeAll(idValue, "=");

    boolean bIsNew = !StringUtils.isNullOrEmpty(idValue) && !(idValue.equals("NULL"));

    // When the cleaned id starts with "insert", ignoring case, the statement is not executed and
    // the result is success.
    if (idValue.toLowerCase().startsWith("insert") && bIsNew) return true;

    return collection.getConnection().ExecuteSqlString(strSql) != null;
  }

  public final boolean acceptAction(String actionName, XmlNode node) {
    return true;
  }

  public XoneDataObject findMappedObject(String fieldName) {
    return findMappedObject(fieldName, null);
  }

  public final void collectEvaluatedProperties(String property, Set<String> properties) {
    try {
      Set<String> evaluatedAttributes = collection.getEvaluatedAttributes();

      if (evaluatedAttributes != null && !evaluatedAttributes.isEmpty()) {

        String attrName, attrValue;

        String[] attrValues;

        // Each evaluated attribute is written as "name:value"
        for (String evaluatedAttribute : evaluatedAttributes) {

          attrValues = evaluatedAttribute.split(":");
          // An entry without a colon throws here and the error propagates. For "a:b:c" the value
          // is "b" and the rest is ignored.
          attrName = attrValues[0];
          attrValue = attrValues[1];

          collectReferencingFields("prop", property, properties, attrName, attrValue);
          collectReferencingFields("frame", property, properties, attrName, attrValue);
        }
      }
    } catch (Exception ex) {
      throw ExceptionHelper.propagate(ex);
    }
  }

  public final boolean doActionOnContents(String actionName, XmlNode actions) {

    int i, j;

    String contentsName = XmlUtils.getAttribute(actions, "contents");

    if (StringUtils.isNullOrEmpty(contentsName)) return false;

    XoneDataCollection contents = Contents(contentsName);

    // A missing contents attribute is a failure, while an unknown contents counts as success with
    // nothing to do.
    if (contents == null) return true;

    XmlNodeList node = actions.getChildNodes("doaction");

    for (i = 0; i < contents.getCount(); i++) {
      XoneDataObject item = contents.get(i);

      for (j = 0; j < node.count(); j++)
        if (!item.executeInsert(actionName, node.get(j), null)) return false;
    }

    return true;
  }

  @SuppressWarnings("unused")
  public Object invokeMember(String exp, String property) {
    int pos;
    String member, tmpName;
    Vector args = null;
    Object result = null;

    pos = exp.indexOf("(");

    if ((-1 != pos) && (exp.trim().endsWith(")"))) {

      tmpName = exp.substring(pos + 1, exp.length() - 2).trim();

      args = splitFormulaArguments(tmpName);

      exp = exp.substring(0, pos);
    }

    tmpName = exp.trim();

    if ((StringUtils.isNullOrEmpty(property)) || (StringUtils.isNullOrEmpty(member = FieldPropertyValue(property, "methodtype")))) {
      member = "method";
    }

    // A methodtype starting with "get_" turns the call into a property read and drops the first
    // four characters of the name.
    if (member.startsWith("get_")) {
      tmpName = tmpName.substring(4, tmpName.length());
      member = "property";
    }

    if (member.equalsIgnoreCase("method")) {

      MethodSignature mi = GetTypeInfo(tmpName);

      if (mi == null) return null;

      Object[] callArgs = null;

      if (args != null) callArgs = convertArguments(mi, args);

      result = Invoke(tmpName, CallContext.Method, callArgs);
    } else if (member.equalsIgnoreCase("property")) {

      if (GetTypeInfo(tmpName) == null) return null;

      result = Invoke(tmpName, CallContext.GetProperty, null);
    }

    // A null result, including an unrecognised methodtype, falls back to the property's default
    // value. An unknown method returns null directly.
    return result == null ? getDefaultValue(property) : result;
  }

  public XoneDataObject findMappedObject(String fieldName, String objColName) {
    String linkValue;

    // Without an explicit collection name, the field's mapcol property names the target
    // collection.
    if (StringUtils.isNullOrEmpty(objColName)) {
      objColName = FieldPropertyValue(fieldName, "mapcol");

      if (StringUtils.isNullOrEmpty(objColName)) return null;
    }

    Object retValue = get(fieldName);

    if (retValue == null) return null;

    XoneDataCollection collTo = getOwnerApp().GetCollection(objColName);

    if (collTo == null) return null;

    linkValue = retValue.toString();

    // A null or empty field value maps to no object.
    if (StringUtils.isNullOrEmpty(linkValue)) return null;

    return collTo.get(linkValue);
  }

  public String getCollectionPath() {
    String name = collection.getFixedObjectName();
    return name;
  }

  @Override
  public String NodePropertyValue(String nodeName, String propName, String defvalue) {
    return NodePropertyValue(nodeName, propName, defvalue, true);
  }

  public final boolean generateValue(XmlNode node) {

    DbResultSet rst = null;

    String retValue, genValue;

    int i, pos, maxValue;

    String dstField2 = XmlUtils.getAttribute(node, "field");

    if (StringUtils.isNullOrEmpty(dstField2)) return true;

    String genValue2 = XmlUtils.getAttribute(node, "value");

    FieldPropertyValue(dstField2, "type");

    if (genValue2.equals("##COUNTER##")) {
      int count = collection.getCount();
      maxValue = 0;

      for (i = 0; i < count; i++) {
        long itemValue = ValueConverter.toLong(collection.get(i).GetPropertyValue(dstField2));

        // Values beyond the int range are truncated by the cast. With stored values 3, 9 and 4 the
        // new value is 10. An empty collection yields 1.
        if (itemValue > maxValue) maxValue = (int) itemValue;
      }

      SetPropertyValue(dstField2, (long) (maxValue + 1));

      return true;
    }

    String strSql = PrepareSqlString(genValue2);

    if (strSql.contains("##")) {
      strSql = collection.evaluateMacros(strSql);
    }

    try {
      if (collection.isReadOnly() || collection.getOwnerApp().isDebugMode()) {
        Utils.logLine("XOneDatabase.log", "DoGenerate: " + strSql);
        getOwnerApp().logToConsole(strSql);

        ScriptLogger.logDatabase(strSql);
      }
      rst = collection.getConnection().CreateRecordset(strSql);

      if (null == rst)
        throw new CodedException(
            -1999,
            contentSource.otherwise("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.")
                .replace("{0}", "CXoneDataObject::DoGenerate"));

      Object newValue;

      // An empty result starts the sequence at 1.
      if (!rst.next()) {
        newValue = 1L;
      } else {
        Object lastValue = rst.getObject("N", 1);

        if (FieldPropertyValue(dstField2, "type").startsWith("N")) {
          newValue = ValueConverter.toLong(lastValue) + 1L;
        } else {
          // Increment the trailing digits, keeping any prefix
          retValue = lastValue.toString();
          genValue = "";
          for (pos = retValue.length() - 1; pos >= 0 && StringUtils.isDigit(retValue.charAt(pos)); pos--) {
            genValue = retValue.substring(pos, pos + 1) + genValue;
          }

          if (!StringUtils.isNullOrEmpty(genValue)) {
            // Only the trailing digits are incremented and leading zeros are lost. For example,
            // "INV0099" gives digits "0099", which becomes 100 and yields "INV100". All digits, as
            // in "42", gives "43". A value with no trailing digits stores an empty string. The
            // digit run must fit in an int.
            genValue = String.format("%d", Integer.valueOf(ValueConverter.toInt(genValue) + 1));

            if (pos >= 0) newValue = retValue.substring(0, pos + 1) + genValue;
            else newValue = genValue;
          } else {
            newValue = genValue;
          }
        }
      }
      rst.close();

      SetPropertyValue(dstField2, newValue);

      return true;
    } catch (CodedException e) {
      if (rst != null) try {
        rst.close();
      } catch (DbException ex) {
      }
      throw e;
    } catch (Exception ex) {
      if (rst != null) try {
        rst.close();
      } catch (DbException closeEx) {
      }

      String errorMessage = ex.getMessage(), msg =
          contentSource.otherwise("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DoGenerate");

      if (!TextUtils.isEmpty(errorMessage)) msg += errorMessage;

      throw new CodedException(-2001, ex, msg);
    }
  }

  public void fireChangeEvent(String property) {
    String lastChangedField;
    XmlNode action;
    XmlNode changeNode = GetNode("onchange");

    if (changeNode == null) return;

    // The previous changed field is saved and restored so that a change event raised from inside
    // an action does not overwrite the outer one.
    lastChangedField = changedField;

    changedField = property;

    Object[] args = new Object[] {new EventArg("ChgField", property)};

    boolean success = true;
    action = changeNode.findChildNode("field", "name", property);
    if (action != null) success = executeAction2(action, args);

    // The ##ANY## handler runs only when there is no field-specific handler or that handler
    // succeeded.
    if (success) {
      action = changeNode.findChildNode("field", "name", "##ANY##");
      if (action != null) executeAction2(action, args);
    }

    changedField = lastChangedField;
  }

  public final Set<String> getRelatedFields(String fieldName) {
    Set<String> properties = new HashSet<>();

    // The field itself is always included, even when there is no layout to search.
    properties.add(fieldName);

    XoneDataCollection collection = getOwnerCollection();

    ViewLayout layout;
    PageSource page;

    if (collection == null) {
      return properties;
    }

    layout = collection.getViewLayout();

    if (layout == null) {
      return properties;
    }

    page = layout.getPageSource();

    if (page == null) {
      return properties;
    }

    collectReferences(fieldName, page, properties);

    collectLinkedProperties(fieldName, properties);

    collectEvaluatedProperties(fieldName, properties);

    return properties;
  }

  public final boolean generateCount(String actionName, XmlNode rstCollection) {

    String srcCollName = XmlUtils.getAttribute(rstCollection, "src");
    if (StringUtils.isNullOrEmpty(srcCollName)) {
      return true;
    }

    String dstField2 = XmlUtils.getAttribute(rstCollection, "field");
    if (StringUtils.isNullOrEmpty(dstField2)) {
      return true;
    }

    String mask = XmlUtils.getAttribute(rstCollection, "mask");
    XoneDataCollection srcColl2 = Contents(srcCollName);
    if (srcColl2 == null) {
      // An unknown source contents is an error, but a missing src or field attribute is silently
      // accepted.
      throw new CodedException(
          -22112,
          "XoneDataObject::DoGenerateCnt ha fallado. No se encuentra un contents con el nombre '"
              + srcCollName
              + "'");
    }

    int itemCount = srcColl2.getCount();
    if (itemCount == 0) return true;

    // Tokens in the mask are replaced once and the same mask is shared by all items.
    if (!StringUtils.isNullOrEmpty(mask)) mask = replaceValueTokens(mask, null);

    for (int i = 0; i < itemCount; i++) {
      XoneDataObject dataObj = srcColl2.get(i);
      if (!dataObj.generateField(dstField2, mask)) return false;
    }
    return true;
  }
}
