package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.db.query.SqlQuery;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DataHandler;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.SignalGate;
import app.util.CalendarUtils;
import util.StringUtils;
import app.util.ValueConverter;
import app.data.ExpressionEvaluator;
import app.data.CollectionCreator;
import app.data.ParcelMap;
import app.error.ParcelUtils;
import app.search.SearchUtils;
import app.javascript.ScriptUtils;
import app.xml.XmlElement;
import xml.NodeCache;
import app.xml.XmlUtils;
import layout.ViewLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.json.JSONException;
import org.mozilla.javascript.d0_2;
import org.mozilla.javascript.x0_2;

import errors.CodedException;

import app.core.ChainProcessor;
import app.core.ContentSource;
import app.core.XmlNode;
import model.XmlNodeList;

@ScriptAllowed
public final class XoneDataCollection implements IRuntimeObject, CustomOperation, IXoneCollection, Parcelable
{
	public static final CollectionCreator CREATOR = new CollectionCreator();
	public XoneConnectionData connection;
	public SqlQuery sqlParser;
	public Vector allItems;
	public String accessString;
	public boolean logSql;
	public Map eventCallbacks;
	public String extraText;
	public DataHandler dataHandler;
	public String extraValue;
	public long extraNumber;
	public String parentName;
	public boolean memoryCollection;
	public boolean fullyLoaded;
	public boolean optionFlag;
	public boolean settingFlag;
	public XoneDataObject ownerObject;
	public XoneDataObject currentObject;
	public boolean statusFlag;
	public boolean derivedCollection = false;
	public final int appId;
	public String collectionName;
	public String connectionName;
	public String childName;
	public boolean browseDeleteDone;
	public long currentIndex2;
	public int cursor;
	public int currentIndex3;
	public int dataVersion;
	public final int browseLength;
	public XmlNode definitionNode;
	public String idFieldName;
	public int currentIndex;
	public Vector items;
	public final Map itemsById;
	public final ParcelMap macros;
	public final ParcelMap variables;
	public final Vector addedObjects;
	public final Map definitionCache;
	public NodeCache cache;
	public final List definitionEntries;
	public final List definitionItems;
	public final Map inheritedFormulas;
	public XoneApplication ownerApp;
	public Vector loadedItems;
	public ContentSource messages;
	public SignalGate signalGate;
	public ViewLayout viewLayout;
	public Hashtable sharedTable;
	public Hashtable sharedIndexTable;
	public XoneDataCollection parentCollection;

	// Replaces the ##...## macros of a SQL string with the values of the current company, user and owner object
	public final String replaceSqlMacros(String p_strSrc)
	{
		String strReturn=p_strSrc;
		// Strings without "##" hold no macros, so they return before any company or connection
		// lookup.
		if (!strReturn.contains("##")) return strReturn;

		// The current company is looked up only when one of these company or user macros is
		// present.
		boolean bNeedReplaceEntIdCurrent=strReturn.contains("##ENTID##") || strReturn.contains("##ENTIDCOLL##") || strReturn.contains("##USERID##") || strReturn.contains("##USERIDCOLL##") || strReturn.contains("##ENTIDLEVEL##") || strReturn.contains("##ENTIDOWNER##");
		if (bNeedReplaceEntIdCurrent)
		{
			XoneDataObject compDef=ownerApp.getCurrentCompany();
			// Without a current company, every company and user macro below, and the quote swap,
			// is skipped and left in the text.
			if (compDef!=null)
			{
				String cstrIdEntity=compDef.getIdValue(true);
				// Each replacement includes the leading "=", so a macro is replaced only where it
				// is written right after "=". For example, "ID_ENT=##ENTID##" with company id 42
				// becomes "ID_ENT=42".
				String strIdEntidCur="=" + cstrIdEntity;
				String strIdEntidColl=strIdEntidCur;
				// A prefix holding a comma or a space becomes a list: "3,5" gives " IN (3,5) ",
				// while "7" gives "=7". With no prefix, ##ENTIDCOLL## falls back to the current
				// company.
				if (!StringUtils.isEmpty(ownerApp.getCurrentPrefix()))
				{
					strIdEntidColl=ownerApp.getCurrentPrefix();
					if (strIdEntidColl.indexOf(',')!=-1 || strIdEntidColl.indexOf(' ')!=-1)
						strIdEntidColl=" IN (" + strIdEntidColl + ") ";
					else
						strIdEntidColl="=" + strIdEntidColl;                                  
				}
				// With no user collection, "=##USERIDCOLL##" becomes " IS NULL".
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
					// ##ENTIDLEVEL## follows the same list-or-equality rule as the prefix and
					// falls back to the current company.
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

				// Double quotes become single quotes in the whole string, but only when a current
				// company was found.
				strReturn=StringUtils.replace(strWhere0, "\"", "'");

				// A user id of 0 becomes " IS NULL", and 15 becomes "=15".
				long idCurrentUser=ValueConverter.toLong(compDef.getStoredValue("MAP_IDCURRENTUSER"));
				strReturn=StringUtils.replace(strReturn, "=##USERID##", (idCurrentUser==0) ? " IS NULL" : "=" + idCurrentUser);
			}
		}

		// ##MID## is replaced only while the connection is replicating. It needs no leading "="
		// and is wrapped in single quotes.
		if (strReturn.contains("##MID##") && connection.getIsReplicating())
			strReturn=StringUtils.replace(strReturn, "##MID##", "'" + connection.getMID() + "'");

		if (strReturn.contains("##ID##"))
		{                    
			// Without an owner object, ##ID## stays in the text.
			if (ownerObject!=null)
			{
				String cstrIdValue=ownerObject.getIdValue(true);
				// An owner id of "NULL" becomes " IS NULL" rather than "=NULL".
				if (cstrIdValue.equals("NULL"))
					strReturn=StringUtils.replace(strReturn, "=##ID##", " IS NULL");
				else
					strReturn=StringUtils.replace(strReturn, "=##ID##", "=" + cstrIdValue);
			}
		}

		// ##BIT## is left to the connection and runs after every other macro.
		strReturn=connection.ReplaceCustomOper(this, strReturn, "##BIT##");

		return strReturn;
	}

	// Replaces the ##NOW##, ##NOW_TIME## and ##NOW_NOTIME## macros with the current date
	public final String replaceDateMacros(String strSrc)
	{
		if (StringUtils.isEmpty(strSrc))
			return strSrc;
		if (strSrc.contains("##") && strSrc.contains("##NOW"))
		{
			Calendar now=Calendar.getInstance();
			// ##NOW_TIME## must be replaced before clearTime() runs, so that it keeps the time of
			// day. It must also go before the "##NOW" check below, which would otherwise match it
			// too.
			if (strSrc.contains("##NOW_TIME##"))
				strSrc=StringUtils.replace(strSrc, "##NOW_TIME##", developValue(now));
			// This check is repeated so the time is cleared only if a date-only macro is still
			// present.
			if (strSrc.contains("##NOW"))
			{
				CalendarUtils.clearTime(now);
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
		checkParamsNotNull("PropertyTitle", arguments);
		checkParamCount("PropertyTitle", arguments, 1);

		// Only a String is accepted. Any other type throws code -19130 with the localized mismatch
		// message.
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
		SearchUtils.rebuildSearchIndex(ownerApp.getLocaleData(), ownerApp.getApplicationName(), indexName, this, properties, items, 0);
	}   
	public String developObjectValue(Object paramValue, boolean paramEscape)
	{
		return getConnection().DevelopObjectValue(paramValue, paramEscape);
	}
	public String developValue(Object paramValue)
	{
		return developObjectValue(paramValue, true);
	}
	public final void expandAllIncludeLayouts()
	{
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
		// The include's group and frame are copied onto child prop, frame and include-layout nodes
		// that do not set their own.
		String strGroup = nodeInclude.getAttributeValue("group");
		String strFrame = nodeInclude.getAttributeValue("frame");
		XmlNode nodeParent = ownerApp.loadIncludeLayout(nodeInclude).getRootNode();

		XmlNodeList childNodes = nodeParent.getChildNodes();
		// An empty include returns nodeAfter unchanged, which may be null.
		if (childNodes.count()<=0)
			return nodeAfter;
		int i, iCount = childNodes.count();
		for(i=0;i<iCount;i++)
		{
			// The first child goes right after the include node itself when no anchor was given.
			if (nodeAfter==null) nodeAfter=nodeInclude;

			XmlNode node = childNodes.get(i);
			String strName = node.getName();
			if (strName.compareTo("prop")==0 || strName.compareTo("frame")==0 || strName.compareTo("include-layout")==0)
			{
				String strGroup_Node = node.getAttributeValue("group");
				String strFrame_Node = node.getAttributeValue("frame");

				if (TextUtils.isEmpty(strGroup_Node) && !TextUtils.isEmpty(strGroup))
					node.setAttribute("group", strGroup);
				if (TextUtils.isEmpty(strFrame_Node) && !TextUtils.isEmpty(strFrame))
					node.setAttribute("frame", strFrame);
			}

			if (strName.compareTo("include-layout")==0)
			{
				// Nested includes expand recursively. Each call returns the last node it inserted,
				// so the document order is kept.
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
		// The last inserted node is returned so callers can keep appending after it.
		return nodeAfter;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the Parcel constructor's read order field for field. Fields
		// not written here, such as connection and ownerApp, are absent after unparcelling.
		dest.writeInt(appId);
		dest.writeString(collectionName);
		dest.writeString(connectionName);
		dest.writeString(childName);
		dest.writeInt(browseDeleteDone ? 1 : 0);
		dest.writeLong(currentIndex2);       
		dest.writeInt(cursor);
		dest.writeInt(currentIndex3);
		dest.writeInt(dataVersion);
		dest.writeInt(browseLength);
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

	@Override
	public XmlNodeList GetNodeList(String tagName)
	{
		XmlNodeList _return = definitionNode.getChildNodesByName(tagName);
		// The parent collection is consulted only when this definition has no such nodes and
		// parentName is set. Errors are printed and the local result is returned.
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
	@Override
	public XmlNodeList GetNodeList(String tagName, String attrName, String attrValue)
	{
		XmlNodeList _return=definitionNode.selectNodesByTag(tagName, attrName, attrValue);
		if (!TextUtils.isEmpty(parentName))
		{
			// If nothing is found locally, the parent's list is returned as is.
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
							// Otherwise parent nodes are appended only when no local node has the
							// same key ("id" for groups, "name" for everything else). Local nodes
							// therefore take precedence.
							String attrNameToCheck=(tagName.equals("group")) ? "id" : "name"; 
							for(int i=0;i<parentNodes.count();i++)
								if (!_return.hasAttributeMatching(tagName, attrNameToCheck, StringUtils.asString(parentNodes.get(i).getAttributeValue(attrNameToCheck))))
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
		// The index is cast to int, so values beyond the int range wrap.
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
		return findMatchingObject(obj);
	}
	@Override
	@ScriptAllowed
	public XoneDataObject getOwnerObject()
	{
		return ownerObject;
	}

	    @Override
    @ScriptAllowed
    public void setMacro(String macroName, String macroValue)
    {
        // A null value is stored as "", so getMacro() returns "" for it rather than null.
        if (macroValue==null)
            macroValue="";
        
        macros.put(macroName, macroValue);
        // The cached parser is dropped when the access string mentions the macro, so it is rebuilt
        // with the new value.
        if (sqlParser!=null && accessString.contains(macroName))
            sqlParser=null;
    }

	@ScriptAllowed
	public void bind(Object... args)
	{
		bind(false, args);
	}

	@ScriptAllowed
	public XoneDataCollection loadFromJson(d0_2 value) throws JSONException
	{
		if (value==null)
			throw new IllegalArgumentException("loadFromJson(): Empty value");
		return loadFromJsonInternal(value, false);
	}
	@ScriptAllowed
	public XoneDataCollection loadFromJson(d0_2 value, x0_2 options) throws JSONException
	{
		if (value==null)
			throw new IllegalArgumentException("loadFromJson(): Empty value");
		
		boolean strictMode = ScriptUtils.getBoolean(options, "strictMode", false);
		return loadFromJsonInternal(value, strictMode);
	}
	
	@Override
	public String variantToString(Object value, int option, String format)
	{
		// Option bits: 0x1 or 0x2 set hour, minute and second to 0, and 0x1 also marks the result
		// as date-only. 0x4 sets the hour to 23 and minute and second to 59. 0x8 strips quotes
		// from the result.
		boolean bOnlyDate = false;
		if (value instanceof Date || value instanceof Calendar)
			if ((option!=0))
			{
				// A Calendar is cloned, so the caller's instance is not changed.
				if (value instanceof Calendar)
					value = ((Calendar) value).clone();
				else
					value = CalendarUtils.toCalendar(value);
				Calendar c = (Calendar) value;
				if ((option & 0x0003)!=0)
				{
					if (value==null)
						throw new IllegalArgumentException("Empty date value passed to VariantToString");
					c.set(Calendar.HOUR, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					if ((option & 0x0001)!=0)
						bOnlyDate = true;
					
				} else
				if ((option & 0x0004) != 0)
				{
					if (value==null)
						throw new IllegalArgumentException("Empty date value passed to VariantToString");
					c.set(Calendar.HOUR, 23);
					c.set(Calendar.MINUTE, 59);
					c.set(Calendar.SECOND, 59);
				}
				// A date with any option bit set falls back to "yyyy-MM-dd HH:mm:ss" when no
				// format is given.
				if (StringUtils.isEmpty(format))
					format = "yyyy-MM-dd HH:mm:ss";
			}
		String _return = getConnection().DevelopObjectValue(value, format, false);
		if (bOnlyDate)
			StringUtils.removeSuffix(_return, " 00:00:00");
		if ((option & 0x0008)!=0)
		{
			_return = Utils.stripQuotes(_return);
		}
		return _return;
	}

	@Override
	public Object ExecuteCollAction(String actionName)
	{
		return ExecuteCollAction(actionName, null);
	}

	@Override
	public boolean RemoveItem(String objectId)
	{
		XoneDataObject obj=null;
		// The search snapshot is dropped, so the next doSearch() takes a fresh one from the
		// current items.
		if (allItems!=null)
		{
			allItems.removeAllElements();
			allItems=null;
		}
		if (itemsById.containsKey(objectId))
		{
			obj=(XoneDataObject) itemsById.get(objectId);
			itemsById.remove(objectId);
		}
		if (obj!=null)
		{
			items.removeElement(obj);
			loadedItems.removeElement(obj);
		}
		// For memory collections the count follows the remaining items.
		if (memoryCollection)
			currentIndex2=items.size();
		fullyLoaded=false;
		// This returns true even when the id is unknown.
		return true;
	}

	@Override
	public boolean DeleteItem(int index)
	{
		// An out-of-range index does nothing and still reports true.
		if (index>=0 && index<items.size())
		{
			XoneDataObject obj=(XoneDataObject) items.elementAt(index);
			// Memory collections are removed from the list without deleting the stored object.
			if (memoryCollection)
				return RemoveItem(index);
			obj.setBrowseDeleteDone(browseDeleteDone);
			// If the delete fails, the item stays in the list and false is returned.
			if (!obj.deleteObject())
				return false;
			return RemoveItem(index);
		}
		return true;
	}

	public final Object setConnectionStringFromScript(Object[] paramValues)
	{
		checkParamsNotNull("SetCnnString", paramValues);
		checkParamCount("SetCnnString", paramValues, 1);

		String connectionString=StringUtils.asString(paramValues[0]);

		String cnnName=getConnection().getName();  

		// This returns -1 for an empty string, an unnamed connection or the main connection
		// (compared case-insensitively), and 0 once the new string is set.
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
	public final boolean removeItemFromScript(Object[] paramValues)
	{
		checkParamsNotNull("RemoveItem", paramValues);
		checkParamCount("RemoveItem", paramValues, 1);

		Object paramValue=paramValues[0];

		// A String argument removes by id. Anything else is converted to an int index.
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
	@Override
	public Object ExecuteCollAction(String nodePath, String actionPath, Object[] paramValues)
	{
		XmlNode nodeAction;
		XmlNode nodePathNode;

		// This returns null for an empty path, a missing node, a missing action, or an action type
		// other than runscript. A missing type counts as runscript.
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

	@Override
	public boolean Reload(XmlNode node, boolean reload)
	{
		// The same node without a forced reload keeps the current state.
		if (!reload && definitionNode.equals(node))
			return true;
		definitionNode=node;
		// Definition caches, macros and the positions (-1) are reset before applyDefinition(),
		// together with the application's property cache for this collection name.
		definitionItems.clear();
		definitionCache.clear();
		definitionEntries.clear();
		macros.clear();
		cache.clear();
		currentIndex3=-1;
		cursor=-1;
		currentIndex2=-1;
		derivedCollection=false;
		viewLayout=null;
		ownerApp.ClearCollPropValueCache(collectionName);
		return applyDefinition();
	}

	public final boolean reloadFromScript(Object[] paramValues)
	{
		Utils.checkArgsPresent("Reload", paramValues);
		Utils.checkArgRange("Reload", paramValues, 1, 2);
		
		// This takes 1 or 2 arguments. The second argument, the forced reload, defaults to false.
		Object pNodeDef=Utils.getArgNonNull(paramValues, 0, null);
		XmlNode definitionNodeToSet;

		boolean reload=Utils.getArgBoolean(paramValues, 1, false);
		
		if (pNodeDef==null)
			throw new NullPointerException("Reload(): Empty XML node argument");

		// Only an XmlElement or an XoneXmlObjectWrapper is accepted.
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
		SearchUtils.rebuildSearchIndex(ownerApp.getLocaleData(), ownerApp.getApplicationName(), indexName, this, properties, items, 1);
	}
	@ScriptAllowed
	public void doSearch(String indexName, String pattern)
	{
		// An empty pattern restores the full list from the snapshot taken by the first search.
		if (TextUtils.isEmpty(pattern) && allItems!=null)
		{                 
			items.clear();
			items = new Vector<XoneDataObject>(allItems);
			return;
		}

		List<Integer> sortedRowIds=SearchUtils.searchRowIds(ownerApp.getLocaleData(), ownerApp.getApplicationName(), indexName, pattern);                  
		// The snapshot is taken only on the first search, so row ids always refer to the
		// unfiltered list.
		if (allItems==null)                 
			allItems=new Vector<XoneDataObject>(items);
		items.clear();
		for(Integer row: sortedRowIds)
		{
			// Row ids outside the snapshot are skipped. The results keep the order the search
			// returned.
			if (row>=0 && row<allItems.size())
				items.add(allItems.get(row));
		}
	}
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
		// A missing macro gives null, unlike a macro set to null, which gives "".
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

	@Override
	public XmlNode GetNode(String TagName, String AttrName, String AttrValue)
	{
		if (definitionNode==null)
			return null;
		XmlNode _return = definitionNode.createChildNode(TagName, AttrName, AttrValue);
		if (_return!=null)
			return _return;
		// The parent is asked only when nothing is found locally and parentName is set.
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

	public XoneDataCollection(XoneDataCollection source, String strChildName, int nId)
	{
		// A derived collection takes the source's view layout, cache and shared tables as its
		// getters return them, and has no signal gate.
		this(source.getOwnerApp(), source.getData(), nId);
		signalGate = null;
		viewLayout = source.getViewLayout();
		cache = source.getCache();
		sharedTable = source.getSharedTable();
		sharedIndexTable = source.getSharedIndexTable();
		derivedCollection = true;
		parentCollection = source.getParentCollection();
		childName = strChildName;
		// Only formulas that are ExpressionEvaluator instances are inherited.
		if (source.hasFormulas())
		{
			for (String formulaName : (Set<String>) source.getFormulas().keySet())
			{
				ChainProcessor formula = (ChainProcessor) source.getFormulas().get(formulaName);
				if (formula instanceof ExpressionEvaluator)
					inheritedFormulas.put(formulaName, formula);
			}
		}
	}

	public XoneDataCollection(Parcel source)
	{
		// The read order must match writeToParcel(). itemsById and the definition lists start
		// empty and are not filled from items here.
		appId = source.readInt();
		collectionName = source.readString();
		connectionName = source.readString();
		childName = source.readString();
		browseDeleteDone = source.readInt() != 0;
		currentIndex2 = source.readLong();
		cursor = source.readInt();
		currentIndex3 = source.readInt();
		dataVersion = source.readInt();
		browseLength = source.readInt();
		definitionNode = (XmlNode) source.readParcelable(XmlElement.class.getClassLoader());
		idFieldName = source.readString();
		currentIndex = source.readInt();
		items = new Vector<>(ParcelUtils.readTypedList(source, XoneDataObject.CREATOR));
		itemsById = new Hashtable<>();
		macros = (ParcelMap) source.readParcelable(ParcelMap.class.getClassLoader());
		variables = (ParcelMap) source.readParcelable(ParcelMap.class.getClassLoader());
		addedObjects = new Vector<>(ParcelUtils.readStringList(source));
		definitionCache = new Hashtable<>();
		cache = (NodeCache) source.readParcelable(NodeCache.class.getClassLoader());
		definitionEntries = new ArrayList<>();
		definitionItems = new ArrayList<>();
		inheritedFormulas = new Hashtable<>();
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
