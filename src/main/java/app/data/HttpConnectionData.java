/*
 * Sends database work through a CGSProxyConnection built from the owner app and the connection
 * string, cached in proxyConnection. GetNewConnection creates the proxy on first use, and
 * Terminate closes and clears it. SqlQuery statements go either as parsed objects or as built SQL,
 * depending on the proxy's acceptsParsedSentences. Row ids are not generated here, numeric key
 * lookup always throws, and escaping, quoting and SQL preparation pass their input through.
 */
package app.data;

import com.jaltemex.db.impl.http.CGSProxyConnection;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import app.core.ObjectHolder;
import app.db.query.SqlQuery;

/** @noinspection ALL*/
public final class HttpConnectionData extends XoneConnectionData
{
	/**
	 * Set lazily by GetNewConnection and replaced whenever CreateRecordset(DbConnection, String)
	 * or ExecuteSqlString runs without a connection; Terminate clears it.
	 */
	public CGSProxyConnection proxyConnection;

	public HttpConnectionData(final String connectionString, final IXoneApp owner)
	{
		super(connectionString, owner);
	}

	@Override
	public DbResultSet CreateRecordset(final DbConnection useConn, final String strSql)
	{
		// A passed connection is used only for this call; without one, a new proxy is built and
		// also stored as the cached connection.
		DbConnection conn = useConn;

		if (conn == null)
			conn = proxyConnection = new CGSProxyConnection(this.getOwnerApp(), this.m_strConnString);

		return conn.createStatement().executeQuery2(strSql, 10);
	}

	@Override
	public String EscapeString(final String string)
	{
		return string;
	}

	@Override
	public Object ExecuteParsedSql(final DbConnection useConn, final SqlQuery statement, final boolean param) throws Exception
	{
		final DbConnection conn = (useConn != null) ? useConn : this.GetNewConnection(false);

		if (this.acceptsParsedSentences())
			return conn.execute(statement);

		else
		{
			final String sql = statement.buildSql();
			return conn.execute(sql);
		}
	}

	@Override
	public Object ExecuteSqlString(final DbConnection useConn, final String sql, final boolean param)
	{
		// Without a connection a new proxy replaces the cached one; with a connection, the
		// statement still runs on proxyConnection, which must already have been set by an earlier
		// call.
		if (useConn == null)
			proxyConnection = new CGSProxyConnection(this.getOwnerApp(), this.m_strConnString);

		return proxyConnection.execute(sql);
	}

	@Override
	public String FixObjectName(final String objectName)
	{
		return objectName;
	}

	@Override
	public String GenerateRowId(final String tableName)
	{
		// Returns null, so ids for new rows are not produced by this class.
		return null;
	}

	@Override
	public DbConnection GetNewConnection(final boolean param)
	{
		// The flag is ignored; the same proxy is returned on every call until Terminate clears it.
		if (proxyConnection == null)
			proxyConnection = new CGSProxyConnection(this.getOwnerApp(), this.m_strConnString);

		return proxyConnection;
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
		return statement;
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
	public long RetrieveNumericKey(final String value, final String fieldName, final String whereClause, final String table) throws Exception
	{
		// Throws on every call.
		throw(new Exception("Unsupported feature."));
	}

	@Override
	public void Terminate()
	{
		// Close errors are printed and swallowed; the field is cleared either way, so the next use
		// builds a new proxy.
		if (proxyConnection != null)
		{
			try
			{
				proxyConnection.close();
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}

		proxyConnection = null;
	}

	@Override
	public boolean acceptsEmptyQueries()
	{
		if (proxyConnection != null)
		{
			return proxyConnection.acceptsEmptyQueries();
		}
		else
		{
			// With no cached proxy, one is created and cached as a side effect; a failure reports
			// false.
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
		if (proxyConnection != null)
		{
			return proxyConnection.acceptsParsedSentences();
		}
		else
		{
			// Same lazy creation as acceptsEmptyQueries, with false on failure.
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
	public String getDbmsTag()
	{
		return ("http");
	}

	@Override
	public boolean isUniqueRowID(final String tableName, final String columnName)
	{
		return true;
	}

	@Override
	public boolean retrievesAutonumericKeys()
	{
		// Unlike DynamicConnectionData, this reports that autonumeric keys are not retrieved.
		return false;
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
	public DbResultSet CreateRecordset(final DbConnection useConn, final ObjectHolder theItemsToProcess, final int requestType)
	{
		final DbConnection conn = (useConn != null) ? useConn : this.GetNewConnection(false);

		// The cast raises ClassCastException if the proxy returns anything other than a
		// DbResultSet.
		return (DbResultSet)conn.execute(theItemsToProcess, requestType);
	}
}
