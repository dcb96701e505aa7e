/*
 * Runs SQL-like SELECT commands against the Android contacts provider, using the shared key tables
 * to turn field names (email, id, name, phone) into provider column names and back. executeQuery2
 * parses the command, rewrites its WHERE and ORDER BY text with the mapped columns, queries
 * ContactsContract.Contacts, and returns the cursor wrapped in a ContactsResultSet. That result
 * set uses toDatabaseColumn, toFieldName and getResolver on this same object, and closing it also
 * closes this statement.
 */
package app.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.db.query.SqlQuery;
import app.db.query.TableRef;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;
import com.pelvera.db.impl.contacts.ContactsConnection;

import java.util.Vector;

public final class ContactsDatabase implements DbStatement {
	/**
	 * keyNames and columnNames are parallel arrays: the entry at index i in one pairs with index i
	 * in the other, so both must be edited together and stay the same length.
	 */
	public final static String keyNames[] = { "email", "id", "name", "phone" };
	public final static String columnNames[] = { "##EMAIL##data1", "_id",
			"display_name", "##PHONE##data1" };
	public final ContactsConnection connection;

	public SQLiteStatement statement;

	public ContactsDatabase(ContactsConnection connection) {
		this.connection = connection;
	}

	@Override
	public DbResultSet executeQuery2(String pCommand, int pMode) {
		// Empty clauses become null so that the provider receives no selection or sort order at
		// all, rather than empty text.
		String whereClause = null;
		String orderClause = null;
		String strColumn;
		String stripTable;
		TableRef tableRef;
		SqlQuery query;
		boolean hasColumn = false;

		Uri rawQueryUri;
		Cursor cursor = null;

		try {
			query = new SqlQuery("ROWID");
			query.reset();
			query.parseSql(pCommand);

			Vector vTable = query.getSelectColumns();
			whereClause = query.getWhereClause();
			if (TextUtils.isEmpty(whereClause)) {
				whereClause = null;
			}
			orderClause = query.getOrderBy();
			if (TextUtils.isEmpty(orderClause)) {
				orderClause = null;
			}

			// Replace the field names with the contacts provider columns
			for (int index = 0; index < vTable.size(); index++) {
				tableRef = (TableRef) vTable.get(index);
				stripTable = tableRef.getTable();
				strColumn = toDatabaseColumn(stripTable);
				// Only selected columns with a known mapping rewrite the clauses. String.replace
				// changes every occurrence of the original text, so a select column "name" turns
				// "name = 'x'" into "display_name = 'x'".
				if (!TextUtils.isEmpty(strColumn)) {
					hasColumn = true;
					if (!TextUtils.isEmpty(whereClause)) {
						whereClause = whereClause.replace(stripTable,
								strColumn);
					}
					if (!TextUtils.isEmpty(orderClause)) {
						orderClause = orderClause.replace(stripTable,
								strColumn);
					}
				}
			}
			// When no selected column maps to a contacts field, no query is made and the caller
			// receives null.
			if (!hasColumn) {
				return null;
			}
			rawQueryUri = ContactsContract.Contacts.CONTENT_URI;
			// A null projection asks for every column of the contacts table. The WHERE text is
			// passed with no selection arguments, so any values must already be inside the command
			// text.
			cursor = connection.getContentResolver().query(rawQueryUri, null,
					whereClause, null, orderClause);
			return new ContactsResultSet(this, cursor);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public void cancel(int pTimeout) {
		StatementHelper.cancelStatement(this, pTimeout);
	}

	@Override
	public void close() {
		if (statement == null) {
			return;
		}
		statement.close();
		// Clearing the field makes a second close a no-op.
		statement = null;
	}

	@Override
	public Object execute(SqlQuery query) {
		return null;
	}

	@Override
	public Boolean execute(String pCommand) {
		return true;
	}

	@Override
	public Object executeUpdate(String pCommand) {
		return execute(pCommand);
	}

	/**
	 * Compares without case after stripping any table prefix, so "c.Name" becomes "name" and maps
	 * to "display_name". Null or empty input strips to "" and yields null.
	 */
	public String toDatabaseColumn(String pColumn) {
		int i;
		String tokenizedColumn;

		for (i = 0; i < keyNames.length; i++) {
			tokenizedColumn = stripTable(pColumn);
			if (keyNames[i].equalsIgnoreCase(tokenizedColumn)) {
				return columnNames[i];
			}
		}
		return null;
	}

	public ContentResolver getResolver() {
		return getConnection().getContentResolver();
	}

	/**
	 * Reverse lookup, exact and case-sensitive. For example "display_name" gives "name", while
	 * "phone" is not in columnNames and so comes back unchanged.
	 */
	public String toFieldName(String pDatabaseColumn) {
		int i;

		if (TextUtils.isEmpty(pDatabaseColumn)) {
			return null;
		}

		for (i = 0; i < columnNames.length; i++) {
			if (pDatabaseColumn.equals(columnNames[i])) {
				return keyNames[i];
			}
		}

		// Unrecognized, return it as it is.
		return pDatabaseColumn;
	}

	/**
	 * Keeps the text after the first dot, so "t.email" becomes "email" and "a.b.c" becomes "b.c".
	 * Null or empty input returns "" rather than null.
	 */
	public final String stripTable(String pColumn) {
		int pointIndex;

		if (TextUtils.isEmpty(pColumn)) {
			return "";
		}
		pointIndex = pColumn.indexOf('.');
		if (pointIndex >= 0) {
			pColumn = pColumn.substring(pointIndex + 1);
		}

		return pColumn;
	}

	public ContactsConnection getConnection() {
		return this.connection;
	}
}
