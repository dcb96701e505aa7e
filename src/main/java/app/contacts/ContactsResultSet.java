/*
 * Presents a contacts-provider cursor as a DbResultSet with 1-based column numbers. Two virtual
 * columns, phone and email, follow the cursor's own columns. Each is filled by a separate provider
 * query keyed on the _ID of the current row, taking the first matching row. The names "photo" and
 * "photo_thumbnail" write the contact's image to a file and return that file's name. next()
 * advances the cursor and keeps atEnd in step, and close() releases both the cursor and the owning
 * ContactsDatabase.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ContactsResultSet implements DbResultSet {
	public Cursor cursor;
	public boolean atEnd;
	public ContactsDatabase db;

	/**
	 * Accepts null or already-closed cursors, and prints rather than rethrows any failure while
	 * closing.
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		if (cursor.isClosed()) {
			return;
		}
		try {
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null cursor from a provider query is turned into a NullPointerException. When that happens
	 * inside getObject, it is rethrown wrapped in DbException.
	 */
	public static void checkNotEmpty(Cursor cursor) {
		if (cursor == null) {
			throw new NullPointerException(
					"ContactsResultSet(): Empty query results");
		}
	}

	public ContactsResultSet(ContactsDatabase db, Cursor cursor) {
		this.cursor = cursor;
		this.db = db;
	}

	@Override
	public boolean isEmpty() {
		// Reports atEnd, which only next() and isNullAt() set, or a cursor that has no rows at all.
		return atEnd || (cursor != null && cursor.getCount() == 0);
	}

	@Override
	public Object getObjectAt(int columnNumber, int columntType) {
		if (cursor == null) {
			return null;
		}
		// Column numbers are 1-based, but 0 is left as is, so both 0 and 1 read the first cursor
		// column. For example, with 10 cursor columns, number 11 becomes index 10, which
		// getColumnName resolves to "phone".
		if (columnNumber > 0) {
			columnNumber--;
		}
		// Past the cursor's own columns come the phone and email, read as getObject reads them.
		if (columnNumber >= cursor.getColumnCount()) {
			return getObject(getColumnName(columnNumber), columntType);
		}
		try {
			if (cursor.isNull(columnNumber)) {
				return null;
			}
			// Type codes: 1 reads a String, 0 a Long and 2 a Double. Any other code returns null.
			switch (columntType) {
			case 1:
				return cursor.getString(columnNumber);
			case 0:
				return Long.valueOf(cursor.getLong(columnNumber));
			case 2:
				return Double.valueOf(cursor.getDouble(columnNumber));
			}
			return null;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public boolean isNullAt(int columnNumber) {
		if (cursor == null) {
			return false;
		}
		// Moves the cursor to the row at the given position. It returns whether that row exists
		// and sets atEnd to the opposite.
		if (!cursor.moveToPosition(columnNumber)) {
			atEnd = true;
			return false;
		}
		atEnd = false;
		return true;
	}

	@Override
	public void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		// Closing the owning database here means one result set per statement. Nulling both fields
		// keeps repeated close calls harmless.
		if (db != null) {
			db.close();
			db = null;
		}
	}

	private String getPhone(Cursor cursor) {
		int id;
		int colId;
		String contactId;
		int hasPhoneInd;

		colId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		contactId = cursor.getString(colId);
		hasPhoneInd = cursor
				.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

		// A phone query is made only when HAS_PHONE_NUMBER parses above 0. A missing or
		// non-numeric flag throws, and getObject wraps that in DbException.
		if (Integer.parseInt(cursor.getString(hasPhoneInd)) > 0) {

			Cursor phones = getResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId }, null);

			checkNotEmpty(phones);

			try {
				// Only the first phone row is used. The sub-cursor is closed whether or not a row
				// was found.
				if (phones.moveToNext()) {
					id = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

					return phones.getString(id);
				}
			} finally {
				closeCursor(phones);
			}
		}
		return null;

	}

	private String getEmail(Cursor cursor) {
		int id;
		int colId;
		String contactId;

		colId = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		contactId = cursor.getString(colId);

		// Unlike getPhone, no flag is checked first, so every call runs a query. The value comes
		// from Email.DATA of the first row.
		Cursor emails = getResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
				new String[] { contactId }, null);

		checkNotEmpty(emails);

		try {
			if (emails.moveToNext()) {
				id = emails
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

				return emails.getString(id);
			}
		} finally {
			closeCursor(emails);
		}
		return null;
	}

	private static final String url = "photo";
	/**
	 * Codes returned by getDataType. getObject dispatches on them, and -1 means a plain cursor
	 * column.
	 */
	private static final int T_EMAIL = 1;
	private static final int T_PHOTO_BYTES = 3;
	private static final int T_PHOTO_THUMBNAIL = 2;
	private static final int T_PHONE = 0;

	private int getDataType(String columnName) {
		if ("phone".equals(columnName)) {
			return T_PHONE;
		}
		if ("email".equals(columnName)) {
			return T_EMAIL;
		}
		if ("photo_thumbnail".equals(columnName)) {
			return T_PHOTO_THUMBNAIL;
		}
		if ("photo".equals(columnName)) {
			return T_PHOTO_BYTES;
		}
		return -1;
	}

	public final ContentResolver getResolver() {
		return db.getResolver();
	}

	public final File newPhotoFile(long contactId) {
		return db.getConnection().getNewPhotoFile(contactId);
	}

	/**
	 * With thumbnail true, the display-photo asset is tried first. Its stream result is returned
	 * as is, so a failed file write returns null without trying the stored photo. An IOException
	 * skips ahead to the blob stored under the "photo" sub-path.
	 */
	public final File loadPhoto(Uri contactUri, long contactId, boolean thumbnail) {
		ContentResolver cr;
		AssetFileDescriptor fd;
		FileInputStream fis;

		cr = getResolver();

		fd = null;

		if (thumbnail) {
			Uri defaultPhotoUri = Uri.withAppendedPath(contactUri,
					ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

			try {
				fd = cr.openAssetFileDescriptor(defaultPhotoUri, "r");
				if (fd != null) {
					fis = fd.createInputStream();

					try {
						return writePhotoStream(fis, contactId);
					} finally {
						Utils.closeQuietly(fis);
					}
				}
			} catch (IOException e) {
				// No full-size photo readable, fall back to the stored one below
			} finally {
				Utils.closeAssetFile(fd);
			}
		}
		Uri photoUri = Uri.withAppendedPath(contactUri, url);

		if (photoUri == null) {
			return null;
		}

		// Reads the "data15" column of the photo row. Only the first row's blob is written to a
		// file.
		Cursor cursor = cr.query(photoUri, new String[] { "data15" }, null,
				null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					byte[] data = cursor.getBlob(0);
					return writePhotoBytes(data, contactId);
				}
				return null;
			} finally {
				closeCursor(cursor);
			}
		}
		closeCursor(cursor);

		return null;
	}

	public final File writePhotoBytes(byte[] bytes, long contactId) {
		FileOutputStream str = null;
		File thumbnail;

		// A null blob returns null before any file is created.
		if (bytes == null) {
			return null;
		}

		// The target file comes from the connection and depends only on the contact id, so each
		// write for that contact reuses the same path.
		thumbnail = newPhotoFile(contactId);

		try {
			str = new FileOutputStream(thumbnail);
			str.write(bytes);
			return thumbnail;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(str);
		}

		return null;
	}

	public final File writePhotoStream(InputStream pStream, long contactId) {
		FileOutputStream str = null;
		File thumbnail;

		if (pStream == null) {
			return null;
		}

		thumbnail = newPhotoFile(contactId);

		try {
			str = new FileOutputStream(thumbnail);
			// Copies the whole stream into the contact's photo file. Failures are handled as in
			// writePhotoBytes.
			Utils.copyStreamLong(pStream, str);
			return thumbnail;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(str);
		}

		return null;
	}

	@Override
	public Object getObject(String columnName, int columnType) {
		int dataColumn;
		int dataType;

		if (cursor == null) {
			return null;
		}

		try {
			// Special names are handled before any column mapping. "photo_thumbnail" reads only
			// the stored blob, while "photo" tries the display photo first. Both return just the
			// file name, or null.
			dataType = getDataType(columnName);

			switch (dataType) {
			case T_PHONE:
				return getPhone(cursor);
			case T_EMAIL:
				return getEmail(cursor);
			case T_PHOTO_THUMBNAIL:
				int columnId = cursor
						.getColumnIndex(ContactsContract.Contacts._ID);

				long contactId = Long.parseLong(cursor.getString(columnId));
				Uri contentUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId);
				File thumbnail = loadPhoto(contentUri, contactId, false);
				if (thumbnail == null) {
					return null;
				}
				return thumbnail.getName();
			case T_PHOTO_BYTES:
				columnId = cursor.getColumnIndex(ContactsContract.Contacts._ID);

				contactId = Long.parseLong(cursor.getString(columnId));
				contentUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contactId);
				thumbnail = loadPhoto(contentUri, contactId, true);
				if (thumbnail == null) {
					return null;
				}
				return thumbnail.getName();
			}

			// Other names go through the field mapping, so "name" reads "display_name". A column
			// the cursor lacks, or a SQL null, gives null.
			dataColumn = cursor.getColumnIndex(db.toDatabaseColumn(columnName));

			if (dataColumn < 0) {
				return null;
			}
			if (cursor.isNull(dataColumn)) {
				return null;
			}
			switch (columnType) {
			case 1:
				return cursor.getString(dataColumn);
			case 0:
				return Long.valueOf(cursor.getLong(dataColumn));
			case 2:
				return Double.valueOf(cursor.getDouble(dataColumn));
			}
			return null;
		} catch (Exception e) {
			throw new DbException(e);
		}

	}

	@Override
	public int getColumnIndex(String columnName) {
		if (cursor == null) {
			return 0;
		}

		try {
			// Returns the int value stored in the mapped column of the current row.
			String strCol = db.toDatabaseColumn(columnName);
			int ind = cursor.getColumnIndex(strCol);
			return cursor.getInt(ind);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public String getColumnString(String columnName) {
		if (cursor == null) {
			return "";
		}
		try {
			String strCol = db.toDatabaseColumn(columnName);
			int ind = cursor.getColumnIndex(strCol);
			return cursor.getString(ind);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@Override
	public int getColumnCount() {
		if (cursor == null) {
			return 0;
		}
		// The cursor's own columns, then phone and email.
		return cursor.getColumnNames().length + 2;
	}

	@Override
	public String getColumnName(int pColumnNumber) {
		String strField;
		String dbField;

		if (cursor == null) {
			return "";
		}

		// Numbering here is 0-based. Indexes below the cursor's count give its own column mapped
		// back to a field name, the index equal to the count gives "phone", and anything higher
		// gives "email".
		dbField = pColumnNumber < cursor.getColumnCount() ? cursor.getColumnName(pColumnNumber)
				: pColumnNumber == cursor.getColumnCount() ? "phone" : "email";

		strField = db.toFieldName(dbField);
		if (TextUtils.isEmpty(strField)) {
			return "";
		}
		return strField;
	}

	@Override
	public boolean next() {
		if (cursor == null) {
			return false;
		}
		try {
			boolean hasNext = cursor.moveToNext();
			// atEnd mirrors the move result, so isEmpty reports true once the cursor passes its
			// last row.
			atEnd = !hasNext;
			return hasNext;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}
}
