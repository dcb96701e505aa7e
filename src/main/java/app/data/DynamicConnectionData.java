/*
 * Adapts a connector class, named at construction and loaded by reflection, to the
 * XoneConnectionData contract. A single connection in m_conn is created lazily by createConnection
 * and shared by queries, statements, transactions and capability checks; Terminate closes and
 * clears it, so the next call builds a fresh one. Queries given as SqlQuery go to the connector
 * either as parsed objects or as built SQL text, depending on what the connector reports through
 * acceptsParsedSentences. Most dialect hooks (escaping, quoting, custom operators) pass their
 * input through unchanged, and row ids are generated locally.
 */
package app.data;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.TokenData;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import app.error.Reflect;
import errors.CodedException;
import app.core.ObjectHolder;
import app.db.query.SqlQuery;
import app.util.ObjectFormatter;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** @noinspection ALL*/
public final class DynamicConnectionData extends XoneConnectionData
{
	/**
	 * Class name handed to Reflect.loadClass in createConnection; it is also searched for
	 * substrings to pick the error message when the class is absent.
	 */
	public final String connectorName;
	public final ObjectFormatter valueFormatter;
	public final Context context;
	/**
	 * Last id returned by GenerateRowId, so two consecutive calls never return the same value.
	 */
	public String lastRowId;

	public DynamicConnectionData(final String className, final String connectionString, final IXoneApp owner, final Context context)
	{
		super(connectionString, owner);
		this.connectorName = className;
		this.context = context;
		this.valueFormatter = new ObjectFormatter();
		this.lastRowId = "";
	}

	@Override
	public DbResultSet CreateRecordset(final DbConnection useConn, final String strSql)
	{
		// A passed connection replaces the cached one, so later calls made without a connection
		// reuse it.
		if (useConn != null)
			m_conn = useConn;

		if(m_conn == null)
			m_conn = this.createConnection();

		return m_conn.createStatement().executeQuery2(strSql, 10);
	}

	@Override
	public String DevelopObjectValue(final Object value, final boolean fullFormat)
	{
		// A null or empty mask falls back to "dmy" before the value is formatted as SQL text.
		String datemask = getDatemask();

		if (TextUtils.isEmpty(datemask))
			datemask = "dmy";

		return this.valueFormatter.formatSqlValue(value, datemask, fullFormat);
	}

	@Override
	public String EscapeString(final String string)
	{
		return string;
	}

	@Override
	public Object ExecuteParsedSql(final DbConnection useConn, final SqlQuery statement, final boolean param) throws Exception
	{
		// Unlike CreateRecordset(DbConnection, String), a passed connection is used only for this
		// call and is not cached.
		final DbConnection conn = (useConn != null) ? useConn : this.GetNewConnection(false);

		// This check may itself create and cache a connection when none exists yet.
		if (this.acceptsParsedSentences())
			return conn.execute(statement);

		final String sql = statement.buildSql();
		return conn.execute(sql);
	}

	@Override
	public Object ExecuteSqlString(final DbConnection conn, final String sql, final boolean param)
	{
		if (conn != null)
			m_conn = conn;

		if(m_conn == null)
			m_conn = this.createConnection();

		return m_conn.execute(sql);
	}

	/**
	 * Synchronized so concurrent callers cannot interleave the read and update of lastRowId.
	 */
	@Override
	public synchronized String GenerateRowId(final String tableName)
	{
		String newId;

		do
		{
			// Builds "<m_nDbId>-<m_nMid>-1-" followed by 32 hex digits from a UUID. For example,
			// with ids 3 and 7 and a length of 20, the prefix "3-7-1-" (6 chars) plus 32 hex gives
			// 38 chars, which are cut to 20 and uppercased. A length shorter than the prefix cuts
			// into the prefix itself.
			final StringBuilder rowId = new StringBuilder();
			rowId.append(m_nDbId);
			rowId.append("-");
			rowId.append(m_nMid);
			rowId.append("-1-");

			final String uniqueId = UUID.randomUUID().toString();
			final String uniqueIdNoDashes = uniqueId.replaceAll("-", "");

			rowId.append(uniqueIdNoDashes);

			// Extra UUIDs are appended only when m_nRowIdLength exceeds the prefix plus 32
			// characters.
			while(rowId.length() < this.m_nRowIdLength)
			{
				final String uniqueId2 = UUID.randomUUID().toString();

				rowId.append(uniqueId2.replace("-", ""));
			}

			newId = rowId.substring(0, this.m_nRowIdLength).toUpperCase();
		}

		while (newId.equals(lastRowId));

		lastRowId = newId;

		return newId;
	}

	@Override
	public DbConnection GetNewConnection(final boolean param)
	{
		// The flag is ignored; callers get the shared cached connection, not a separate one.
		if (m_conn == null)
			m_conn = createConnection();

		return m_conn;
	}

	@Override
	public boolean HasEscapeChars()
	{
		return false;
	}

	@Override
	public boolean IsOuterJoinSupported()
	{
		return false;
	}

	@Override
	public String PrepareSqlString(final String statement, final boolean bIsFunction, final boolean bIsProcedure)
	{
		return super.PrepareSqlString(statement, bIsFunction, bIsProcedure);
	}

	@Override
	public String QuoteFieldName(final String fieldName)
	{
		return fieldName;
	}

	@Override
	public String ReplaceCustomOper(final CustomOperation customOperation, final String sql, final String replaceTo)
	{
		return sql;
	}

	@Override
	public long RetrieveNumericKey(final String value, final String fieldName, final String whereClause, final String table)
	{
		return 0;
	}

	@Override
	public void Terminate()
	{
		// Close errors are printed and swallowed, and the field is cleared anyway so the next use
		// reconnects.
		if(m_conn == null)
			return;

		try
		{
			m_conn.close();
		}
		catch(final Exception ex)
		{
			ex.printStackTrace();
		}

		m_conn = null;
	}

	@Override
	public boolean acceptsEmptyQueries()
	{
		if (m_conn != null)
		{
			return m_conn.acceptsEmptyQueries();
		}
		else
		{
			// With no cached connection, GetNewConnection creates and caches one as a side effect;
			// if creation fails, the answer is false.
			DbConnection conn = null;

			try
			{
				conn = GetNewConnection(true);
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}

			return (conn != null) && conn.acceptsEmptyQueries();
		}
	}

	@Override
	public boolean acceptsParsedSentences()
	{
		if (m_conn != null)
		{
			return m_conn.acceptsParsedSentences();
		}
		else
		{
			// Same lazy creation as acceptsEmptyQueries: a failure to connect reports false.
			DbConnection conn = null;

			try
			{
				conn = GetNewConnection(true);
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}

			return (conn != null) && conn.acceptsParsedSentences();
		}
	}

	@Override
	public void beginTrans()
	{
		if(m_conn == null)
			m_conn = this.createConnection();

		m_conn.beginTrans();
	}

	public final String buildConnectionString()
	{
		// Each extended property is appended as ";key=value" in the map's iteration order; for
		// example, base "a=1" with {b=2} gives "a=1;b=2".
		final Map<String, Object> extendedList = this.getExtendedList();

		if(extendedList.isEmpty())
			return this.m_strConnString;

		final Set<Map.Entry<String, Object>> extendedEntries = extendedList.entrySet();

		final StringBuilder stringBuilder = new StringBuilder(this.m_strConnString);

		//Retake listed extended properties
		for(final Map.Entry<String, Object> entry : extendedEntries)
		{
			stringBuilder.append(";");
			stringBuilder.append(entry.getKey());
			stringBuilder.append("=");
			stringBuilder.append(entry.getValue());
		}

		//Build connection string
		return stringBuilder.toString();
	}

	/** @noinspection unchecked*/
	public final DbConnection createConnection()
	{
		try
		{
			final Class<?> theClass;
			// A null class falls through to the "not present" errors below.
			theClass = Reflect.loadClass(this.connectorName);

			if (theClass != null)
			{
				// The connector must expose a constructor taking connection string, Context,
				// application name and application path, in that order.
				final Constructor<?> theConstructor = Reflect.findConstructor(theClass, String.class, Context.class, String.class, String.class);

				if (theConstructor != null)
				{
					final Object theObject = theConstructor.newInstance(this.buildConnectionString(), this.context, this.m_owner.getApplicationName(), this.m_owner.getAppPath());
					if(theObject instanceof DbConnection)
					{
						DbConnection wrapper = (DbConnection) theObject;

						// Crypto data is handed over only when the connector reports support for
						// it.
						if (wrapper.isCryptoSupported())
							wrapper.setCryptoData(this.m_owner.getCryptoData());

						return wrapper;
					}
					else
					{
						throw new ClassCastException("Object is not an instance of the Connection interface");
					}
				}

				throw(new IllegalStateException("Cannot find an appropiate constructor for data connector " + this.connectorName));
			}

			if (this.connectorName.contains("JSONConnection"))
				throw(new CodedException(0, "JSON data connector is not present on this framework build"));
			else if (this.connectorName.contains("SOAConnection"))
				throw(new CodedException(0, "SOA data connector is not present on this framework build"));
			else
				throw(new CodedException(0, "Data connector " + this.connectorName + " is not present on this framework build"));
		}
		catch (final Throwable ex)
		{
			// Every failure, checked ones included, propagates unchanged even though this method
			// declares no throws clause.
			throw rethrow(ex);
		}
	}

	@Override
	public synchronized int cancelProcesses(final int pid)
	{
		// The connection's own result is discarded; this method returns 0 in every case.
		if (m_conn != null)
			m_conn.cancelProcesses(pid);

		return 0;
	}

	@Override
	public Object commit()
	{
		// With no connection there is nothing to commit, so null is returned without connecting.
		if(m_conn == null)
			return null;

		return m_conn.commit();
	}

	@Override
	public String getDbmsTag()
	{
		return ("generic");
	}

	@Override
	public TokenData getTokenFromAuth(final String authorization, final String authType)
	{
		// Returns null when not connected and does not create a connection.
		if (m_conn != null)
			return m_conn.getTokenFromAuth(authorization, authType);

		return null;
	}

	@Override
	public boolean isUniqueRowID(final String tableName, final String columnName)
	{
		return true;
	}

	@Override
	public boolean retrievesAutonumericKeys()
	{
		return true;
	}

	@Override
	public void rollBack()
	{
		if(m_conn == null)
			return;

		m_conn.rollback();
	}

	public DbResultSet CreateRecordset(final DbConnection useConn, final SqlQuery statement, final int requestType) throws Exception
	{
		final DbConnection conn = (useConn != null) ? useConn : this.GetNewConnection(false);

		// Parsed queries go as SqlQuery objects; otherwise the query is first rendered to SQL
		// text.
		if (this.acceptsParsedSentences())
			return conn.executeQuery(statement);
		else
		{
			final String sql = statement.buildSql();
			return conn.executeQuery(sql);
		}
	}

	@Override
	public DbResultSet CreateRecordset(final DbConnection useConn, final SqlQuery statement) throws Exception
	{
		// Delegates with request type 1.
		return this.CreateRecordset(useConn, statement, 1);
	}

	@Override
	public DbResultSet CreateRecordset(final DbConnection useConn, final ObjectHolder holder, final int requestType)
	{
		final DbConnection conn = (useConn != null) ? useConn : this.GetNewConnection(false);

		// The result is cast, so a connector returning anything other than a DbResultSet raises
		// ClassCastException here.
		return (DbResultSet)conn.execute(holder, requestType);
	}

	// Rethrows any throwable unchanged, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		// Generic erasure makes the cast unchecked at runtime, so the original object is thrown as
		// is; the RuntimeException return type only lets callers write "throw rethrow(ex)".
		throw (T) thrown;
	}
}
