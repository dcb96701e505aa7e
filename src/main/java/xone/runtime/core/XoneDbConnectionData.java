/*
 * Implements an SQLite-backed data connection that runs queries and statements and records each
 * change in the master_replica_queue table. ExecuteSqlString either runs SQL directly or parses it
 * and hands it to ExecuteParsedSql. That method writes one queue row per affected row under a
 * session id, runs the statement, then releases the session, or deletes its queue rows if
 * something fails. The current statement, the last table written, its insert id and its affected
 * count are kept per thread, and RetrieveNumericKey and LastAffectedRecords read them. setNodeData
 * decides once whether the queue table exists; until then replicationEnabled is false, so session
 * ids stay 0 and queue rows are never released or deleted.
 */
package xone.runtime.core;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import app.audit.AuditLog;
import app.connection.ConnectionFactory;
import app.core.ObjectHolder;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.data.SqlDialect;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.error.AppLog;
import app.error.Reflect;
import errors.CodedException;
import app.error.ReplicaErrorCode;
import app.error.ReplicaException;
import app.search.DbReader;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.xml.XmlUtils;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

@ScriptAllowed
public final class XoneDbConnectionData extends XoneConnectionData
{
	public XoneDbConnectionData(Context context, String strConnString, IXoneApp owner) {
		super(strConnString, owner);
		
		this.context = context;
		this.sessionCounter = new AtomicLong(0);

		this.lastInsertedId = new ThreadLocal<Long>();
		this.lastAffected = new ThreadLocal<Long>();
		this.lastSql = new ThreadLocal<String>();
		this.statementHolder = new ThreadLocal<DbStatement>();
		
		XOneJavascript.addFunctions(scriptFunctions, this);
	}

    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }
	
	@Override
	public boolean acceptsParsedSentences () {
		return true;
	}
	
	@Override
	public boolean retrievesAutonumericKeys() { return true; }

	/**
	 * Delegates with the current rowLimit, which starts at 50.
	 */
	@Override
	public DbResultSet CreateRecordset(DbConnection pDBConn, String szSql)
	{
		return CreateRecordset(pDBConn, szSql, rowLimit);
	}

	public DbResultSet CreateRecordset(DbConnection pDBConn, String szSql, int nRows)
	{
		DbConnection conn = pDBConn;
		// A null connection means the main connection, created on first use or reopened if closed.
		if(conn == null)
			conn = obtainConnection(true);
		
		if(conn == null)
			throw new DbException("Cannot obtain connection while executing SQL sentence " + szSql);

		// Profiling runs EXPLAIN QUERY PLAN on the same connection before the real query; its
		// failures are swallowed inside profileSql.
		if(isSqlProfilerEnabled())
			profileSql(conn, szSql);
		
		return conn.executeQuery(szSql);
	}

	@Override
	public DbResultSet CreateRecordset(DbConnection pDBConn, ObjectHolder pNode, int nMaxRows) 
	{
		return null;
	}

	@Override
	public DbResultSet CreateRecordset(DbConnection pDBConn, SqlQuery oQuery) {
		return CreateRecordset(pDBConn, oQuery.buildSql());
	}
	
	@Override
	public String getDbmsTag()
	{
		return "sqlite";
	}
	
	@Override
	public String EscapeString(String value)
	{
		return (escaper == null ? value : escaper.replaceEscapes(value));
	}

	@Override
	public Object ExecuteParsedSql(DbConnection pDBConn, SqlQuery pQuery, boolean bLog) throws IOException
	{
        // Preparar
		lastSql.set("");
        // Clears this thread's last-write results first so a failure below never leaves stale
        // values for RetrieveNumericKey or LastAffectedRecords.
        lastInsertedId.set(-1L);
        lastAffected.set(-1L);
        
        DbConnection conn = pDBConn;
        if(conn == null)
        {
        	// Writes default to the aux connection, kept apart from the main connection used by
        	// CreateRecordset.
        	conn = GetNewConnection(false);
        	if(conn == null)
        		return Boolean.FALSE;
        }
		
        // Without logging, the rebuilt SQL runs directly and nothing is queued.
        if(!bLog)
            return ExecuteSqlString(pDBConn, pQuery.buildSql(), false);

        // An insert without a row id gets a freshly generated quoted one, so the queued operation
        // and the inserted row carry the same id.
        if(pQuery.getType() == SqlStatementType.Insert && StringUtils.isNullOrEmpty(pQuery.getColumnValue(m_strRowIdFieldName)))
        	generateRowIdForInsert(pQuery);
        
        // The statement is stored per thread because enqueueOperation reads it from
        // statementHolder rather than taking it as an argument.
        DbStatement stt = statementHolder.get();
        if(stt == null) 
        {
        	stt = conn.createStatement();
        	statementHolder.set(stt);
        }
        
        // The session id is 0 when replication is disabled, which makes enqueueOperation omit
        // SESSIONID and turns releaseSession and deleteQueuedOperations into no-ops.
        long lSessionId = nextSessionId();

        try {

        // Statements other than updates and deletes are queued as a single operation keyed by the
        // query's match value.
        if(pQuery.getType() != SqlStatementType.Update && pQuery.getType() != SqlStatementType.Delete)
        {
        	if(!enqueueOperation(pQuery, pQuery.resolveMatchValue(), lSessionId))
        	{
        		stt.close();
        		statementHolder.set(null);
        		throw new ReplicaException(ReplicaErrorCode.RPLR_DATA_ERROR, 
        									"Error insertando la operaci\u00f3n en la cola.",
        									"No se ha podido insertar la operaci\u00f3n en la cola.");
        	}
        }
        else
        {
        	// Updates and deletes are split per affected row: the row ids matching the original
        	// WHERE clause are read, then a copy of the query narrowed to each row id is queued.
        	// An UPDATE matching rows A1 and B2 under session 3 queues two UPDATEs, one ending in
        	// WHERE <rowid field>='A1' and one in WHERE <rowid field>='B2'.
        	SqlQuery q = new SqlQuery(pQuery);
        	String whereRowId = String.format("SELECT %s FROM %s %s", m_strRowIdFieldName, pQuery.getTableName(), pQuery.getWhereClause());
        	
        	// This select runs before the statement itself, so it sees the rows as they were
        	// before the update or delete.
        	DbResultSet rs = conn.executeQuery(whereRowId);
        	
        	ArrayList<String> rowIds = new ArrayList<String>();
        	try {
        	while(rs.next())
        		rowIds.add(DbReader.readString(rs, m_strRowIdFieldName));
        	}
        	finally {
        	rs.close();
        	}
        	
       		// When no row matches, nothing is queued and only an audit entry is written, but the
       		// statement still runs below.
       		if(rowIds.size() > 0)
       		{
           		String rowId = null;
           		for(int i=0;i<rowIds.size();i++)
            	{
           			rowId = rowIds.get(i);
           			q.setWhereClause(String.format(" WHERE %s='%s'", m_strRowIdFieldName, rowId));
           			// If one row fails to queue, the rows already queued for this session are
           			// deleted before the error is thrown, so a partial set is not left behind.
           			if(!enqueueOperation(q, rowId, lSessionId)) {
           				deleteQueuedOperations(lSessionId);
           				stt.close();
           				statementHolder.set(null);
           				throw new ReplicaException(ReplicaErrorCode.RPLR_DATA_ERROR, 
           											"Error insertando la operaci\u00f3n en la cola.",
           											"No se ha podido insertar la operaci\u00f3n en la cola.");
           			}
            	}
       		}
       		else
       			AuditLog.logError(context, m_owner.getApplicationName(), "-1011", "Not record found for resolve ROWID.");
        }
        
		pQuery.buildSql();
		
			// The real statement runs only after its queue rows exist; on any exception the catch
			// below removes them.
			stt.execute(pQuery);

	        // Fin
            lastSql.set(pQuery.getTableName());
        
            // Insert id and affected count are read from the connection right after execution and
            // kept per thread with the table name, which RetrieveNumericKey and
            // LastAffectedRecords compare against.
            switch(pQuery.getType())
            {
            case Insert:
               	lastInsertedId.set(conn.LastInsertedRowId());
               	lastAffected.set(conn.LastRowsAffected());
               	break;
              
            case Update:
            case Delete:
               	lastAffected.set(conn.LastRowsAffected());
               	break;

            default:
               	break;
            }

            // Setting the session's SESSIONID to NULL marks its queue rows as complete, so later
            // deletes by session id leave them alone.
            releaseSession(lSessionId);
            return Boolean.TRUE;
		}
		catch (Exception e) {
      		// On failure the queued rows of this session are removed before the exception
      		// propagates.
      		deleteQueuedOperations(lSessionId);
      		throw e;
		}
		finally {
			// The statement is closed only if still held, since the failure paths above may
			// already have closed it and cleared the holder.
			if(statementHolder.get() != null) {
		        stt.close();
		        statementHolder.set(null);
			}
		}
    }
	
	@Override
	@SneakyThrows
	public Object ExecuteSqlString(DbConnection pDBConn, String szSql, boolean bLog)
	{
		DbConnection conn = pDBConn;
		if(pDBConn == null)
		{
			// With no connection given, the aux connection is used here; the original, possibly
			// null, pDBConn is what gets passed on to ExecuteParsedSql, which applies the same
			// fallback.
			conn = obtainConnection(false);
			if(conn == null)
				return Boolean.FALSE;
		}

		DbStatement stt = statementHolder.get();
		if(stt == null) {
			stt = conn.createStatement();
			statementHolder.set(stt);
		}
		
		// Raw execution happens when replication is off or logging is not requested; the statement
		// is closed and cleared from the holder even if execution throws.
		if (!m_bIsReplicating || !bLog)
		{
			AuditLog.logSql(context, m_owner.getApplicationName(), szSql);
			try {
				stt.execute(szSql);
			}
			finally {
				stt.close();
				statementHolder.set(null);
			}
			
			return true;
		}
		else
        {
			// With replication and logging on, the SQL is parsed into a query so it can be queued
			// per row.
			SqlQuery qry = new SqlQuery(m_strRowIdFieldName);
			SqlStatementType type = qry.parseSql(szSql);

			// An unparseable sentence releases the statement and fails with a syntax error that
			// quotes the SQL or states that it was empty.
			if (SqlStatementType.Error == type)
			{
				stt.close();
				statementHolder.set(null);

				StringBuilder sb = new StringBuilder("Cannot parse SQL sentence.");
				if (!TextUtils.isEmpty(szSql))
					sb.append(" SQL: ").append(szSql);
				else
					sb.append(" Empty SQL sentence.");
						
				throw new ReplicaException(ReplicaErrorCode.RPLR_SYNTAX_ERROR, "SQL syntax error", sb.toString());
			}
		
			return ExecuteParsedSql(pDBConn, qry, true);
        }
	}
	
	/**
	 * Builds ids of the form dbId-mid-1- followed by random hex, cut to exactly m_nRowIdLength
	 * characters and uppercased; with dbId 1, mid 5 and length 20, the prefix 1-5-1- takes 6
	 * characters and 14 hex characters follow. The loop only rules out repeating the previous id,
	 * and synchronized keeps that check and the update of lastRowId together across threads.
	 */
	@Override
	public synchronized String GenerateRowId(String szTableName)
	{
		String szRowId;
			
		do
		{
			StringBuilder sb = new StringBuilder();	
			sb.append(m_nDbId);
			sb.append("-").append(m_nMid);
			sb.append("-").append("1-");
			
			sb.append(UUID.randomUUID().toString().replaceAll("-", ""));
			
			// Extra UUIDs are appended only when the length is greater than the prefix plus one
			// UUID's 32 hex characters.
			while(sb.length() < m_nRowIdLength)
				sb.append(UUID.randomUUID().toString().replace("-", ""));
			
			szRowId = sb.substring(0, m_nRowIdLength).toUpperCase();
		}
		while(szRowId.equals(this.lastRowId));
		
		this.lastRowId = szRowId;
		return szRowId;
	}
	
	@Override
	public XmlNode getNodeData() {
		return m_xmlNodeData;
	}

	@Override
	public DbConnection GetNewConnection(boolean bMainConn)
	{
		return obtainConnection(bMainConn);
	}
	
	@Override
	public boolean IsOuterJoinSupported()
	{
		// Reports false rather than opening a connection when no main connection exists yet.
		if(mainConnection != null)
		{
			if(mainConnection.isClosed())
				mainConnection.open();
			
			return mainConnection.outerJoinsSupported();
		}
		return false;
	}
	
	@Override
	public long LastAffectedRecords(String szTableName)
	{
		// A thread that has never written has a null lastSql, which never matches, so the
		// superclass answers.
		if(szTableName.equalsIgnoreCase(lastSql.get()))
		{
		    return lastAffected.get();
		}
		else
		    return super.LastAffectedRecords(szTableName);
	}
 
    @Override
    public boolean HasEscapeChars()
    {
    	return (escaper == null ? false : escaper.hasEscapeChars());
    }
    
    @Override
    public String PrepareSqlString(String szSql, boolean bRegexLike, boolean bFilter)
    {
		return super.PrepareSqlString(szSql, bRegexLike, bFilter);
    }

    /**
     * Wraps the name in the configured quote strings, each of which may be absent; with [ and ]
     * the name ABC becomes [ABC].
     */
    @Override
    public String QuoteFieldName(String szFieldName)
    {
		StringBuilder sb = new StringBuilder();
		if(!StringUtils.isNullOrEmpty(m_strFieldQuoteOpen))
			sb.append(m_strFieldQuoteOpen);

		sb.append(szFieldName);
		
		if(!StringUtils.isNullOrEmpty(m_strFieldQuoteClose))
			sb.append(m_strFieldQuoteClose);
		
		return sb.toString();
    }
    
	/**
	 * Rewrites each occurrence of the custom operator into a comparison built from a template
	 * taken from the dialect's filter configuration. Only operator text starting with ##BIT## is
	 * handled; anything else stops the loop and returns the SQL as rewritten so far.
	 */
	@Override
	public String ReplaceCustomOper(CustomOperation pOper, String szSql, String szCustomOp)
	{
		if(!szSql.contains(szCustomOp))
			return szSql;

		XmlNode nodeFilter = null;

		String bitReplace = null;
		String boolReplace = null;

		// The template for non-T fields is the value of the oper node of type N for this operator
		// name, else a value from another matching node; a node met without a type attribute
		// raises a NullPointerException.
		if (escaper != null)
		{
			nodeFilter = escaper.getConfig().selectNode("filter");
			if (nodeFilter != null)
			{
				XmlNodeList nodes = nodeFilter.selectNodesByTag("oper", "name", szCustomOp);
				XmlNode operN = null;
				for (int i=0;i<nodes.count();i++)
				{
					XmlNode oper = nodes.get(i);
					
					String typeStr = XmlUtils.getAttribute(oper, "type");
					if (typeStr == null)
						throw new NullPointerException("Type node not declared");
					
					if (typeStr.equals("N"))
					{
						operN = oper;
						break;
					}
				}

				if (operN != null)
					boolReplace = XmlUtils.getAttribute(operN, "value");
				else
				{
					XmlNode oper = null;
					for (int i=0;i<nodes.count();i++)
					{
						oper = nodes.get(i);
						if (!oper.hasAttribute("type"))
							break;
					}
					
					if (oper != null)
						boolReplace = XmlUtils.getAttribute(oper, "value");
				}
			}
		}

		if(nodeFilter != null)
		{
			// The template for fields of type T is the value of the first matching oper node of
			// type T.
			XmlNodeList nodes = nodeFilter.selectNodesByTag("oper", "name", szCustomOp);
			for (int i=0; i<nodes.count(); i++) {
				XmlNode oper = nodes.get(i);
				
				String typeStr = XmlUtils.getAttribute(oper, "type");
				if (typeStr == null)
					throw new NullPointerException("Type node not declared");

				// Condicionales paras los distintos operadores
				if(typeStr.equals("T"))
				{
					bitReplace = XmlUtils.getAttribute(oper, "value");
					break;
				}
			}
		}

		// Without a configured template, ##BIT## falls back to shifting the field right by the bit
		// index and masking the lowest bit.
		if (StringUtils.isNullOrEmpty(boolReplace) && szCustomOp.equals("##BIT##"))
			boolReplace = "((##BIT_FIELD## >>##BIT_INDEX##) & 1)";

		// Bucle para las operaciones
		int nPos;
		String szRes = szSql; 
		while(szRes.contains(szCustomOp))
		{
			// Buscamos la operación
			nPos = szRes.indexOf(szCustomOp);
			// The operator's text runs from its start to the first closing parenthesis after it.
			int nCloseBrckt = szRes.indexOf(")", nPos+1);
			String szOper = szRes.substring(nPos, nCloseBrckt + 1);

			if (szOper.startsWith("##BIT##"))
			{
				String szTemp = szOper.substring(0, szCustomOp.length()); 
				if(!szTemp.equals(szCustomOp))
					break;

				// Depende de si es un campo T o un Bit, son dos sentencias diferentes
				szTemp = szOper.substring(szCustomOp.length()).trim();
				// A malformed call, such as a missing comma, an empty argument or a mask field
				// without linkedto or bit properties, breaks out of the loop and leaves that
				// occurrence and any later ones untouched.
				if (szTemp.charAt(0) == '(' && szTemp.charAt(szTemp.length()-1) == ')')
				{
					// Todo dentro del ()
					String szCode = szTemp.substring(1, szTemp.length()-1);
					int nComma = szCode.indexOf(",");
					if(nComma == -1)
						break;

					// Primer parámetro
					String szMaskPar = szCode.substring(0, nComma).trim();
					szTemp = szCode.substring(nComma+1).trim();

					if (StringUtils.isNullOrEmpty(szMaskPar) || StringUtils.isNullOrEmpty(szTemp))
						break;

					// The first argument names the mask field; its linkedto property names the
					// field that holds the bits, and that field's type picks the T template or the
					// other one.
					String szFieldBit = pOper.FieldPropertyValue(szMaskPar, "linkedto");
					if (StringUtils.isNullOrEmpty(szFieldBit))
						break;

					String szBitCond = pOper.FieldPropertyValue(szFieldBit, "type").charAt(0) == 'T' ? bitReplace : boolReplace;

					// Reemplazamos el campo de BIT
					szBitCond = StringUtils.replace(szBitCond, "##BIT_FIELD##", pOper.resolveFieldName(szFieldBit));

					String szBit = pOper.FieldPropertyValue(szMaskPar, "bit");
					if (StringUtils.isNullOrEmpty(szBit))
						break;

					int nBit = ValueConverter.toInt(szBit);
					szBitCond = StringUtils.replace(szBitCond, "##BIT_INDEX##", szBit);

					// ##FILLER## becomes nBit+1 spaces, so bit 3 gives four spaces.
					if (szBitCond.contains("##FILLER##"))
					{
						String szFiller = "";
						for (int i=0; i < nBit+1; i++)
							szFiller += " ";

						szBitCond = StringUtils.replace(szBitCond, "##FILLER##", szFiller);
					}

					// Montamos la sentencia BIT así: Campo(ENTERO) = Valor
					szBitCond += " = " + szTemp;

					String szBegin = "";
					if(nPos > 0)
						szBegin = szRes.substring(0,nPos);

					// With the default template, ##BIT##(MASK, 1), where MASK links to FLAGS with
					// bit 3, becomes ((FLAGS >>3) & 1) = 1 in place of the call, if FLAGS resolves
					// to itself.
					szRes = szBegin + szBitCond + szRes.substring(nCloseBrckt+1);
				}
				else
					break;
			}
			else
				break;
		}

		return szRes;
	}
	
	/**
	 * Returns the autonumeric key of the row with the given row id, or -1 when no such row exists.
	 * The row id value is concatenated into the SQL as is, so it has to arrive already quoted, as
	 * generateRowIdForInsert produces it.
	 */
	@Override
	public long RetrieveNumericKey(String szTableName, String szFieldName, String szRowIDFieldName, String szRowIDValue)
	{
	    String szSql;
		long lRet = -1;

		DbResultSet pRS = null;

		try
		{
		    // If this thread's last insert was into the same table and gave a positive id, that id
		    // is returned without a query.
		    if(szTableName.equalsIgnoreCase(lastSql.get()) && lastInsertedId.get() > 0)
		        return lastInsertedId.get();

		    // Empezamos
		    szSql = "SELECT " + szFieldName + " FROM " + szTableName + " WHERE " + szRowIDFieldName + "=" + szRowIDValue;
		    
		    pRS = CreateRecordset(szSql);
		    // When no recordset comes back, the row just saved is deleted and the call fails with
		    // -1999.
		    if (pRS == null)
		    {
		        szSql = "DELETE FROM " + szTableName + " WHERE " + szRowIDFieldName + "=" + szRowIDValue;
		        ExecuteSqlString(szSql);

		        String szMsg = m_messages.readText("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
		        szMsg = szMsg.replace("{0}", "RetrieveNumericKey");
		        throw new CodedException(-1999, szMsg);
		    }

		    if (pRS.next())
		    {
		        lRet = ValueConverter.toLong(pRS.getObject(szFieldName, 0));
		        
		        // A key of 0 means the field was not filled by the insert; the row is deleted and
		        // -19899 is thrown, or -19887 if the delete returned null.
		        if (lRet == 0) 
		        {
		            pRS.close();
		            szSql = "DELETE FROM " + szTableName + " WHERE " + szRowIDFieldName + "=" + szRowIDValue;
		            if(ExecuteSqlString(szSql) == null)
		                throw new CodedException(-19887, "Error getting autonumeric ID.");

		            String szMsg = m_messages.readText("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
		            szMsg = szMsg.replace("{0}", "RetrieveNumericKey");
		            szMsg = szMsg.replace("{1}", szFieldName);
		            
		            throw new CodedException(-19899, szMsg);
		        }
		    }
		    else lRet = -1;

		    pRS.close();
		}
		finally {
			// The last-write state of this thread is cleared on every path, so the fast path
			// serves only the first call after an insert.
			lastInsertedId.set(-1L);
			lastAffected.set(-1L);
			lastSql.set("");
		}
		
		return lRet;
	}

	@Override
	public void Terminate()
	{
		// Close errors are ignored so both connections are dropped; the next obtainConnection call
		// creates new ones.
		if(mainConnection != null)
		{
			try {
				mainConnection.close();
			}
			catch(Exception e) {
			}
			mainConnection = null;
		}
		
		if(auxConnection != null)
		{
			try {
				auxConnection.close();
			}
			catch(Exception e) {
			}
			auxConnection = null;
		}
	}

	/**
	 * Returns true when no row in the table has this row id, which is quoted here, unlike in
	 * RetrieveNumericKey. On any exception the recordset is closed quietly and the original
	 * exception is rethrown.
	 */
	@Override
	public boolean isUniqueRowID(String szTableName, String szRowIDValue)
	{
		DbResultSet pRS = null; 
		try
		{
			String szSql = "SELECT " + getRowIdFieldName() + " FROM " + szTableName + " WHERE " + getRowIdFieldName() + "='" + szRowIDValue + "'"; 
			pRS = CreateRecordset(szSql);
			if (pRS == null)
			{
				String szMsg = m_messages.readText("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
				szMsg = szMsg.replace("{0}", "CXoneDataCollection::IsUniqueRowId");
				throw new CodedException(-1999, szMsg);
			}

			boolean bRet = pRS.next();
			pRS.close();
			return !bRet;
		}
		catch (Exception e)
		{
			if (pRS != null) {
				try {
					pRS.close();
				}
				catch(DbException e1) {
				}
			}
			throw e;
		}
	}

	@Override
	public void setNodeData(XmlNode oXmlNode) {
		m_xmlNodeData = oXmlNode;
		if(m_xmlNodeData != null)
		{
			m_strConnString = XmlUtils.getAttribute(m_xmlNodeData, "connstring");

			// A connection string without the sqlite: scheme is treated as a path relative to the
			// application folder and rewritten to sqlite:<absolute path> only when that file
			// exists; otherwise it stays as read.
			if(!TextUtils.isEmpty(m_strConnString) && !m_strConnString.toLowerCase().startsWith("sqlite:"))
			{
				File oConnFile = new File(Utils.normalizePath(m_owner.getAppPath(), false), m_strConnString);
				if(oConnFile.exists())
					m_strConnString = String.format("sqlite:%s", oConnFile.getAbsolutePath());
			}

			m_strPrefix = XmlUtils.getAttributeOrDefault(m_xmlNodeData, "prefix", "gen");
			applyDatemask(m_xmlNodeData);
		}

		// Session ids restart from 1 for this configuration when replication is enabled.
		this.sessionCounter.set(0);

		// Replication is probed once per instance by querying master_replica_queue and turns on if
		// a recordset comes back. Any error leaves it off, except that a database that cannot be
		// opened is rethrown as SQLiteException naming this connection.
		if(!replicaChecked)
		{
			this.replicationEnabled = false;
			try {
				DbResultSet rs = CreateRecordset("SELECT SESSIONID FROM master_replica_queue WHERE SESSIONID IS NULL");
				if(rs != null) {
					rs.close();
					this.replicationEnabled = true;
				}
			}
			catch(Exception e) {
				this.replicationEnabled = false;
				if(e instanceof SQLiteCantOpenDatabaseException) {
					String szMsg = e.getMessage();
					
					StringBuilder sb = new StringBuilder();
					sb.append("Cannot open connection ");
					sb.append(getName());
					sb.append(": ");
					
					if(!TextUtils.isEmpty(szMsg))
						sb.append(szMsg);
					else
						sb.append(Utils.describeException(e));
					
					throw new SQLiteException(sb.toString(), e);
				}
			}
			
			this.replicaChecked = true;
		}
		
		// Removes queue rows whose SESSIONID is 0; this does nothing when replication is off.
		clearQueue();
	}

	/**
	 * Inserts one row into master_replica_queue describing the query, using the statement this
	 * thread holds in statementHolder, which the caller must have set. Returns false only when the
	 * insert returns a Long of zero or less; any exception is audited and rethrown.
	 */
	public final boolean enqueueOperation(SqlQuery pQuery, String szRowId, long lSessionId)
    {
    	try
        {
    		StringBuilder sb = new StringBuilder();
    		// The operation id is the row id, a dash and random hex, padded or cut to
    		// m_nOperIdLength and uppercased; with row id AB12 and length 12 it is AB12- followed
    		// by 7 hex characters.
    		sb.append(szRowId).append('-');
    		
    		while(sb.length() < m_nOperIdLength)
    			sb.append(UUID.randomUUID().toString().replace("-", ""));
    		
   	        if(sb.length() > m_nOperIdLength)
   	            sb = sb.delete(m_nOperIdLength, sb.length());
   	        
   	        String szOperId = sb.toString().toUpperCase(Locale.US);
   	        String szTdate = StringUtils.currentTimestamp();
   	        String szRawSql = pQuery.buildSql();
   	        if(TextUtils.isEmpty(szRawSql)) {
   	        	sb = new StringBuilder();
   	        	sb.append("Error inserting operation in queue, regenerated SQL sentence is empty.");
   	        	
   	        	String szSql = pQuery.getSql();
   	        	if(!TextUtils.isEmpty(szSql))
   	        		sb.append(" Source raw SQL is: ").append(szSql);
   	        	else
   	        		sb.append(" Source raw SQL is empty.");
   	        	
   	        	throw new NullPointerException(sb.toString());
   	        }
   	        
   	        // Single quotes are doubled so the SQL text can sit inside a quoted SQL literal.
   	        szRawSql = szRawSql.replace("'", "''");
   	        
   	        sb = new StringBuilder();
   	        sb.append("INSERT INTO master_replica_queue (")
   	            
   	        .append(m_strRowIdFieldName).append(",OPERID,TIMESTAMP,OPER");	// Campos
   	        // SESSIONID is written only for positive session ids, so it is left out when
   	        // replication is off.
   	        if(lSessionId > 0)
   	        	sb.append(",SESSIONID");
   	        sb.append(",MID,").append(m_strSqlFieldName)
   	            
   	        .append(") VALUES (")

   	        .append("'").append(szRowId).append("','").append(szOperId).append("'")				// RowId + OperId
   	        .append(",'").append(szTdate).append("',").append(pQuery.getType());				// Fecha + Tipo
   	        if(lSessionId > 0)
   	        	sb.append(",").append(lSessionId);			   
   	        sb.append(",99999")																	// MID

   	        .append(",'").append(szRawSql).append("'")											// El SQL

   	        .append(")");
   	        
   	        AuditLog.logQueueSql(context, sb.toString());
   	        
			DbStatement stt = statementHolder.get();
			if(stt == null)
				throw new NullPointerException("Error, cannot obtain statement from holder");
			
			Object result = stt.executeUpdate(sb.toString());
			return (!(result instanceof Long) || (Long)result > 0);
        }
        catch(Exception e) {
        	AuditLog.logException(context, m_owner.getApplicationName(), e);
        	throw e;
        }
    }

	/**
	 * Setting SESSIONID to NULL marks the session's operations as finished; errors are ignored, so
	 * a failed release leaves the rows with their session id.
	 */
	public final void releaseSession(long lSessionId)
    {
    	if(!this.replicationEnabled)
    		return;
    	
    	String szSql = "UPDATE master_replica_queue SET SESSIONID=NULL WHERE SESSIONID=" + lSessionId;
    	try {
    		ExecuteLocalSqlString(szSql);
    	}
    	catch(Exception e) {
    		// Ignoramos este error
    	}
    }
	
	public final void applyDatemask(XmlNode oXmlNode) {
		String datemask = XmlUtils.getAttribute(oXmlNode, "datemask");
		if(!TextUtils.isEmpty(datemask))
			setDatemask(datemask);
	}

	/**
	 * Keeps one main and one aux connection per instance, creating each from the current
	 * connection string on first use and reopening it if closed; a changed connection string takes
	 * effect only after Terminate drops them.
	 */
	public final DbConnection obtainConnection(boolean bMainConn)
	{
		if(bMainConn)
		{
			if(mainConnection != null) {
				if(mainConnection.isClosed())
					mainConnection.open();
				
				return mainConnection;
			}
			else {
				mainConnection = ConnectionFactory.create(context, m_strConnString);
				return mainConnection;
			}
		}
		else
		{
			if(auxConnection != null) {
				if(auxConnection.isClosed())
					auxConnection.open();
				
				return auxConnection;
			}
			else {
				auxConnection = ConnectionFactory.create(context, m_strConnString);
				return auxConnection;
			}
		}
	}
	
	public final void deleteQueuedOperations(long lSessionId)
	{
		if(!this.replicationEnabled)
			return;
		
	    // A session id of 0 or less removes the rows with a 0 SESSIONID, keeping operations
	    // already released by releaseSession.
	    String szSql = (lSessionId > 0) ?
	            "DELETE FROM master_replica_queue WHERE SESSIONID=" + lSessionId :
	            "DELETE FROM master_replica_queue WHERE SESSIONID=0";
		
	    // Errors are swallowed so this cleanup cannot replace the exception that triggered it.
	    try {
	    	ExecuteLocalSqlString(szSql);
	    }
	    catch(Exception e) {
	    	// Ignoramos este error
	    }
	}
	
	public final boolean isSqlProfilerEnabled()
	{
		return m_owner != null && m_owner.isSqlProfilerMode();
	}
	
	public void clearQueue() {
		deleteQueuedOperations(0);
	}
	
	public final void generateRowIdForInsert(SqlQuery qry)
	{
		String szNewRowID = GenerateRowId(qry.getTableName());
		String szRowIDValue = String.format("'%s'", szNewRowID);
		
		qry.setColumnValue(m_strRowIdFieldName, szRowIDValue);
	}
	
	/**
	 * While replication is enabled, the atomic counter hands out 1, 2, 3 and so on across all
	 * threads; otherwise the id is 0.
	 */
	public final long nextSessionId()
	{
		return (this.replicationEnabled) ? this.sessionCounter.incrementAndGet() : 0;
	}
	
	/**
	 * Logs SQLite's query plan for the sentence, one detail line per plan row, at verbose level;
	 * any exception is logged and swallowed so profiling does not interrupt the real query.
	 */
	public final void profileSql(DbConnection pDBConn, String szSql)
	{
		if(TextUtils.isEmpty(szSql))
			return;
		
		try {
			AppLog.verbose("XOnePerformanceTests", "Profiling SQL sentence " + szSql);
			
			DbResultSet rs = pDBConn.executeQuery(String.format("EXPLAIN QUERY PLAN %s", szSql));
			try {
				rs.isNullAt(0);

				StringBuilder sb = new StringBuilder();
				
				do {
					String szRes = rs.getColumnString("detail"); 
					if(!TextUtils.isEmpty(szRes))
						sb.append(szRes).append("\n");
				}
				while(rs.next());

				AppLog.verbose("XOnePerformanceTests", sb);
			}
			finally {
				if(rs != null)
					rs.close();
			}
		}
		catch(Exception e) {
			AppLog.verbose("XOnePerformanceTests", "Profiling SQL sentence finished with an exception.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Exposed to scripts; reports rowLimit, the row count passed along by the two-argument
	 * CreateRecordset.
	 */
	@ScriptAllowed
	public int getMaxRows()
	{
		return rowLimit;
	}

	public int rowLimit = 50;
	/**
	 * When null, EscapeString returns values unchanged, HasEscapeChars is false and
	 * ReplaceCustomOper has only the ##BIT## default template.
	 */
	public SqlDialect escaper;
	public String lastRowId = "";
	/**
	 * replicaChecked makes setNodeData probe the queue table only once; replicationEnabled gates
	 * session ids and the release and deletion of queue rows.
	 */
	public boolean replicaChecked, replicationEnabled;
	/**
	 * Shared by all threads, hence atomic.
	 */
	public final AtomicLong sessionCounter;
	public SqliteConnection mainConnection, auxConnection;
	
	public final Context context;
	/**
	 * Per-thread record of the last write, holding the table name, affected count and insert id;
	 * it is reset to empty and -1 before each parsed execution and after RetrieveNumericKey.
	 */
	public final ThreadLocal<String> lastSql;
	public final ThreadLocal<Long> lastAffected;
	public final ThreadLocal<Long> lastInsertedId;
	/**
	 * Per-thread statement shared by ExecuteParsedSql, ExecuteSqlString and enqueueOperation
	 * during one execution, then closed and cleared.
	 */
	public final ThreadLocal<DbStatement> statementHolder;
	
	/**
	 * Collected once for the class and registered per instance in the constructor.
	 */
	public static final List scriptFunctions = Reflect.getAnnotatedMethods(XoneDbConnectionData.class, ScriptAllowed.class);
}
