/*
 * Declares a single data record that combines IXoneDataCommon data members with IBindable event
 * binding. Field values are read through get, GetPropertyValue and typed getters, and written
 * through put and SetPropertyValue. Child collections are reached through Contents, and Save
 * persists the record. ExecuteNode and the DoRun methods run named nodes or scripts against the
 * record, with or without an argument array.
 */
package com.pelvera.interfaces;

import app.script.ScriptSpec;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

import app.core.XmlNode;
import app.core.XmlNodeList;

import view.Formula;

@SuppressWarnings("unused")
@Keep
public interface IXoneObject extends IXoneDataCommon, IBindable {
    void SetFieldPropertyValue(String fieldName, String propName, String value);

    boolean ExecuteNode(String sNodeName);

    /**
     * The overloads take a node either by name or as an XmlNode; the one-argument form passes no
     * arguments.
     */
    boolean ExecuteNode(String sNodeName, Object[] anArgs);

    boolean ExecuteNode(XmlNode node, Object[] anArgs);

    <T> T  DoRunScript(XmlNode node, Object[] anArgs);
    <T> T  DoRunScriptFunction(ScriptSpec script, Object[] anArgs);

    <T> T  DoRunScriptFunction(String script, String vbxFileName, String functionName, Object[] anArgs);

    String PrepareSqlString(String sql);

    long getId();

    boolean getDirty();

    String GetObjectIdString();

    /**
     * Redeclared with IXoneApp as its return type, which closes the loop from application to
     * collection to record.
     */
    @Override
    IXoneApp getOwnerApp();

    boolean Save();

    Object get(String keyProp);

    /**
     * A call such as put("qty", 5) binds here, because widening the int 5 to a long comes before
     * boxing it for the Object overload below.
     */
    void	put(String keyProp, long nValue);

    void	put(String keyProp, Object value);

    void	putVariables(String pName, Object pValue);
    void	ClearCaches();

    void	ClearContents();
    IXoneObject getParent();

    /**
     * Child collections are reached by index or by name; GetAllContents and GetAllContentNames
     * below return all of them at once.
     */
    IXoneCollection Contents(int nIndex);

    IXoneCollection Contents(String name);

    boolean FieldExists(String fieldName);

    Object GetPropertyValue(String sFieldName);
    String GetRawStringField(String name);

    String PropertyGroup(String propName);


    XmlNode GetNode(String nodeName);
    XmlNodeList GetNodeList(String nodeName, String sAttributeName, String sItem, boolean bCheck);

    void	SetPropertyValue(String sFieldName, Object value);
    Object getOldItem(String sFieldName);

    long GetLong(String columnName);

    /**
     * Returns an int, while GetLong and GetDblVal return long and double, so the getter chosen
     * fixes the range of the result.
     */
    int	GetRawNumberField(String columnName);
    double GetDblVal(String name);

    IXoneCollection getOwnerCollection();

    Map<String, Formula> getFormulas();

    List<String> GetAllContentNames();

    List<IXoneCollection> GetAllContents();
}
