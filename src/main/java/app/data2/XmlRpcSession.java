/*
 * Adapts DbStatement calls into remote XML-RPC calls. Each query is reduced to a positional array
 * of values and sent through invoke, whose answer is stored in lastResult and wrapped in a
 * DataCursor. Outside a transaction, execute sends one row straight away. After beginTrans,
 * execute only buffers rows per table in tableRows and tableNames, and commit folds them into a
 * single call before reset clears the buffers. Queries send only the values of the WHERE clause's
 * equality terms.
 */
package app.data2;

import android.content.Context;
import android.text.TextUtils;

import app.db.query.SqlQuery;
import app.error.Throwables;
import app.util.Base64Codec;

import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;
import com.pelvera.db.impl.xmlrpc.XMLRPCConnection;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class XmlRpcSession implements DbStatement {
	/**
	 * Answer of the most recent invoke, or null after reset or a failed call; callers read it
	 * right after invoke because the next call overwrites it.
	 */
	public Object lastResult;

	public final XMLRPCConnection connection;
	public XmlRpcSession(XMLRPCConnection connection) {
		this.connection = connection;
	}

	/**
	 * Set by beginTrans and cleared by commit or rollback; while it is set, execute buffers rows
	 * instead of calling out.
	 */
	public boolean inTransaction;
	/**
	 * Maps each table name to a Vector of Object[] rows buffered during a transaction; null until
	 * the first row is buffered and again after reset.
	 */
	public Map tableRows ;
	/**
	 * Distinct table names in order of their first buffered row; commit uses the first entry as
	 * the call target and its first row as the leading values.
	 */
	public List tableNames;
	/**
	 * Counts the value keys that parseIndex accepts, which gives the initial row size; a query
	 * with no indexed key yields 0, and the callers then stop.
	 */
	public final int countFields(SqlQuery query) {
		int count = 0;
		for (String key : (Set<String>) query.getValues().keySet()) {
			int idx = parseIndex(key);
			if (idx < 0) continue;
			count++;
		}
		return count;
	}
	// Keys have the form "##<index>##"; the index is read from position 2 up to the closing "##"
	public final int parseIndex(String strFieldName) {
		int idx = strFieldName.indexOf("##", 2);
		if (idx < 0) {
			idx = strFieldName.length();
		}

		// Example: "##3##" finds the closing marker at 3 and parses "3"; "##12" has none, so "12"
		// is parsed. Non-numeric text, or a key too short for substring, returns -1.
		try {
			return Integer.parseInt(strFieldName.substring(2, idx));
		} catch (Exception e) {
			return -1;
		}
	}
	/**
	 * Builds one positional row the same way execute does and appends it to its table's buffer,
	 * creating both collections on first use.
	 */
	public final void bufferRow(SqlQuery query) {
		String tableName = query.getTableName();
		int fieldCount = countFields(query);
		if (fieldCount == 0) {
			return;
		}

		// Slots start as empty strings so that fields the query omits still hold their position.
		Vector vectorValues = new Vector();
		vectorValues.setSize(fieldCount);
		for (int i = 0; i < fieldCount; i++) {
			vectorValues.set(i, "");
		}

		String strFieldValue;
		String strFieldName;
		int idx = 0;

		for (Map.Entry entry : (Set<Map.Entry>) query.getValues().entrySet()) {
			strFieldName = (String) entry.getKey();

			idx = parseIndex(strFieldName);
			if (idx < 0) {
				continue;
			}
			strFieldValue = (String) entry.getValue();
			if (TextUtils.equals("NULL", strFieldValue)) {
				strFieldValue = "";
			}

			if (strFieldValue == null) {
				throw new IllegalArgumentException("strFieldValue == null");
			}
			// One leading and one trailing single quote are stripped, so 'abc' becomes abc.
			if (strFieldValue.startsWith("'")) {
				strFieldValue = strFieldValue.substring(1);
			}
			if (strFieldValue.endsWith("'")) {
				strFieldValue = strFieldValue.substring(0, strFieldValue.length() - 1);
			}

			// Indexes may be sparse: keys ##0## and ##5## give a count of 2, so index 5 grows the
			// row to 6, and slots 2 to 4 stay null instead of empty strings.
			if (idx >= fieldCount) {
				fieldCount = idx + 1;
				vectorValues.setSize(fieldCount);
			}

			// Column type 1 holds Base64 text, which is stored decoded; if decoding fails with an
			// IOException, the slot keeps its earlier value.
			if (query.getColumnType(strFieldName).intValue() == 1) {
				try {
					vectorValues.set(idx, Base64Codec.decode(strFieldValue));
				} catch (Exception e) {
					// Only I/O failures while decoding are swallowed
					if (!(e instanceof IOException)) {
						throw e;
					}
					e.printStackTrace();
				}
			} else {
				vectorValues.set(idx, strFieldValue);
			}
		}

		Object[] arrays;

		{
			arrays = new Object[fieldCount];

			vectorValues.copyInto(arrays);
		}

		if (tableNames == null) {
			tableNames = new ArrayList();
		}

		if (tableRows == null) {
			tableRows = new Hashtable();
		}

		if (!tableRows.containsKey(tableName)) {
			tableRows.put(tableName, new Vector());
		}

		if (!tableNames.contains(tableName)) {
			tableNames.add(tableName);
		}

		Vector vector = (Vector) tableRows.get(tableName);
		if (vector == null) {
			throw new IllegalArgumentException("vectorValues == null");
		}
		vector.add(arrays);
	}
	/**
	 * Drops all buffered rows and the last answer; a failure while clearing is only printed, so
	 * the rest of the reset still runs.
	 */
	public final void reset() {
		try {
			if (tableNames != null) {
				tableNames.clear();
				tableNames = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (tableRows != null) {
				tableRows.clear();
				tableRows = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		lastResult = null;
	}

	/**
	 * Starting a transaction discards any earlier buffered rows and the previous answer.
	 */
	public void beginTrans() {
		reset();
		inTransaction = true;
	}

	/**
	 * Returns null when nothing was buffered; the flag is cleared first, so later execute calls go
	 * out directly even if sending fails.
	 */
	public Object commit() {
		inTransaction = false;

		if (tableRows == null) {
			return null;
		}

		Vector vector = (Vector) tableRows.get(tableNames.get(0));

		if (vector == null) {
			throw new NullPointerException("Cannot get table vector");
		}

		// Layout is the first table's first row field by field, then one Object[] of all rows for
		// each further table; e.g. 3 fields plus two more tables gives 3 + 2 = 5 slots. Later rows
		// of the first table are not included.
		Object[] values = new Object[((Object[]) vector.get(0)).length + tableNames.size()-1] ;
		int i = 0;
		for (int idx = 0; idx < tableNames.size(); idx++) {
			vector = (Vector) tableRows.get(tableNames.get(idx));

			if (vector == null) {
				throw new NullPointerException("Cannot get table vector");
			}

			if (idx == 0) {
				for (Object value : (Object[])vector.get(0)) {
					values[i++] = value;
				}
			} else {
				Object[] arr = new Object[vector.size()];
				vector.copyInto(arr);
				values[i++] = arr;

			}
		}

		invoke(connection.getUrlAddress(), (String) tableNames.get(0), values);
		// The answer is read before reset, because reset nulls lastResult.
		Object result = lastResult;
		int notiications = connection.getFlags();
		DbResultSet resultSet = new DataCursor(this, result, notiications, 0);

		reset();

		return resultSet;
	}

	/**
	 * Returns Boolean true once a row is buffered, null for a null query or one with no indexed
	 * fields, and otherwise a cursor with 0 as its notification value; here decoding errors are
	 * not caught.
	 */
	@Override
	public Object execute(SqlQuery query) {
		if (query == null) {
			return null;
		}

		if (inTransaction) {
			bufferRow(query);
			return true;
		}

		String strFieldValue;
		String strFieldName;
		int idx = 0;

		int fieldCount = countFields(query);
		if (fieldCount == 0) {
			return null;
		}

		Vector vectorValues = new Vector();
		vectorValues.setSize(fieldCount);
		for (int i = 0; i < fieldCount; i++) {
			vectorValues.set(i, "");
		}

		String tableName = query.getTableName();

		for (String key : (Set<String>) query.getValues().keySet()) {
			strFieldName = key;

			idx = parseIndex(strFieldName);
			if (idx < 0) {
				continue;
			}

			strFieldValue = (String) query.getValues().get(key);
			if (TextUtils.equals("NULL", strFieldValue)) {
				strFieldValue = "";
			}

			if (strFieldValue == null) {
				throw new IllegalArgumentException("strFieldValue == null");
			}
			if (strFieldValue.startsWith("'")) {
				strFieldValue = strFieldValue.substring(1);
			}
			if (strFieldValue.endsWith("'")) {
				strFieldValue = strFieldValue.substring(0,
						strFieldValue.length() - 1);
			}

			if (idx >= fieldCount) {
				fieldCount = idx + 1;
				vectorValues.setSize(fieldCount);
			}

			if (query.getColumnType(strFieldName).intValue() == 1) {
				vectorValues.set(idx, Base64Codec.decode(strFieldValue));
			} else {
				vectorValues.set(idx, strFieldValue);
			}
		}

		Object[] fieldValues;

		{
			fieldValues = new Object[fieldCount];

			vectorValues.copyInto(fieldValues);
		}

		invoke(connection.getUrlAddress(), tableName, fieldValues);
		return new DataCursor(this, lastResult, 0, 0);
	}

	/**
	 * Sends the WHERE clause's values, in order of appearance, to the call named after the table
	 * parsed from the SQL's source.
	 */
	@Override
	public DbResultSet executeQuery2(String sql, int line) {
		StringBuilder url = new StringBuilder();
		SqlQuery query = new SqlQuery("ROWID");
		query.parseSql(sql);
		String tableName = query.getSource().getTableName();
		String strWhereClause = query.getWhereClause();

		StringBuilder token = new StringBuilder();
		String parseName = "";
		String lastWord = "";
		Vector params = new Vector();

		// One pass splits the clause on spaces, = and parentheses outside quotes; the word before
		// = becomes the pending name, and the next word becomes its value. Example: a = 1 AND
		// b.c='x' yields 1 and x, because AND and OR are skipped and quotes only toggle string
		// mode.
		if (!TextUtils.isEmpty(strWhereClause)) {
			boolean bIsString = false;
			for (int i=0; i<strWhereClause.length(); ++i) {
				char ch = strWhereClause.charAt(i);
				switch (ch ) {
					case ' ':
						if(bIsString) {
							token.append(ch);
						}
						else {
							// A space after an empty token is ignored unless it follows a quote,
							// so an empty literal '' still yields an empty value.
							if (token.length() == 0 && (i == 0 || strWhereClause.charAt(i - 1) != '\'')) {
								break;
							}
							if("AND".equalsIgnoreCase(token.toString()) || "OR".equalsIgnoreCase(token.toString())) {
								token = new StringBuilder();
							}
							else {
								String value2 = token.toString();
								token = new StringBuilder();
								lastWord = value2;
								if (!TextUtils.isEmpty(parseName)) {
									String parseName2 = parseName;
									int dot;
									// 46 is '.', so a qualified name b.c keeps only c; < and >
									// become spaces and are then trimmed.
									if((dot = parseName2.indexOf(46)) != -1) {
										parseName2 = parseName2.substring(dot+1);
									}
									parseName2 = parseName2.replace('>',' ').replace('<',' ');
									if(url.length()>0) {
										url.append("&");
									}

									// Names go only into this encoded name=value string; invoke
									// receives only the collected values.
									url.append(URLEncoder.encode(parseName2.trim()));
									url.append("=");
									url.append(URLEncoder.encode(value2));

									params.add(value2);
								}
							}
							parseName = "";
						}
						break;
					case '=':
						if(bIsString) {
							token.append(ch);
						}
						else {
							parseName = token.length() > 0 ? token.toString() : lastWord;
							token = new StringBuilder();
						}
						break;
					case '\'':
						bIsString = !bIsString;
						break;

					// A parenthesis ends a pending value, so (a=1) yields 1; with no pending name,
					// the parenthesis is dropped.
					case '(':
					case ')':
						if(bIsString) {
							token.append(ch);
						}
						else if (!TextUtils.isEmpty(parseName)) {
							String value2 = token.toString();
							token = new StringBuilder();
							String parseName2 = parseName;
							int dot;
							if((dot = parseName2.indexOf(46)) != -1) {
								parseName2 = parseName2.substring(dot+1);
							}
							parseName2 = parseName2.replace('>',' ').replace('<',' ');
							if(url.length()>0) {
								url.append("&");
							}

							url.append(URLEncoder.encode(parseName2.trim()));
							url.append("=");
							url.append(URLEncoder.encode(value2));

							params.add(value2);
							parseName = "";
						}
						break;
					default:
						token.append(ch);
						break;
				}
			} // End of Where Reading
			// Flushes a value still pending at the end of the clause, such as the last term's.
			if (!TextUtils.isEmpty(parseName)) {
				String value2 = token.toString();
				String parseName2 = parseName;
				int dot;
				if((dot = parseName2.indexOf(46)) != -1) {
					parseName2 = parseName2.substring(dot+1);
				}
				parseName2 = parseName2.replace('>',' ').replace('<',' ');
				if(url.length()>0) {
					url.append("&");
				}

				url.append(URLEncoder.encode(parseName2.trim()));
				url.append("=");
				url.append(URLEncoder.encode(value2));

				params.add(value2);
			}
		}
		Object[] arr = new Object[params.size()];
		params.copyInto(arr);
		invoke(connection.getUrlAddress(), tableName, arr);
		return new DataCursor(this, lastResult, getConnection().getFlags(), 0);

	}
	/**
	 * Runs the same WHERE scan as executeQuery2 on an already parsed query, and the query's own
	 * table name names the call.
	 */
	public DbResultSet executeQuery(SqlQuery query) {
		StringBuilder url = new StringBuilder();
		String strWhereClause = query.getWhereClause();

		StringBuilder token = new StringBuilder();
		String parseName = "";
		String lastWord = "";
		Vector params = new Vector();

		if (!TextUtils.isEmpty(strWhereClause)) {
			boolean bIsString = false;
			for (int i=0; i<strWhereClause.length(); ++i) {
				char ch = strWhereClause.charAt(i);
				switch (ch ) {
					case ' ':
						if(bIsString) {
							token.append(ch);
						}
						else {
							if (token.length() == 0 && (i == 0 || strWhereClause.charAt(i - 1) != '\'')) {
								break;
							}
							if("AND".equalsIgnoreCase(token.toString()) || "OR".equalsIgnoreCase(token.toString())) {
								token = new StringBuilder();
							}
							else {
								String value2 = token.toString();
								token = new StringBuilder();
								lastWord = value2;
								if (!TextUtils.isEmpty(parseName)) {
									String parseName2 = parseName;
									int dot;
									if((dot = parseName2.indexOf(46)) != -1) {
										parseName2 = parseName2.substring(dot+1);
									}
									parseName2 = parseName2.replace('>',' ').replace('<',' ');
									if(url.length()>0) {
										url.append("&");
									}

									url.append(URLEncoder.encode(parseName2.trim()));
									url.append("=");
									url.append(URLEncoder.encode(value2));

									params.add(value2);
								}
							}
							parseName = "";
						}
						break;
					case '=':
						if(bIsString) {
							token.append(ch);
						}
						else {
							parseName = token.length() > 0 ? token.toString() : lastWord;
							token = new StringBuilder();
						}
						break;
					case '\'':
						bIsString = !bIsString;
						break;

					case '(':
					case ')':
						if(bIsString) {
							token.append(ch);
						}
						else if (!TextUtils.isEmpty(parseName)) {
							String value2 = token.toString();
							token = new StringBuilder();
							String parseName2 = parseName;
							int dot;
							if((dot = parseName2.indexOf(46)) != -1) {
								parseName2 = parseName2.substring(dot+1);
							}
							parseName2 = parseName2.replace('>',' ').replace('<',' ');
							if(url.length()>0) {
								url.append("&");
							}

							url.append(URLEncoder.encode(parseName2.trim()));
							url.append("=");
							url.append(URLEncoder.encode(value2));

							params.add(value2);
							parseName = "";
						}
						break;
					default:
						token.append(ch);
						break;
				}
			} // End of Where Reading
			if (!TextUtils.isEmpty(parseName)) {
				String value2 = token.toString();
				String parseName2 = parseName;
				int dot;
				if((dot = parseName2.indexOf(46)) != -1) {
					parseName2 = parseName2.substring(dot+1);
				}
				parseName2 = parseName2.replace('>',' ').replace('<',' ');
				if(url.length()>0) {
					url.append("&");
				}

				url.append(URLEncoder.encode(parseName2.trim()));
				url.append("=");
				url.append(URLEncoder.encode(value2));

				params.add(value2);
			}
		}
		Object[] arr = new Object[params.size()];
		params.copyInto(arr);
		invoke(getConnection().getUrlAddress(),query.getTableName(), arr);
		return new DataCursor(this, lastResult, getConnection().getFlags(), 0);

	}
	/**
	 * Goes through execute(String), so inside a transaction the update is only buffered and
	 * returns Boolean true.
	 */
	@Override
	public Object executeUpdate(String sql) {
		return execute(sql);
	}

	/**
	 * Runs the call through connection.download using a fresh XmlRpcInvoker bound to the
	 * connection's context and URL. Any failure clears lastResult and is rethrown through
	 * Throwables.propagate.
	 */
	public final void invoke(String urlAddress, String tableName, Object[] arr) {
		try {
			final Context context = connection.getContext();
			final XmlRpcInvoker invoker = new XmlRpcInvoker(context, urlAddress);
			lastResult = connection.download(() -> invoker.call(tableName, arr));
		} catch (Exception e) {
			lastResult = null;
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Sends the object, turned into a nested map, as the single argument, with the connection's
	 * method name in place of a table name.
	 */
	public DbResultSet sendObject(IXoneObject xoneObject) {
		if (xoneObject == null) {
			return null;
		}

		Map map = XoneObjectMapper.toMap(xoneObject);
		final String name = connection.getUrlAddress();
		final String methodName = connection.getMethodName();
		invoke(name, methodName, new Object[]{map});
		final Object result = lastResult;
		final int notifications = connection.getFlags();
		return new DataCursor(this, result, notifications, 0);
	}


	@Override
	public void cancel(int id) {
		StatementHelper.cancelStatement(this, id);
	}

	public void rollback() {
		reset();
		inTransaction = false;
	}

	/**
	 * Closes the connection itself, not only this statement.
	 */
	@Override
	public void close() {
		connection.close();
	}

	public XMLRPCConnection getConnection() {
		return connection;
	}

	/**
	 * Parses with ROWID as executeQuery2 does, then follows execute(SqlQuery)'s transaction rules.
	 */
	@Override
	public Object execute(String strSql) {
		SqlQuery query = new SqlQuery("ROWID");
		query.parseSql(strSql);
		return execute(query);
	}
}
