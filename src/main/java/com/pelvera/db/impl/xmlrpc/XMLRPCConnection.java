/*
 * Implements DbConnection over an XML-RPC endpoint, reading the address, timeout, response-shaping
 * options and method name from the connection string once, in the constructor. Statement work goes
 * to XmlRpcSession objects: most calls get a fresh session. beginTrans instead creates one shared
 * session in rpcStatement, which execute(SqlQuery), commit and rollback then use. Nested
 * transactions are counted in nTransCounter, so only the outermost begin and the final commit
 * reach that session. download runs callables on a lazily created thread pool and keeps weak
 * references to their futures, so cancelProcesses can cancel the ones still reachable.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.core.ObjectHolder;
import app.data2.XmlRpcSession;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.error.Throwables;
import app.task3.NamedThreadFactory;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Keep
public final class XMLRPCConnection implements DbConnection {
    /**
     * Weak references stop tracked entries from keeping finished futures alive. The copy-on-write
     * list lets cancelProcesses iterate while download adds entries.
     */
    private final List<WeakReference<Future<Object>>> lstTasks = new CopyOnWriteArrayList<>();
    private final String sMethodName;
    private final int nTimeout;
    private final int nDataInLevel;
    private final String[] sLevelList;
    private final int nDataRowInLevel;
    private final Context context;
    private String sUrlAddress;
    private ExecutorService executor;
    /**
     * nFlags packs the boolean response options as bits: 1 arrange, 2 column, 4 contents, 8
     * onelevel, 16 rowarray. nTransCounter is the nesting depth of beginTrans calls.
     */
    private int nFlags, nTransCounter;
    /**
     * Set by beginTrans and cleared only by rollback, so commit leaves it set. While it is set,
     * execute(SqlQuery) routes through the shared rpcStatement.
     */
    private boolean bStartTrans;
    private XmlRpcSession rpcStatement;

    @Keep
    public XMLRPCConnection(final String sConnString, final Context oContext, final String sAppName, final String sPassword) {
        this.context = oContext;
        Map<String, String> oConnectionParts = ConnectionDefaults.parseConnString(sConnString);
        this.sUrlAddress = StringUtils.toStringOr(oConnectionParts.get("data source"), "");
        // The address is trimmed only when non-empty, and a trailing question mark is then
        // stripped; for example " rpc? " becomes "rpc".
        if (!TextUtils.isEmpty(this.sUrlAddress) && (this.sUrlAddress = this.sUrlAddress.trim()).endsWith("?")) {
            this.sUrlAddress = this.sUrlAddress.substring(0, this.sUrlAddress.length() - 1);
        }

        // Timeout in seconds for download's wait, falling back to 60 through
        // ValueConverter.toIntOr.
        this.nTimeout = ValueConverter.toIntOr(oConnectionParts.get("timeout"), 60);

        // Response parsing options packed as bit flags
        this.nFlags = 0;
        this.nFlags |= Boolean.parseBoolean(oConnectionParts.get("data arrange")) ? 1 : 0;
        this.nFlags |= Boolean.parseBoolean(oConnectionParts.get("data column")) ? 2 : 0;
        this.nFlags |= Boolean.parseBoolean(oConnectionParts.get("data contents")) ? 4 : 0;
        // The level values fall back to 0 (data level) and -1 (data rowlevel) through toIntOr.
        this.nDataInLevel = ValueConverter.toIntOr(oConnectionParts.get("data level"), 0);
        this.nFlags |= Boolean.parseBoolean(oConnectionParts.get("data rowarray")) ? 16 : 0;
        this.nDataRowInLevel = ValueConverter.toIntOr(oConnectionParts.get("data rowlevel"), -1);
        // Boolean.parseBoolean is false for missing keys, so only keys set to true add bits. For
        // example, data arrange=true and data onelevel=true give nFlags 1|8 = 9.
        this.nFlags |= Boolean.parseBoolean(oConnectionParts.get("data onelevel")) ? 8 : 0;
        String sDataLevelArray = StringUtils.toStringOr(oConnectionParts.get("data level list"), "");
        if (!TextUtils.isEmpty(sDataLevelArray)) {
            // The split does not trim, so "a, b" yields "a" and " b". An empty or missing value
            // leaves sLevelList null, so callers of getLevelList must handle null.
            this.sLevelList = sDataLevelArray.split(",");
        } else {
            this.sLevelList = null;
        }

        // No default is applied, so this is null when the key is absent.
        this.sMethodName = oConnectionParts.get("methodname");
    }

    public Context getContext() {
        return this.context;
    }

    public String getUrlAddress() {
        return this.sUrlAddress;
    }

    public int getDataInLevel() {
        return this.nDataInLevel;
    }

    public int getDataRowInLevel() {
        return this.nDataRowInLevel;
    }

    public int getFlags() {
        return this.nFlags;
    }

    public String[] getLevelList() {
        return this.sLevelList;
    }

    public String getMethodName() {
        return this.sMethodName;
    }

    @Override
    public long LastInsertedRowId() {
        return ConnectionDefaults.getLastInsertId(this);
    }

    @Override
    public long LastRowsAffected() {
        return ConnectionDefaults.getLastAffectedRecords(this);
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return ConnectionDefaults.acceptsEmptyQueries(this);
    }

    @Override
    public boolean acceptsParsedSentences() {
        // Answers true directly instead of asking ConnectionDefaults.
        return true;
    }

    @Override
    public void beginTrans() {
        // Marks the connection as transactional so later execute(SqlQuery) calls reuse
        // rpcStatement, which is created here on first need and then kept.
        this.bStartTrans = true;
        if (this.rpcStatement == null) {
            this.rpcStatement = new XmlRpcSession(this);
        }

        // Only the outermost call, with the counter at 0, starts a session transaction. For
        // example, begin, begin, commit, commit sends one begin and one commit to the session.
        if (this.nTransCounter == 0) {
            this.rpcStatement.beginTrans();
        }

        ++this.nTransCounter;
    }

    @Override
    public void cancelProcesses(int iType) {
        // Null references are skipped and collected futures yield null from get; live futures are
        // cancelled with interruption. The list is then emptied, and iType is not consulted.
        for (WeakReference<Future<Object>> reference : lstTasks) {
            if (reference == null) {
                continue;
            }
            Future<Object> oCurrentTask = reference.get();
            if (oCurrentTask != null) {
                oCurrentTask.cancel(true);
            }
        }
        lstTasks.clear();
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionDefaults.clearAuthenticationToken(this);
    }

    @Override
    public Object commit() {
        // Decrements first, then commits the shared session only when the count is at 0 or below
        // and a session exists; otherwise it returns null. An unmatched commit takes the counter
        // below zero, so a later single beginTrans will not reach the session.
        --this.nTransCounter;
        Object oResult = null;
        if (this.nTransCounter <= 0 && this.rpcStatement != null) {
            oResult = this.rpcStatement.commit();
        }
        return oResult;
    }

    @Override
    public DbStatement createStatement() {
        return new XmlRpcSession(this);
    }

    @Override
    public String decryptBlock(String data, String algorithm) {
        return ConnectionDefaults.decryptBlock(this, data, algorithm);
    }

    public Object download(Callable<Object> oCallable) {
        // The cached pool is created on first download and reused, adding threads as concurrent
        // downloads need them.
        if (this.executor == null) {
            this.executor = Executors.newCachedThreadPool(new NamedThreadFactory("XmlRpcDownloadThread"));
        }
        Future<Object> oCurrentTask = this.executor.submit(oCallable);
        this.lstTasks.add(new WeakReference<>(oCurrentTask));
        Object oResult = null;
        try {
            // Blocks for at most nTimeout seconds. A task cancelled, for example through
            // cancelProcesses, returns null. Execution failure, interruption or timeout is
            // rethrown through Throwables.propagate, and a timed-out task is not cancelled here.
            oResult = oCurrentTask.get(this.nTimeout, TimeUnit.SECONDS);
        } catch (CancellationException ignored) {
        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            throw Throwables.propagate(ex);
        }
        return oResult;
    }

    @Override
    public Object execute(String sql) {
        // Raw SQL is parsed into a SqlQuery built with "ROWID", so it follows the same transaction
        // routing as execute(SqlQuery).
        SqlQuery oSqlQuery = new SqlQuery("ROWID");
        oSqlQuery.parseSql(sql);
        return this.execute(oSqlQuery);
    }

    @Override
    public Object execute(ObjectHolder oDataHolder, int options) {
        Object oResult = null;
        // Every options value takes the default branch. Only IXoneObject payloads are sent, each
        // through a new session; anything else yields null.
        switch (options) {
            default: {
                Object oObject = oDataHolder.getObject();
                if (oObject instanceof IXoneObject) {
                    XmlRpcSession oStatement = new XmlRpcSession(this);
                    oResult = oStatement.sendObject((IXoneObject) oObject);
                }
            } break;
        }
        return oResult;
    }

    @Override
    public Object execute(SqlQuery oSqlQuery) {
        XmlRpcSession oStatement = null;
        // Outside a transaction each call uses a throwaway session. Inside one, the shared
        // rpcStatement is used and is created here if it is missing.
        if (!this.bStartTrans) {
            oStatement = new XmlRpcSession(this);
            return oStatement.execute(oSqlQuery);
        }
        if (this.rpcStatement == null) {
            this.rpcStatement = new XmlRpcSession(this);
        }
        return this.rpcStatement.execute(oSqlQuery);
    }

    @Override
    public int executeOperation(SqlStatementType opcode, String sTableName, ContentValues objectToInsert, String sWhereClause) {
        // Returns 0 for every opcode without contacting the endpoint.
        return 0;
    }

    @Override
    public DbResultSet executeQuery(String sQuery) {
        XmlRpcSession oStatement = new XmlRpcSession(this);
        // Passes 1000 as the second executeQuery2 argument, while the SqlQuery overload calls
        // executeQuery on its session instead.
        return oStatement.executeQuery2(sQuery, 1000);
    }

    @Override
    public DbResultSet executeQuery(SqlQuery oSqlQuery) {
        XmlRpcSession oStatement = new XmlRpcSession(this);
        return oStatement.executeQuery(oSqlQuery);
    }

    /**
     * Both executeUpdate overloads return 0 without sending anything.
     */
    public int executeUpdate(String sQuery) {
        return 0;
    }

    public int executeUpdate(SqlQuery oSqlQuery) {
        return 0;
    }

    @Override
    public void close() {
    }

    public boolean isClosed() {
        // Closed state comes from ConnectionDefaults.isConnected, not from close, which does
        // nothing.
        return !ConnectionDefaults.isConnected(this);
    }

    public Map getCryptoData() {
        return ConnectionDefaults.getExtendedList(this);
    }

    @Override
    public TokenData getTokenFromAuth(String authCode, String password) {
        return ConnectionDefaults.getTokenFromAuth(this, authCode, password);
    }

    @Override
    public boolean isCryptoSupported() {
        return ConnectionDefaults.isCryptoSupported(this);
    }

    public boolean outerJoinsSupported() {
        return ConnectionDefaults.outerJoinsSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionDefaults.refreshAuthenticationToken(this);
    }

    @Override
    public void rollback() {
        // Rolls back the shared session if one exists and resets both transaction markers. The
        // session itself is kept, so the next beginTrans reuses it and, with the counter back at
        // 0, starts a new session transaction on it.
        if (this.rpcStatement != null) {
            this.rpcStatement.rollback();
        }
        this.bStartTrans = false;
        this.nTransCounter = 0;
    }

    @Override
    public void setCryptoData(Map oExtended) {
        ConnectionDefaults.setExtendedProperties(this, oExtended);
    }

    @Override
    public void setOnTokenExpiredCallback(Object oCallback) {
        ConnectionDefaults.setOnTokenExpiredCallback(this, oCallback);
    }
}
