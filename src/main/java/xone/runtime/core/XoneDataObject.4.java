package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.util.CalendarUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import app.xml.XmlUtils;
import app.data.ChangeAction;
import app.data.CodedError;
import app.data.ParcelMap;
import app.data.RuleContext;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import app.exceptions.ActionException;
import app.exceptions.CodedException;
import app.core.ContentSource;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.error.Throwables;

import app.pages.CacheEntry;
import app.pages.PageSource;
import app.pages.XonePropertyCollection;
import app.styles.CssStyle;
import app.viewmodel.XoneViewModel;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
   public final ParcelMap variables;
   public final Vector childObjects;
   public final Map fieldProperties;
   public boolean readOnly;
   public boolean cached;
   public boolean hidden;
   public boolean active;
   public Map customProperties;
   public boolean creating;
   public boolean changedState;
   public boolean modified;
   public long cachedTimestamp;
   public boolean dependent;
   public boolean deleted;
   public Object lock;
   public XoneViewModel eventHub;
   public final Map changedValues;
   public final int appId;
   public boolean isPosted;
   public boolean deletedState;
   public boolean creatingObject;
   public final Vector activeXlats;
   public XoneDataCollection collection;
   public int changeCount = 0;
   public ContentSource contentSource;
   public boolean cacheValues;
   public String changedField;

   public boolean dispatchAction(String methodName, XmlNode node, ChangeAction mode, Object[] args) {
      String actionName = XmlUtils.getAttribute(node, "name");
      // A node without a name is reported as not handled.
      if (StringUtils.isEmpty(actionName)) {
         return false;
      } else {
         switch (actionName) {
            case "msgbox":
               return this.showMessage(node);
            case "link":
               return this.linkContents(methodName, node);
            case "generate":
               return this.generateValue(node);
            case "updateobj":
               return this.validateNode2(node);
            case "runscript":
               try {
                  this.DoRunScript(node, args);
                  return true;
               } catch (ActionException e) {
                  e.printStackTrace();
                  return false;
               }
            case "generatemember":
               return this.generateMember(methodName, node);
            case "updatecnt":
               return this.updateCount(methodName, node);
            case "remove-content":
               return this.deleteMatching(node);
            case "updateacc":
               return this.updateItems(node);
            case "updatedepth":
               return this.updateDepth(methodName, node);
            case "add-content":
               return this.addContents(node);
            case "mapval":
               // In delete mode mapval validates the node instead of mapping a value.
               return mode == ChangeAction.Delete ? this.validateNode(node) : this.mapValue(node);
            case "executesql":
               return this.executeSqlAction(node);
            case "updatemember":
               return this.applyMask(methodName, node);
            case "setfldval":
               return this.setFieldFromSource(node);
            case "executecompsql":
               return this.executeCompSql(node);
            case "executemethod":
               return this.runNamedMethod(node);
            case "executenode":
               return this.ExecuteNode(XmlUtils.getAttribute(node, "nodename"));
            case "generatecnt":
               return this.generateCount(methodName, node);
            case "setval":
               return this.setValue2(node);
            case "addval":
               return this.addFieldValue(node, null);
            case "for-each-contents":
               return this.doActionOnContents(methodName, node);
            default:
               // Any name not listed here is treated as a condition.
               return this.checkCondition(methodName, node);
         }
      }
   }

   public boolean onCreate(boolean validateOnly) {
      this.creating = true;

      try {
         if (this.collection.isRowCountEnabled()) {
            this.cached = false;
         }

         // The row-count setting only supplies the default here. An explicit propagate-dirty value
         // overrides it.
         this.cached = StringUtils.parseBoolean(this.collection.CollPropertyValue("propagate-dirty"), this.cached);
         if (this.FieldExists("OBJTIMESTAMP")) {
            this.readOnly = true;
         }

         this.modified = StringUtils.parseBoolean(this.collection.CollPropertyValue("forcechanges"), false);
         this.deleted = StringUtils.parseBoolean(this.collection.CollPropertyValue("xlat-exist"), true);
         XoneDataCollection ownerCollection = this.collection;

         // Walks up the parent collections until one declares create actions
         XmlNodeList actions;
         int count;
         // Stops at the first collection, walking up through parents, whose create node has at
         // least one action, or after the root collection. Only that one level's actions run,
         // never a merge of several levels.
         while(true) {
            XmlNode createNode = ownerCollection.GetNode("create");
            if (createNode != null) {
               actions = createNode.getChildNodesByName("action");
               count = actions.count();
            } else {
               actions = null;
               count = 0;
            }

            ownerCollection = ownerCollection.getParentCollection();
            if (ownerCollection == null || count != 0) {
               break;
            }
         }

         if (actions != null) {
            for(int i = 0; i < actions.count(); ++i) {
               XmlNode actionNode = actions.get(i);
               boolean always = StringUtils.parseBoolean(XmlUtils.getAttribute(actionNode, "always"), false);
               XmlUtils.getAttribute(actionNode, "name");
               // Outside validateOnly, only actions marked always="true" run. The first action
               // whose rule passes but which fails stops creation with false.
               if (validateOnly || always) {
                  if (this.checkRule(actionNode)) {
                     if (!this.executeAction(actionNode, null)) {
                        return false;
                     }
                  }
               }
            }
         }

         this.dependent = StringUtils.parseBoolean(this.collection.CollPropertyValue("dependent"), true);
         synchronized(this.lock) {
            Map properties = this.customProperties;
            // Dirty custom properties are refreshed under the object lock, and only on a
            // validating create.
            if (properties != null && validateOnly) {
               Iterator keys = properties.keySet().iterator();

               while(keys.hasNext()) {
                  String key = (String)keys.next();
                  CacheEntry entry = (CacheEntry)this.customProperties.get(key);
                  if (entry.isDirty()) {
                     entry.refresh();
                  }
               }
            }
         }

         this.creating = false;
         return true;
      } catch (CodedException e) {
         throw e;
      } catch (Exception e) {
         String text = this.contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::OnCreate");
         String message = e.getMessage();
         String fullText = !TextUtils.isEmpty(message) ? text.concat(message) : text;
         throw new CodedException(-10181, e, fullText);
      }
   }

   public final void collectReferences(String name, PageSource page, Set keys) {
      try {
         XonePropertyCollection properties = page.getPropertyCollection();
         boolean matched;
         if (properties != null && this.hasKeyField(properties, name)) {
            keys.add(properties.getKey());
            matched = true;
         } else {
            matched = false;
         }

         if (page.hasChildren()) {
            Iterator names = page.getChildNames().iterator();

            while(names.hasNext()) {
               String childName = (String)names.next();
               PageSource child = page.getChild(childName);
               // Children of a matching page contribute their own keys as well
               if (matched && child.hasChildren()) {
                  CssStyle style = child.getPropertyCollection();
                  if (style != null) {
                     keys.add(style.getKey());
                  }
               }

               // A child can be reached through both getChildNames and getChildMap. Because keys
               // is a Set, a key reached twice is still stored once.
               this.collectReferences(name, child, keys);
            }

            Iterator entries = page.getChildMap().entrySet().iterator();

            while(entries.hasNext()) {
               Entry entry = (Entry)entries.next();
               this.collectReferences(name, (PageSource)entry.getValue(), keys);
            }
         }
      } catch (Exception e) {
         // Checked exceptions from the walk are rethrown unchecked, so callers see no checked
         // exception.
         throw Throwables.propagate(e);
      }
   }

   @Override
   public String PrepareSqlString(String sql) {
      return this.expandPlaceholders(sql, false);
   }

   @Override
   public String PropertyGroup(String propName) {
      return this.collection.PropertyGroup(propName);
   }

   @Override
   public String PropertyTitle(String fieldName) {
      String key = fieldName + ":title";
      // Lookup order is title overrides in changedValues, then fieldProperties, then the
      // collection's title. The first map that contains the key wins, even if its value is empty.
      if (this.changedValues.containsKey(key)) {
         return (String)this.changedValues.get(key);
      } else if (this.fieldProperties.containsKey(key)) {
         return (String)this.fieldProperties.get(key);
      } else {
         String title;
         if (this.collection == null) {
            title = this.FieldPropertyValue(fieldName, "title");
         } else {
            title = this.collection.PropertyTitle(fieldName);
            if (!StringUtils.isEmpty(title) && title.contains("##")) {
               // This marker means an explicitly empty title and is returned without macro
               // expansion.
               if (title.equals("##XONE_EMPTY_STRING##")) {
                  return "";
               }

               title = this.expandPlaceholders(title, true);
               if (!StringUtils.isEmpty(title)) {
                  if (title.equals("NULL")) {
                     title = "";
                  } else if (title.startsWith("'") || title.endsWith("'") && title.length() >= 2) {
                     title = title.substring(1, title.length() - 1);
                  }
               }
            }
         }

         return title;
      }
   }

   public final boolean generateMember(String methodName, XmlNode node) {
      String field = XmlUtils.getAttribute(node, "field");
      // A node without a field has nothing to generate and counts as success.
      if (StringUtils.isEmpty(field)) {
         return true;
      } else {
         String mask = XmlUtils.getAttribute(node, "mask");
         String value;
         // An empty mask is passed on as it is, without token replacement.
         if (StringUtils.isEmpty(mask)) {
            value = mask;
         } else {
            value = this.replaceValueTokens(mask, null);
         }

         return this.generateField(field, value);
      }
   }

   public boolean executeInsert(String methodName, XmlNode node, Object[] args) {
      return this.dispatchAction(methodName, node, ChangeAction.Insert, args);
   }

   public boolean afterLoad() {
      try {
         synchronized(this.lock) {
            Map properties = this.customProperties;
            if (properties != null) {
               Iterator entries = properties.entrySet().iterator();

               while(entries.hasNext()) {
                  Entry entry = (Entry)entries.next();
                  CacheEntry value = (CacheEntry)entry.getValue();
                  if (value.isDirty()) {
                     value.refresh();
                  }
               }
            }
         }

         XoneDataCollection ownerCollection = this.getOwnerCollection();

         // Unlike the load actions, onload properties fire on every level of the parent chain, and
         // they fire before any load action runs.
         do {
            XmlNodeList onLoadProps = ownerCollection.GetNodeList("prop", "onload", "true");

            for(int i = 0; i < onLoadProps.count(); ++i) {
               this.fireChangeEvent(XmlUtils.getAttribute(onLoadProps.get(i), "name"));
            }

            ownerCollection = ownerCollection.getParentCollection();
         } while(ownerCollection != null);

         XoneDataCollection loadCollection = this.getOwnerCollection();

         // Uses the load actions of the nearest collection that declares any
         XmlNodeList actions;
         // Same nearest-level rule as in onCreate. A level with a load node but no actions is
         // passed over, and if no level declares any actions, nothing runs.
         do {
            XmlNode loadNode = loadCollection.GetNode("load");
            if (loadNode != null) {
               actions = loadNode.getChildNodesByName("action");
               if (actions.count() > 0) {
                  break;
               }
            } else {
               actions = null;
            }

            loadCollection = loadCollection.getParentCollection();
         } while(loadCollection != null);

         if (actions != null) {
            for(int i = 0; i < actions.count(); ++i) {
               XmlNode actionNode = actions.get(i);
               XmlUtils.getAttribute(actionNode, "name");
               if (this.checkRule(actionNode) && !this.executeAction(actionNode, null)) {
                  return false;
               }
            }
         }

         return true;
      } catch (CodedException e) {
         throw e;
      } catch (Exception e) {
         String message = e.getMessage();
         String text = this.contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::AfterLoad");
         String fullText = !StringUtils.isEmpty(message) ? text.concat(message) : text;
         throw new CodedException(-10181, e, fullText);
      }
   }

   public String getRowId() {
      // Uses the connection's row-id field. A null value there makes toString throw
      // NullPointerException.
      return this.get(this.collection.getConnection().getRowIdFieldName()).toString();
   }

   public boolean executeAction(XmlNode node, Object[] args) {
      // A plain action run goes through the Insert mode with no method name.
      return this.executeInsert(null, node, args);
   }

   public void disposeObject() {
   }

   public String getTableName() {
      return this.collection.getTableName();
   }

   public final boolean linkContents(String methodName, XmlNode node) {
      String collName = XmlUtils.getAttribute(node, "coll");
      XoneDataCollection contents = this.Contents(collName);
      if (contents == null) {
         String text = this.contentSource.readText("SYS_MSG_OBJ_DOLINKFAIL", "{0} failed. Contents '{1}' is not declared inside '{2}'");
         String message = text.replace("{0}", "CXoneDataObject::ExecuteNodeAction");
         message = message.replace("{1}", collName);
         message = message.replace("{2}", this.collection.getName());
         // Throws code -1789, e.g. "CXoneDataObject::ExecuteNodeAction failed. Contents 'lines' is
         // not declared inside 'orders'" with the default text.
         throw new CodedException(-1789, message);
      } else {
         int count = contents.getCount();
         String field = XmlUtils.getAttribute(node, "field");
         String valueText = this.PrepareSqlString(XmlUtils.getAttribute(node, "value"));
         // A value that prepares to empty links nothing, yet this still counts as success.
         if (StringUtils.isEmpty(valueText)) {
            return true;
         } else {
            if (valueText.contains("##")) {
               valueText = this.collection.evaluateMacros(valueText);
            }

            // Force defaults to true, so all items are overwritten unless force="false" is set.
            boolean force = StringUtils.parseBoolean(XmlUtils.getAttribute(node, "force"), true);
            String type = contents.FieldPropertyValue(field, "type");
            // The value is converted once, using the target field's type in the contents
            // collection, and that same object is put into every item.
            Object value = this.callMethod(valueText, type);

            for(int i = 0; i < count; ++i) {
               XoneDataObject item = contents.get(i);
               boolean apply = force;
               if (!force) {
                  // Without force only empty values are overwritten
                  Object current = item.get(field);
                  if (current == null) {
                     apply = true;
                  }

                  if (current instanceof String && StringUtils.isEmpty(current.toString())) {
                     apply = true;
                  }

                  if (CalendarUtils.isDate(current) && ValueConverter.toLongBoxed(current).longValue() == 0L) {
                     apply = true;
                  }
               }

               if (apply) {
                  item.put(field, value);
               }
            }

            return true;
         }
      }
   }

   public boolean executeActions(XmlNode node, String actionsNodeName, RuleContext ctx, Object[] args) {
      // With no actions node name given, children named "action" are used.
      XmlNodeList actions = node.getChildNodesByName(StringUtils.isEmpty(actionsNodeName) ? "action" : actionsNodeName);

      for(int i = 0; i < actions.count(); ++i) {
         XmlNode actionNode = actions.get(i);
         boolean ruleOk;
         try {
            ruleOk = this.evaluateRule(actionNode, ctx);
         } catch (CodedError e) {
            continue;
         }

         // Returns false at the first failing action, and later actions do not run.
         if (ruleOk && !this.executeAction(actionNode, args)) {
            return false;
         }
      }

      return true;
   }

   public boolean insertAction() {
      return this.executeActionGroup("insert", "action", null);
   }

   public String getQueryName() {
      return this.collection.getQueryName();
   }
}
