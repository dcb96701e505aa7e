/*
 * Declares a collection of IXoneObject records that combines the data members of IXoneDataCommon
 * with the event binding of IBindable. Items can be reached by position, by numeric id, by string
 * key or by a field name and value pair. They can also be walked with a cursor through MoveFirst,
 * MoveNext, MoveLast, MoveTo and getCurrentItem. Filters, sort order, macros and formulas shape
 * what is loaded, and Reload or LoadAll refill the items. getOwnerObject and getParentCollection
 * link a collection to the records and collections above it.
 */
package com.pelvera.interfaces;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import app.core.ChainProcessor;
import app.core.XmlNode;
import app.core.XmlNodeList;

import app.layout.ViewLayout;

@SuppressWarnings("unused")
@Keep
public interface IXoneCollection extends IXoneDataCommon,
                                        IBindable {
    ViewLayout getViewLayout();

    void ClearCaches();

    /**
     * Overload choice decides between position and id: get(5) binds to this int overload, while a
     * long argument such as 5L binds to get(long) below, so passing the wrong type quietly changes
     * the meaning of the lookup.
     */
    IXoneObject get(int nIndex);

    IXoneObject get(long nId);

    IXoneObject get(String strIndex);

    IXoneCollection CreateClone();

    IXoneObject CreateObject();

    /**
     * Macros can be set and read either by name or by index, through the matching getMacro
     * overloads.
     */
    void	setMacro(String pName, String pValue);
    void	setMacro(int nIndex, String pValue);

    String  getObjectName();

    boolean LoadAll();

    boolean AddItem(IXoneObject newObj);

    String	PropertyName(int nIndex);

    String	getName();

    int		getPropertyCount();
    int		getCount();

    XmlNode		getData();

    XmlNode		getProperties();

    boolean 	SaveAll();

    /**
     * Declared as a pair with Unlock; nothing at this level makes calls match up.
     */
    void 	Lock();
    void 	Unlock();

    void RebuildLayout();

    boolean FieldExists(String fieldName);

    /**
     * Each move returns a boolean outcome, and getCurrentItem returns the record at the cursor.
     */
    boolean MoveLast();

    boolean MoveFirst();

    boolean MoveNext();

    IXoneObject get(String name, Object value);
    boolean Clear();
    boolean Reload(XmlNode definition);
    /**
     * Takes a new definition node; the overload without loadAll leaves the loading choice to the
     * implementation.
     */
    boolean Reload(XmlNode definition, boolean loadAll);
    String getMacro(String propName);
    String getMacro(int nIndex);
    String getDevelopedFilter();
    String getDevelopedLinkFilter();

    boolean NodeExists(String collectionName, String filter);

    XmlNode GetNode(String name);
    XmlNode GetNode(String collectionName, String sAttr, String sValue);
    XmlNodeList GetNodeList(String name);
    XmlNodeList GetNodeList(String collectionName, String sAttr, String sValue);

    String PropVisibility(String fieldName);

    String getLinkFilter();
    boolean getHasXlatProperties();
    /**
     * Declared as a pair with EndBrowse, which marks the end of a browse.
     */
    boolean         StartBrowse();
    boolean         EndBrowse();
    @SuppressWarnings("UnusedDeclaration")
    ArrayList<String> GetFields();
    String Group(int nGroupIndex);
    int getGroupCount();
    Set<String> getEvaluatedAttributes();

    IXoneObject getCurrentItem();

    /**
     * DeleteItem and RemoveItem each come in int and String forms, so the argument type chooses
     * between a numeric position and a string key.
     */
    boolean DeleteItem(int nPos);

	boolean DeleteItem(String strPos);

	boolean MoveTo(int nRecNumber);
	@SuppressWarnings("UnusedDeclaration")
	boolean  getFull();

	boolean RemoveItem(String strIndex);

	boolean RemoveItem(int nIndex);

	@SuppressWarnings("UnusedDeclaration")
	Collection<String> getAttrsEvents(String attrName, String eventName);

	Collection<String> getOwnAttrsEvents();

	boolean AddFormula(String expression);
	Map<String, ChainProcessor> getFormulas();

	String getSort();
	String getIdFieldName();
	void setSort(String strSort);
	int ObjectIndex(IXoneObject anObject);

	String EvaluateAllMacros(String aCondition, boolean aXlatLabels);

	/**
	 * getOwnerCollection on IXoneObject returns this type, so a collection and its owner record
	 * refer to each other.
	 */
	IXoneObject getOwnerObject();
	IXoneCollection getParentCollection();
	String getFixedUpdateObjectName();


	/**
	 * Sets the criteria that getLinkFilter returns; getDevelopedLinkFilter is declared separately.
	 */
	void setLinkFilter(String criteria);

	String getFilter();
	void setFilter(String strFilter);

	int FieldPropValueCount(String fieldName, String propName);

	String CollPropertyValue(String propertyName);

	String GroupPropertyValue(String groupName, String propName);

	String PropType(String fieldName);

	<T> T ExecuteAction(String sMethod);

	<T> T ExecuteCollAction(String sCollName);

	<T> T ExecuteCollAction(String sCollName, String sActionName);

	<T> T ExecuteCollAction(String sCollName, String sActionName, Object[] anArgs);

	/**
	 * The overload below adds a mask for formatting; this one takes only the value and a type
	 * code.
	 */
	String variantToString(Object value, int type);

	String variantToString(Object value, int type, String mask);
}
