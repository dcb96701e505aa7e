/*
 * Gives callers one database API over either a SQLCipher handle or a framework handle, whichever
 * of the two final fields a constructor filled. Some wrappers come from the open helpers and
 * corruption callbacks, which wrap a handle that is already open. Others come from the path-based
 * constructor, usually through Builder, which opens a file itself, keyed or plain, and then runs
 * ATTACH statements for extra files. Nearly every method tries the cipher handle, then the
 * framework handle, and throws IllegalStateException when both are null. vacuum and checkpointWal
 * first check isReadOnly.
 */
package app.crypto;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteClosable;
import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Wrapper around a SQLCipher {@link SQLiteDatabase} or a framework {@link android.database.sqlite.SQLiteDatabase}.
 *
 * <br><br>
 * Calls are delegated to whichever of the two database objects is set.
 * Only one of the two may be set. One side will always be null.
 */
public final class DatabaseWrapper implements Closeable {

    /**
     * Mutable set of open options for the path-based constructor. Booleans that are not set stay
     * false and references stay null, and each setter returns this for chaining.
     */
    public static class Builder {
        public CorruptionListener corruptionListener;
        public boolean createIfNecessary;
        public File file;
        public boolean noLocalizedCollators;
        public boolean readOnly;
        public String key;
        public boolean writeAheadLogging;
        /**
         * Keys are SQL aliases and values are the files to attach; the constructor reads the
         * entries as String to File.
         */
        public Map attachedDatabases;

        /**
         * Opens the database at once, so open failures surface here. A null file throws when the
         * constructor asks for its absolute path.
         */
        public DatabaseWrapper build() {
            return new DatabaseWrapper(file, key, readOnly, createIfNecessary, noLocalizedCollators, writeAheadLogging, attachedDatabases, corruptionListener);
        }

        public Builder setAttachedDatabases(Map attachedDatabases) {
            this.attachedDatabases = attachedDatabases;
            return this;
        }

        public Builder setCreateIfNecessary(boolean createIfNecessary) {
            this.createIfNecessary = createIfNecessary;
            return this;
        }

        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setNoLocalizedCollators(boolean noLocalizedCollators) {
            this.noLocalizedCollators = noLocalizedCollators;
            return this;
        }

        public Builder setCorruptionListener(CorruptionListener corruptionListener) {
            this.corruptionListener = corruptionListener;
            return this;
        }

        public Builder setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setWriteAheadLogging(boolean writeAheadLogging) {
            this.writeAheadLogging = writeAheadLogging;
            return this;
        }
    }

    /**
     * Public and final. Each constructor shown sets at most one of the two handles to non-null.
     */
    public final SQLiteDatabase cipherDatabase;
    public final android.database.sqlite.SQLiteDatabase frameworkDatabase;

    /**
     * Wraps an already open SQLCipher handle, as the open helpers and corruption callbacks do.
     * Passing null leaves both fields null, and each delegating method then throws
     * IllegalStateException.
     */
    public DatabaseWrapper(SQLiteDatabase database) {
        this.cipherDatabase = database;
        frameworkDatabase = null;
    }

    /**
     * Framework counterpart of the constructor above; the same rule for null applies.
     */
    public DatabaseWrapper(android.database.sqlite.SQLiteDatabase database) {
        this.cipherDatabase = null;
        this.frameworkDatabase = database;
    }

    /**
     * Opens the file directly rather than through an open helper, so no version check runs here
     * and neither onCreate nor onUpgrade is called. The ATTACH statements are built before the
     * main database opens but run only after it is open, on whichever backend the main key chose.
     */
    public DatabaseWrapper(File file, String key, boolean readOnly, boolean createIfNecessary, boolean noLocalizedCollators, boolean writeAheadLogging, Map<String, File> attachedDatabases, CorruptionListener corruptionListener) {
        // open flags: 1 = read-only, 0x10000000 = create if necessary, 0x10 = no localized collators, 0x20000000 = write-ahead logging
        int flags = readOnly ? 1 : 0;
        List<String> attachStatements;
        String absolutePath = file.getAbsolutePath();
        // A null or empty map leaves attachStatements null, which execStatements treats as nothing
        // to run.
        if (attachedDatabases == null || attachedDatabases.isEmpty()) {
            attachStatements = null;
        } else {
            attachStatements = new ArrayList<>();
            for (Map.Entry<String, File> entry : attachedDatabases.entrySet()) {
                String alias = entry.getKey();
                File attachedFile = entry.getValue();
                // Each attached file gets its own key lookup instead of reusing the main key. It
                // then gets the same lookup-then-export pair that DatabaseHelper runs for its own
                // file.
                String databaseKey = SqlCipherHelper.getDatabaseKey(null, attachedFile);
                SqlCipherHelper.exportEncrypted(attachedFile, databaseKey);
                String attachedPath = attachedFile.getAbsolutePath();
                // Example: alias aux, file /data/db/aux.db and key k give ATTACH DATABASE
                // '/data/db/aux.db' AS aux KEY "k"; with a null or empty key the KEY clause is
                // left out and the statement ends after AS aux.
                StringBuilder sb = new StringBuilder();
                sb.append("ATTACH DATABASE '");
                sb.append(attachedPath);
                sb.append("' AS ");
                sb.append(alias);
                if (!TextUtils.isEmpty(databaseKey)) {
                    sb.append(" KEY \"");
                    sb.append(databaseKey);
                    sb.append("\"");
                }
                sb.append(";");
                attachStatements.add(sb.toString());
            }
        }
        // A non-empty key picks SQLCipher. Both branches add the flag bits the same way, so each
        // option means the same for either backend.
        if (!TextUtils.isEmpty(key)) {
            if (createIfNecessary) {
                flags |= 268435456;
            }
            if (noLocalizedCollators) {
                flags |= 16;
            }
            if (writeAheadLogging) {
                flags |= 536870912;
            }
            this.cipherDatabase = SQLiteDatabase.openDatabase(absolutePath, key, null, flags, database -> DatabaseWrapper.dispatchCorruption(database, corruptionListener), new CipherLicenseHook());
            this.frameworkDatabase = null;
            execStatements(attachStatements);
            return;
        }
        if (createIfNecessary) {
            flags |= 268435456;
        }
        if (noLocalizedCollators) {
            flags |= 16;
        }
        if (writeAheadLogging) {
            flags |= 536870912;
        }
        this.cipherDatabase = null;
        // CorruptionHandler accepts a null listener and then ignores corruption, which matches
        // dispatchCorruption on the cipher side.
        this.frameworkDatabase = android.database.sqlite.SQLiteDatabase.openDatabase(absolutePath, null, flags, new CorruptionHandler(corruptionListener));
        execStatements(attachStatements);
    }

    /**
     * Called from the SQLCipher error callback. It builds a wrapper only when a listener exists,
     * so with a null listener the event is dropped.
     */
    public static void dispatchCorruption(SQLiteDatabase database, CorruptionListener corruptionListener) {
        if (corruptionListener != null) {
            corruptionListener.onCorruption(new DatabaseWrapper(database));
        }
    }

    /**
     * Turns the name/path pairs from getAttachedDbs into a HashMap. Null or empty input gives a
     * new empty map, and a repeated name keeps its last path. Example: [(main, /a.db), (aux,
     * /b.db)] gives {main=/a.db, aux=/b.db}.
     */
    public static Map toMap(List<Pair<String, String>> pairs) {
        if (pairs != null) {
            if (!pairs.isEmpty()) {
                HashMap map = new HashMap();
                for (Pair<String, String> pair : pairs) {
                    map.put(pair.first, pair.second);
                }
                return map;
            }
        }
        return new HashMap();
    }

    /**
     * Returns the new row id. Per the platform API the result is -1 on failure, whereas
     * insertOrThrow below throws instead.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.insert(table, nullColumnHack, values);
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.insert(table, nullColumnHack, values);
        }
        // Reached only when both fields are null, which happens if the wrapper was built around a
        // null handle.
        throw new IllegalStateException("No db implementation instantiated");
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.insertOrThrow(table, nullColumnHack, values);
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.insertOrThrow(table, nullColumnHack, values);
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Runs the backend's integrity check. Per the platform API this covers attached databases as
     * well and can take long on large files.
     */
    public boolean isIntegrityOk() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.isDatabaseIntegrityOk();
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.isDatabaseIntegrityOk();
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public boolean isReadOnly() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.isReadOnly();
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.isReadOnly();
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public boolean isWriteAheadLoggingEnabled() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.isWriteAheadLoggingEnabled();
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.isWriteAheadLoggingEnabled();
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Same as queryWithLimit without a LIMIT. A null argument leaves out the matching clause, and
     * a null columns array selects every column.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * limit is the raw LIMIT text, for example "10", or "20,10" to skip 20 rows and return 10.
     */
    public Cursor queryWithLimit(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * selectionArgs bind to the ? placeholders in order, and the caller must close the returned
     * cursor.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.rawQuery(sql, selectionArgs);
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.rawQuery(sql, selectionArgs);
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Per the platform API, this setting cannot be changed while a transaction is open.
     */
    public void setForeignKeyConstraintsEnabled(boolean enable) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.setForeignKeyConstraintsEnabled(enable);
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.setForeignKeyConstraintsEnabled(enable);
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public void setLocale(Locale locale) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.setLocale(locale);
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.setLocale(locale);
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public void setMaxSqlCacheSize(int cacheSize) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.setMaxSqlCacheSize(cacheSize);
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.setMaxSqlCacheSize(cacheSize);
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Marks the open transaction for commit. If endTransaction runs without this call, the work is
     * rolled back.
     */
    public void setTransactionSuccessful() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.setTransactionSuccessful();
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.setTransactionSuccessful();
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Stores the schema version that getVersion reads. Open helpers compare it with their own
     * version to choose onCreate, onUpgrade or onDowngrade.
     */
    public void setVersion(int version) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.setVersion(version);
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.setVersion(version);
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Each begin must be matched by endTransaction, normally in a finally block, with
     * setTransactionSuccessful called first in order to commit.
     */
    public void beginTransaction() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.beginTransaction();
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.beginTransaction();
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Starts the transaction in immediate mode, so under write-ahead logging other connections can
     * still read.
     */
    public void beginTransactionNonExclusive() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.beginTransactionNonExclusive();
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.beginTransactionNonExclusive();
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Closes the wrapped handle itself, not a copy, so any other wrapper around the same handle
     * sees it closed too.
     */
    @Override
    public void close() {
        SQLiteClosable cipherClosable = this.cipherDatabase;
        if (cipherClosable != null) {
            cipherClosable.close();
            return;
        }
        android.database.sqlite.SQLiteClosable frameworkClosable = this.frameworkDatabase;
        if (frameworkClosable != null) {
            frameworkClosable.close();
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.update(table, values, whereClause, whereArgs);
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.update(table, values, whereClause, whereArgs);
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * The statement comes from the same backend as this wrapper, and the caller must close the
     * returned StatementWrapper.
     */
    public StatementWrapper compileStatement(String sql) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return new StatementWrapper(cipherDb.compileStatement(sql));
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return new StatementWrapper(frameworkDb.compileStatement(sql));
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Always applies the rollback conflict algorithm, so a constraint violation rolls back the
     * enclosing transaction and throws. The int row count is widened to long; for example, 3
     * updated rows return 3L.
     */
    public long updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int i;
        SQLiteDatabase cipherDb = this.cipherDatabase;
        // conflict algorithm 1 = rollback
        if (cipherDb != null) {
            i = cipherDb.updateWithOnConflict(table, values, whereClause, whereArgs, 1);
        } else {
            android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
            if (frameworkDb != null) {
                i = frameworkDb.updateWithOnConflict(table, values, whereClause, whereArgs, 1);
            } else {
                throw new IllegalStateException("No db implementation instantiated");
            }
        }
        return (long) i;
    }

    /**
     * Returns the number of rows removed; a null whereClause deletes every row in the table.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.delete(table, whereClause, whereArgs);
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.delete(table, whereClause, whereArgs);
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Per the platform API, switching write-ahead logging fails while a transaction is in
     * progress. The same holds for enableWriteAheadLogging below.
     */
    public void disableWriteAheadLogging() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.disableWriteAheadLogging();
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.disableWriteAheadLogging();
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * isReadOnly runs first and itself throws when no backend is set. On a writable handle VACUUM
     * runs and true is returned, so the result is never false.
     */
    public boolean vacuum() {
        if (!isReadOnly()) {
            execSql("VACUUM");
            return true;
        }
        throw new IllegalStateException("Database must be opened as read-write");
    }

    public boolean isOpen() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.isOpen();
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.isOpen();
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public boolean checkpointWal() {
        if (!isReadOnly()) {
            Cursor cursor = rawQuery("PRAGMA wal_checkpoint(TRUNCATE);", null);
            try {
                return cursor.moveToFirst();
            } finally {
                CryptoUtils.closeCursors(cursor);
            }
        } else {
            throw new IllegalStateException("Database must be opened as read-write");
        }
    }

    public void enableWriteAheadLogging() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.enableWriteAheadLogging();
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.enableWriteAheadLogging();
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Commits if setTransactionSuccessful was called since the matching begin, and otherwise rolls
     * back. With nested transactions, one inner transaction not marked successful rolls back the
     * whole outer one.
     */
    public void endTransaction() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.endTransaction();
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.endTransaction();
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public void execSql(String sql) {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            cipherDb.execSQL(sql);
            return;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            frameworkDb.execSQL(sql);
            return;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Runs the statements in list order on whichever backend is set. Null or empty input returns
     * before the backend check, and a failing statement stops the loop while earlier ones stay
     * applied.
     */
    public void execStatements(List<String> statements) {
        if (statements != null && !statements.isEmpty()) {
            if (this.cipherDatabase != null) {
                for (String statement : statements) {
                    this.cipherDatabase.execSQL(statement);
                }
            } else if (this.frameworkDatabase != null) {
                for (String statement : statements) {
                    this.frameworkDatabase.execSQL(statement);
                }
            } else {
                throw new IllegalStateException("No db implementation instantiated");
            }
        }
    }

    /**
     * Maps each attached alias, main included, to its file path through toMap.
     */
    public Map getAttachedDbs() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return toMap(cipherDb.getAttachedDbs());
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return toMap(frameworkDb.getAttachedDbs());
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * Takes the last segment of getPath; an empty path yields an empty name.
     */
    public String getFileName() {
        return new File(getPath()).getName();
    }

    /**
     * A null path from either backend becomes an empty string, so getFileName never builds a File
     * from null.
     */
    public String getPath() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            String path = cipherDb.getPath();
            return path == null ? "" : path;
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            String path = frameworkDb.getPath();
            return path == null ? "" : path;
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    public int getVersion() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.getVersion();
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.getVersion();
        }
        throw new IllegalStateException("No db implementation instantiated");
    }

    /**
     * True while the calling thread has a transaction pending on this handle.
     */
    public boolean inTransaction() {
        SQLiteDatabase cipherDb = this.cipherDatabase;
        if (cipherDb != null) {
            return cipherDb.inTransaction();
        }
        android.database.sqlite.SQLiteDatabase frameworkDb = this.frameworkDatabase;
        if (frameworkDb != null) {
            return frameworkDb.inTransaction();
        }
        throw new IllegalStateException("No db implementation instantiated");
    }
}
