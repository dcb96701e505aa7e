/*
 * Keeps a SQLite queue of files waiting for replication, plus a log of the last command per app,
 * behind one lazily created helper that the static synchronized methods share. addFileToQueue and
 * addFiles enqueue files, skipping blank names and paths already pending for the same replica type
 * and license. Later calls find a row by its FILENAME value and update its status, block counts,
 * retry count or path. getFileList loads every row for a license whose status is not 201, and
 * cleanFilesDatabase deletes the rows whose status is 201. The DatabaseHelper callbacks build the
 * schema, apply upgrades step by step, and on a downgrade back up the old files and rebuild.
 */
package com.pelvera.replicator.helpers;

import app.config.ReplicaType;
import app.crypto.DatabaseHelper;
import app.crypto.DatabaseWrapper;
import app.replica.AppDescriptor;
import app.transfer.ReplicaFileRow;
import app.transfer.TransferQueue;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ReplicaFilesManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@Keep
public final class DatabaseFilesHelper extends DatabaseHelper implements ReplicaFilesManager {
    private static final String TAG = "DatabaseFilesHelper";
    private static final String SQL_TYPE_DATE = "DATE";
    private static final String SQL_TYPE_INTEGER = "INTEGER";
    private static final String SQL_TYPE_TEXT = "TEXT";

    /************************
     * Constant tables.
     ************************/
    private static final String DB_NAME = "files.db";
    /**
     * Must equal DB_NAME without ".db", because doOldDatabaseBackup builds the journal, WAL and
     * shm names and the backup names from it.
     */
    private static final String DB_NAME_WITHOUT_EXTENSION = "files";
    /**
     * A database file below this version goes through the onUpgrade cases, and a file above it
     * goes through onDowngrade, which wipes the tables; raising it needs a matching new case in
     * onUpgrade.
     */
    private static final int DB_VERSION = 8;

    /**
     * Both names start with "master_", which is the prefix getTableNames filters on, so
     * onDowngrade drops exactly these tables.
     */
    public static final String MASTER_REPLICA_FILES_TABLE_NAME = "master_replica_files";
    public static final String MASTER_REPLICA_CMDLOG_TABLE_NAME = "master_replica_cmdlog";

    /************************
     * Constant columns.
     ************************/
    public static final String ID_COLUMN = "ID";

    /**
     * Holds an absolute path. Every lookup and update below matches this column by exact string
     * equality.
     */
    public static final String FILENAME_COLUMN = "FILENAME";

    public static final String MID_COLUMN = "MID";

    /**
     * Set to 0 on insert and by resetFilesDatabaseStatus; rows with code 201 are left out of
     * getFileList and removed by cleanFilesDatabase.
     */
    public static final String STATUS_COLUMN = "STATUS";

    /**
     * Written by setBlocksTransferred, while BLOCKS and BLOCKSIZE are written together by
     * setBlocksData.
     */
    public static final String BLOCK_COLUMN = "BLOCK";

    public static final String TMPFILE_COLUMN = "TMPFILE";

    public static final String BLOCKS_COLUMN = "BLOCKS";

    public static final String MAXRETRY_COLUMN = "MAXRETRY";

    public static final String APPNAME_COLUMN = "APPNAME";

    public static final String BLOCKSIZE_COLUMN = "BLOCKSIZE";

    public static final String MIDF_COLUMN = "MIDF";

    public static final String FILENAMEF_COLUMN = "FILENAMEF";

    public static final String DELAY_COLUMN = "DELAY";

    public static final String IDSERVER_COLUMN = "IDSERVER";

    public static final String HASH_COLUMN = "HASH";

    public static final String COMPRESS_COLUMN = "COMPRESS";

    public static final String CPX_COLUMN = "CPX";

    /**
     * Text produced by the default-locale DateFormat in addFileToQueue, so its format depends on
     * the device; TIMESTAMP_MS holds the same instant as epoch milliseconds.
     */
    public static final String TIMESTAMP_COLUMN = "TIMESTAMP";

    public static final String TIMESTAMP_MS_COLUMN = "TIMESTAMP_MS";

    public static final String LICENSE_COLUMN = "LICENSE";

    public static final String REPLICATYPE_COLUMN = "REPLICATYPE";

    public static final String LASTCMD_COLUMN = "LASTCMD";

    /**
     * CMDTIME and LASTSYNCOKTIME are stored as "yyyy-MM-dd HH:mm:ss" strings in Locale.US, in the
     * device's local time.
     */
    public static final String CMDTIME_COLUMN = "CMDTIME";

    public static final String LASTSYNCOKTIME_COLUMN = "LASTSYNCOKTIME";

    public static final String HASERROR_COLUMN = "HASERROR";

    public static final String LASTERROR_COLUMN = "LASTERROR";

    /**
     * setRetryCount stores the value it is given plus one, and addFileToQueue starts it at 0.
     */
    public static final String RETRYCOUNT_COLUMN = "RETRYCOUNT";

    /************************
     * Index creation statements.
     ************************/
    private static final String MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE = "CREATE INDEX IF NOT EXISTS IX_" +
            MASTER_REPLICA_FILES_TABLE_NAME.toUpperCase(Locale.US) + "_LICENSE ON " + MASTER_REPLICA_FILES_TABLE_NAME +
            "(" + LICENSE_COLUMN + ")";

    /**
     * Builds "IX_MASTER_REPLICA_CMDLOG_APPNAME" (and IX_MASTER_REPLICA_FILES_LICENSE above); IF
     * NOT EXISTS lets onCreate and the version 6 upgrade step both run these without failing when
     * the index is present.
     */
    private static final String MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE = "CREATE INDEX IF NOT EXISTS IX_" +
            MASTER_REPLICA_CMDLOG_TABLE_NAME.toUpperCase(Locale.US) + "_" + APPNAME_COLUMN + " ON " +
            MASTER_REPLICA_CMDLOG_TABLE_NAME + "(" + APPNAME_COLUMN + ")";

    /************************
     * Table creation and migration statements.
     ************************/
    private static final String MASTER_REPLICA_FILES_TABLE_CREATE = "CREATE TABLE "
            + MASTER_REPLICA_FILES_TABLE_NAME + "(" +
            ID_COLUMN + " " + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            FILENAME_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL, " +
            MID_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            STATUS_COLUMN + " " + SQL_TYPE_INTEGER + " NOT NULL, " +
            BLOCK_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            TMPFILE_COLUMN + " " + SQL_TYPE_TEXT + ", " +
            TIMESTAMP_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL, " +
            TIMESTAMP_MS_COLUMN + " " + SQL_TYPE_INTEGER + " NOT NULL, " +
            BLOCKS_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            MAXRETRY_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            BLOCKSIZE_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            MIDF_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            FILENAMEF_COLUMN + " " + SQL_TYPE_TEXT + ", " +
            DELAY_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            IDSERVER_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            HASH_COLUMN + " " + SQL_TYPE_TEXT + ", " +
            COMPRESS_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
            CPX_COLUMN + " " + SQL_TYPE_TEXT + ", " +
            REPLICATYPE_COLUMN + " " + SQL_TYPE_INTEGER + " NOT NULL, " +
            LICENSE_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL, " +
            APPNAME_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL, " +
            RETRYCOUNT_COLUMN + " " + SQL_TYPE_INTEGER + " NOT NULL)";

    /**
     * Used by onCreate and by the upgrade from versions 2 to 4, which drop the old cmdlog table
     * and create it again from this statement.
     */
    private static final String MASTER_REPLICA_CMDLOG_TABLE_CREATE =
            "CREATE TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME + "(" +
                    ID_COLUMN + " " + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    APPNAME_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL, " +
                    LASTCMD_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL, " +
                    CMDTIME_COLUMN + " " + SQL_TYPE_DATE + " NOT NULL, " +
                    LASTSYNCOKTIME_COLUMN + " " + SQL_TYPE_DATE + ", " +
                    HASERROR_COLUMN + " " + SQL_TYPE_INTEGER + ", " +
                    LASTERROR_COLUMN + " " + SQL_TYPE_TEXT + ")";

    /**
     * Unlike the create statement, the added column has no NOT NULL, so rows that existed before a
     * version 1 upgrade keep APPNAME as NULL.
     */
    private static final String MASTER_REPLICA_FILES_ADD_COLUMN_APPNAME =
            "ALTER TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + " ADD COLUMN " +
                    APPNAME_COLUMN + " " + SQL_TYPE_TEXT;

    /**
     * Added in the step from version 7 with no NOT NULL or default, so rows that already exist get
     * NULL here and in TIMESTAMP_MS.
     */
    private static final String MASTER_REPLICA_FILES_ADD_COLUMN_RETRYCOUNT =
            "ALTER TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + " ADD COLUMN " +
                    RETRYCOUNT_COLUMN + " " + SQL_TYPE_INTEGER;

    /**
     * SQLite treats the COLUMN keyword as optional, so "ADD" alone adds a column just like the
     * statements above.
     */
    private static final String MASTER_REPLICA_FILES_ADD_COLUMN_TIMESTAMP_MS =
            "ALTER TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + " ADD " +
                    TIMESTAMP_MS_COLUMN + " " + SQL_TYPE_INTEGER;

    /**
     * Run only when upgrading from version 5, whose cmdlog table lacks APPNAME; the earlier steps
     * recreate the table with the column already present.
     */
    private static final String MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME =
            "ALTER TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME + " ADD " +
                    APPNAME_COLUMN + " " + SQL_TYPE_TEXT;

    /**
     * Created on the first getInstance call and then kept for the life of the process; reads and
     * writes to it happen under the class lock.
     */
    private static DatabaseFilesHelper instance;

    /**
     * Private, so getInstance is the only place the helper is built.
     */
    private DatabaseFilesHelper(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    /**
     * Uses the descriptor's files directory as the root under which the relative name is resolved.
     */
    public static synchronized void addFileToQueue(Context context, String filename, ReplicaType replicaType, AppDescriptor appDescriptor) {
        addFileToQueue(context, filename, replicaType, appDescriptor.getAppName(), appDescriptor.getLicense(), appDescriptor.getFilesDir());
    }

    @Keep
    public static synchronized int cleanFilesDatabase(Context context, String license) {
        // Returns the number of deleted rows; it removes only this license's rows with status 201.
        return getInstance(context).getWritableDatabase().delete(MASTER_REPLICA_FILES_TABLE_NAME, LICENSE_COLUMN + "=? AND " + STATUS_COLUMN + "=?", new String[]{license, "201"});
    }

    /**
     * The filter is passed as raw SQL with no bound arguments, so any values must already be
     * written into it.
     */
    public static synchronized int delete(Context context, String tableName, String filter) {
        return getInstance(context).getWritableDatabase().delete(tableName, filter, null);
    }

    /**
     * Copies the database and its journal, WAL and shm companions to files_v<version>.* in the
     * same directory; for example, version 9 gives files_v9.db and files_v9.db-wal.
     */
    private void doOldDatabaseBackup(DatabaseWrapper database, int currentVersion) {
        final File currentDbFile = new File(database.getPath());
        final File currentDbPath = currentDbFile.getParentFile();
        final File currentDbJournalFile = new File(currentDbPath, DB_NAME_WITHOUT_EXTENSION + ".db-journal");
        final File currentDbWalFile = new File(currentDbPath, DB_NAME_WITHOUT_EXTENSION + ".db-wal");
        final File currentDbShmFile = new File(currentDbPath, DB_NAME_WITHOUT_EXTENSION + ".db-shm");
        final File backupDbFile = new File(currentDbPath, DB_NAME_WITHOUT_EXTENSION + "_v" + currentVersion + ".db");
        final File backupDbJournalFile = new File(currentDbPath, DB_NAME_WITHOUT_EXTENSION + "_v" + currentVersion + ".db-journal");
        final File backupDbWalFile = new File(currentDbPath, DB_NAME_WITHOUT_EXTENSION + "_v" + currentVersion + ".db-wal");
        final File backupDbShmFile = new File(currentDbPath, DB_NAME_WITHOUT_EXTENSION + "_v" + currentVersion + ".db-shm");

        Utils.copyFileSafe(currentDbFile, backupDbFile);
        Utils.copyFileSafe(currentDbJournalFile, backupDbJournalFile);
        Utils.copyFileSafe(currentDbWalFile, backupDbWalFile);
        Utils.copyFileSafe(currentDbShmFile, backupDbShmFile);
    }

    /**
     * Runs any statement with no result on the writable database, under the class lock.
     */
    public static synchronized void execute(Context context, String sql) {
        getInstance(context).getWritableDatabase().execSql(sql);
    }

    /**
     * Copies the whole result of a raw query into an in-memory MatrixCursor, so the database
     * cursor can be closed before returning and the caller gets rows that stay valid. Column
     * indices are looked up once, then every cell is copied by its stored type.
     */
    @SuppressLint("InlinedApi")
    public static synchronized MatrixCursor executeSqlWithMemoryCursor(Context context, String sql) {
        Cursor tmp = null;
        final MatrixCursor memoryCursor;

        try {
            tmp = getInstance(context).getWritableDatabase().rawQuery(sql, null);
            final String[] columnNames = tmp.getColumnNames();
            final int[] columnIndices = new int[columnNames.length];

            for (int i = 0, tot = columnNames.length; i < tot; i++) {
                columnIndices[i] = tmp.getColumnIndex(columnNames[i]);
            }

            memoryCursor = new MatrixCursor(columnNames);
            // An empty result returns a cursor that has the column names and no rows; the finally
            // block still closes tmp.
            if (!tmp.moveToFirst()) {
                return memoryCursor;
            }

            do {
                final Object[] row = new Object[columnNames.length];

                for (int i = 0, tot = columnNames.length; i < tot; i++) {
                    final int colIndex = columnIndices[i];
                    // SQLite stores a type for each value rather than for each column, so the type
                    // is checked per cell.
                    final int tmpFieldType = tmp.getType(colIndex);
                    switch (tmpFieldType) {
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = tmp.getBlob(colIndex);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = tmp.getFloat(colIndex);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // getLong keeps 64-bit integers whole; the cell becomes a Long.
                            row[i] = tmp.getLong(colIndex);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        default:
                            row[i] = tmp.getString(colIndex);
                    }
                }

                memoryCursor.addRow(row);

            } while (tmp.moveToNext());

        } finally {
            Utils.closeCursor(tmp);
        }

        return memoryCursor;
    }

    /**
     * Loads every row for the license whose status is not 201 into a new TransferQueue. No ORDER
     * BY is given, so the row order is whatever the query returns.
     */
    public static synchronized TransferQueue getFileList(Context context, String license) {
        Cursor cur = null;
        final TransferQueue transferQueue;
        try {
            cur = getInstance(context).getReadableDatabase().query(MASTER_REPLICA_FILES_TABLE_NAME, null,
                    LICENSE_COLUMN + "=? AND " + STATUS_COLUMN + "<>?",
                    new String[]{license, "201"}, null, null, null);

            transferQueue = new TransferQueue();

            while (cur.moveToNext()) {
                // Each ReplicaFileRow is built from the cursor at its current position, before the
                // loop moves to the next row.
                transferQueue.add(new ReplicaFileRow(cur));
            }
        } finally {
            Utils.closeCursor(cur);
        }

        return transferQueue;
    }

    /**
     * Locks the class, as the static synchronized methods do, so only one thread creates the
     * helper. The context is used only on the first call.
     */
    @Keep
    private static synchronized DatabaseFilesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseFilesHelper(context);
        }

        return instance;
    }

    /**
     * Lists the tables in sqlite_master whose names start with "master_", ignoring case, so system
     * tables such as sqlite_sequence (created by AUTOINCREMENT) are not returned.
     */
    private List<String> getTableNames(DatabaseWrapper database) {
        final List<String> result;
        final Cursor tableCursor = database.query("sqlite_master", new String[]{"name"}, "type=?",
                new String[]{"table"}, null, null, null);
        try {
            if (!tableCursor.moveToFirst()) {
                return new ArrayList<String>();
            }

            result = new ArrayList<>();
            do {
                final String tableName = tableCursor.getString(0);
                // Locale.US keeps the lowercase step the same on every device locale, so the
                // prefix check does not depend on locale rules such as the Turkish dotted i.
                if (!tableName.toLowerCase(Locale.US).startsWith("master_")) {
                    continue;
                }

                result.add(tableName);
            } while (tableCursor.moveToNext());

        } finally {
            Utils.closeCursor(tableCursor);
        }

        return result;
    }

    /**
     * Returns the new row id; insertOrThrow throws on a failed insert rather than returning -1.
     */
    public static synchronized long insert(Context context, String tableName, ContentValues values) {
        return getInstance(context).getWritableDatabase().insertOrThrow(tableName, null, values);
    }

    /**
     * Updates every row whose FILENAME matches, whatever its license or replica type, and throws
     * if no row matches.
     */
    public static synchronized void markFileWithStatus(Context context, String filenameArg, int statusCode) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();
        final ContentValues updateValues = new ContentValues();
        updateValues.put(STATUS_COLUMN, statusCode);
        if (database.update(MASTER_REPLICA_FILES_TABLE_NAME, updateValues, FILENAME_COLUMN + "=?",
                new String[]{filenameArg}) <= 0) {
            throw new SQLiteException("markFileWithStatus(): No rows were affected!");
        }
    }

    /**
     * Moves a queued row from tmpFile's path to newFile's path. If no row has the temporary path,
     * or the lookup throws, the method returns without any change. Otherwise it throws unless
     * exactly one row was updated.
     */
    public static synchronized void renameFileInQueue(Context context, File tmpFile, File newFile) {
        if (tmpFile == null || newFile == null) {
            throw new NullPointerException("renameFileInQueue(): Paths must not be null");
        }

        final DatabaseWrapper db = getInstance(context).getWritableDatabase();
        final Cursor cursor = db.query(MASTER_REPLICA_FILES_TABLE_NAME, new String[]{FILENAME_COLUMN},
                FILENAME_COLUMN + "=?", new String[]{tmpFile.getAbsolutePath()}, null, null,
                null);

        try {
            if (!cursor.moveToFirst()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            Utils.closeCursor(cursor);
        }

        final ContentValues contentValues = new ContentValues();
        // Doubles each backslash, as addFileToQueue does, so "a\b" is stored as "a\\b".
        contentValues.put(FILENAME_COLUMN, newFile.getAbsolutePath().replace("\\", "\\\\"));

        final int rowsAffected = db.update(MASTER_REPLICA_FILES_TABLE_NAME, contentValues,
                FILENAME_COLUMN + "=?", new String[]{tmpFile.getAbsolutePath()});

        if (rowsAffected != 1) {
            throw new SQLiteException("Error in renameFileInQueue(), rows affected == " + rowsAffected);
        }
    }

    /**
     * Sets status 0 on every row of the license, including rows at 201, so getFileList lists those
     * rows again; returns the number of rows updated.
     */
    @Keep
    public static synchronized int resetFilesDatabaseStatus(Context context, String license) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();

        final ContentValues contentValues = new ContentValues();
        contentValues.put(STATUS_COLUMN, 0);

        return database.update(MASTER_REPLICA_FILES_TABLE_NAME, contentValues, LICENSE_COLUMN + "=?", new String[]{license});
    }

    /**
     * Throws if no row has this filename; the block count and block size are always written
     * together.
     */
    public static synchronized void setBlocksData(Context context, String filename, int blocks, int blockSize) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();
        final ContentValues updateValues = new ContentValues();
        updateValues.put(BLOCKS_COLUMN, blocks);
        updateValues.put(BLOCKSIZE_COLUMN, blockSize);
        if (database.update(MASTER_REPLICA_FILES_TABLE_NAME, updateValues, FILENAME_COLUMN + "=?",
                new String[]{filename}) <= 0) {
            throw new SQLiteException("setBlocksData(): No rows were affected!");
        }
    }

    /**
     * Matches the row by the file's absolute path and stores the transferred block count.
     */
    public static synchronized void setBlocksTransferred(Context context, File file, int blocks) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();
        final ContentValues updateValues = new ContentValues();
        updateValues.put(BLOCK_COLUMN, blocks);
        if (database.update(MASTER_REPLICA_FILES_TABLE_NAME, updateValues, FILENAME_COLUMN + "=?",
                new String[]{file.getAbsolutePath()}) <= 0) {
            throw new SQLiteException("setBlocksTransferred(): No rows were affected!");
        }
    }

    /**
     * Stores retryCount + 1, so a caller passing 2 leaves 3 in the row. A missing row is only
     * logged, and this method does not take the class lock.
     */
    public static void setRetryCount(Context context, String filename, int retryCount) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();
        final ContentValues updateValues = new ContentValues();
        updateValues.put(DatabaseFilesHelper.RETRYCOUNT_COLUMN, retryCount + 1);
        if (database.update(MASTER_REPLICA_FILES_TABLE_NAME, updateValues, FILENAME_COLUMN + "=?",
                new String[]{filename}) <= 0) {
            Utils.logLine(TAG, "setRetryCount(): No rows were affected for file " + filename);
        }
    }

    public static synchronized int update(Context context, String tableName, ContentValues values, String whereClause) {
        return getInstance(context).getWritableDatabase().update(tableName, values, whereClause, null);
    }

    /**
     * Stamps the current time on the app's cmdlog row. Zero rows is accepted and nothing is
     * inserted; more than one matching row throws.
     */
    public static synchronized void updateLastSyncOk(Context context, String appName) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final String currentTime = dateFormat.format(new Date());

        final ContentValues contentValues = new ContentValues();
        contentValues.put(LASTSYNCOKTIME_COLUMN, currentTime);

        final int value = database.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, contentValues,
                APPNAME_COLUMN + "=?", new String[]{appName});

        if (value != 0 && value != 1) {
            throw new RuntimeException("Inconsistent number of rows in " + MASTER_REPLICA_CMDLOG_TABLE_NAME);
        }
    }

    /**
     * Records a successful logon command for the app, with HASERROR set to 0.
     */
    public static synchronized void updateLogonStatus(Context context, String appName) {
        updateMasterReplicaCmdLog(context, "logon", appName);
    }

    /**
     * Marks the logon command as failed with the given message on every app row in the cmdlog.
     */
    public static synchronized void updateLogonStatusForAllApps(Context context, String errorMessage) {
        updateMasterReplicaCmdLogForAllApps(context, "logon", true, errorMessage);
    }

    /**
     * Success form: HASERROR is written as 0 and LASTERROR is left unchanged.
     */
    public static synchronized void updateMasterReplicaCmdLog(Context context, String cmdText, String appName) {
        updateMasterReplicaCmdLog(context, cmdText, false, null, appName);
    }

    /**
     * Updates every cmdlog row, adding none for apps that have no row. LASTERROR is written only
     * when hasError is true, so on success the previous error text stays while HASERROR becomes 0.
     */
    public static synchronized void updateMasterReplicaCmdLogForAllApps(Context context, String lastCmd, boolean hasError, String lastError) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final String currentTime = dateFormat.format(new Date());

        final ContentValues contentValues = new ContentValues();
        contentValues.put(HASERROR_COLUMN, hasError ? 1 : 0);
        contentValues.put(CMDTIME_COLUMN, currentTime);
        contentValues.put(LASTCMD_COLUMN, lastCmd);
        if (hasError) {
            contentValues.put(LASTERROR_COLUMN, lastError);
        }

        // Update all records
        final int rowsAffected = database.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, contentValues, null, null);
        Utils.logLine("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + rowsAffected);
    }

    /**
     * Always records the status with hasError true, storing errorMessage in LASTERROR.
     */
    public static synchronized void updateStatus(Context context, String status, String errorMessage, String appName) {
        updateMasterReplicaCmdLog(context, status, true, errorMessage, appName);
    }

    /**
     * Enqueues each file by its absolute path under rootOutputDir and returns this helper so calls
     * can be chained.
     */
    @Override
    public ReplicaFilesManager addFiles(Context context, List<File> files, ReplicaType replicaType, String appName, String license, File rootOutputDir) {
        for (File file : files) {
            addFileToQueue(context, file.getAbsolutePath(), replicaType, appName, license, rootOutputDir);
        }

        return this;
    }

    /**
     * Creates both tables and then their indexes; a null database is logged and leaves the schema
     * unbuilt.
     */
    @Override
    public void onCreate(DatabaseWrapper database) {
        if (database == null) {
            Utils.logLine(TAG, "Error creating database helper, SQLiteDatabase is null!");
            return;
        }

        database.execSql(MASTER_REPLICA_FILES_TABLE_CREATE);
        database.execSql(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
        database.execSql(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
        database.execSql(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
    }

    /**
     * Used when the file is newer than DB_VERSION. It reads the master_ table names before the
     * backup, copies the files under the old version number, drops those tables and rebuilds an
     * empty schema. For example, a version 9 file opened here leaves files_v9.db as the only copy
     * of the old data.
     */
    @Override
    public void onDowngrade(DatabaseWrapper database, int oldVersion, int newVersion) {
        Utils.logLine("XOneAndroidFramework", "DatabaseFilesHelper.onDowngrade() called for files database replica from version " + oldVersion +
                " to version " + newVersion + ". This is bad and probably means that this framework version has replaced a newer one. We will now copy" +
                " the newer database and create a new one.");

        final List<String> tables = getTableNames(database);

        doOldDatabaseBackup(database, oldVersion);

        // Drop all tables that we get
        for (String tableName : tables) {
            Utils.logLine("XOneAndroidFramework", "Dropping table " + tableName + " if exists...");
            database.execSql("DROP TABLE IF EXISTS " + tableName);
        }

        // Now call onCreate again
        onCreate(database);
    }

    /**
     * Starting at the case for the old version, each later step runs too. A version 5 file clears
     * the cmdlog rows and adds APPNAME, then creates both indexes, then adds RETRYCOUNT and
     * TIMESTAMP_MS. A version 1 file first adds APPNAME to the files table and recreates the
     * cmdlog table before the same steps.
     */
    @Override
    public void onUpgrade(DatabaseWrapper database, int oldVersion, int newVersion) {
        // Cases fall through, so every upgrade step after the old version is applied in order.
        switch (oldVersion) {
            case 1:
                database.execSql(MASTER_REPLICA_FILES_ADD_COLUMN_APPNAME);
            case 2:
            case 3:
            case 4:
                // Up to version 4 the cmdlog table is dropped and created again
                database.execSql("DROP TABLE IF EXISTS " + MASTER_REPLICA_CMDLOG_TABLE_NAME);
                database.execSql(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
            case 5:
                // Intentionally fall-through. Delete all rows from master_replica_cmdlog.
                database.delete(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, null);
                // The test is needed because versions 1 to 4 fall into this case after the table
                // has been recreated with APPNAME, and adding the column again would fail.
                if (oldVersion == 5) {
                    // If it was version 5 before it did not have APPNAME column
                    database.execSql(MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME);
                }
            case 6:
                database.execSql(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
                database.execSql(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
            case 7:
                database.execSql(MASTER_REPLICA_FILES_ADD_COLUMN_RETRYCOUNT);
                database.execSql(MASTER_REPLICA_FILES_ADD_COLUMN_TIMESTAMP_MS);
            // Version 8, or any value with no case, needs no change.
            default:
                break;
        }
    }

    /**
     * Records a failed logon for one app, storing the error message.
     */
    public static synchronized void updateLogonStatus(Context context, String errorMessage, String appName) {
        updateMasterReplicaCmdLog(context, "logon", true, errorMessage, appName);
    }

    /**
     * Updates the app's cmdlog row, or inserts one if none exists. The lookup stores the first
     * matching row's ID in rowsAffected, with -1 meaning no row was found; the variable then holds
     * the update count.
     */
    public static synchronized void updateMasterReplicaCmdLog(Context context, String lastCmd, boolean hasError, String lastError, String appName) {
        final DatabaseWrapper database = getInstance(context).getWritableDatabase();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final String currentTime = dateFormat.format(new Date());
        final ContentValues contentValues = new ContentValues();
        contentValues.put(HASERROR_COLUMN, hasError ? 1 : 0);
        contentValues.put(CMDTIME_COLUMN, currentTime);
        contentValues.put(LASTCMD_COLUMN, lastCmd);
        if (hasError) {
            contentValues.put(LASTERROR_COLUMN, lastError);
        }

        int rowsAffected = -1;
        Cursor cursor = null;
        try {
            cursor = database.queryWithLimit(MASTER_REPLICA_CMDLOG_TABLE_NAME, new String[]{ID_COLUMN}, APPNAME_COLUMN + "=?",
                    new String[]{appName}, null, null, null, null);
            // A null cursor or an empty result both leave rowsAffected at -1, which leads to the
            // insert branch.
            if (cursor != null && cursor.moveToFirst()) {
                final int id = cursor.getInt(0);
                rowsAffected = id;
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        if (rowsAffected == -1) {
            // APPNAME is added only for the insert, because the update finds the row by app name
            // instead.
            contentValues.put(APPNAME_COLUMN, appName);
            if (database.insertOrThrow(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, contentValues) < 0) {
                Utils.logLine("XOneReplicator", "updateMasterReplicaCmdLog(): Error inserting new row");
            }

            return;
        }

        // Perform update
        rowsAffected = database.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, contentValues, APPNAME_COLUMN + "=?", new String[]{appName});

        // The update touches every row with this app name; a count other than 1 is logged but not
        // treated as an error.
        if (rowsAffected != 1) {
            Utils.logLine("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + rowsAffected);
        }
    }

    /**
     * Takes the class lock with a block, the same lock the static synchronized methods use. A name
     * wrapped in single quotes is unwrapped and resolved under rootOutputDir; "'data/x.txt'"
     * becomes rootOutputDir/data/x.txt. Nothing is inserted when a row already has that path,
     * replica type code and license with a status other than 201.
     */
    public static void addFileToQueue(Context context, String fileName, ReplicaType replicaType, String appName, String license, File rootOutputDir) {
        synchronized (DatabaseFilesHelper.class) {
            if (TextUtils.isEmpty(fileName) || TextUtils.equals("NULL", fileName)) {
                return;
            }

            // Names of two characters or fewer are skipped whether quoted or not, so "''" and "ab"
            // are both ignored, while "'a'" continues as "a".
            if (fileName.length() <= 2) { // minus quotes
                return;
            }

            final DatabaseWrapper writableDatabase = getInstance(context).getWritableDatabase();
            String fixedName = (fileName.startsWith("'") && fileName.endsWith("'") ? fileName.substring(1, fileName.length() - 1) : fileName);
            final File outputFile = new File(rootOutputDir, fixedName);
            final Cursor cursor = writableDatabase.query(MASTER_REPLICA_FILES_TABLE_NAME,
                    new String[]{FILENAME_COLUMN},
                    FILENAME_COLUMN + "=? AND " + REPLICATYPE_COLUMN + "=? AND " + LICENSE_COLUMN + "=? AND " + STATUS_COLUMN + "!=?",
                    new String[]{outputFile.getAbsolutePath(), String.valueOf(replicaType.getCode()), license, "201"}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // File currently in queue, just ignore it and return
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Utils.closeCursor(cursor);
            }

            // Both timestamp forms come from one Calendar instant, so the TIMESTAMP text and
            // TIMESTAMP_MS refer to the same moment.
            final Calendar cal = new GregorianCalendar();
            final long timestampMillis = cal.getTimeInMillis();
            final Date date = cal.getTime();
            final DateFormat dateFormat = DateFormat.getDateTimeInstance();
            final String formattedDate = dateFormat.format(date);

            final ContentValues contentValues = new ContentValues();
            contentValues.put(FILENAME_COLUMN, outputFile.getAbsolutePath().replace("\\", "\\\\"));
            contentValues.put(STATUS_COLUMN, 0);
            contentValues.put(MAXRETRY_COLUMN, 0);
            contentValues.put(TIMESTAMP_COLUMN, formattedDate);
            contentValues.put(TIMESTAMP_MS_COLUMN, timestampMillis);
            contentValues.put(LICENSE_COLUMN, license);
            contentValues.put(REPLICATYPE_COLUMN, replicaType.getCode());
            contentValues.put(APPNAME_COLUMN, appName);
            contentValues.put(RETRYCOUNT_COLUMN, 0);

            // insert returns -1 on failure, and this turns that result into an exception.
            if (writableDatabase.insert(MASTER_REPLICA_FILES_TABLE_NAME, null, contentValues) == -1) {
                throw new SQLiteException("addFileToQueue(): Error inserting new row!");
            }
        }
    }
}
