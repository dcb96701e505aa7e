/*
 * Wraps one encrypted SQLite database file behind the DbConnection interface, opening it through
 * DatabaseWrapper with a key from SqlCipherHelper. open() checks the file, attaches any .db files
 * found in a sibling "_split" folder, and counts callers, so close() only releases the database
 * once the count drops to zero; forceClose() ignores the count. Writes go through executeOperation
 * or executeUpdate, which reset per-thread last-row-id and rows-affected values read back by
 * LastInsertedRowId and LastRowsAffected. Transactions run beginTrans, then commit or rollback,
 * and the auth, crypto and cancellation calls are handed to ConnectionDefaults.
 */
package com.jaltemex.db.impl.sqlite;

import app.core.ObjectHolder;
import app.crypto.DatabaseWrapper;
import app.crypto.SqlCipherHelper;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.error.Throwables;
import statement.SqliteStatement;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class SqliteConnection implements DbConnection{



    /**
     * Per-thread results of the last write, so each thread reads its own values; -1 means no
     * value.
     */
    private final ThreadLocal<Long>     nLastInsertedRowId;
    private final ThreadLocal<Long>     nLastRecordAffected;
    private final File                  fDatabase;
    private final Context               context;
    /**
     * Number of outstanding open() calls; close() decrements it and only closes the database at
     * zero or below.
     */
    private final AtomicInteger         nOpenInstances;

    /**
     * Null until open() succeeds, and set back to null if opening fails.
     */
    private DatabaseWrapper database;

    public SqliteConnection(Context outerContext, File f){
        // Keeps the application context, which lives as long as the process, for the key lookup in
        // open().
        context = outerContext.getApplicationContext();
        fDatabase = f;
        nOpenInstances = new AtomicInteger(0);
        nLastInsertedRowId = new ThreadLocal<>();
        // These set(-1L) calls only reach the constructing thread; other threads start at null,
        // which the getters turn into -1.
        nLastInsertedRowId.set(-1L);
        nLastRecordAffected = new ThreadLocal<>();
        nLastRecordAffected.set(-1L);

    }

    @Override
    public long LastInsertedRowId(){
        // Null on any thread that has not written yet, so -1 is stored and returned.
        final Long parent = nLastInsertedRowId.get();
        if (parent == null) {
            nLastInsertedRowId.set(-1L);
            return  -1L;
        }
        else
            return parent;
    }

    @Override
    public long LastRowsAffected(){
        final Long parent = nLastRecordAffected.get();
        if (parent == null){
            nLastRecordAffected.set(-1L);
            return  -1L;
        }
        else
            return parent;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return ConnectionDefaults.acceptsEmptyQueries(this);
    }

    @Override
    @SuppressLint("NewApi")
    @SuppressWarnings("Sec5-11")
    public void beginTrans() {
        // Here, in commit and in rollback, a call made before open() is silently ignored.
        if (database != null) database.beginTransaction();
    }

    @Override
    public void cancelProcesses(int processId) {
        ConnectionDefaults.cancelProcesses(this, processId);
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionDefaults.clearAuthenticationToken(this);
    }

    @Override
    public synchronized void close() {
        // Example: two open() calls and then one close() leave the count at 1 and the database
        // open; a second close() drops it to 0 and closes.
        if (nOpenInstances.decrementAndGet() > 0) return;
        if (database == null) return;
        if (!database.isOpen()) return;
        Utils.closeQuietly(database);
        Utils.logLine("XOneAndroidFramework", "Database closed.");

    }

    @Override
    public Object commit() {
        try{
            // endTransaction runs in finally even if marking success throws; the exception is only
            // printed and the method always returns null.
            if (database != null) database.setTransactionSuccessful();
        } catch (Exception ex){
            ex.printStackTrace();
        } finally{
            if (database != null) database.endTransaction();
        }
        return null;
    }

    @Override
    public DbStatement createStatement(){
        try{
            // Returns null instead of throwing when not opened; other failures are wrapped in
            // DbException.
            if (database == null) return null;
            else return new SqliteStatement(this);
        }catch(Exception ex){
            throw  new DbException(ex);
        }
    }

    @Override
    public String decryptBlock(String data, String key) {
        return ConnectionDefaults.decryptBlock(this,data,key);
    }

    @Override
    public Object execute(String sql) {
        if (database == null) return null;
        // Returns null when not opened and true after execSql; unlike executeUpdate, exceptions
        // from execSql are not wrapped.
        database.execSql(sql);
        return true;
    }

    @Override
    public Object execute(ObjectHolder query, int requestType) {
        return null;
    }

    @Override
    public Object execute(SqlQuery query) {
        return execute(query.buildSql());
    }

    @Override
    public int executeOperation(SqlStatementType actionNo, String tableName, ContentValues object, String query) {
        try{
            // The reset comes before the null check, so a skipped or failing call never leaves the
            // previous operation's values visible on this thread.
            nLastInsertedRowId.set(-1L);
            nLastRecordAffected.set(-1L);
            if (database == null) return 0;
            switch (actionNo){
                case Insert:
                    // The new row id is cast to int for the return value; the full long value
                    // stays available from LastInsertedRowId.
                    final long itemID = database.insertOrThrow(tableName, null, object);
                    nLastInsertedRowId.set(itemID);
                    return (int) itemID;
                case Update:
                    // The query string is passed as the WHERE clause with no bound arguments.
                    final long nRecords = database.update(tableName, object, query, null);
                    nLastRecordAffected.set(nRecords);
                    return (int) nRecords;
                case Delete:
                    final long itemsDeleted = database.delete(tableName, query, null);
                    nLastRecordAffected.set(itemsDeleted);
                    return (int) itemsDeleted ;
                case Select:
                case Error:
                case Unknown:
                // Select and the other types change nothing and return 0.
                default:return 0;
            }
        } catch (Exception ex){
            throw new DbException(ex);
        }
    }

    @Override
    public DbResultSet executeQuery(SqlQuery query) {
        return executeQuery(query.buildSql());
    }

    @Override
    public DbResultSet executeQuery(String sql) {
        final SqliteStatement nsql = new SqliteStatement(this);
        return nsql.executeQuery2(sql, 100);
    }

    /**
     * Ejecuta una instrucción SQL de acción (create,alter table, create procedure, etc... )
     *
     * @return 1 ó 0, en caso de haber ejecutado correctamente o no, respectivamente.
     */
    public int executeUpdate(SqlQuery query) {
        return executeUpdate(query.buildSql());
    }

    public int executeUpdate(String query){
        try{
            nLastInsertedRowId.set(-1L);
            nLastRecordAffected.set(-1L);
            if (database == null) return 0;
            // Returns 1 on success; the last-row-id and rows-affected values stay at -1 after this
            // call.
            database.execSql(query);
            return 1;
        } catch (Exception ex){
            throw new DbException(ex);
        }
    }

    public synchronized void forceClose() {
        // The database field is kept, so a later open() sees it closed and opens it again with a
        // fresh count.
        nOpenInstances.set(0);
        Utils.closeQuietly(database);
        Utils.logLine("XOneAndroidFramework", "Database force closed.");
    }

    public Map getCryptoData() {
        return ConnectionDefaults.getExtendedList(this);
    }

    public DatabaseWrapper getDatabase() {
        return database;
    }

    @Override
    public TokenData getTokenFromAuth(String userName, String password) {
        return ConnectionDefaults.getTokenFromAuth(this, userName, password);
    }

    public void incrementOpenInstanceCount(){
        nOpenInstances.incrementAndGet();
    }

    public boolean isClosed() {
        if (database == null) return true;
        else return !database.isOpen();
    }

    @Override
    public boolean isCryptoSupported() {
        return ConnectionDefaults.isCryptoSupported(this);
    }

    public void open(){
        if (fDatabase == null) throw new IllegalArgumentException("Empty database file parameter");
        if (!fDatabase.exists()) throw new IllegalArgumentException(
                "Database file " + fDatabase.getAbsolutePath() + " not found");
        if (!fDatabase.isFile()) throw new IllegalArgumentException(
                "Path " + fDatabase.getAbsolutePath() + " is not a database file");

        // Already open: only another holder is counted, without reopening.
        if (database != null && database.isOpen()) {
            incrementOpenInstanceCount();
            return;
        }
        try {
            // The key is looked up each time the file is physically opened.
            final String password = SqlCipherHelper.getDatabaseKey(context, fDatabase);
            database = open(fDatabase,password);
            incrementOpenInstanceCount();
        } catch (Exception ex){
            // Clears the partial state so isClosed() reports true and a later open() starts over;
            // the exception is rethrown through Throwables.propagate.
            Utils.closeQuietly(database);
            database = null;
            throw Throwables.propagate(ex);
        }

    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionDefaults.refreshAuthenticationToken(this);
    }

    @Override
    public void rollback() {
        if (database != null){
            // Ends the transaction without marking it successful first.
            database.endTransaction();
        }
    }

    @Override
    public void setCryptoData(Map map) {
        ConnectionDefaults.setExtendedProperties(this, map);
    }

    @Override
    public void setOnTokenExpiredCallback(Object o) {
        ConnectionDefaults.setOnTokenExpiredCallback(this, o);
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    public boolean outerJoinsSupported() {
        return true;
    }


    private String getNameWithoutExtension(File fileOrFolder){
        String name = fileOrFolder.getName();
        // Only the last dot is cut, e.g. "main.v2.db" gives "main.v2".
        final int position = name.lastIndexOf('.');
        if (position == -1)
            return name;
        else
            return name.substring(0, position);
    }

    // Extra .db files kept in a "<database path>_split" folder next to the main database
    private static File[] getSplitDatabases(File targetDatabase){
        // Example: "/data/app.db" is looked up as the folder "/data/app.db_split".
        String targetPath = targetDatabase.getAbsolutePath() + "_split";
        File sqlSplitDatabases = new File(targetPath);
        if (!sqlSplitDatabases.exists() || !sqlSplitDatabases.isDirectory()) return null;
        File[] targetDbs = sqlSplitDatabases.listFiles(path -> filterDatabases(path));
        // Null both when the folder is missing and when it holds no matching files, so open()
        // attaches nothing.
        if (targetDbs == null || targetDbs.length == 0) return null;
        return targetDbs;
    }

    private static boolean filterDatabases(File f){
        if (!f.isFile()) return false;
        String fName = f.getName();
        if (TextUtils.isEmpty(fName)) return false;
        return fName.endsWith(".db");
    }


    private  String getSplitDbAlias(File targetFile, File splitFile){
        // Example: target "app.db" and split "orders.v2.db" give "app" and "ordersv2", so the
        // alias is "app_ordersv2".
        final String targetAlias = getNameWithoutExtension(targetFile).replace(".", "");
        final String splitAlias = getNameWithoutExtension(splitFile).replace(".", "");
        return targetAlias + "_" + splitAlias;
    }

    private DatabaseWrapper open(File databaseLocation, String databasePassword) {
        Map<String, File> attachedDbs = null;
        final File[] splitDbs = getSplitDatabases(databaseLocation);
        if (splitDbs != null) {
            attachedDbs = new HashMap<>();
            for (File splitDatabase : splitDbs) {
                // Split files whose names differ only by dots get the same alias, and the later
                // one replaces the earlier in the map.
                attachedDbs.put(getSplitDbAlias(databaseLocation, splitDatabase), splitDatabase);
            }
        }

        // Runs before the wrapper is built, on every physical open, with the same file and key.
        SqlCipherHelper.exportEncrypted(databaseLocation, databasePassword);

        // attachedDbs is null when there are no split files; the corruption listener only logs the
        // path.
        return new DatabaseWrapper.Builder().setFile(databaseLocation)
                .setKey(databasePassword)
                .setNoLocalizedCollators(true)
                .setWriteAheadLogging(true)
                .setAttachedDatabases(attachedDbs)
                .setCorruptionListener(db -> Utils.logLine("XOneAndroidFramework", "Database corruption detected: " + db.getPath()))
                .build();
    }

}
