/*
 * DbStatement implementation over an SOAConnection. Queries go out as SOAP downloads:
 * executeQuery2 parses SQL into a SqlQuery, executeQuery uses the table name as the SOAP action
 * and the where-clause pairs as parameters, and queryObject sends a data object serialized by
 * ContentSerializer. Each response is wrapped in a ResultCursor carrying the connection's flags.
 * The execute methods only add SQL text to pendingStatements, which beginTrans, endTrans and
 * rollback clear.
 */
package soap.client;

import app.soap.SoapEnvelopeInfo;
import app.db.query.SqlQuery;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;
import com.pelvera.db.soa.SOAConnection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;

public final class SoaDatabase implements DbStatement {

	public final SOAConnection connection;
	/**
	 * Raw SQL strings that execute has collected.
	 */
	public final List pendingStatements;

	public boolean inTransaction;

	public SoaDatabase(SOAConnection connection) {
		this.connection = connection;
		this.pendingStatements = new ArrayList();
	}

	/**
	 * A failure while clearing is printed, not thrown.
	 */
	private void clearPending() {
		try {
			pendingStatements.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits a where clause into key/value pairs. Text between single quotes
	 * is taken literally; AND/OR separators are skipped.
	 */
	@SuppressWarnings("rawtypes")
	public static List parseWhereClause(String where_clause) {
		if (TextUtils.isEmpty(where_clause))
			return new ArrayList();

		List where_pairs = new ArrayList();
		StringBuilder builder = new StringBuilder();
		String temp_key = "";
		// True while inside single quotes; quoted text keeps '=', parentheses and spaces.
		boolean can_read = false;

		char[] where_chars = where_clause.toCharArray();

		for (int i = 0; i < where_chars.length; i++) {
			char c = where_chars[i];
			// The quote characters themselves are never kept.
			if (c == '\'') {
				can_read = !can_read;
			} else if (c == '=') {
				if (can_read) {
					builder.append(c);
				} else {
					temp_key = builder.toString();
					builder = new StringBuilder();
				}
			} else if (c == ')' || c == '(') {
				if (can_read) {
					builder.append(c);
				} else {
					// A parenthesis with no pending key is skipped.
					if (TextUtils.isEmpty(temp_key))
						continue;
					else {
						String value_string = builder.toString();
						builder = new StringBuilder();
						if (temp_key.indexOf('.') != -1)
							temp_key = temp_key.substring(temp_key
									.indexOf('.') + 1);
						// Comparison signs left in the key become spaces, so a key read as "a>" is
						// stored as "a ".
						temp_key = temp_key.replace('>', ' ');
						temp_key = temp_key.replace('<', ' ');

						where_pairs.add(new Pair(temp_key, value_string));
						temp_key = "";
					}
				}
			} else if (c == ' ') {
				if (can_read) {
					builder.append(c);
				} else {
					// An AND/OR word resets both the buffer and the pending key.
					if ("AND".equalsIgnoreCase(builder.toString())
							|| "OR".equalsIgnoreCase(builder.toString())) {
						builder = new StringBuilder();
						temp_key = "";
						continue;
					}
					String value_string = builder.toString();
					builder = new StringBuilder();
					// A word with no pending key is dropped.
					if (TextUtils.isEmpty(temp_key))
						continue;

					if (temp_key.indexOf('.') != -1)
						temp_key = temp_key
								.substring(temp_key.indexOf('.') + 1);

					where_pairs.add(new Pair(temp_key, value_string));
					temp_key = "";
				}
			} else
				builder.append(c);
		}

		// The last pair is added here, with its table prefix stripped.
		if (!TextUtils.isEmpty(temp_key)) {
			if (temp_key.indexOf('.') != -1)
				temp_key = temp_key.substring(temp_key.indexOf('.') + 1);
			where_pairs.add(new Pair(temp_key, builder.toString()));
		}

		return where_pairs;
	}

	@Override
	public void cancel(int id) {
		StatementHelper.cancelStatement(this, id);
	}

	@Override
	public Object executeUpdate(String nativeSQL) {
		return execute(nativeSQL);
	}

	@Override
	public DbResultSet executeQuery2(String nativeSQL, int id) {
		if (TextUtils.isEmpty(nativeSQL))
			return null;

		// The SQL text is parsed into a SqlQuery so executeQuery can read its table and where
		// clause.
		SqlQuery query = new SqlQuery("ROWID");
		query.parseSql(nativeSQL);
		return executeQuery(query);
	}

	public void endTrans() {
		inTransaction = false;

		if (pendingStatements.isEmpty())
			return;

		clearPending();
	}

	public void beginTrans() {
		clearPending();
		inTransaction = true;
	}

	public DbResultSet queryObject(IXoneObject object) {
		if (object == null)
			return null;

		SoapEnvelopeInfo soap_envelope_info = ContentSerializer.objectToRecord(
				object, connection.getSoaNamespace());
		// The serialized object is sent whole, and the raw response is wrapped without further
		// checks.
		Object soap_response = connection.downloadData(soap_envelope_info);

		return new ResultCursor(this, soap_response, connection.getFlags());
	}

	@Override
	public void close() {
		connection.close();
	}

	@Override
	public Object execute(String sql) {
		// Inside a transaction the statement is held and Boolean.TRUE returned. Outside one, the
		// list is cleared at once and 0 returned.
		if (inTransaction) {
			pendingStatements.add(sql);
			return Boolean.TRUE;
		} else {
			pendingStatements.add(sql);
			clearPending();
			return 0;
		}
	}

	public DbResultSet executeQuery(SqlQuery query) {
		if (query == null)
			return null;

		// The table name is used as the SOAP action.
		String soap_action = query.getSource().getTableName();
		List props = parseWhereClause(query.getWhereClause());
		Object soap_response = connection.downloadData(soap_action, props);

		return new ResultCursor(this, soap_response, connection.getFlags());
	}

	public void rollback() {
		clearPending();
		inTransaction = false;

	}

	@Override
	public Object execute(SqlQuery query) {
		if (query == null)
			return null;

		// The query is rendered back to SQL text and follows the same path as raw SQL.
		return execute(query.buildSql());
	}

}
