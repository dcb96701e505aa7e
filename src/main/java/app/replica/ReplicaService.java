/*
 * Runs a replication cycle between a local SQLite database and a remote server, with one cached
 * service object per application name. runSync checks the network and the session, sends a device
 * inventory, then drains the local master_replica_queue in batches (getNextOperation,
 * buildMappings, sendMultipleRecords) and deletes the rows the server confirms. Incoming work is
 * handled in one of two ways: as serialized RowBatch blocks handed to the queue database and a
 * ReplicationBatchThread, or one statement at a time through receiveSingle and applyOperation,
 * which translates foreign-key columns with resolveMappings and may request historic rows. The
 * public fields resultCode, waiting, batchRunning, receiveOk and the last* ids are shared by the
 * receive loops, operation processing and the batch thread, and receiveCycle resets them at the
 * start of each cycle. Counters persist in shared preferences, and the names of changed tables are
 * broadcast when a run ends.
 */
package app.replica;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import app.audit.AuditLog;
import data.batch.BatchHeader;
import data.batch.LittleEndianInputStream;
import data.batch.QueueOperation;
import data.batch.RowBatch;
import app.connection.ConnectionFactory;
import app.error.ReplicaException;
import app.error.Throwables;
import app.config.ReplicaType;
import app.transfer.LinkInfo;
import app.transfer.LinkRegistry;
import app.transfer.BatteryStatus;
import replica.ReplicaQueueDatabase;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.result.TransferResult;
import app.util.BundleUtils;
import app.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static app.replica.ReplicationUtils.getIntValue;
import static app.replica.ReplicationUtils.getStringValue;

/**
 * Obtained through getInstance, which initializes each instance once against the database file.
 * The public mutable fields carry progress and error state between the send, receive and
 * batch-apply steps of one run.
 */
public final class ReplicaService {
    /**
     * Keyed by application name; each value is a Pair of the AppDescriptor that built the service
     * and the service itself. getInstance compares the descriptor by identity to decide whether
     * the cached service is reused.
     */
    public static final Map instances = new ConcurrentHashMap();
    public final AppDescriptor config;
    public final Context context;
    /**
     * Battery readings handed in by runSync and read by collectInventory for BATTERY and
     * TEMPERATURE. The field is null until runSync sets it, so an inventory sent earlier would
     * throw, and sendInventory would report that as a plain failure.
     */
    public BatteryStatus mappingSet;
    /**
     * Set by initialize to "sqlite:" plus the descriptor's database path. Every
     * ConnectionFactory.getConnection call in this class opens a fresh connection with it, so it
     * must be set before any database work.
     */
    public String databaseUrl = "";
    /**
     * Outcome of the current receive work. 0 lets processing continue; -1 marks an execution
     * failure, which makes receiveCycle clear the incoming queue; -2 marks a pending historic
     * request, which makes receiveCycle ask for another cycle. receiveCycle resets it to 0.
     */
    public int resultCode;
    /**
     * These four values are sent in the confirmation that receiveBlock builds when resultCode is
     * -2. receiveCycle resets them to -1 or to the empty string.
     */
    public int lastMid;
    public String lastLocalOpId;
    public String lastServerOpId;
    public int lastLocalId;
    /**
     * executedCount counts statements applied in this run and sentCount counts operations sent in
     * confirmed blocks. sendCount and receiveCount hold the stored totals read by loadCounters,
     * and saveCounters adds each pair together.
     */
    public int executedCount;
    public int sendCount;
    public int receiveCount;
    public int sentCount;
    /**
     * True while runSync runs; isRunning exposes it.
     */
    public boolean running;
    /**
     * Set by startBatchProcessing before the thread starts. receiveCycle and the synchronous path
     * of receiveBlock sleep until it is false again.
     */
    public boolean batchRunning;
    /**
     * Raised by resolveMappings while a historic row is requested; awaitReceiveResult polls until
     * it drops.
     */
    public boolean waiting;
    /**
     * Value returned by awaitReceiveResult; receiveCycle sets it to false. While it stays false,
     * receiveBlock keeps processing blocks.
     */
    public boolean receiveOk;
    /**
     * Set by applyOperation when an Update targets a row that does not exist locally.
     * receiveSingle reads it to request that row's history, and requestHistoricRecord clears it.
     */
    public boolean needsHistory;
    /**
     * True when master_replica_fields listed at least one table.field pair; it gates every call to
     * queueFileOperations.
     */
    public boolean hasReplicatedFields;
    /**
     * Set to "ROWID" by sendMultipleRecords before getNextOperation uses it to build
     * QueueOperation objects.
     */
    public String rowIdColumn;
    /**
     * Built by initConnection. Both resolveMappings and buildMappings look up a table's links
     * through findMapping.
     */
    public MappingTable mappings;
    /**
     * Defaults to true and is overwritten by initialize from the descriptor. receiveOperations
     * uses it to choose between receiveCycle and receiveSingle.
     */
    public boolean useBatchReceive = true;
    /**
     * receiveBlock and receiveSingle clear lastSql and lastError before each operation;
     * setLastError fills them when applyOperation fails unexpectedly.
     */
    public String lastSql = "";
    public String lastError = "";
    /**
     * Lower-case names of the tables applyOperation changed. runSync clears the list at the start
     * and broadcasts it at the end when it is not empty.
     */
    public final ArrayList changedTables = new ArrayList();

    /**
     * Entries have the form "table.field" in lower case, with duplicates skipped. initialize fills
     * the list and queueFileOperations matches statement columns against it.
     */
    public final List replicatedFields = new ArrayList();

    /**
     * Stores only the descriptor and its context. databaseUrl, mappings and replicatedFields stay
     * unset until initialize runs, so getInstance calls initialize before handing the service out.
     */
    public ReplicaService(AppDescriptor config) {
        this.config = config;
        context = config.getContext();
    }

    /**
     * generates a quoted "MM/dd/yyyy HH:mm:ss" format date time string
     *
     * @return generated date time string
     */
    public static String formatTimestampQuoted() {
        // Puts the month first, unlike the day-first formatTimestamp, and wraps the result in
        // double quotes to match the other quoted inventory strings it is stored with under
        // INVENTARYDATE.
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return "\"" + simpleDateFormat.format(date) + "\"";
    }

    public static String formatTimestamp() {
        // Locale.US keeps the digits and separators independent of the device locale. A new
        // SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        Date date = Calendar.getInstance().getTime();
        return df1.format(date);
    }

    /**
     * Stamps the request with ts and the session key, serializes it with buildPacket and hands the
     * bytes to config.transfer. Any exception becomes a null result, and callers such as
     * sendErrorToServer treat null as a failed exchange.
     */
    public static TransferResult sendRequest(TransferResult request, AppDescriptor config) {
        TransferResult result;
        try {
            request.addField("ts", formatTimestamp());
            request.setSessionKey(config.getSessionId());
            byte[] buff = request.buildPacket(config);
            result = config.transfer(buff);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public static void logMessage(CharSequence text) {
        Utils.logMessage("XOneReplicator", text);
    }

    /**
     * Accepts null and logs any failure instead of throwing. This lets finally blocks and error
     * paths call it without replacing the exception already in flight.
     */
    public static void closeConnection(DbConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (Exception e) {
            ReplicatorLog.logThrowable(e);
        }
    }

    /**
     * Closes ResultSet, do not throw when calls fail
     *
     * @param dbResultSet to close
     */
    public static void closeResultSet(DbResultSet dbResultSet) {
        if (dbResultSet == null) {
            return;
        }
        try {
            dbResultSet.close();
        } catch (Exception e) {
            ReplicatorLog.logThrowable(e);
        }
    }

    /**
     * Turns any value into text with String.valueOf, then DatabaseUtils.sqlEscapeString wraps it
     * in single quotes and doubles inner quotes; for example, it's becomes 'it''s'. A null value
     * becomes the quoted word null, not SQL NULL.
     */
    private static String quoteLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Each UUID gives 32 hex digits once the dashes are removed, and more UUIDs are appended until
     * the length is reached. For example, length 50 takes two UUIDs (64 digits), which are cut to
     * 50 and upper-cased; length 0 still builds one UUID and returns an empty string.
     */
    public static String randomUpperHex(int length) {
        StringBuilder sb = new StringBuilder();
        sb.append(UUID.randomUUID().toString().replaceAll("-", ""));
        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return sb.substring(0, length).toUpperCase(Locale.US);
    }

    /**
     * Synchronized, so two callers cannot build services for one name at the same moment. The
     * first call initializes the service before caching it, so an exception from initialize leaves
     * nothing in the map.
     */
    public static synchronized ReplicaService getInstance(AppDescriptor config)
            throws FileNotFoundException {
        String appName = config.getAppName();
        final Pair instanceItem = (Pair) instances.get(appName);
        if (instanceItem == null) {
            ReplicaService instance = new ReplicaService(config);
            instance.initialize();
            instances.put(appName, new Pair<>(config, instance));
            return instance;
        }
        // Reuse requires the very same descriptor object. A different descriptor object, even an
        // equal one, evicts the entry, and the recursive call then builds and initializes a new
        // service.
        if (config == instanceItem.first) {
            return (ReplicaService) instanceItem.second;
        }
        instances.remove(appName);
        return getInstance(config);
    }

    /**
     * Reads the stored totals tx and rx, defaulting to 0, from a private preferences file named
     * after the given name. runSync passes the application name, and saveCounters writes the same
     * file and keys.
     */
    public void loadCounters(Context context, String packageName) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.pelvera.replicator.shared." + packageName, Context.MODE_PRIVATE);
            sendCount = prefs.getInt("tx", 0);
            receiveCount = prefs.getInt("rx", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a connection only long enough to build the MappingTable and closes it in finally. It
     * returns false when no connection is available or the table cannot be built, and initialize
     * turns that into a ReplicaException.
     */
    public final boolean initConnection() {
        SqliteConnection connection = ConnectionFactory.getConnection(context, databaseUrl);
        if (connection == null) {
            return false;
        }
        try {
            // The MappingTable constructor reads what it needs from this open connection, which is
            // why the connection is closed only in finally.
            mappings = new MappingTable(connection);
        } catch (Exception ex) {
            ReplicatorLog.logThrowable(ex);
            return false;
        } finally {
            closeConnection(connection);
        }
        return true;
    }

    /**
     * Zeroes, in place, the byte array that getSessionId returns. hasNonZeroSessionKey reads the
     * same getter. Arrays.fill throws on a null array, and the catch absorbs that.
     */
    public void clearSessionKey() {
        byte[] sId = config.getSessionId();
        try {
            Arrays.fill(sId, (byte) 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: databaseUrl must be set before initConnection and the second getConnection,
     * since both use it. A missing file throws FileNotFoundException before any connection is
     * tried, and a failed mapping load throws ReplicaException, so getInstance never caches a
     * half-built service.
     */
    public final void initialize() throws FileNotFoundException {

        databaseUrl = "sqlite:" + config.getDbPath();
        String filePath = config.getDbPath();
        File dbFile = new File(filePath);
        if (!dbFile.exists()) {
            throw new FileNotFoundException(" *** RPL: database not found ");
        }
        if (config.getLogLevel() > 0) {
            ReplicatorLog.logDebug(" *** RPL: Initializing RL. ***");
        }
        if (!initConnection()) {
            throw new ReplicaException(" *** RPL: Cannot initialize RL. ***");
        }
        if (config.getLogLevel() > 0) {
            ReplicatorLog.logDebug(" *** RPL: RL initialization done. ***");
        }

        SqliteConnection connection = ConnectionFactory.getConnection(context, databaseUrl);
        if (connection == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("*** RPL: Error initializing database. ***");
            if (!TextUtils.isEmpty(databaseUrl)) {
                sb.append("\nCannot initialize connection to database ").append(databaseUrl);
            } else {
                sb.append("\nEmpty database parameter");
            }
            throw new ReplicaException(sb.toString());
        }
        // Load param SupportBatch.
        useBatchReceive = config.isSupportBatch();

        // Loads the list of file-bearing columns. The list is cleared first, so calling initialize
        // again does not keep stale entries.
        String t = "SELECT * FROM master_replica_fields";
        DbResultSet result = null;
        try {
            result = connection.executeQuery(t);
            replicatedFields.clear();
            while (result.next()) {
                final String table = ReplicationUtils.getStringValue(result, "TBL");
                final String field = ReplicationUtils.getStringValue(result, "FLD");
                // Both parts are lower-cased so queueFileOperations can match regardless of case.
                // For example, TBL Orders with FLD Photo is stored as orders.photo.
                String item = table.toLowerCase() + "." + field.toLowerCase();
                if (!replicatedFields.contains(item)) {
                    replicatedFields.add(item);
                }
            }
            // If the query throws, this line is skipped and hasReplicatedFields keeps its previous
            // value, while the exception leaves initialize after finally closes the result set and
            // the connection.
            hasReplicatedFields = !replicatedFields.isEmpty();
        } finally {
            closeResultSet(result);
            closeConnection(connection);
        }

    }

    /**
     * Delegates to hasNonZeroSessionKey; runSync calls it again at each phase, because logOff and
     * clearSessionKey can change the answer partway through a pass.
     */
    public final boolean hasSession() {
        return hasNonZeroSessionKey();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Exact, case-sensitive comparison against one fixed name. runSync passes its packageName
     * argument here and skips the whole receive phase on a match.
     */
    public final boolean isSecureProvisioningApp(String appName) {
        if (TextUtils.isEmpty(appName)) {
            return false;
        }
        return appName.compareTo("replicator-source-secure-provisioning") == 0;
    }

    /**
     * Returns true at the first non-zero byte it finds. An empty array, or one whose bytes are all
     * zero, gives false.
     */
    public final boolean hasNonZeroSessionKey() {
        byte[] sessionKey = config.getSessionId();
        for (byte b : sessionKey) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The session key is cleared before config.reset runs, so the key is cleared even if reset
     * throws. Many failure paths call logOff, and afterwards runSync's session checks take the
     * no-session branch.
     */
    public final void logOff() {
        try {
            clearSessionKey();
            config.reset();
            ReplicatorLog.logError(" *** RPL Oper: Logoff *** ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A thin adapter whose operId and map parameters come in the opposite order to
     * applyOperation's; receiveSingle calls it with level 0.
     */
    public boolean processOperation(SqlQuery query, String operId, Map map, int level) {
        return applyOperation(query, map, operId, level);
    }

    /**
     * Deletes every row of the incoming queue database for this license. receiveCycle calls it
     * when resultCode is -1, discarding whatever the failed cycle had queued.
     */
    public final void clearIncomingQueue() {
        ReplicaQueueDatabase.getInstance(context, config.getLicense()).deleteAll();
    }

    /**
     * Description: Obtiene un historico.
     */
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public int requestHistoricRecord(String rowId, String tbl, String operId, int level) {
        // Sends a command-12 request naming the row, its table, the operation id and the nesting
        // level (as dmidpr), and returns the server's result code. level grows by one on each
        // nested request from resolveMappings.
        TransferResult response;
        try {
            if (config.getLogLevel() > 0) {
                ReplicatorLog.logDebug(" *** RPL IN: requesting historic od record: " + rowId + " Tbl: " + tbl);
            }
            if (config.getLogLevel() > 4) {
                ReplicatorLog.logDebug(" *** RPL IN: Current SID: *** appname: " + config.getAppName());
            }
            TransferResult request = new TransferResult(12);
            request.addField("rid", rowId);
            request.addField("tbl", tbl);
            request.addField("oid", operId);
            request.addField("dmidpr", String.valueOf(level));
            request.addField("ts", formatTimestamp());
            request.setSessionKey(config.getSessionId());
            byte[] buff = request.buildPacket(config);
            response = config.transfer(buff);
            // Cleared once transfer returns, whether or not there is a reply, so receiveSingle
            // does not request the same history twice.
            needsHistory = false;
            // A null reply maps to the fixed code 182. Callers treat any code they do not accept
            // as a failure.
            if (response == null) {
                return 182;
            }
            if (response.getResultCode() != 0) {
                ReplicatorLog.logDebug(response.getMessage());
            }
            return response.getResultCode();
        } catch (Exception ex) {
            ex.printStackTrace();
            clearSessionKey();
            return 0;
        }
    }

    /**
     * Rewrites the foreign-key columns of an incoming Insert or Update from the server's row ids
     * to local values; other statement types, and tables with no mapping, pass through untouched.
     * map pairs each column name with a remote ROWID, or with the markers that buildMappings
     * produces. Returning false fails the operation, and resultCode tells applyOperation and
     * receiveCycle whether a historic row was requested (-2).
     */
    public final boolean resolveMappings(SqlQuery query, Map map, String operId, int level) {
        SqlStatementType type = query.getType();
        if (type != SqlStatementType.Insert && type != SqlStatementType.Update) {
            return true;
        }
        LinkRegistry mapInfo = mappings.findMapping(query.getTableName());
        if (mapInfo == null) {
            return true;
        }
        SqliteConnection connection = ConnectionFactory.getConnection(context, databaseUrl);
        DbResultSet result = null;
        try {
            String s;
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry remoteRecord = (Map.Entry) iterator.next();
                String mappingKeyName = (String) remoteRecord.getKey();
                // The value is read again through map.get rather than from the entry. A null value
                // raises a NullPointerException, which the outer catch reports to the server as an
                // SQL error before returning false.
                String remoteId = (String) map.get(mappingKeyName);
                if (remoteId == null) {
                    throw new NullPointerException("RplService.resolveMappings(): Error, cannot obtain ROWID");
                }
                // The two markers match those written by buildMappings: ##DELETED## sets the
                // column to NULL, and ##NOMAP## leaves the column's value as it is.
                if (remoteId.equals("##DELETED##")) {
                    // The row no longer exists on the server: the field is set to NULL and the sync goes on.
                    query.setColumnValue(mappingKeyName, "NULL");
                    continue;
                }
                if (remoteId.equals("##NOMAP##")) {
                    continue;
                }
                Object selectSQL = null;
                // A link with value-dependent targets builds a condition string of the form
                // key=value. For example, key KIND with value 3 gives KIND=3. getPrimaryByKey and
                // getSecondaryByKey then use that string to pick the target table and column.
                if (mapInfo.hasValues(mappingKeyName)) {
                    s = mapInfo.getKey(mappingKeyName);
                    if (!StringUtils.isEmpty(s)) {
                        String sqlCondSentence = s + "=";
                        String valKey;
                        switch (type) {
                            case Insert:
                                if (query.hasColumnValue(mappingKeyName)) {
                                    valKey = mapInfo.getKey(mappingKeyName);
                                    String valValue = query.getColumnValue(valKey);
                                    sqlCondSentence += valValue;
                                } else {
                                    sqlCondSentence += "NULL";
                                }
                                break;
                            default:
                                if (query.hasColumnValue(mappingKeyName)) {
                                    sqlCondSentence += query.getColumnValue(mappingKeyName);
                                } else {
                                    // When an Update does not carry the key column, its value is
                                    // read from the statement's table, using the quoted remoteId
                                    // as the ROWID. A missing row or an empty value puts NULL into
                                    // the condition.
                                    String selectCond = String.format("SELECT %s AS __CND__ FROM %s WHERE ROWID=%s", mapInfo.getKey(mappingKeyName), query.getTableName(), quoteLiteral(remoteId));
                                    result = connection.executeQuery(selectCond);
                                    if (result.next()) {
                                        String stringValue = ReplicationUtils.getStringValue(result, "__CND__");
                                        if (StringUtils.isEmpty(stringValue)) {
                                            sqlCondSentence += "NULL";
                                        } else {
                                            sqlCondSentence += stringValue;
                                        }
                                    } else {   // Puede ser que en el station el registro no existe.
                                        sqlCondSentence += "NULL";
                                    }
                                    // The result set is closed and nulled at once, so the outer
                                    // catch cannot close it twice and the variable can be reused
                                    // for the next entry.
                                    closeResultSet(result);
                                    result = null;
                                }
                                break;
                        }
                        // When the condition resolves to no table, selectSQL stays null and the
                        // plain mapping below is used instead.
                        String mappingTable = mapInfo.getPrimaryByKey(mappingKeyName, sqlCondSentence);
                        if (!StringUtils.isEmpty(mappingTable)) {
                            selectSQL = String.format("SELECT %s AS ID FROM %s WHERE ROWID=%s",
                                    mapInfo.getSecondaryByKey(mappingKeyName, sqlCondSentence),
                                    mapInfo.getPrimaryByKey(mappingKeyName, sqlCondSentence),
                                    quoteLiteral(remoteId));
                        }
                    }
                }
                // With no conditional query, the plain mapping supplies the target table
                // (getPrimary) and column (getSecondary, defaulting to ID). A column with no
                // target table is reported to the server as a mapping error and fails the
                // operation.
                if (StringUtils.isEmpty((String) selectSQL)) {
                    if (StringUtils.isEmpty(mapInfo.getPrimary(mappingKeyName))) {
                        String mapErrorMessage = String.format("MAPERR: No hay mapeo para el campo %s en el cliente.",
                                mappingKeyName);
                        ReplicatorLog.logError(mapErrorMessage);
                        sendErrorToServer("Mapping Error for field " + mappingKeyName, "");
                        closeConnection(connection);
                        return false;
                    }

                    // Uses the quoted remote ROWID to find the local row and read its id column.
                    // For example, table CLIENTS and id 'AB12' give SELECT ID AS ID FROM CLIENTS
                    // WHERE ROWID='AB12'.
                    String field = mapInfo.getSecondary(mappingKeyName);
                    if (StringUtils.isEmpty(field)) {
                        field = "ID";
                    }
                    selectSQL = String.format("SELECT %s AS ID FROM %s WHERE ROWID=%s",
                            field, mapInfo.getPrimary(mappingKeyName), quoteLiteral(remoteId));
                    // When the row is found, its numeric id replaces the remote ROWID in the
                    // statement. For example, a row whose ID is 57 makes the column value 57, and
                    // processing continues with the next mapped column.
                    DbResultSet mapResult = connection.executeQuery((String) selectSQL);
                    try {
                        if (mapResult.next()) {
                            s = mapInfo.getSecondary(mappingKeyName);
                            if (StringUtils.isEmpty(s)) {
                                s = "ID";
                            }
                            query.setColumnValue(mappingKeyName, StringUtils.toText(ReplicationUtils.getLongValue(mapResult, s)));
                            continue;
                        }
                        // The referenced row is absent locally, so it is requested from the
                        // server. waiting stays true for the length of the request, and
                        // awaitReceiveResult polls until it drops.
                        ReplicatorLog.logError(" *** RPL IN: Need history. ***");
                        waiting = true;
                        resultCode = -1;
                        int result2 = requestHistoricRecord(remoteId, mapInfo.getPrimary(mappingKeyName), operId, level + 1);
                        // Only 0 and 219 let processing continue. Code 233 also clears the session
                        // key before the method fails.
                        if (result2 != 0 && result2 != 219) {
                            if (result2 == 233) {
                                clearSessionKey();
                            }
                            waiting = false;
                            ReplicatorLog.logError(" *** RPL IN: Error requesting history. ***");
                            boolean bl = false;
                            closeConnection(connection);
                            return bl;
                        }
                        // Repeat when historical is received.
                        waiting = false;
                        lastSql = "";
                        lastError = "";
                        // For code 219 the column is set to NULL and the problem is reported with
                        // the lookup SQL. The method then returns true at once, without processing
                        // the remaining mapped columns.
                        if (result2 == 219) {
                            resultCode = 0;
                            query.setColumnValue(mappingKeyName, "NULL");
                            String mapError = "No history can resolve in server for mapping. Continue to next";
                            sendErrorToServer(mapError, (String) selectSQL);
                            closeConnection(connection);
                            return true;
                        }
                        // For code 0, resultCode is set to -2. applyOperation then logs instead of
                        // reporting an error, and receiveCycle asks for another cycle after a
                        // pause.
                        resultCode = -2;
                        closeConnection(connection);
                        return false;
                    } finally {
                        closeResultSet(mapResult);
                    }
                }
            }
            closeConnection(connection);
            return true;
        } catch (Exception ex) {
            closeResultSet(result);
            closeConnection(connection);
            sendErrorToServer("SQL Error.", Utils.describeException(ex));
            return false;
        }
    }

    /**
     * batchRunning is set before the thread starts, so a loop waiting on it cannot see false in
     * the gap before the thread begins work.
     */
    public final void startBatchProcessing() {
        batchRunning = true;
        if (config.getLogLevel() > 1) {
            ReplicatorLog.logDebug(" *** RPL REC: Starting batch processing operation");
        }
        new ReplicationBatchThread(this).start();
    }

    /**
     * A break anywhere in the try leaves the while loop itself and bypasses the retry counter.
     * Only an exception caught below leads to another pass, and since retries stops at 3, there
     * are at most four passes. Without network, error stays false and the loop ends after one
     * pass.
     */
    public boolean runSync(BatteryStatus mappingSet, String packageName) {
        int iteration = 0;
        int retries = 0;
        this.mappingSet = mappingSet;
        changedTables.clear();
        sentCount = 0;
        executedCount = 0;
        loadCounters(context, config.getAppName());
        boolean error = false;
        // iteration is the loop's only exit flag besides break; it becomes 1 once no further retry
        // applies.
        while (iteration == 0) {
            if (config.getLogLevel() > 0) {
                ReplicatorLog.logDebug(" *** RPL: starting main ");
            }
            running = true;
            if (config.getLogLevel() > 0) {
                ReplicatorLog.logDebug(" *** RPL: start database connection ");
            }
            try {
                if (ReplicationUtils.isNetworkAvailable(context)) {
                    List mapping = config.getHosts();
                    ReplicatorLog.updateWidgetFromResource(context, StringIds.syncStarted);
                    if (mapping.isEmpty()) {
                        ReplicatorLog.logDebug(" *** RPL: " + context.getString(StringIds.noRowsToSync));
                        ReplicatorLog.updateWidgetFromResource(context, StringIds.noRowsToSync);
                        error = true;
                        break;
                    }
                    // Initial logon if no session.
                    if (!hasSession()) {   // Si ya hay un id de conexion no hay que loguearse nuevamente.
                        // config.hasMore is consulted only when the key bytes are all zero. A
                        // false result is treated as a logon failure: the status is recorded and
                        // the run ends.
                        error = !config.hasMore();
                        if (error) {
                            DatabaseFilesHelper.updateLogonStatus(context, "logon error", config.getAppName());
                            break;
                        }
                    } else {
                        error = false;
                    }
                    DatabaseFilesHelper.updateLogonStatus(context, config.getAppName());
                    // Each phase checks hasSession again, because sendInventory and the send and
                    // receive steps call logOff on some failures.
                    if (hasSession()) {
                        // A failed inventory alone does not stop the run. hasMore is tried again
                        // only when the inventory failure also dropped the session, and only a
                        // false result from it ends the run.
                        if (!sendInventory()) {
                            if (!hasSession()) {
                                error = !config.hasMore();
                                if (error) {
                                    break;
                                }
                            }
                        }
                        // Outgoing records.
                        if (!sendMultipleRecords()) {
                            // A failed send logs off and ends the run without trying to receive.
                            // Counters are saved only when the send succeeds.
                            ReplicatorLog.logError(" *** RPL: Send failed. *** ");
                            ReplicatorLog.updateWidgetError(context, new ReplicaException("Ha fallado el envío."));
                            DatabaseFilesHelper.updateStatus(context, "send", "Send failed.", config.getAppName());
                            logOff();
                            error = true;
                            break;
                        }
                        saveCounters(context, config.getAppName());
                        ReplicatorLog.updateWidgetFromResource(context, StringIds.sendCompleted);
                    }
                    // The session is checked again here, because sendMultipleRecords logs off when
                    // the server rejects a block.
                    if (hasSession()) {
                        // packageName comes from runSync's own argument, not from the descriptor,
                        // so the caller decides whether this run skips receiving.
                        if (isSecureProvisioningApp(packageName)) {
                            ReplicatorLog.logInfo(" *** RPL IN: Skipping replica in because of secure provisioning cycle. ***");
                        } else {
                            if (!receiveOperations(config.getAppName())) {
                                ReplicatorLog.logError(" *** RPL IN: Error receiving operations. ***");
                                DatabaseFilesHelper.updateStatus(context, "receive", "Error receiving operations.", config.getAppName());
                                logOff();
                                error = true;
                                break;
                            }
                        }
                        saveCounters(context, config.getAppName());
                    }
                } else {  // If no internet, no process possible.
                    ReplicatorLog.logError(" *** RPL MAIN: Error connecting. Radio Off. Wifi Off ***");
                    DatabaseFilesHelper.updateLogonStatus(context, "radio off", config.getAppName());
                    error = false;
                }

            } catch (Exception ex) {
                ReplicatorLog.logThrowable(ex);
                error = true;
            }
            if (config.getLogLevel() > 0) {
                ReplicatorLog.logDebug(" *** RPL: close database connections");
            }
            if (config.getLogLevel() > 0) {
                ReplicatorLog.logDebug(" *** RPL: main proc completed. ");
            }
            // For example, an exception on the first three passes sets retries to 1, 2 and 3; an
            // exception on the fourth then falls through to the end of the loop.
            if (error && retries < 3) {
                retries++;
            } else {
                // Once the retries are used up the cycle ends.
                iteration = 1;
            }
        }

        // Success is recorded only when the last pass ended without error.
        if (!error) {
            DatabaseFilesHelper.updateLastSyncOk(context, config.getAppName());
            ReplicatorLog.updateWidgetFromResource(context, StringIds.syncCompleted);
        } else {
            ReplicatorLog.updateWidgetFromResource(context, StringIds.syncFailed);
        }
        // Unless the descriptor keeps the session, every run logs off, and the next runSync starts
        // without a key.
        if (!config.isKeepSession()) {
            logOff();
        }

        // Sent only when at least one statement changed a table. setPackage limits delivery to
        // this application's own package.
        if (!changedTables.isEmpty()) {
            Intent intentReplicaOk = new Intent("com.pelvera.replicator.replicaok");
            String ownPackageName = context.getPackageName();
            intentReplicaOk.setPackage(ownPackageName);
            intentReplicaOk.putExtra("sourcePackageName", ownPackageName);
            intentReplicaOk.putStringArrayListExtra("tables", changedTables);
            // substring(0, 8) requires a license of at least 8 characters; a shorter one throws
            // out of runSync after the logoff above.
            intentReplicaOk.putExtra("database", config.getLicense().substring(0, 8));
            intentReplicaOk.putExtra("appname", config.getAppName());
            context.sendBroadcast(intentReplicaOk);
        }
        running = false;
        return !error;
    }

    /**
     * Sends a command-2 report with err, plus sql when it is non-empty. A null reply or a non-zero
     * code clears the session key, so a report that cannot be delivered also ends the session for
     * the rest of the run.
     */
    public void sendErrorToServer(String errorMessage, String badSql) {
        try {
            logMessage(" *** RPL: sending error to server: " + errorMessage);
            TransferResult request = new TransferResult(2);
            request.addField("err", errorMessage);
            if (!TextUtils.isEmpty(badSql)) {
                request.addField("sql", badSql);
            }
            TransferResult result = sendRequest(request, config);
            // sendRequest has already turned any transfer exception into this null.
            if (result == null) {
                clearSessionKey();
                return;
            }
            if (result.getResultCode() != 0) {
                clearSessionKey();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Prints the stack trace when a Throwable is present and forwards only
     * Utils.describeException's text, with no SQL attached.
     */
    public void reportError(Throwable thrown) {
        if (thrown != null) {
            thrown.printStackTrace();
        }
        String message = Utils.describeException(thrown);
        sendErrorToServer(message, null);
    }

    public final void setLastError(String lastSql, String lastError) {
        this.lastSql = lastSql;
        this.lastError = lastError;
    }

    /**
     * Writes the totals and this run's counts. For example, a stored tx of 100 and sentCount 7
     * give tx 107 and txsession 7. apply() writes asynchronously.
     */
    public void saveCounters(Context context, String packageName) {
        try {
            String preferencesFileName = "com.pelvera.replicator.shared." + packageName;
            SharedPreferences prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

            // sendCount and receiveCount are not updated here, so repeated calls in one run
            // recompute the totals from the same base and do not double count.
            int totalSent = sendCount + sentCount;
            int totalReceived = receiveCount + executedCount;

            // A total that equals exactly Integer.MAX_VALUE starts over from this run's count.
            if (totalReceived == Integer.MAX_VALUE) {
                totalReceived = executedCount;
            }
            if (totalSent == Integer.MAX_VALUE) {
                totalSent = sentCount;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("tx", totalSent);
            editor.putInt("rx", totalReceived);
            editor.putInt("txsession", sentCount);
            editor.putInt("rxsession", executedCount);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The integer is concatenated directly into the SQL. For example, 0 selects the first queued
     * row and 41 the first row after ID 41. MIN over no rows gives one NULL row rather than no
     * row, which is why getNextOperation also checks the ID for 0.
     */
    public final String buildMinIdQuery(int lastProcessedId) {
        return "SELECT MIN(ID) AS ID FROM master_replica_queue WHERE ID >" + lastProcessedId;
    }

    /**
     * Removes every queued row with an ID at or below lastId; for example, lastId 120 removes IDs
     * 1 to 120. A failure returns false and leaves the rows for the next send.
     */
    public final boolean deleteSentQueueRows(SqliteConnection connection, int lastId) {
        String sql = "DELETE FROM master_replica_queue WHERE ID <=" + lastId;
        try {
            connection.execute(sql);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads in two steps: first the next ID after lastProcessedId, then that row's SQL, OPERID and
     * TIMESTAMP. Result code 202 means nothing is left and 220 means a database error, with the
     * message attached. The inner catches close the caller's connection; sendMultipleRecords stops
     * on 220 and closes it again in finally.
     */
    public final QueueOperation getNextOperation(SqliteConnection connection, int lastProcessedId) {
        QueueOperation operation = new QueueOperation(rowIdColumn);
        DbResultSet result = null;
        try {
            String sql = buildMinIdQuery(lastProcessedId);
            try {
                result = connection.executeQuery(sql);
                // No row and an ID of 0 are both reported as 202.
                if (!result.next()) {
                    closeResultSet(result);
                    operation.setResultCode(202);
                    return operation;
                }
                int opId = getIntValue(result, "ID");
                if (opId == 0) {
                    closeResultSet(result);
                    operation.setResultCode(202);
                    return operation;
                }
                operation.setOperationId(opId);
                // The result set is closed directly rather than through closeResultSet, so a
                // failure here is handled by the catch below like any other read error.
                result.close();
            } catch (Exception ex) {
                // Database failures close the connection and are reported through the operation.
                ex.printStackTrace();
                closeResultSet(result);
                closeConnection(connection);
                operation.setResultCode(220);
                operation.setErrorMessage(Utils.describeException(ex));
                return operation;
            }

            // The index starts out as the queue ID; sendMultipleRecords replaces it with the
            // operation's position in the batch.
            operation.setIndex(operation.getOperationId());
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT");
            sb.append(" * FROM");
            sb.append(" master_replica_queue");
            sb.append(" WHERE ID=").append(operation.getOperationId());
            try {
                result = connection.executeQuery(sb.toString());
                if (!result.next()) {
                    closeResultSet(result);
                    operation.setResultCode(220);
                    return operation;
                }
                operation.setQuery(getStringValue(result, "SQL"));

                // A missing OPERID gets a random 50-character id, and a missing timestamp gets the
                // current time, so every operation sent carries both.
                String operId = getStringValue(result, "OPERID");
                if (TextUtils.isEmpty(operId)) {
                    operation.setUid(randomUpperHex(50));
                } else {
                    operation.setUid(operId);
                }

                String timeStamp = getStringValue(result, "TIMESTAMP");
                if (TextUtils.isEmpty(timeStamp)) {
                    timeStamp = ReplicationUtils.dateFormat.format(Calendar.getInstance().getTime());
                }
                operation.setTimestamp(timeStamp);
                result.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                closeResultSet(result);
                closeConnection(connection);
                operation.setResultCode(220);
                operation.setErrorMessage(Utils.describeException(ex));
                return operation;
            }
            // The statement is parsed from the SQL set above. buildMappings records, for each
            // foreign-key column, which local row it references, and an exception there reaches
            // the outer catch as code 220.
            SqlQuery query = operation.getStatement();
            // buildMappings runs on the caller's still-open connection.
            operation.setData(buildMappings(connection, query));
            if (hasReplicatedFields) {
                queueFileOperations(context, query, ReplicaType.Out);
            }
            return operation;
        } catch (Exception ex) {
            ex.printStackTrace();
            closeResultSet(result);
            String errorMessage = Utils.describeException(ex);

            operation.setResultCode(220);
            operation.setErrorMessage(errorMessage);
            ReplicatorLog.logException(" *** RPL: GetNextOperation() error", ex);
            return operation;
        }
    }

    /**
     * Loops over batches: it fills a RowBatch with up to getBatchSize operations, sends it as
     * command 46, then deletes the queued rows up to the last OPERID the server confirms under
     * loid. It returns true when a batch ends up empty and false on any error. lastProcessedId
     * moves past every row placed in a batch, so rows sent but not confirmed stay in the table yet
     * are not read again in this call.
     */
    public final boolean sendMultipleRecords() {
        final int maxIterations = 3;
        SqliteConnection connection = null;
        try {
            // getNextOperation builds its QueueOperation objects with this column name, so it must
            // be set before the first read.
            rowIdColumn = "ROWID";
            int lastProcessedId = 0;
            int maxBatchSize = config.getBatchSize();
            connection = ConnectionFactory.getConnection(context, databaseUrl);
            while (true) {

                // A new batch for each round, with encoding 0 and no hex encoding. Its header
                // offset is read below as the number of operations added.
                RowBatch batch = new RowBatch(2, rowIdColumn, config);
                BatchHeader header = batch.getHeader();
                header.setEncoding(0);
                batch.setHexEncoded(false);

                int fillCount = 0;

                while (fillCount < maxBatchSize) {
                    QueueOperation operation = getNextOperation(connection, lastProcessedId);
                    // A database error is reported to the server and stops sending; the finally
                    // block still closes the connection.
                    if (operation.getResultCode() == 220) {
                        sendErrorToServer(operation.getErrorMessage(), "");
                        return false;
                    }
                    if (operation.getResultCode() == 202) {
                        if (fillCount > 0) {
                            break;
                        }
                        if (operation.getResultCode() == 0) {
                            if (config.getLogLevel() > 0) {
                                ReplicatorLog.logDebug(" *** RPL OUT: No more operations to send");
                            }
                            return true;
                        }
                    }
                    // An accepted operation moves lastProcessedId forward, so the next read
                    // returns the following row, and it takes its position in the batch as its
                    // index.
                    if (operation.getResultCode() == 0) {
                        lastProcessedId = operation.getOperationId();
                        operation.setIndex(fillCount);
                        if (config.getLogLevel() > 0) {
                            ReplicatorLog.logDebug("*** RPL BATCH: Add operation: " + operation.describe());
                        }
                        batch.addOperation(operation);
                        fillCount += 1;
                    } else {
                        // Any code other than 100, 202 or 211 aborts. Those three raise the batch
                        // mark and try again until the mark passes maxIterations. For example, an
                        // empty queue returns 202 on four reads, and then the batch closes empty
                        // and the method returns true.
                        int code = operation.getResultCode();
                        if (code != 100 && code != 202 && code != 211) {
                            return false;
                        }
                        batch.setMark(batch.getMark() + 1);
                        if (batch.getMark() <= maxIterations) continue;
                        if (batch.getHeader().getOffset() == 0 && operation.getResultCode() == 211) {
                            return false;
                        }
                        break;
                    }
                }
                // A batch with no operations means nothing is left to send.
                if (batch.getHeader().getOffset() == 0) {
                    return true;
                }
                byte[] bytes = batch.serialize();
                @SuppressWarnings("deprecation") TransferResult request = new TransferResult(46);
                request.setSessionKey(config.getSessionId());
                // Add timestamp to the request.
                String timeSt = ReplicationUtils.dateFormat.format(Calendar.getInstance().getTime());
                // The ts stamp uses ReplicationUtils.dateFormat, the same formatter
                // getNextOperation uses for missing timestamps.
                request.addField("ts", timeSt);
                request.addBytes("data", bytes);
                byte[] buffer = request.buildPacket(config);
                if (config.getLogLevel() > 0) {
                    ReplicatorLog.logDebug("*** RPL BATCH: sending.");
                }
                TransferResult result = config.transfer(buffer);
                if (result == null) {
                    return false;
                }
                if (result.getResultCode() != 0) {
                    String ErrorMessage = result.getMessage();
                    ReplicatorLog.logError(ErrorMessage);
                    logOff();
                    return false;
                }
                // loid holds the OPERID of the last operation the server stored. Its local ID is
                // looked up so that deletion follows ID order. A reply without loid keeps every
                // row and fails the send.
                String lastOperId = result.getField("loid");
                if (StringUtils.isEmpty(lastOperId)) {
                    ReplicatorLog.logError("Error, server did not respond with the last OPERID received. Possible version mismatch between server and client.");
                    return false;
                }
                if (config.getLogLevel() > 0) {
                    ReplicatorLog.logDebug("*** RPL BATCH: Send OK.");
                }
                // The OPERID is passed through quoteLiteral, so it reaches the query as a
                // single-quoted literal.
                DbResultSet result2 = connection.executeQuery("SELECT ID FROM master_replica_queue WHERE OPERID=" + quoteLiteral(lastOperId));
                if (!result2.next()) {
                    ReplicatorLog.logError("Error sending data block to server. No operations with confirmed OPERID were found.");
                    result2.close();
                    return false;
                }
                // An ID of 0 or below is rejected rather than used, because the delete below
                // removes everything up to that ID.
                int lastConfirmedId = getIntValue(result2, "ID");
                result2.close();
                if (lastConfirmedId <= 0) {
                    ReplicatorLog.logError("The ID of the last operation sent by server is not correct.");
                    return false;
                }
                // Only the rows up to the confirmed one are removed. A failure here leaves them
                // queued and stops the send.
                if (!deleteSentQueueRows(connection, lastConfirmedId)) {
                    ReplicatorLog.logError("Error while completing send operation.");
                    return false;
                }
                if (config.getLogLevel() > 0) {
                    ReplicatorLog.logDebug("*** RPL BATCH: Last Send OperID: " + lastOperId);
                }
                // Counters are saved after each confirmed block, so a failure in a later block
                // does not lose this block's count.
                sentCount += batch.getHeader().getOffset();
                saveCounters(context, config.getAppName());
                if (config.getLogLevel() > 0) {
                    ReplicatorLog.logDebug("*** RPL: Block sent correctly.");
                }
            }
        } catch (Exception ex) {
            ReplicatorLog.logException(" *** RPL OUT SendMultipleRecords, error while trying to complete send operation", ex);
            return false;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Queues a transfer for the given name; queueFileOperations passes the column's value here.
     * The descriptor can turn off each direction on its own: In checks isDisableReplicaOk and Out
     * checks isDisableReplicaFilesOut.
     */
    public final void queueFileTransfer(Context context, String tableName, ReplicaType type) {
        switch (type) {
            case In:
                if (config.isDisableReplicaOk()) {
                    ReplicatorLog.logDebug(" *** RPL: Not inserting download file queue row " + tableName + " because files replica in is disabled by license.ini");
                    return;
                }
                break;
            case Out:
                if (config.isDisableReplicaFilesOut()) {
                    ReplicatorLog.logDebug(" *** RPL: Not inserting send file queue row " + tableName + " because files replica out is disabled by license.ini");
                    return;
                }
                break;
            default:
                break;
        }
        DatabaseFilesHelper.addFileToQueue(context, tableName, type, config);
    }

    /**
     * Passes the whole batch, with this service, the application name and the log level, to the
     * queue database for this license. An exception becomes -1, and receiveBlock treats any
     * negative value as failure.
     */
    public final int applyBatch(RowBatch batch, String appName) {
        try {
            return ReplicaQueueDatabase.getInstance(context, config.getLicense()).replicateOperations(this, batch, appName, config.getLogLevel());
        } catch (Exception ex) {
            ReplicatorLog.logThrowable(ex);
            return -1;
        }
    }

    /**
     * Works as the outgoing counterpart of resolveMappings. For each linked column with a value
     * that is neither empty nor NULL, it finds the ROWID of the referenced local row and records
     * the pair column → ROWID. A referenced row that cannot be found is recorded as ##DELETED##,
     * and an empty ROWID as ##NOMAP##, which are the markers resolveMappings handles.
     */
    public Map buildMappings(SqliteConnection connection, SqlQuery query) {
        Map<String, String> result;
        DbResultSet dbResultSet = null;
        try {
            result = new Hashtable<>();
            LinkRegistry mapInfo = mappings.findMapping(query.getTableName());
            if (mapInfo == null) {
                return result;
            }
            // Each key of getLinks is a column of the statement's table that refers to another
            // table.
            for (String tableAlias : mapInfo.getLinks().keySet()) {
                String remoteSelect = null;
                LinkInfo mapItem = mapInfo.getLinks().get(tableAlias);
                // Columns missing from the statement are skipped by the else branch below.
                if (query.hasColumnValue(tableAlias)) {
                    String entryValue = query.getColumnValue(tableAlias);
                    // Empty values and the literal NULL carry no reference, so they get no map
                    // entry at all.
                    if (StringUtils.isEmpty(entryValue) || entryValue.equals("NULL")) {
                        continue;
                    }
                    if (mapItem == null) {
                        throw new NullPointerException("RplService.buildMappings(): Error, mapitem == null");
                    }
                    // A link whose target depends on a value builds a condition of the form
                    // key=value, as resolveMappings does. For an Update that lacks the column, the
                    // value is read from the current local row through resolveMatchValue.
                    if (mapItem.hasValues()) {
                        String mapKey = mapItem.getKey();
                        if (!StringUtils.isEmpty(mapKey)) {
                            String sqlCondSentence = mapKey + "=";
                            String valKey;
                            switch (query.getType()) {
                                case Insert:
                                    if (query.hasColumnValue(tableAlias)) {
                                        valKey = mapItem.getKey();
                                        String valValue = query.getColumnValue(valKey);
                                        sqlCondSentence += valValue;
                                    } else {
                                        sqlCondSentence += "NULL";
                                    }
                                    break;
                                default: {
                                    if (!query.hasColumnValue(tableAlias)) {
                                        String RowId = query.resolveMatchValue();
                                        String selectSQL = String.format("SELECT %s AS __CND__ FROM %s WHERE ROWID=%s", mapInfo.getKey(tableAlias), query.getTableName(), quoteLiteral(RowId));
                                        dbResultSet = connection.executeQuery(selectSQL);
                                        if (dbResultSet.next()) {
                                            String stringValue = ReplicationUtils.getStringValue(dbResultSet, "__CND__");
                                            if (StringUtils.isEmpty(stringValue)) {
                                                sqlCondSentence += "NULL";
                                            } else {
                                                sqlCondSentence += stringValue;
                                            }
                                        } else {   // Puede ser que en el station el registro no existe.
                                            sqlCondSentence += "NULL";
                                        }
                                        dbResultSet.close();
                                        dbResultSet = null;
                                    } else {
                                        sqlCondSentence += query.getColumnValue(tableAlias);
                                    }
                                }
                                break;
                            }
                            // When the condition picks a table, the reverse lookup finds the ROWID
                            // by the chosen column and the statement's value.
                            if (!StringUtils.isEmpty(mapInfo.getPrimaryByKey(tableAlias, sqlCondSentence))) {
                                remoteSelect = String.format("SELECT ROWID FROM %s WHERE %s=%s",
                                        mapInfo.getPrimaryByKey(tableAlias, sqlCondSentence),
                                        mapInfo.getSecondaryByKey(tableAlias, sqlCondSentence),
                                        query.getColumnValue(tableAlias));
                            }
                        }
                    }
                } else {
                    continue;
                }
                // Plain mapping. For example, target CLIENTS, column ID and statement value 57
                // give SELECT ROWID FROM CLIENTS WHERE ID=57, with the value inserted as it
                // appears in the statement.
                if (StringUtils.isEmpty(remoteSelect)) {
                    remoteSelect = String.format("SELECT ROWID FROM %s WHERE %s=%s",
                            mapInfo.getPrimary(tableAlias),
                            mapInfo.getSecondary(tableAlias),
                            query.getColumnValue(tableAlias));
                }
                // On both branches this leaves dbResultSet open until the close calls below; an
                // exception in between is handled by the catch.
                dbResultSet = connection.executeQuery(remoteSelect);
                if (!dbResultSet.next()) {
                    result.put(tableAlias, "##DELETED##");
                    dbResultSet.close();
                    continue;
                }
                // The ROWID read here is what the receiving side's resolveMappings gets back as
                // remoteId.
                String remoteRowId = getStringValue(dbResultSet, "ROWID");
                if (StringUtils.isEmpty(remoteRowId)) {
                    remoteRowId = "##NOMAP##";
                }
                result.put(tableAlias, remoteRowId);
                dbResultSet.close();
            }
            return result;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            closeResultSet(dbResultSet);
            // The exception is rethrown through Throwables.propagate, so it reaches
            // getNextOperation's outer catch and becomes code 220.
            throw Throwables.propagate(ex2);
        }
    }

    /**
     * For each column of the statement whose lower-cased table.column appears in replicatedFields,
     * queues a transfer of the file named by the column's value, in the direction given by type.
     * On failure it reports the error to the server and rethrows, unless
     * isSkipFileReplicaOnFailure lets replication continue without the file.
     */
    public void queueFileOperations(Context context, SqlQuery query, ReplicaType type) {
        try {
            if (!replicatedFields.isEmpty()) {
                String table = query.getTableName();
                table = table.toLowerCase();
                Set columns = query.getValues().keySet();
                Iterator iter = columns.iterator();
                while (iter.hasNext()) {
                    String column = (String) iter.next();
                    StringBuilder sb = new StringBuilder();
                    sb.append(table).append(".").append(column.toLowerCase());
                    if (replicatedFields.contains(sb.toString())) {
                        // The column value is taken as the file name, exactly as it appears in the
                        // statement.
                        String fileName = query.getColumnValue(column);
                        queueFileTransfer(context, fileName, type);
                    }
                }
            }
        } catch (Exception ex) {
            reportError(ex);
            // Rethrowing makes getNextOperation return 220 on the outgoing side, and makes the
            // receiving caller's catch fail the operation.
            if (!config.isSkipFileReplicaOnFailure()) {
                throw Throwables.propagate(ex);
            }
        }
    }

    /**
     * Polls every 200 ms while waiting is true, then returns receiveOk; when nothing is pending,
     * it returns at once.
     */
    public boolean awaitReceiveResult() throws InterruptedException {
        if (waiting) {
            while (waiting) {
                Thread.sleep(200L);
            }
        }
        return receiveOk;
    }

    /**
     * Opens its own connection on each call and closes it in finally. The table must have an ID
     * column, because the query selects it. Exceptions propagate to applyOperation, which reports
     * them and sets resultCode to -1.
     */
    public final boolean checkIfRowIdExists(String rowId, String tableName) {
        DbResultSet result = null;
        SqliteConnection connection = null;
        try {
            connection = ConnectionFactory.getConnection(context, databaseUrl);
            if (connection == null) {
                throw new NullPointerException("RplService.checkIfRowIdExists(): Error, cannot obtain database connection to file " + databaseUrl);
            }
            // The table name is concatenated as given; only the row id is quoted.
            String sql = "SELECT ID FROM " + tableName + " WHERE ROWID=" + quoteLiteral(rowId);
            result = connection.executeQuery(sql);
            boolean exists = false;
            if (result.next()) {
                exists = true;
            }
            return exists;
        } finally {
            closeResultSet(result);
            closeConnection(connection);
        }
    }

    /**
     * Sends collectInventory's map as command 42 under the key plist. Code 233 logs off, so
     * runSync sees no session. Other codes, a null reply, or an exception such as a missing
     * battery status return false and leave the session in place.
     */
    public final boolean sendInventory() {

        Map invDetail;
        TransferResult result;
        try {
            invDetail = collectInventory();
            TransferResult request = new TransferResult(42);
            request.addMap("plist", invDetail);
            request.addField("ts", formatTimestamp());
            request.setSessionKey(config.getSessionId());
            byte[] buff = request.buildPacket(config);

            result = config.transfer(buff);
            if (result == null) {
                ReplicatorLog.logDebug(" *** RPL: Inventary not sent, retCmd == null");
                return false;
            }
            // 0 is the only code that counts as sent.
            int resultCode = result.getResultCode();
            if (resultCode == 0) {
                ReplicatorLog.logDebug(" *** RPL: Inventary sent");
                return true;
            } else if (resultCode == 233) {
                ReplicatorLog.logDebug(" *** RPL: Inventary not sent, RPLR_NO_SESSION");
                logOff();
                return false;
            } else {
                ReplicatorLog.logDebug(" *** RPL: Inventary not sent, return status code " + resultCode);
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * In batch mode, the empty-bodied for loop calls receiveCycle again while it returns 2, after
     * a historic request. The receive succeeds only when the final value is 1; 0 means failure.
     * Otherwise receiveSingle handles one operation per request.
     */
    public boolean receiveOperations(String packageName) throws InterruptedException {
        if (useBatchReceive) {
            int iteration;
            // The update clause runs after each check, so the first cycle always happens, because
            // iteration starts at 2.
            for (iteration = 2; iteration == 2; iteration = receiveCycle(packageName, config.isReplicaSync()))
                ;
            return iteration == 1;
        } else {
            return receiveSingle();
        }
    }

    /**
     * Works through a chain of blocks. Each server reply carries a serialized RowBatch under data,
     * which is decoded little-endian, queued through applyBatch and confirmed with command 31,
     * whose reply holds the next block. It returns true on code 202. When the loop breaks on an
     * empty block or on receiveOk, it returns resultCode == 0.
     */
    public boolean receiveBlock(String packageName, TransferResult response, boolean synchronous) {
        if (config.getLogLevel() > 0) {
            ReplicatorLog.logDebug(" *** RPL IN BLOCK: starting to receive operations");
        }
        // A null first reply fails without touching resultCode.
        if (response == null) {
            ReplicatorLog.logDebug(" *** RPL IN BLOCK: retCmd is null.");
            return false;
        }
        try {
            // Iterate blobs each step of main loop.
            while (true) {
                // Main loop this id do in main call.
                if (!awaitReceiveResult()) {
                    // The loop body runs only while receiveOk is false. Once it is true, control
                    // falls to the final break.
                    lastSql = "";
                    lastError = "";
                    // There are a response, if not, error.
                    if (response == null) {
                        // Reached when a confirmation reply was null. Setting -1 makes
                        // receiveCycle clear the incoming queue.
                        resultCode = -1;
                        ReplicatorLog.logError(" *** RPL IN: Error in doReplicaInBlock(), retCmd == null");
                        break;
                    }

                    // 202 ends the chain successfully, even after earlier blocks have been
                    // applied.
                    if (response.getResultCode() == 202) {
                        if (config.getLogLevel() > 0) {
                            ReplicatorLog.logDebug(" *** RPL IN: no records to receive");
                        }
                        return true;
                    }
                    if (response.getResultCode() == 233) {
                        ReplicatorLog.logDebug(" *** RPL IN: invalid session");
                        logOff();
                        return false;
                    }
                    if (response.getResultCode() != 0) {
                        String Message = response.getMessage();
                        ReplicatorLog.logError(Message);
                        logOff();
                        return false;
                    }
                    // A reply with code 0 but without the data field is treated like a server
                    // error: the error is logged and the session ends.
                    byte[] blob = response.getBytes("data");
                    if (blob == null) {
                        String message = "*** RPL IN ERROR: Data empty.";
                        ReplicatorLog.logError(message);
                        logOff();
                        return false;
                    }
                    // ROWID is the key column for incoming batches, as for single operations.
                    RowBatch batch = new RowBatch(2, "ROWID", config);
                    // The header read from the stream gives the operation count through getOffset.
                    batch.readFrom(new LittleEndianInputStream(new ByteArrayInputStream(blob)));
                    BatchHeader header = batch.getHeader();
                    if (config.getLogLevel() > 0) {
                        ReplicatorLog.logDebug(" *** RPL IN: Batch Operations: " + header.getOffset());
                    }
                    // if blocks no found in the next request then no step next.
                    if (header.getOffset() == 0) {
                        // An empty block ends the chain, and the result is then whatever
                        // resultCode holds.
                        break;
                    }
                    // applyBatch must return a non-negative value and resultCode must still be 0.
                    // Batch processing is started only if it is not already running.
                    if (applyBatch(batch, packageName) >= 0 && resultCode == 0) {
                        if (!batchRunning) {
                            startBatchProcessing();
                        }
                    } else {
                        return false;
                    }

                    // This block's ids are captured before any waiting, so the confirmation refers
                    // to this block even if the batch thread changes the shared fields.
                    String prevId = String.valueOf(batch.getPrevId());
                    String midId = String.valueOf(batch.getCurId());
                    String prevOperID = batch.getPrevName();
                    String midOperID = batch.getCurName();
                    // A pending historic request blocks here. If awaitReceiveResult then returns
                    // true, the chain stops without confirming.
                    if (awaitReceiveResult()) {
                        break;
                    }
                    // Force synchronous.
                    if (synchronous) {
                        // In synchronous mode the batch thread must finish before confirming, so
                        // its failure (-1) is seen before the server is told to move on.
                        while (batchRunning) {
                            Thread.sleep(100L);
                        }
                        if (resultCode == -1) {
                            return false;
                        }
                    }
                    // Send confirm if not error, else rollback the end point in the server.
                    String intKey;
                    // Code 0 confirms this block's ids. Code -2 sends lastMid, lastLocalId,
                    // lastLocalOpId and lastServerOpId instead. In both cases the confirmation's
                    // reply replaces response and the loop handles it as the next block; a null
                    // reply is caught at the top of the loop.
                    switch (resultCode) {
                        case 0:// Send confirm if not error.
                            // Command 31 with nxt set to 1 both confirms this block and asks for
                            // the next one.
                            TransferResult request = new TransferResult(31);
                            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                            Date date = Calendar.getInstance().getTime();
                            String timeSt = dateFormat.format(date);
                            request.addField("ts", timeSt);
                            request.setSessionKey(config.getSessionId());
                            intKey = "ldmid";
                            request.addField(intKey, midId);
                            intKey = "lid";
                            request.addField(intKey, prevId);
                            intKey = "ldoid";
                            request.addField(intKey, midOperID);
                            intKey = "loid";
                            request.addField(intKey, prevOperID);
                            request.addField("nxt", "1");
                            if (config.getLogLevel() > 4) {
                                ReplicatorLog.logDebug(" *** RPL IN: Current SID: *** sAppName: " + packageName);
                            }
                            byte[] buff = request.buildPacket(config);
                            response = config.transfer(buff);
                            if (response != null) {
                                if (response.getResultCode() != 0 && !TextUtils.isEmpty(response.getMessage())) {
                                    ReplicatorLog.logDebug(response.getMessage());
                                }
                            }
                            continue;
                        // This confirmation is sent with the values held in the last* fields
                        // rather than those of the block just read.
                        case -2:
                            if (config.getLogLevel() > 0) {
                                ReplicatorLog.logDebug(" *** RPL IN: Confirm historic to SID: *** sAppName: " + packageName);
                            }
                            TransferResult request2 = new TransferResult(31);
                            DateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                            Date date2 = Calendar.getInstance().getTime();
                            String timeSt2 = dateFormat2.format(date2);
                            request2.addField("ts", timeSt2);
                            request2.setSessionKey(config.getSessionId());
                            intKey = "ldmid";
                            request2.addField(intKey, String.valueOf(lastMid));
                            intKey = "lid";
                            request2.addField(intKey, String.valueOf(lastLocalId));
                            intKey = "ldoid";
                            request2.addField(intKey, lastLocalOpId);
                            intKey = "loid";
                            request2.addField(intKey, lastServerOpId);
                            request2.addField("nxt", "1");
                            byte[] buff2 = request2.buildPacket(config);
                            response = config.transfer(buff2);
                            if (response != null) {
                                if (response.getResultCode() != 0 && !TextUtils.isEmpty(response.getMessage())) {
                                    ReplicatorLog.logDebug(response.getMessage());
                                }
                            }
                            continue;
                        default:
                            // Any other state repeats the loop with the same response.
                            continue;
                    }
                }

                // Reached when awaitReceiveResult returned true at the top of the loop.
                break;
            }
        } catch (Exception ex) {
            // An exception marks the cycle as failed, so receiveCycle clears the incoming queue.
            resultCode = -1;
            ReplicatorLog.logException(" *** RPL IN: Error in doReplicaInBlock()", ex);
            ReplicatorLog.updateWidgetError(context, ex);
            return false;
        }
        // For example, an empty block after two confirmed ones returns true only if no statement
        // set resultCode to -1 or -2.
        return resultCode == 0;
    }

    /**
     * Returns 1 for success, 0 for failure, and 2 to ask receiveOperations for another cycle after
     * a historic request. It resets the shared flags and ids, requests the first block with
     * command 30, lets receiveBlock work through the chain, then waits until batchRunning is false
     * before acting on resultCode.
     */
    public int receiveCycle(String sAppName, boolean synchronous) throws InterruptedException {
        resultCode = 0;
        batchRunning = false;
        waiting = false;
        receiveOk = false;
        lastLocalId = -1;
        lastMid = -1;
        lastLocalOpId = "";
        lastServerOpId = "";

        // In asynchronous mode the batch thread starts before any block arrives and works
        // alongside the receive loop.
        if (!synchronous) {
            startBatchProcessing();
        }

        // With no session id, the method returns before any request is sent. In asynchronous mode
        // the batch thread has already been started and is not waited for.
        if (!config.hasSessionId()) {
            ReplicatorLog.logError(" *** RPL IN: Session Error -> Empty session key. ***");
            return 0;
        }

        // Command 30 asks for the first block. Later blocks arrive as replies to receiveBlock's
        // command-31 confirmations.
        TransferResult request = new TransferResult(30);
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        Date date = Calendar.getInstance().getTime();
        String timeSt = dateFormat.format(date);
        request.addField("ts", timeSt);
        request.setSessionKey(config.getSessionId());
        if (config.getLogLevel() > 4) {
            ReplicatorLog.logDebug(" *** RPL IN: Current SID: *** appname: " + sAppName);
        }
        byte[] buffer = request.buildPacket(config);

        TransferResult response = config.transfer(buffer);

        // A null reply skips receiveBlock and makes the cycle return 0, unless resultCode later
        // turns -1 or -2.
        boolean result = response != null;
        if (result) {
            result = receiveBlock(sAppName, response, config.isReplicaSync());
        }
        // Started here if no block did it and nothing failed. Either way, the loop below sleeps
        // until batchRunning is false.
        if (!batchRunning && resultCode == 0) {
            startBatchProcessing();
        }
        while (batchRunning) {
            Thread.sleep(100L);
        }

        // -1 discards the whole incoming queue, so a partly applied cycle leaves no leftover work.
        if (resultCode == -1) {
            ReplicatorLog.logError(" *** RPL IN: Clean iqueue by error. ***");
            clearIncomingQueue();
            return 0;
        }

        // -2 means a historic row was requested. After a one-second pause the caller runs a fresh
        // cycle.
        if (resultCode == -2) {
            resultCode = 0;
            ReplicatorLog.logError(" *** RPL IN: repeat cycle by historic error. ***");
            Thread.sleep(1000);
            return 2;
        }

        // A session key cleared during the cycle, for example by a failed error report, turns an
        // apparent success into a failure.
        if (result && !config.hasSessionId()) {
            ReplicatorLog.logError(" *** RPL IN Block: Session Error -> Empty session key. ***");
            return 0;
        }

        // For example, a 202 first reply makes receiveBlock return true, and the cycle returns 1.
        return result ? 1 : 0;
    }

    /**
     * Runs a request/response loop. Command 9 fetches an operation; after each one is applied,
     * command 11 sends back its oid and row id and fetches the next. 202 ends with success. Every
     * reply must carry oid, sql and map, and any server error or missing field ends with false.
     */
    public final boolean receiveSingle() {
        if (config.getLogLevel() > 0) {
            ReplicatorLog.logDebug(" *** RPL IN: starting to receive operations (single) ***");
        }
        try {
            // Starts with command 9, and returns to it after each historic request.
            int command = 9;
            SqlQuery query = null;
            String operId = "";
            while (true) {
                lastSql = "";
                lastError = "";
                TransferResult request = new TransferResult(command);
                DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                Date date = Calendar.getInstance().getTime();
                String timeSt = df1.format(date);
                request.addField("ts", timeSt);

                // query is never null here, because command becomes 11 only after a query has been
                // parsed and applied.
                if (command == 11) {
                    request.addField("oid", operId);
                    String rowId = query.resolveMatchValue();
                    request.addField("rid", rowId);
                }
                request.setSessionKey(config.getSessionId());
                byte[] buff = request.buildPacket(config);

                TransferResult response = config.transfer(buff);

                if (response == null) {
                    ReplicatorLog.logError(" *** RPL IN: No data return.");
                    logOff();
                    return false;
                }
                // 202 means nothing more to receive, even right after an acknowledgement.
                if (response.getResultCode() == 202) {
                    return true;
                }
                if (response.getResultCode() == 233) {
                    ReplicatorLog.logError(" *** RPL IN: invalid session");
                    logOff();
                    return false;
                }
                if (response.getResultCode() != 0) {
                    ReplicatorLog.logError(response.getMessage() + "\r\n" + response.getField("error"));
                    logOff();
                    return false;
                }

                // oid is also kept in operId for the acknowledgement sent with the next request.
                operId = response.getField("oid");
                if (StringUtils.isEmpty(operId)) {
                    ReplicatorLog.logError(" *** RPL IN: Missing OperID. *** ");
                    return false;
                }
                String sqlOperation = response.getField("sql");
                if (StringUtils.isEmpty(sqlOperation)) {
                    ReplicatorLog.logError(" *** RPL IN: Missing SQL operation. *** ");
                    return false;
                }
                // Only the presence of the raw map bytes is checked here; the decoded form comes
                // from getMap.
                byte[] map = response.getBytes("map");
                if (map == null) {
                    ReplicatorLog.logError(" *** RPL IN: Missing MAP for operation. *** ");
                    return false;
                }

                // These are the mappings that applyOperation passes to resolveMappings; an empty
                // map skips resolution.
                Map remoteMappings = response.getMap("map");

                // ROWID is the key column, so resolveMatchValue gives the row id that the history
                // request and the acknowledgement use.
                query = new SqlQuery("ROWID");
                if (SqlStatementType.Error == query.parseSql(sqlOperation)) {
                    ReplicatorLog.logError(" *** RPL IN: Syntax error in operation. ***");
                    return false;
                }

                // When the statement was an Update of a missing row, its history is requested, and
                // the loop goes back to command 9 without acknowledging, so the same operation can
                // be fetched again. Any other failure ends the receive.
                if (!processOperation(query, operId, remoteMappings, 0)) {
                    if (needsHistory) {
                        needsHistory = false;
                        String rowId = query.resolveMatchValue();
                        if (requestHistoricRecord(rowId, query.getTableName(), operId, 1) != 0) {
                            ReplicatorLog.logError(" *** RPL IN: Error requesting history. ***");
                            return false;
                        }
                        lastSql = "";
                        lastError = "";
                        command = 9;
                        continue;
                    }
                    ReplicatorLog.logError(" *** RPL IN: Error processing received operation. ***");
                    return false;
                }
                // Files referenced by the applied statement are queued for download.
                if (hasReplicatedFields) {
                    queueFileOperations(context, query, ReplicaType.In);
                }
                // Runs when executedCount is a multiple of 10, for example after 10 or 20
                // statements. It also runs while the count is still 0, which happens when a Delete
                // of a missing row succeeds without executing anything.
                if (executedCount % 10 == 0) {
                    saveCounters(context, config.getAppName());
                    ReplicatorLog.updateWidgetFromResource(context, StringIds.receivingOperations);
                }
                // From now on, each request reports the previous operation.
                command = 11;
            }
        } catch (Exception ex) {
            ReplicatorLog.logException(" *** RPL IN: Error in doReplicaInSingle()", ex);
            return false;
        }
    }

    /**
     * Ejecutar una operación en el local.
     */
    public final boolean applyOperation(SqlQuery query, Map map, String operId, int level) {
        // Decides how a received statement is applied by checking whether its row exists locally.
        // It then maps foreign keys and executes through ContentValues when SqlQuery can convert
        // the values, or as raw SQL otherwise. Zero affected rows count as a failure, and failures
        // are reported to the server and set resultCode to -1.
        boolean rowExists;
        String rowId;
        SqlStatementType type;
        try {
            if (config.getLogLevel() > 0) {
                String text = " *** RPL GET ROWID: Table name: " + query.getTableName() + "\r\nSQL:" + query.getSql();
                ReplicatorLog.logDebug(text);
            }
            // resolveMatchValue gives the row id from the statement's key column, and
            // checkIfRowIdExists looks it up on a new connection.
            rowId = query.resolveMatchValue();
            rowExists = checkIfRowIdExists(rowId, query.getTableName());
        } catch (Exception ex) {
            String errorMessage = "Error while trying to get ROWID.\nTable name: " + query.getTableName() + "\nSQL:" + query.getSql() + "\n" + Utils.describeException(ex);
            ReplicatorLog.logException(errorMessage, ex);
            sendErrorToServer("Error try to get ROWID.", errorMessage);
            resultCode = -1;
            return false;
        }
        type = query.getType();
        switch (type) {
            // An Update of a missing row cannot be applied. needsHistory tells receiveSingle to
            // request the row, and resultCode is left unchanged.
            case Update:
                if (!rowExists) {
                    needsHistory = true;
                    return false;
                }
                break;
            // An Insert of an existing row is rewritten as an Update, so receiving an operation
            // twice does not duplicate the row.
            case Insert:
                if (rowExists) {
                    type = SqlStatementType.Update;
                    query.setType(type);
                    // The key column is dropped from the values and moved into the WHERE clause.
                    // For example, an Insert with ROWID 'X9' becomes UPDATE ... WHERE ROWID='X9'.
                    query.getValues().remove(query.getKeyColumn());
                    String rowKey = query.getKeyColumn();
                    query.setWhereClause(" WHERE " + rowKey + "=" + quoteLiteral(rowId));
                }
                break;
            // A Delete of a missing row counts as done; the server is warned only when
            // isSendWarning is set.
            case Delete:
                if (!rowExists) {
                    if (config.isSendWarning()) {
                        sendErrorToServer("ROWID Not exist in DELETE OPERATION.", "Table Name: " + query.getTableName() + "   ROWID: " + rowId);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // ID is removed from every statement's values, so the server's ID value is never written
        // to the local row.
        query.getValues().remove("ID");
        // Mapping runs only when the server sent at least one mapping. Code -2 means a historic
        // row was requested, so no error is reported.
        if (!map.isEmpty() && !resolveMappings(query, map, operId, level)) {
            if (resultCode == -2) {
                String mesage = "No mappings found, historic requested";
                ReplicatorLog.logInfo(mesage);
            } else {
                sendErrorToServer("Error Resolve Mappings", "");
            }
            return false;
        }
        // The SQL text is built after mapping, so it includes the resolved local ids; it is used
        // for raw execution, the audit and error reports.
        String sql = query.buildSql();
        try {
            String table = query.getTableName();
            // A null result means the values contain formulas or functions that ContentValues
            // cannot express, so the raw SQL path is used.
            ContentValues contentValues = SqlQuery.toContentValues(query.getValues());
            SqliteConnection connection = null;
            String whereClause;
            // The ContentValues path needs the WHERE clause without its leading keyword, which
            // stripWhere removes.
            if (contentValues != null) {
                whereClause = SqlQuery.stripWhere(query.getWhereClause());
                if (config.getLogLevel() > 0) {
                    ReplicatorLog.logDebug(" *** RPL SQL: No formula or functions. Using Content Values.");
                }
            } else {
                whereClause = null;
                if (config.getLogLevel() > 0) {
                    ReplicatorLog.logDebug(" *** RPL SQL: SQL contain formulas or functions. Using direct SQL.");
                }
            }
            try {
                connection = ConnectionFactory.getConnection(context, databaseUrl);
                if (connection == null) {
                    throw new NullPointerException("RplService.executeSqlIn(): Error opening database connection to database file " + databaseUrl);
                }
                int ret;
                // Both paths return the number of affected rows.
                if (contentValues == null) {
                    ret = connection.executeUpdate(sql);
                } else {
                    ret = connection.executeOperation(type, table, contentValues, whereClause);
                }
                // The connection is closed before auditing. The audit records the SQL text even
                // when ContentValues were used, and even if no row was affected.
                connection.close();
                AuditLog.record(getContext(), config.getAppName(), sql);
                // Zero affected rows is treated as failure, so executedCount only counts
                // statements that changed something.
                if (ret == 0) {
                    throw new Exception("No records affected after command execution.");
                }
                executedCount++;
            } catch (Exception ex) {
                if (connection != null) {
                    connection.close();
                }
                String descriptionException = Utils.describeException(ex);
                ReplicatorLog.logError(" *** RPL IN: operation failed: " + descriptionException + "\nSQL:" + sql);
                sendErrorToServer("SQL error: " + descriptionException, sql);
                resultCode = -1;
                return false;
            }
            if (config.getLogLevel() > 0) {
                ReplicatorLog.logDebug(" *** RPL IN: operation success: " + sql);
            }
            // Table names are stored lower-cased and only once, unless the descriptor disables the
            // replica-ok notification.
            if (!config.isReplicaOkDisabled()) {
                if (!StringUtils.isEmpty(table) && !changedTables.contains(table.toLowerCase())) {
                    changedTables.add(query.getTableName().toLowerCase());
                }
            } else {
                ReplicatorLog.logInfo(" *** RPL IN: Not notifying framework, replica-ok node execution is disabled");
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            String exceptionMessage = ex.getMessage();
            if (TextUtils.isEmpty(exceptionMessage)) {
                exceptionMessage = Utils.describeException(ex);
            }

            setLastError(sql, exceptionMessage);
            ReplicatorLog.logError(" *** RPL IN: operation failed: " + sql);
            sendErrorToServer("SQL error: " + exceptionMessage, sql);
            resultCode = -1;
            return false;
        }
    }

    /**
     * A null service also fails the instanceof test, so the caller always gets either an
     * ActivityManager or an exception.
     */
    public final ActivityManager getActivityManager(Context context) {
        Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (!(service instanceof ActivityManager)) {
            throw new NullPointerException("Cannot obtain ActivityManager service");
        }
        return (ActivityManager) service;
    }

    public AppDescriptor getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Retrieve current inventory
     *
     * @return inventory map
     */
    public final Map collectInventory() {
        // Collects the device and process figures sent by sendInventory, each as a string. Text
        // values are wrapped in double quotes and numbers are left bare. mappingSet must already
        // be set by runSync.
        Map plist = null;
        ActivityManager activityManager = getActivityManager(context);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        body:
        {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            Debug.getMemoryInfo(info);
            // Debug.MemoryInfo reports kilobytes, so each figure is multiplied by 1000. For
            // example, PSS 2000, shared dirty 500 and private dirty 1500 give 4,000,000.
            long memUsed = 1000 * ((long) info.getTotalPss()) +
                    1000 * ((long) info.getTotalSharedDirty()) +
                    1000 * ((long) info.getTotalPrivateDirty());
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Casting to long before multiplying prevents int overflow. For example, 1,000,000
            // blocks of 4096 bytes give 4,096,000,000, which is above Integer.MAX_VALUE.
            long totalBytes = (long) stat.getBlockCount() * (long) stat.getBlockSize();
            long availableBytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            plist = new HashMap();
            plist.put("OS", "\"Android\"");
            plist.put("OSVERSION", '"' + Build.VERSION.RELEASE + '"');
            plist.put("DEVICEINFO", Utils.getDeviceDescription(context, true));
            plist.put("ISDEVICEROOTED", Utils.isRooted(context) ? "1" : "0");
            // Reports 1 when battery optimization is not ignored for the application.
            plist.put("ISTASKKILLERINSTALLED", !Utils.isIgnoringBatteryOptimizations(context) ? "1" : "0");
            plist.put("FRAMEWORKVERSION", getFrameworkVersion());
            plist.put("INVENTARYDATE", formatTimestampQuoted());
            // Both values come from the battery status given to runSync. TEMPERATURE is the status
            // value divided by 10.
            plist.put("BATTERY", String.valueOf(mappingSet.getBatteryLevel()));
            // For example, a status value of 315 is sent as 31 when getTemperature returns an int,
            // because integer division drops the remainder.
            plist.put("TEMPERATURE", String.valueOf(mappingSet.getTemperature() / 10));
            plist.put("MEMTOTAL", String.valueOf(mi.totalMem));
            plist.put("MEMUSED", String.valueOf(memUsed));
            plist.put("SDTOTAL", String.valueOf(totalBytes));
            plist.put("SDUSED", String.valueOf(totalBytes - availableBytes));
        }
        return plist;
    }

    /**
     * Builds a quoted description holding this package's versionName, its versionCode, a boolean
     * meta-data flag (false when absent) and the package name. Any PackageManager failure gives an
     * empty, unquoted string.
     */
    public final String getFrameworkVersion() {
        final String PPM = "isXOneLive";
        try {
            String myPackageName = context.getPackageName();

            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(myPackageName, 0);
            ApplicationInfo info = packageManager.getApplicationInfo(myPackageName, PackageManager.GET_META_DATA);
            boolean isLive = BundleUtils.getBoolean(info.metaData, PPM, false);

            StringBuilder sb = new StringBuilder();
            sb.append("\"");
            sb.append("FW: ").append(packageInfo.versionName).append(" ");
            sb.append("versionCode: ").append(packageInfo.versionCode).append(" ");
            sb.append("With live: ").append(isLive).append(" ");
            sb.append("(").append(myPackageName).append(")");
            sb.append("\"");
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
