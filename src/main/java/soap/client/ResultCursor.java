/*
 * Adapts SOAP response data to DbResultSet by loading it into an in-memory ArrayCursor. The
 * constructor hands data to initFrom, which takes one of three paths: a single SoapProperty
 * becomes one column and one row, a List goes to initFromList, and anything else is cast to
 * SoapEnvelopeInfo and added as a row by addRecord. List and envelope values inside a record
 * become child ResultCursor objects that share the same database and flags. The cursor stays null
 * for null data or an empty record, and most readers then return null instead of throwing.
 */
package soap.client;

import soap.PropertyInfo;
import app.soap.SoapEnvelopeInfo;
import soap.SoapProperty;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class ResultCursor implements DbResultSet {

	public final SoaDatabase database;
	public final int flags;
	public final Vector columnNames = new Vector();

	/**
	 * Null means no data was loaded.
	 */
	public ArrayCursor cursor;

	public ResultCursor(SoaDatabase database, Object data, int flags) {
		this.database = database;
		this.flags = flags;

		if (data != null)
			initFrom(data);
		else
			this.cursor = null;
	}

	/**
	 * With this mapping, index 1 reads column 0, and so does index 0.
	 */
	private Object getObjectByIndex(int index) {
		try {
			if (cursor == null)
				return null;

			// Positive indexes are 1-based; 0 is passed through as is
			return cursor.get(index > 0 ? (index - 1) : index);
		} catch (Exception e) {
			// Every failure, including a bad index, reaches the caller as DbException.
			throw new DbException(e);
		}
	}

	private Object getObjectByName(String columnName) {
		try {
			if (cursor == null)
				return null;

			return cursor.get(cursor.getColumnIndex(columnName));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public boolean isEmpty() {
		// Counts as empty when there is no cursor or it is positioned past its last row.
		return cursor == null || cursor.isAfterLast();
	}

	@Override
	public Object getObjectAt(int index, int column_type) {
		// Any nonzero column_type returns the string form through the same 1-based index mapping.
		if (column_type != 0)
			return getStringByIndex(index);

		return getObjectByIndex(index);
	}

	@Override
	public boolean isNullAt(int index) {
		try {
			return cursor.moveToPosition(index);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public void close() {
		Utils.closeCursor(cursor);
	}

	@Override
	public Object getObject(String columnName, int column_type) {
		if (column_type != 0)
			return getColumnString(columnName);

		return getObjectByName(columnName);
	}

	@Override
	public int getColumnIndex(String columnName) {
		try {
			if (cursor == null)
				throw new DbException("Column not found");

			int iColumn = cursor.getColumnIndex(columnName);
			return cursor.getInt(iColumn);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public String getColumnString(String columnName) {
		try {
			if (cursor == null)
				return null;

			int iColumn = cursor.getColumnIndex(columnName);
			return cursor.getString(iColumn);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * Envelope items each become a row through addRecord. SoapProperty items are gathered as the
	 * columns of one row, named from their info or "VALUE_n", where n is the list position plus
	 * one. Example: [prop with info "x", prop without info] gives columns "x" and "VALUE_2".
	 */
	public final void initFromList(List objects) {
		List<String> propertyNames = new ArrayList<String>();
		List column_data = new ArrayList();

		for (int i = 0; i < objects.size(); i++) {
			Object list_item = objects.get(i);
			if (list_item instanceof SoapEnvelopeInfo)
				addRecord((SoapEnvelopeInfo) list_item);
			else if (list_item instanceof SoapProperty) {
				SoapProperty soapProp = (SoapProperty) list_item;
				PropertyInfo pInfo = soapProp.getInfo();

				if (pInfo != null)
					propertyNames.add(pInfo.name);
				else
					propertyNames.add("VALUE_" + (i + 1));

				column_data.add(soapProp);
			}
		}

		// A new cursor is built only when at least one property was found.
		if (!propertyNames.isEmpty()) {
			cursor = new ArrayCursor(propertyNames.toArray(new String[0]));
			cursor.addRow(column_data.toArray());
		}
	}

	@Override
	public int getColumnCount() {
		try {
			if (cursor == null)
				return -1;

			return cursor.getColumnCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public String getColumnName(int column) {
		try {
			// With no cursor the count is -1, so every non-negative column returns null here.
			if (column >= getColumnCount())
				return null;

			if (cursor == null)
				return null;

			return cursor.getColumnName(column);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public final void addRecord(SoapEnvelopeInfo record) {
		List<String> property_names = new ArrayList<String>();

		// An empty record resets the cursor to null and drops any rows added before.
		if (record.size() == 0) {
			this.cursor = null;
			return;
		}

		// The first record fixes the column names. Later records are read by position up to that
		// column count, so they need the same property order and at least as many values.
		if (cursor == null) {
			for (int i = 0; i < record.size(); i++) {
				PropertyInfo info = new PropertyInfo();
				record.fillPropertyInfo(i, info);
				property_names.add(info.name);
			}

			cursor = new ArrayCursor(
					property_names.toArray(new String[] {}));
		}

		List column_values = new ArrayList();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			Object value = record.getValue(i);
			// List values become nested cursors built from the same list.
			if (value instanceof List)
				column_values.add(new ResultCursor(database, record.getValue(i), flags));
			else if (value instanceof SoapEnvelopeInfo) {
				SoapEnvelopeInfo envelopeInfo = (SoapEnvelopeInfo) value;
				int envelopeInfoCount = envelopeInfo.size();
				// An empty envelope becomes a null cell. Otherwise each SoapProperty first takes
				// the name and type info stored in the envelope, and the values then form a nested
				// cursor through initFromList.
				if (envelopeInfoCount == 0) {
					column_values.add(null);
				} else {
					List propValues = new ArrayList();
					for (int j = 0; j < envelopeInfoCount; j++) {
						Object objVal = envelopeInfo.getValue(j);
						if (objVal instanceof SoapProperty) {
							PropertyInfo propertyInfo = new PropertyInfo();
							envelopeInfo.fillPropertyInfo(j, propertyInfo);
							SoapProperty soapProp = (SoapProperty) objVal;
							soapProp.applyInfo(propertyInfo);
						}

						propValues.add(objVal);
					}

					column_values.add(new ResultCursor(database, propValues, flags));
				}
			} else
				column_values.add(value);
		}

		cursor.addRow(column_values.toArray());
	}

	public final void initFrom(Object data) {
		if (data == null)
			return;

		if (data instanceof SoapProperty) {
			SoapProperty rec = (SoapProperty) data;

			// The single column is named from the property info, or "Result" when there is none.
			columnNames.clear();

			PropertyInfo pInfo = rec.getInfo();
			if (pInfo != null)
				columnNames.add(pInfo.name);
			else
				columnNames.add("Result");

			cursor = new ArrayCursor(
					new String[] { (String) columnNames.get(0) });
			cursor.addRow(new Object[] { rec });
		} else if (data instanceof List)
			initFromList((List) data);
		else
			addRecord((SoapEnvelopeInfo) data);
	}

	public String getStringByIndex(int index) {
		try {
			if (cursor == null)
				return null;

			return cursor.getString(index > 0 ? (index - 1) : index);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public boolean next() {
		try {
			// With no cursor the call fails inside the try, so the caller gets DbException.
			return cursor.moveToNext();
		} catch (Exception e) {
			throw new DbException(e);
		}
	}
}
