/*
 * Defines the base state and SQL helpers for a named database connection, while subclasses supply
 * recordset creation, execution, row ids and connection opening. Dialect settings such as prefix,
 * quote characters, row-id field names and lengths, and date mask are set directly or loaded from
 * an XmlNode, and most setters record a bit in m_nFlags. Call SetPlatform before setNodeData,
 * because setNodeData creates the platform child node only when a platform name is already set,
 * and GetNodeValue lets that node's attributes override the main node's. PrepareSqlString expands
 * ##...## tokens using the owning app, the prefix and the current date. The constructor registers
 * the ScriptAllowed methods with the JavaScript layer, and those methods work on a lazily opened
 * DbConnection held in m_conn.
 */
package com.pelvera.db.commons;

import app.javascript.ScriptUtils;

import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.CalendarUtils;
import app.util.ObjectFormatter;
import app.util.StringUtils;

import app.error.Reflect;
import app.error.Throwables;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lombok.SneakyThrows;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

import app.core.ContentSource;
import app.core.ObjectHolder;
import app.core.XmlNode;

import app.db.query.SqlQuery;

@ScriptAllowed
public abstract class XoneConnectionData extends BaseFunction {
    /**
     * Built once when the class loads, by reflecting over this class for the ScriptAllowed
     * annotation, and handed to XOneJavascript.addFunctions for every instance.
     */
    private static final List<Method> lstScriptAllowedMethods = Reflect.getAnnotatedMethods(XoneConnectionData.class, ScriptAllowed.class);
    /**
     * Used as the name whenever the constructor receives a null or empty connection name, as
     * toString then shows.
     */
    public static final String MAIN_CONNECTION = "##MAIN_CONNECTION##";

    /**
     * Distinct single-bit masks OR'd into m_nFlags by the setters, so several can be set at once;
     * for example, setting a prefix and a date mask gives 0x41.
     */
    private static final int PREFIX_MODIFIED = 0x01;
    private static final int CONNSTRING_MODIFIED = 0x02;
    private static final int ROWIDFIELD_MODIFIED = 0x04;
    private static final int SQLFIELD_MODIFIED = 0x08;
    private static final int ROWIDLEN_MODIFIED  = 0x10;
    private static final int OPERIDLEN_MODIFIED = 0x20;
    private static final int DATEMASK_MODIFIED = 0x40;
    private static final int TABLEQUOTE_MODIFIED = 0x80;
    private static final int FIELDQUOTE_MODIFIED = 0x100;
    private static final int SUBQUERIES_MODIFIED = 0x200;

    protected String m_strDatemask;
    protected String m_strConnString;
    protected boolean m_bSubqueries;

    protected final IXoneApp m_owner;
    protected String m_strPrefix = "", m_strTableQuoteOpen = "",
        m_strTableQuoteClose = "", m_strFieldQuoteOpen = "", m_strFieldQuoteClose = "";

    // Otras propiedades que se establecen al crear la conexión
    protected String m_strRowIdFieldName;
    protected String m_strSqlFieldName;
    protected int m_nRowIdLength, m_nOperIdLength;

    /**
     * Opened lazily by decryptBlock and set back to null by close; the token methods do nothing or
     * return null while it is null.
     */
    protected DbConnection m_conn;
    protected final String m_strName;
    /**
     * getInitStrings returns this same Vector, so changes made by callers are seen by every later
     * reader.
     */
    protected final Vector<String> m_lstInitStrings;
    protected boolean m_bIsReplicating, m_bHasTblField, m_bSupportsTransactions;
    protected int m_nDbId, m_nMid;

    /**
     * Bits are only ever added; no method in this class clears them.
     */
    protected int m_nFlags;

    protected final ObjectFormatter m_developer;

    protected String m_strPlatform;
    /**
     * m_platform is a "platform" child of m_xmlNodeData named after m_strPlatform, and
     * GetNodeValue checks it before the main node.
     */
    protected XmlNode m_platform, m_xmlNodeData;

    protected final ContentSource m_messages;
    /**
     * A Hashtable, so a null property name or value throws NullPointerException on put, remove or
     * lookup.
     */
    protected final Map<String, Object> m_extendedProperties = new Hashtable<>();

    /**
     * The owner must not be null, because its message holder is read here; the row-id field, SQL
     * field, row-id length of 35 and oper-id length of 100 start as defaults that the setters may
     * change.
     */
    public XoneConnectionData(final String strConnName, final IXoneApp owner) {
        if (StringUtils.isEmpty(strConnName))
            m_strName = MAIN_CONNECTION;
        else
            m_strName = strConnName;

        m_owner = owner;
        m_developer = new ObjectFormatter();

        m_strRowIdFieldName = "ROWID";
        m_strSqlFieldName = "SQL";

        m_nOperIdLength = 100;
        m_nRowIdLength  = 35;
        m_lstInitStrings = new Vector<>();
        m_messages = owner.getMessageHolder();

        XOneJavascript.addFunctions(lstScriptAllowedMethods, this);
    }

    public abstract long RetrieveNumericKey(String strTable, String strIdName, String strFieldName, String strWhere) throws Exception;
    public abstract String GenerateRowId(final String strAditional);
    public abstract String EscapeString(final String inString);
    public abstract String QuoteFieldName(String strFieldName);
    public abstract String ReplaceCustomOper(CustomOperation op, String pivotField, String strReplace);
    public abstract boolean isUniqueRowID(String strTable, String strRowID);
    public abstract boolean HasEscapeChars();
    public abstract boolean IsOuterJoinSupported();

    public abstract boolean retrievesAutonumericKeys();

    public int cancelProcesses(int nLapse) {
        return 0;
    }

    public String getFieldQuoteOpen() {
        return m_strFieldQuoteOpen;
    }

    public String getFieldQuoteClose() {
        return m_strFieldQuoteClose;
    }

    public String getTableQuoteOpen() {
        return m_strTableQuoteOpen;
    }

    public String getTableQuoteClose() {
        return m_strTableQuoteClose;
    }

    @ScriptAllowed
    public String getName() {
        return m_strName;
    }

    public String getPrefix() {
        return m_strPrefix;
    }

    public void setPrefix(String strPrefix) {
        m_strPrefix = strPrefix;

        m_nFlags |= PREFIX_MODIFIED;
    }


    public String getRowIdFieldName() {
        return m_strRowIdFieldName;
    }

    /**
     * A null or empty name restores "ROWID" and leaves ROWIDFIELD_MODIFIED clear; any other name
     * sets the bit.
     */
    public void setRowIdFieldName(String strRowidFieldName) {
        m_strRowIdFieldName = strRowidFieldName;

        if (StringUtils.isEmpty(strRowidFieldName))
            m_strRowIdFieldName = "ROWID";
        else
            m_nFlags |= ROWIDFIELD_MODIFIED;
    }

    public String getSqlFieldName() {
        return m_strSqlFieldName;
    }

    /**
     * Unlike the row-id setter, this has no fallback: null is stored as given and the flag is
     * still set.
     */
    public void setSqlFieldName(String strSqlFieldName) {
        m_strSqlFieldName = strSqlFieldName;

        m_nFlags |= SQLFIELD_MODIFIED;
    }

    public int getMID() {
        return m_nMid;
    }

    public void setMID(int nMID) {
        m_nMid = nMID;
    }

    public int getDBID() {
        return m_nDbId;
    }

    public void setDBID(int nDBID) {
        m_nDbId = nDBID;
    }

    public XmlNode getNodeData() {
        return m_xmlNodeData;
    }

    /**
     * Passing null clears the node and returns early, leaving every earlier setting and any
     * earlier m_platform in place.
     */
    public void setNodeData(XmlNode xmlNode) {
        m_xmlNodeData = xmlNode;
        if (m_xmlNodeData == null)
            return;

        if (!StringUtils.isEmpty(m_strPlatform)) {
            m_platform = m_xmlNodeData.createChildNode("platform", "name", m_strPlatform);
        }

        // Each attribute is read through GetNodeValue, so a non-empty value on the platform child
        // wins over the main node.
        String strTemp = GetNodeValue("prefix");
        if (!StringUtils.isEmpty(strTemp)) {
            setPrefix(strTemp);
        }

        strTemp = GetNodeValue("tablequote");
        if (!StringUtils.isEmpty(strTemp)) {
            // One character opens and closes, so "`" gives "`" and "`"; a longer value uses its
            // first character to open and the rest to close, so "[]" gives "[" and "]".
            if (strTemp.length()==1) {
                setTableQuoteOpen(strTemp);
                setTableQuoteClose(strTemp);
            } else {
                setTableQuoteOpen(strTemp.substring(0, 1));
                setTableQuoteClose(strTemp.substring(1));
            }
        }
        strTemp = GetNodeValue("fieldquote");
        if (!StringUtils.isEmpty(strTemp)) {
            if (strTemp.length()==1) {
                setFieldQuoteOpen(strTemp);
                setFieldQuoteClose(strTemp);
            } else {
                setFieldQuoteOpen(strTemp.substring(0, 1));
                setFieldQuoteClose(strTemp.substring(1));
            }
        }

        strTemp = GetNodeValue("transactions");
        // A missing attribute parses as false, so reloading node data without "transactions" turns
        // transaction support off.
        m_bSupportsTransactions = StringUtils.parseBoolean(strTemp, false);

        strTemp = GetNodeValue("connstring");
        if (!StringUtils.isEmpty(strTemp)) {
            // Assigned directly instead of through setConnString, so loading from node data leaves
            // CONNSTRING_MODIFIED clear.
            m_strConnString = strTemp;
        }

        strTemp = GetNodeValue("datemask");
        if (!StringUtils.isEmpty(strTemp)) {
            setDatemask(strTemp);
        }
    }

    /**
     * Returns null when no node is set; otherwise returns the platform attribute when it is
     * non-empty, or else the main node's attribute, which may be null or empty.
     */
    public String GetNodeValue(final String strId) {
        String strValue;
        if (m_xmlNodeData == null)
            return null;

        if (m_platform != null) {
            strValue = m_platform.getAttribute(strId);
            if (!StringUtils.isEmpty(strValue))
                return strValue;
        }

        strValue = m_xmlNodeData.getAttribute(strId);
        return strValue;
    }

    public int getOperIdLength() {
        return m_nOperIdLength;
    }

    /**
     * Values under 50 are raised to 50 and leave the flag clear, so 30 becomes 50 while 80 is kept
     * and sets OPERIDLEN_MODIFIED.
     */
    public void setOperIdLength(int nOperIdLength) {
        m_nOperIdLength = nOperIdLength;

        if (nOperIdLength<50)
            m_nOperIdLength = 50;
        else
            m_nFlags |= OPERIDLEN_MODIFIED;
    }

    public int getRowIdLength() {
        return m_nRowIdLength;
    }

    /**
     * Values under 35 become 35 without setting the flag; for example, 20 stores 35 and 40 stores
     * 40 with ROWIDLEN_MODIFIED set.
     */
    public void setRowIdLength(int nRowIdLength) {
        m_nRowIdLength = nRowIdLength;

        if (nRowIdLength<35)
            m_nRowIdLength = 35;
        else
            m_nFlags |= ROWIDLEN_MODIFIED;
    }

    public String getDatemask() {
        return m_strDatemask;
    }

    /**
     * Null or empty is still stored and then reaches the formatter through DevelopObjectValue, but
     * only a non-empty mask sets the flag.
     */
    public void setDatemask(String strDatemask) {
        m_strDatemask = strDatemask;

        if (!StringUtils.isEmpty(strDatemask))
            m_nFlags |= DATEMASK_MODIFIED;
    }

    public int getFlags() {
        return m_nFlags;
    }

    @ScriptAllowed
    public void setConnString(String m_strConnString) {
        this.m_strConnString = m_strConnString;

        m_nFlags |= CONNSTRING_MODIFIED;
    }

    /**
     * The open and close setters for tables share TABLEQUOTE_MODIFIED, and the two field setters
     * share FIELDQUOTE_MODIFIED, so the flag cannot tell which side changed.
     */
    public void setTableQuoteOpen(String tableQuoteOpen) {
        this.m_strTableQuoteOpen = tableQuoteOpen;

        if (!StringUtils.isEmpty(tableQuoteOpen))
            m_nFlags |= TABLEQUOTE_MODIFIED;
    }

    public void setTableQuoteClose(String tableQuoteClose) {
        this.m_strTableQuoteClose = tableQuoteClose;

        if (!StringUtils.isEmpty(tableQuoteClose))
            m_nFlags |= TABLEQUOTE_MODIFIED;
    }

    public void setFieldQuoteOpen(String fieldQuoteOpen) {
        this.m_strFieldQuoteOpen = fieldQuoteOpen;

        if (!StringUtils.isEmpty(fieldQuoteOpen))
            m_nFlags |= FIELDQUOTE_MODIFIED;
    }

    public void setFieldQuoteClose(String fieldQuoteClose) {
        this.m_strFieldQuoteClose = fieldQuoteClose;

        if (!StringUtils.isEmpty(fieldQuoteClose))
            m_nFlags |= FIELDQUOTE_MODIFIED;
    }

    public boolean getSubqueries() {
        return m_bSubqueries;
    }

    public void setSubqueries(boolean subqueries) {
        m_bSubqueries = subqueries;

        m_nFlags |= SUBQUERIES_MODIFIED;
    }

    public Vector<String> getInitStrings() {
        return m_lstInitStrings;
    }

    public boolean supportsTransactions() {
        return m_bSupportsTransactions;
    }

    public boolean getIsReplicating() {
        return m_bIsReplicating;
    }

    public void setIsReplicating(final boolean bReplicating) {
        m_bIsReplicating = bReplicating;
    }

    public IXoneApp getOwnerApp() {
    	return m_owner;
    }

    public void SetPlatform(final String strPlatform) {
    	m_strPlatform = strPlatform;
    }

    /**
     * Both convenience overloads pass a null DbConnection to the abstract overloads, leaving its
     * meaning to the subclass.
     */
    public DbResultSet CreateRecordset(final String strSentence) {
        return CreateRecordset((DbConnection)null, strSentence);
    }

    public DbResultSet CreateRecordset(final SqlQuery parsedSql) throws Exception {
        return CreateRecordset((DbConnection)null, parsedSql);
    }

    public abstract DbResultSet CreateRecordset(DbConnection conn, String strSentence);
    public abstract DbResultSet CreateRecordset(DbConnection conn, SqlQuery parsedSql) throws Exception;

    public abstract DbResultSet CreateRecordset(DbConnection conn, ObjectHolder oCursor, int nLapse);

    public abstract DbConnection GetNewConnection(boolean bSameDateMask);

    @SneakyThrows
    public DbConnection GetNewConnection(int nRetries, boolean bSameDateMask) {
        DbConnection dbConn;
        int nCount = 0;

        while (nCount < nRetries) {
            dbConn = GetNewConnection(bSameDateMask);
            if (dbConn != null)
                return dbConn;
            Thread.sleep(200);
            nCount++;
        }

        return null;
    }

    public abstract void Terminate();

    public abstract String getDbmsTag();

    /**
     * Builds the text used for ##PREF##: prefix "GEN" gives "GEN_", and an empty or null prefix
     * gives "".
     */
    public String getDevelopedPrefix() {
        if (StringUtils.isEmpty(m_strPrefix))
            return "";
        return m_strPrefix + "_";
    }

    public String FixObjectName(final String strSource) {
        return FixObjectName(strSource, null);
    }

    /**
     * Null or empty input is returned unchanged and unquoted. A non-empty useOwner replaces the
     * prefix, and "##NONE##" suppresses it. With prefix "GEN" and quotes "[" and "]", "CLIENTS"
     * becomes "[GEN_CLIENTS]". A name starting with '.' gets no prefix but keeps its dot, so
     * ".CLIENTS" gives "[.CLIENTS]". Quoting depends only on a non-empty open quote.
     */
    public String FixObjectName(final String strSource, final String useOwner) {
        String result = strSource;
        if (StringUtils.isEmpty(result)) {
            return result;
        }

        String strPref = m_strPrefix;
        if (!StringUtils.isEmpty(useOwner)) {
            strPref = useOwner;
        }

        if (!StringUtils.isEmpty(result)
                && !StringUtils.isEmpty(strPref) && !"##NONE##".equals(strPref)) {
            if (result.charAt(0) != '.') {
                result = strPref + "_" + result;
            }
        }
        if (!StringUtils.isEmpty(m_strTableQuoteOpen))
            return String.format("%s%s%s", m_strTableQuoteOpen, result, m_strTableQuoteClose);

        return result;
    }

    public abstract boolean acceptsParsedSentences();
    public abstract boolean acceptsEmptyQueries();

    public abstract Object ExecuteParsedSql(DbConnection conn, SqlQuery parsedSql, boolean bReturnData) throws Exception;
    public abstract Object ExecuteSqlString(DbConnection conn, String strSqlSentence, boolean bReturnData);

    public long LastAffectedRecords(final String strSql) {
        return -1;
    }

    public void rollBack() {
    }

    public Object commit() {
        return null;
    }

    public void beginTrans() {
    }

    public String DevelopObjectValue(Object oSource) {
        return DevelopObjectValue(oSource, true);
    }

    /**
     * Uses the connection's date mask; the three-argument overload lets a caller supply a
     * different mask for one value.
     */
    public String DevelopObjectValue(Object oSource, boolean bInQuery) {
        return m_developer.formatSqlValue(oSource, m_strDatemask, bInQuery);
    }

    public String DevelopObjectValue(Object oSource, String strDatemask, boolean bInQuery) {
        return m_developer.formatSqlValue(oSource, strDatemask, bInQuery);
    }

    /**
     * These wrappers use a null connection; the plain variants pass bReturnData as true, and the
     * Local variants pass false.
     */
    public Object ExecuteParsedSql(SqlQuery parsedSql) throws Exception {
        return ExecuteParsedSql(null, parsedSql, true);
    }

    public Object ExecuteLocalParsedSql(SqlQuery parsedSql) throws Exception {
        return ExecuteParsedSql(null, parsedSql, false);
    }

    public Object ExecuteLocalSqlString(String strSqlSentence) {
        return ExecuteSqlString(null, strSqlSentence, false);
    }

	public Object ExecuteSqlString(String strSqlSentence) {
        return ExecuteSqlString(null, strSqlSentence, true);
	}

    public String PrepareSqlString(final String strOriginalSqlString) {
        return PrepareSqlString(strOriginalSqlString, false, false);
    }

    /**
     * The company, user, entity and currency tokens are looked up only when "##" appears in the
     * input, and each one reads the owner only if its token is present. A null input throws
     * NullPointerException at the first contains call.
     */
    public String PrepareSqlString(final String strOriginalSqlString, boolean bDevelopStrings, boolean bProtected) {
        String strNewValue;

        String strSqlString = strOriginalSqlString;
        if (strSqlString.contains("##")) {
            final IXoneObject company = m_owner.getCompany();
            if (strSqlString.contains("##ENTID##")) {
                if (company != null)
                    strSqlString = StringUtils.replaceToken(strSqlString, "##ENTID##", company.GetObjectIdString());
                else
                    strSqlString = StringUtils.replaceToken(strSqlString, "##ENTID##", "NULL");
            }

            // The ##MID## token is replaced only while replicating, and the id is wrapped in
            // single quotes, so 7 becomes '7'; when not replicating the token stays in the SQL.
            if (strSqlString.contains("##MID##") && m_bIsReplicating)
                strSqlString = StringUtils.replaceToken(strSqlString, "##MID##", "'"+m_nMid+"'");

            if (strSqlString.contains("##ENTIDCOLL##")) {
                final String newValue = m_owner.getEntIdColl();
                strNewValue = StringUtils.isEmpty(newValue) ? "NULL" : newValue;
                // Only the form "=##ENTIDCOLL##" is replaced, including its '='. A list such as
                // "1,2" gives " IN (1,2)", "5" gives "=5", and an empty value gives "=NULL". A
                // space also triggers the IN form.
                if (strNewValue.contains(",") || strNewValue.contains(" "))
                    strNewValue = " IN (" + strNewValue + ")";
                else
                    strNewValue = "=" + strNewValue;
                strSqlString = StringUtils.replaceToken(strSqlString, "=##ENTIDCOLL##", strNewValue);
            }

            if (strSqlString.contains("##ENTIDLEVEL##")) {
                final String newValue = m_owner.getEntIdLevel();
                strNewValue = StringUtils.isEmpty(newValue) ? "NULL" : newValue;
                if (strNewValue.contains(",") || strNewValue.contains(" "))
                    strNewValue = " IN (" + strNewValue + ")";
                else
                    strNewValue = "=" + strNewValue;
                strSqlString = StringUtils.replaceToken(strSqlString, "=##ENTIDLEVEL##", strNewValue);
            }

            if (strSqlString.contains("##ENTIDOWNER##")) {
                final String newValue = m_owner.getEntIdOwner();
                strNewValue = StringUtils.isEmpty(newValue) ? "NULL" : newValue;
                // Always replaced as a single equality, even when the owner returns a list.
                strNewValue = "=" + strNewValue;
                strSqlString = StringUtils.replaceToken(strSqlString, "=##ENTIDOWNER##", strNewValue);
            }

            if (strSqlString.contains("##CURRID##")) {
                final IXoneObject currency = (IXoneObject) m_owner.getCurrency();
                if (currency != null)
                    strSqlString = StringUtils.replaceToken(strSqlString, "##CURRID##", currency.GetObjectIdString());
                else
                    strSqlString = StringUtils.replaceToken(strSqlString, "##CURRID##", "NULL");
            }

            if (strSqlString.contains("##USERID##")) {
                final IXoneObject user = m_owner.getUser();
                if (user != null)
                    strSqlString = StringUtils.replaceToken(strSqlString, "##USERID##", user.GetObjectIdString());
                else
                    strSqlString = StringUtils.replaceToken(strSqlString, "##USERID##", "NULL");
            }

            // Sin colección de usuarios no se filtra por usuario
            if (strSqlString.contains("##USERIDCOLL##")) {
                final String newValue = m_owner.getUserIdColl();
                // An empty collection becomes " IS NOT NULL", so the condition matches every
                // non-null value. Only a comma, not a space, selects the IN form here, so "3,4"
                // gives " IN (3,4)".
                if (StringUtils.isEmpty(newValue)) {
                    strSqlString = StringUtils.replaceToken(strSqlString, "=##USERIDCOLL##", " IS NOT NULL");
                } else {
                    if (newValue.contains(","))
                        strNewValue = " IN (" + newValue + ")";
                    else
                        strNewValue = "=" + newValue;
                    strSqlString = StringUtils.replaceToken(strSqlString, "=##USERIDCOLL##", strNewValue);
                }
            }
        }

        // GenerateRowId is called once and String.replace inserts that same id at every occurrence
        // of the token.
        if (strSqlString.contains("##ROWID##"))
            strSqlString = strSqlString.replace("##ROWID##", GenerateRowId(""));

        if (strSqlString.contains("##PREF##")) {
            strSqlString = StringUtils.replaceToken(strSqlString, "##PREF##", getDevelopedPrefix());
        }

        if (strSqlString.contains("##QUOTES##")) {
            strSqlString = StringUtils.replaceToken(strSqlString, "##QUOTES##", "\"");
        }

        // Checked again because tokens such as ##PREF## and ##ROWID## are handled outside both
        // blocks. The one Calendar keeps NOW_TIME, DAY, MONTH and YEAR from the same moment.
        if (strSqlString.contains("##")) {
            final Calendar instance = Calendar.getInstance();
            if (strSqlString.contains("##NOW_TIME##")) {
                strNewValue = DevelopObjectValue(instance);
                strSqlString = StringUtils.replaceToken(strSqlString, "##NOW_TIME##", strNewValue);
            }

            if (strSqlString.contains("##DAY##")) {
                strNewValue = String.format("%d", instance.get(Calendar.DAY_OF_MONTH));
                strSqlString = StringUtils.replaceToken(strSqlString, "##DAY##", strNewValue);
            }

            if (strSqlString.contains("##MONTH##")) {
                // Calendar.MONTH is zero-based, so one is added and January gives 1.
                strNewValue = String.format("%d", instance.get(Calendar.MONTH) + 1);
                strSqlString = StringUtils.replaceToken(strSqlString, "##MONTH##", strNewValue);
            }

            if (strSqlString.contains("##YEAR##")) {
                strNewValue = String.format("%d", instance.get(Calendar.YEAR));
                strSqlString = StringUtils.replaceToken(strSqlString, "##YEAR##", strNewValue);
            }

            // Runs last because clearTimeOfDay mutates the shared Calendar, so ##NOW_TIME## must
            // be formatted before it. The "00:00:00" text is then removed from the formatted date.
            if (strSqlString.contains("##NOW##")) {
                CalendarUtils.clearTimeOfDay(instance);
                strNewValue = DevelopObjectValue(instance);
                strSqlString = StringUtils.replaceToken(strSqlString, "##NOW##", strNewValue.replace("00:00:00", ""));
            }
            if (strSqlString.contains("##NBSP##")) {
                strSqlString = StringUtils.replaceToken(strSqlString, "##NBSP##", " ");
            }
        }

        return strSqlString;
    }

    /**
     * Returns the live table, not a copy, so callers see and make changes through it.
     */
    public Map<String, Object> getExtendedList() {
        return m_extendedProperties;
    }

    @ScriptAllowed
    public void close() throws IOException {
        if (m_conn == null) {
            return;
        }

        m_conn.close();
        m_conn = null;
    }

    @ScriptAllowed
    public void clearAuthenticationToken() {
        if (m_conn == null) {
            return;
        }

        m_conn.clearAuthenticationToken();
    }

    @ScriptAllowed
    public void setOnTokenExpiredCallback(final Object... args) {
        Utils.checkArgCount("SetOnTokenExpiredCallback", args, 1);
        final Object fnCallback = args[0];

        if (m_conn == null) {
            return;
        }

        m_conn.setOnTokenExpiredCallback(fnCallback);
    }

    public TokenData getTokenFromAuth(final String strUser, final String strPass) {
        return null;
    }

    @ScriptAllowed
    public TokenData refreshAuthenticationToken() {
        if (m_conn == null) {
            return null;
        }

        return m_conn.refreshAuthenticationToken();
    }

    @ScriptAllowed
    public int addExtendedProperty(final String propName, final Object propValue) {
        m_extendedProperties.put(propName, propValue);
        return 0;
    }

    @ScriptAllowed
    public String decryptBlock(final Object... args) {
        Utils.checkArgCount("DecryptBlock", args, 1);

        final NativeObject scriptObject = (NativeObject) args[0];
        final String strKey = ScriptUtils.getStringOr(scriptObject, "key", null);
        final String encryptedData = ScriptUtils.getStringOr(scriptObject, "data", null);

        if (TextUtils.isEmpty(encryptedData)) {
            throw new IllegalArgumentException("DecryptBlock" + "(): Empty data argument");
        }

        if (m_conn == null) {
            try {
                m_conn = GetNewConnection(false);
            } catch (final Exception ex) {
                throw Throwables.propagate(ex);
            }
        }

        return m_conn.decryptBlock(strKey, encryptedData);
    }

    /**
     * Also returns null when nothing is mapped. A null propName throws, because Hashtable rejects
     * null keys.
     */
    @ScriptAllowed
    public Object getExtendedProperty(final String propName) {
        if (!m_extendedProperties.containsKey(propName))
        {
            return null;
        }

        return m_extendedProperties.get(propName);
    }

    @ScriptAllowed
    public String getConnString() {
        return m_strConnString;
    }

    @ScriptAllowed
    public int removeExtendedProperty(final String propName) {
        m_extendedProperties.remove(propName);
        return 0;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "Connection: " + m_strName;
    }
}
