/*
 * Gives scripts running on Rhino access to one SQLite database connection through a
 * DatabaseWrapper held in the database field. Scripts reach the methods either by name through
 * Invoke, which ignores case, or directly through the @ScriptAllowed methods. Each of these
 * methods validates its arguments and then delegates to the wrapper. openDatabase must succeed
 * before the query, write, schema and setting methods can be used, because those methods call
 * doDatabaseOpenCheck and throw while the field is null. isOpen and doBatchParseSqls do not need a
 * connection. The static map only describes parameters for GetTypeInfo, and calling the object as
 * a script function yields a fresh instance that has no database open.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.crypto.DatabaseWrapper;
import app.crypto.SqlCipherHelper;
import invocation.CallContext;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.javascript.ScriptUtils;
import app.script.ScriptDescriptor;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.connection.ConnectionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Extends BaseFunction so that the object itself can be called from script, where call returns a
 * new instance. Every script-visible operation is also reachable by name through Invoke.
 */
@Keep
public final class SqlManager extends BaseFunction
        implements IRuntimeObject {
    /**
     * Built once when the class loads and shared by every instance. Its keys are the PascalCase
     * names that scripts use, and GetTypeInfo matches them ignoring case.
     */
    private static final Map<String, MethodSignature> mapTypeInfo;

    static {
        mapTypeInfo = createTypeInfoData();
    }

    /**
     * Used to resolve database paths, to load a stored key and to reach the host's error reporter
     * from the corruption listener.
     */
    private final AppContext app;
    /**
     * Cast to ScriptEnvironment in getScope, so it must implement that type.
     */
    private final IXoneApp appData;
    /**
     * Null until openDatabase succeeds. A later open replaces it, and when a reuse lookup finds no
     * connection it is left null.
     */
    private DatabaseWrapper database;

    /**
     * Opens no database. The instance is handed to XOneJavascript.addFunctions before any script
     * call can reach it.
     */
    public SqlManager(AppContext _app, IXoneApp _xOneApp) {
        app = _app;
        appData = _xOneApp;
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> map = new Hashtable<>();

        ScriptDescriptor scriptDescriptor = new ScriptDescriptor("OpenDatabase", StateConstants.firstState);
        scriptDescriptor.addParameter("Data", 8, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("DoRawQuery", StateConstants.firstState);
        scriptDescriptor.addParameter("RawQuery", 1, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("Insert", StateConstants.firstState);
        scriptDescriptor.addParameter("Data", 8, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("Update", StateConstants.firstState);
        scriptDescriptor.addParameter("Data", 8, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("Delete", StateConstants.firstState);
        scriptDescriptor.addParameter("Data", 8, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("GetVersion", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("SetVersion", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("IsReadOnly", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("IsInTransaction", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("IsDatabaseIntegrityOk", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("GetAttachedDbs", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("SetLocale", StateConstants.firstState);
        scriptDescriptor.addParameter("LanguageTag", 1, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("SetMaxSqlCacheSize", StateConstants.firstState);
        scriptDescriptor.addParameter("Size", 2, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("SetForeignKeyConstraintsEnabled", StateConstants.firstState);
        scriptDescriptor.addParameter("Enabled", 6, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("IsWriteAheadLoggingEnabled", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("EnableWriteAheadLogging", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("DisableWriteAheadLogging", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("DoWalCheckpoint", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("DoVacuum", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("DropIndex", StateConstants.firstState);
        scriptDescriptor.addParameter("IndexName", 1, false);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("DropAllIndexes", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("IsOpen", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("Close", StateConstants.firstState);
        map.put(scriptDescriptor.getName(), scriptDescriptor);

        return map;
    }

    /**
     * Tests only for null, not for database.isOpen(), so calls made after close() still reach the
     * wrapper. The message is built from the caller's name, for example "GetVersion(): Database is
     * not open yet".
     */
    private void doDatabaseOpenCheck(String fnName) {
        if (database == null) {
            throw new IllegalStateException(
                    fnName.concat("(): Database is not open yet"));
        }
    }

    /**
     * Resolves the path the script gives through Utils.getFileFromPath, using the app's version
     * name and language. The file is not checked here; openDatabase checks it.
     */
    private File getDatabaseFile(String dbPath) {
        String destinationTypePath = app.getVersionName();
        return Utils.getFileFromPath(destinationTypePath, app.getLanguage(), dbPath, false, 4);
    }

    /**
     * Converts each property of a script object into a column value, and the key's toString
     * becomes the column name. A value whose type is not in the chain below, such as Long,
     * Undefined or a nested script object, is left out without error. An empty object therefore
     * yields an empty ContentValues.
     */
    private static ContentValues getValues(NativeObject values) {
        final ContentValues contentValues = new ContentValues();

        for (Map.Entry<?, ?> entry : values.entrySet()) {
            final String key = entry.getKey().toString();
            final Object value = entry.getValue();

            // A null property is stored as SQL NULL rather than being skipped.
            if (value == null) {
                contentValues.putNull(key);
            } else if (value instanceof CharSequence) {
                contentValues.put(key, value.toString());
            } else if (value instanceof Integer) {
                contentValues.put(key, (Integer) value);
            } else if (value instanceof Short) {
                contentValues.put(key, (Short) value);
            } else if (value instanceof Float) {
                contentValues.put(key, (Float) value);
            } else if (value instanceof Double) {
                contentValues.put(key, (Double) value);
            } else if (value instanceof Boolean) {
                contentValues.put(key, (Boolean) value);
            } else if (value instanceof Byte) {
                contentValues.put(key, (Byte) value);
            } else if (value instanceof byte[]) {
                contentValues.put(key, (byte[]) value);
            }
        }

        return contentValues;
    }

    /**
     * Scans the whole map because the keys are PascalCase and the lookup must ignore case, so
     * "opendatabase" finds the "OpenDatabase" entry. An unknown or null name falls through and
     * returns null.
     */
    @Override
    public MethodSignature GetTypeInfo(String name) {
        for (Map.Entry<String, MethodSignature> entry : mapTypeInfo.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public Object Invoke(String Name, CallContext callType, Object[] args) {
        // Property reads and writes are rejected, since the object exposes only methods.
        if (callType != CallContext.Method) {
            throw new UnsupportedOperationException("This object has no properties, only methods");
        }

        // Locale.US keeps the lowercasing independent of the device locale. Under a Turkish
        // locale, "IsOpen" would lowercase to a dotless "ısopen" and match no case.
        String func = Name.toLowerCase(Locale.US);
        switch (func) {
            case "opendatabase":
                return openDatabase(args);
            case "dorawquery":
                return doRawQuery(args);
            case "insert":
                return insert(args);
            case "update":
                return update(args);
            case "delete":
                return delete(args);
            case "getversion":
                return getVersion();
            case "setversion":
                return setVersion(args);
            case "isintransaction":
                return isInTransaction();
            case "isreadonly":
                return isReadOnly();
            case "isdatabaseintegrityok":
                return isDatabaseIntegrityOk();
            case "getattacheddbs":
                return getAttachedDbs();
            case "setlocale":
                return setLocale(args);
            case "setmaxsqlcachesize":
                return setMaxSqlCacheSize(args);
            case "setforeignkeyconstraintsenabled":
                return setForeignKeyConstraintsEnabled(args);
            case "iswriteaheadloggingenabled":
                return isWriteAheadLoggingEnabled();
            case "enablewriteaheadlogging":
                return enableWriteAheadLogging();
            case "disablewriteaheadlogging":
                return disableWriteAheadLogging();
            case "dowalcheckpoint":
                return doWalCheckpoint();
            case "dovacuum":
                return doVacuum();
            case "dropindex":
                return dropIndex(args);
            case "dropallindexes":
                return dropAllIndexes();
            case "isopen":
                return isOpen();
            case "close":
                return close();
            // Any name not listed above ends here, including the two batch methods.
            default:
                throw new UnsupportedOperationException(
                        "Method " + Name + " not implemented"
                );
        }
    }

    /**
     * Always null, because no properties are exposed.
     */
    @Override
    public Object GetPropertyManager(String Name, Object[] values) {
        return null;
    }

    /**
     * Takes one options object. databasePath is required; enableWal defaults to true, and
     * readOnly, createIfNeeded, noLocalizedCollators and useExistingConnection default to false.
     * password and onDatabaseCorrupted are optional. The method returns this so that calls can be
     * chained.
     */
    @ScriptAllowed
    public SqlManager openDatabase(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("OpenDatabase", parameters);
        Utils.checkArgCount("OpenDatabase", parameters, 1);

        // extract parameters
        final NativeObject params = (NativeObject) parameters[0];
        final String dbPath = ScriptUtils.getStringOrEmpty(params, "databasePath");
        final boolean showWalEnabled = ScriptUtils.getBoolean(params, "enableWal", true);
        final boolean showReadOnly = ScriptUtils.getBoolean(params, "readOnly", false);
        final boolean showCreateIfNecessary = ScriptUtils.getBoolean(params, "createIfNeeded", false);
        final boolean noLocalizedCollators = ScriptUtils.getBoolean(params, "noLocalizedCollators", false);
        final boolean useExistingConnection = ScriptUtils.getBoolean(params, "useExistingConnection", false);
        final String password = ScriptUtils.getStringOr(params, "password", "");

        // Kept as a raw value and not checked to be callable until a corruption is actually
        // reported.
        final Object databaseCorruptedCallback = ScriptUtils.getRawOr(params, "onDatabaseCorrupted", null);

        // Because enableWal defaults to true, passing { readOnly: true } alone throws here. A
        // read-only open must also pass enableWal: false.
        if (showWalEnabled && showReadOnly) {
            throw new IllegalArgumentException("OpenDatabase(): WAL mode cannot be used when a read only connection is requested");
        }

        // Check args
        if (TextUtils.isEmpty(dbPath)) {
            throw new IllegalArgumentException(
                    "OpenDatabase(): Empty database path");
        }

        // The file must already exist as a regular file even when createIfNeeded is true, since
        // this check runs before the builder.
        final File appFile = getDatabaseFile(dbPath);
        if (!appFile.exists() || !appFile.isFile()) {
            throw new IllegalArgumentException(
                    "OpenDatabase(): File " + appFile.getAbsolutePath() + " doesn't exist");
        }

        // On this path the key, read-only, WAL and collator options are ignored, and the
        // connection found is used as it is.
        if (useExistingConnection) {
            database = ConnectionFactory.getOpenConnection(appFile);
            if (database == null) {
                throw new IllegalStateException(
                        "OpenDatabase(): Cannot find an open connection");
            }
        } else {
            // A non-empty password wins. Otherwise the key stored for this file is loaded through
            // SqlCipherHelper, with app cast to an Android Context.
            final String key = !TextUtils.isEmpty(password) ? password : SqlCipherHelper.loadStoredKey((android.content.Context) app, appFile);
            database = new DatabaseWrapper.Builder()
                    .setFile(appFile)
                    .setKey(key)
                    .setReadOnly(showReadOnly)
                    .setCreateIfNecessary(showCreateIfNecessary)
                    .setNoLocalizedCollators(noLocalizedCollators)
                    .setWriteAheadLogging(showWalEnabled)
                    .setCorruptionListener(dbObj -> {
                        // When no script callback was given, the SQLException thrown below is
                        // caught at once by this same try. A corruption is then only logged and
                        // never reaches the caller of the failing operation.
                        try {
                            if (databaseCorruptedCallback == null) {
                                throw new SQLException("Error, database " + dbObj.getPath() + " is corrupted");
                            }

                            // The callback is invoked without arguments, so it is not told which
                            // database is affected.
                            XOneJavascript.invokeOnObject(databaseCorruptedCallback);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // The exception is passed to the ErrorReporter that the host's
                            // getFragmentManager returns, or printed again when that returns null.
                            final ErrorReporter act = (ActivityHost2) app.getFragmentManager();
                            if (act != null) {
                                act.logError(e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    })
                    .build();
        }

        // Covers a builder that returns null without throwing.
        if (database == null) {
            throw new IllegalStateException(
                    "OpenDatabase(): Error opening database file");
        }

        return this;
    }

    /**
     * Any arguments after the SQL become positional bindings, each converted to a string. For
     * example, ("SELECT * FROM t WHERE a = ? AND b = ?", "x", "y") binds "x" and "y". With a
     * single argument the bindings stay null.
     */
    @ScriptAllowed
    public ScriptCursorWrapper doRawQuery(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("DoRawQuery", parameters);
        Utils.checkArgMin("DoRawQuery", parameters, 1);

        // extract parameters
        String rawQuery = StringUtils.toStringOr(parameters[0], "").trim();
        String[] bindings = null;

        if (parameters.length > 1) {
            bindings = new String[parameters.length - 1];

            for (int i = 1; i < parameters.length; i++) {
                bindings[i - 1] = StringUtils.toStringValue(parameters[i]);
            }
        }

        // Check args
        if (TextUtils.isEmpty(rawQuery)) {
            throw new IllegalArgumentException(
                    "DoRawQuery(): Empty SQL parameter");
        }

        // Argument errors are raised before the open check, so empty SQL reports the argument
        // error even when no database is open.
        doDatabaseOpenCheck("DoRawQuery");

        Cursor wrapped = database.rawQuery(rawQuery, bindings);

        return new ScriptCursorWrapper(wrapped);
    }

    /**
     * Takes one script array of SQL strings and runs them in a single transaction. A null or empty
     * entry, or a statement that fails, throws before setTransactionSuccessful, so endTransaction
     * rolls back every statement already run in the batch. For example, with ["CREATE TABLE a(x)",
     * ""] the error at position 1 undoes the CREATE. An empty array commits an empty transaction.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ScriptAllowed
    public void doBatchRawQueries(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("DoBatchRawQueries", parameters);
        Utils.checkArgCount("DoBatchRawQueries", parameters, 1);

        // extract parameters
        NativeArray rawQueries = (NativeArray) parameters[0];

        // Check args
        if (rawQueries == null) {
            throw new IllegalArgumentException(
                    "DoBatchRawQueries(): Empty SQL parameter");
        }

        doDatabaseOpenCheck("DoBatchRawQueries");

        final int arraySize = rawQueries.size();
        database.beginTransaction();
        try {
            for (int i = 0; i < arraySize; i++) {
                final Object currentObject = rawQueries.get(i);
                if (currentObject == null) {
                    throw new IllegalArgumentException(
                            "DoBatchRawQueries(): Null SQL sentence at array position " + i);
                }

                final String currentSql = currentObject.toString();
                if (TextUtils.isEmpty(currentSql)) {
                    throw new IllegalArgumentException(
                            "DoBatchRawQueries(): Empty SQL sentence at array position " + i);
                }

                database.execSql(currentSql);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Only validates SQL and needs no open database. Each entry is parsed with a fresh SqlQuery,
     * nothing is executed, and the first entry that is null, empty or fails to parse throws.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ScriptAllowed
    public void doBatchParseSqls(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("DoBatchParseSqls", parameters);
        Utils.checkArgCount("DoBatchParseSqls", parameters, 1);

        // extract parameters
        final Object rawQueriesObject = parameters[0];
        if (rawQueriesObject == null) {
            throw new IllegalArgumentException(
                    "DoBatchParseSqls(): Empty SQL parameter");
        }
        // Undefined is rejected separately because it is not null and would otherwise fail the
        // cast with a less clear error.
        if (rawQueriesObject instanceof Undefined) {
            throw new IllegalArgumentException(
                    "DoBatchParseSqls(): SQL parameter must not be undefined");
        }
        final NativeArray rawQueries = (NativeArray) rawQueriesObject;

        final int arraySize = rawQueries.size();
        for (int i = 0; i < arraySize; i++) {
            final Object currentObject = rawQueries.get(i);
            if (currentObject == null) {
                throw new IllegalArgumentException(
                        "DoBatchParseSqls(): Null SQL sentence at array position " + i);
            }

            final String currentSql = currentObject.toString();
            if (TextUtils.isEmpty(currentSql)) {
                throw new IllegalArgumentException(
                        "DoBatchParseSqls(): Empty SQL sentence at array position " + i);
            }

            final SqlQuery query = new SqlQuery("ROWID");
            final SqlStatementType type = query.parseSql(currentSql);

            if (type == SqlStatementType.Error) {
                throw new IllegalArgumentException("Error parsing " + type);
            }
        }
    }

    /**
     * Takes { tableName, fields } and returns the value from the wrapper's insertOrThrow. Column
     * values are converted by getValues, so field types it does not handle are dropped silently.
     */
    @ScriptAllowed
    public long insert(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("Insert", parameters);
        Utils.checkArgCount("Insert", parameters, 1);

        // extract parameters
        final NativeObject params = (NativeObject) parameters[0];
        // A missing tableName becomes an empty string and is rejected by the check below.
        final String table = ScriptUtils.getStringOrEmpty(params, "tableName");

        // Check args
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException(
                    "Insert(): Table name is empty");
        }

        // Both a missing fields property and a non-object value come back as null here and are
        // rejected as empty.
        final NativeObject values = ScriptUtils.getScriptObject(params, "fields");

        if (values == null) {
            throw new IllegalArgumentException(
                    "Insert(): Empty fields object");
        }

        final ContentValues _values = getValues(values);

        // Runs after all argument conversion, so a bad argument is reported before a missing
        // database.
        doDatabaseOpenCheck("Insert");

        return database.insertOrThrow(
                table,
                null,
                _values);
    }

    /**
     * Takes { tableName, fields, whereClause, whereArguments }. Both where parts are optional and
     * are passed on as null when absent. The count from updateWithOnConflict is returned widened
     * to long.
     */
    @ScriptAllowed
    public long update(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("Update", parameters);
        Utils.checkArgCount("Update", parameters, 1);

        // extract parameters
        final NativeObject obj = (NativeObject) parameters[0];
        final String table = ScriptUtils.getStringOrEmpty(obj, "tableName");

        // Check args
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException(
                    "Update(): Table name is empty");
        }

        final String whereClause = ScriptUtils.getStringOr(obj, "whereClause", null);
        // whereArguments fill the ? placeholders in whereClause in order.
        final String[] whereArgs = ScriptUtils.getStringArray(obj, "whereArguments", null);
        final NativeObject values = ScriptUtils.getScriptObject(obj, "fields");

        if (values == null) {
            throw new IllegalArgumentException(
                    "Update(): Empty fields object");
        }

        final ContentValues _values = getValues(values);

        doDatabaseOpenCheck("Update");

        return database.updateWithOnConflict(
                table,
                _values,
                whereClause,
                whereArgs);
    }

    /**
     * Takes { tableName, whereClause, whereArguments } with no fields. The where parts are
     * optional and passed on as null when absent, and the wrapper's count is returned widened to
     * long.
     */
    @ScriptAllowed
    public long delete(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("Delete", parameters);
        Utils.checkArgCount("Delete", parameters, 1);

        // extract parameters
        final NativeObject obj = (NativeObject) parameters[0];
        final String table = ScriptUtils.getStringOrEmpty(obj, "tableName");

        // Check args
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException(
                    "Delete(): Table name is empty");
        }

        final String whereClause = ScriptUtils.getStringOr(obj, "whereClause", null);
        final String[] whereArgs = ScriptUtils.getStringArray(obj, "whereArguments", null);

        doDatabaseOpenCheck("Delete");

        return database.delete(
                table,
                whereClause,
                whereArgs);
    }

    /**
     * Returns the version number the wrapper reports for the open database.
     */
    @ScriptAllowed
    public int getVersion() {
        doDatabaseOpenCheck("GetVersion");

        return database.getVersion();
    }

    /**
     * Unlike most setters here, the open check runs before the argument is converted, so with no
     * database the state error wins even for a bad version.
     */
    @ScriptAllowed
    public SqlManager setVersion(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("SetVersion", parameters);
        Utils.checkArgCount("SetVersion", parameters, 1);

        doDatabaseOpenCheck("SetVersion");

        // extract parameters
        Integer version = ValueConverter.toIntegerBoxedOr(parameters[0], null);

        // toIntegerBoxedOr yields null for a value it cannot convert, which is reported here as an
        // empty argument.
        if (version == null) {
            throw new IllegalArgumentException(
                    "SetVersion(): Empty version argument");
        }

        database.setVersion(version);

        return this;
    }

    /**
     * True while the wrapper reports an active transaction on this connection.
     */
    @ScriptAllowed
    public boolean isInTransaction() {
        doDatabaseOpenCheck("IsInTransaction");

        return database.inTransaction();
    }

    /**
     * Reflects how the connection was opened or reused, not the readOnly option alone.
     */
    @ScriptAllowed
    public boolean isReadOnly() {
        doDatabaseOpenCheck("IsReadOnly");

        return database.isReadOnly();
    }

    /**
     * Delegates the integrity test to the wrapper and returns its result.
     */
    @ScriptAllowed
    public boolean isDatabaseIntegrityOk() {
        doDatabaseOpenCheck("isDatabaseIntegrityOk");

        return database.isIntegrityOk();
    }

    /**
     * Turns the wrapper's alias-to-path map into a script array of { name, path } objects. Their
     * order follows the map's iteration order, and an empty map gives an empty array.
     */
    @ScriptAllowed
    public NativeArray getAttachedDbs() {
        doDatabaseOpenCheck("GetAttachedDbs");

        final Map<String, String> data = database.getAttachedDbs();
        final Set<Map.Entry<String, String>> mapData = data.entrySet();
        final NativeArray _data = new NativeArray(mapData.size());

        int i = 0;
        for (Map.Entry<String, String> next : mapData) {
            final String name = next.getKey();
            final String path = next.getValue();

            final NativeObject newValue = new NativeObject();
            ScriptableObject.putProperty(newValue, "name", name);
            ScriptableObject.putProperty(newValue, "path", path);
            // The index counter is kept separately because the map's entry set has no positions of
            // its own.
            ScriptableObject.putProperty(_data, i, newValue);

            i++;
        }

        return _data;
    }

    /**
     * Returns this for chaining.
     */
    @ScriptAllowed
    public SqlManager setLocale(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("SetLocale", parameters);
        Utils.checkArgCount("SetLocale", parameters, 1);

        // extract parameters
        final String languageTag = StringUtils.toStringValue(parameters[0]);
        // The Locale(String) constructor puts the whole string into the language field, so a tag
        // with a region such as "es-ES" is not split into language and country.
        final Locale locale = new Locale(languageTag);

        doDatabaseOpenCheck("SetLocale");

        database.setLocale(locale);

        return this;
    }

    /**
     * The size goes to the wrapper without a range check here. Returns this for chaining.
     */
    @ScriptAllowed
    public SqlManager setMaxSqlCacheSize(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("SetMaxSqlCacheSize", parameters);
        Utils.checkArgCount("SetMaxSqlCacheSize", parameters, 1);

        // extract parameters
        int sqlCacheSize = ValueConverter.toInt(parameters[0]);

        doDatabaseOpenCheck("SetMaxSqlCacheSize");

        database.setMaxSqlCacheSize(sqlCacheSize);

        return this;
    }

    /**
     * The argument is coerced by ValueConverter.toBoolean, so it need not be a real boolean.
     * Returns this for chaining.
     */
    @ScriptAllowed
    public SqlManager setForeignKeyConstraintsEnabled(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("SetForeignKeyConstraintsEnabled", parameters);
        Utils.checkArgCount("SetForeignKeyConstraintsEnabled", parameters, 1);

        // extract parameters
        boolean enabled = ValueConverter.toBoolean(parameters[0]);

        doDatabaseOpenCheck("SetForeignKeyConstraintsEnabled");

        database.setForeignKeyConstraintsEnabled(enabled);

        return this;
    }

    /**
     * Reports the wrapper's current WAL state, which can differ from the enableWal option after
     * the two toggles below.
     */
    @ScriptAllowed
    public boolean isWriteAheadLoggingEnabled() {
        doDatabaseOpenCheck("IsWriteAheadLoggingEnabled");

        return database.isWriteAheadLoggingEnabled();
    }

    /**
     * Switches the open connection into WAL mode through the wrapper and returns this.
     */
    @ScriptAllowed
    public SqlManager enableWriteAheadLogging() {
        doDatabaseOpenCheck("EnableWriteAheadLogging");

        database.enableWriteAheadLogging();

        return this;
    }

    /**
     * Switches the open connection out of WAL mode through the wrapper and returns this.
     */
    @ScriptAllowed
    public SqlManager disableWriteAheadLogging() {
        doDatabaseOpenCheck("DisableWriteAheadLogging");

        database.disableWriteAheadLogging();

        return this;
    }

    /**
     * Refuses read-only connections before delegating, and returns the wrapper's result.
     */
    @ScriptAllowed
    public boolean doWalCheckpoint() {
        doDatabaseOpenCheck("DoWalCheckpoint");

        if (database.isReadOnly()) {
            throw new IllegalStateException(
                    "DoWalCheckpoint(): Database is open in read-only mode. WAL checkpointing requires write access");
        }

        return database.checkpointWal();
    }

    /**
     * Uses the same read-only guard as the checkpoint before running vacuum through the wrapper.
     */
    @ScriptAllowed
    public boolean doVacuum() {
        doDatabaseOpenCheck("DoVacuum");

        if (database.isReadOnly()) {
            throw new IllegalStateException(
                    "DoVacuum(): Database is open in read-only mode. WAL checkpointing requires write access");
        }

        return database.vacuum();
    }

    /**
     * Accepts one or more index names. Null and empty names are dropped, and if none remain the
     * method returns before the open check, so it does nothing even without a database. All drops
     * share one transaction, so one failing name rolls back the drops before it.
     */
    @ScriptAllowed
    public SqlManager dropIndex(Object... parameters) {
        // Check parameter count
        Utils.checkArgsPresent("DropIndex", parameters);
        Utils.checkArgRange("DropIndex", parameters, 1, -1);

        final List<String> indexNames = new ArrayList<>(parameters.length);

        for (Object index : parameters) {
            String indexName = StringUtils.toStringOr(index, null);

            if (!TextUtils.isEmpty(indexName)) {
                indexNames.add(indexName);
            }
        }

        if (indexNames.isEmpty()) {
            return this;
        }

        doDatabaseOpenCheck("DropIndex");

        database.beginTransaction();
        try {
            for (String index : indexNames) {
                // The name is appended as given, without quoting, to form the statement.
                database.execSql(
                        "DROP INDEX ".concat(index)
                );
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return this;
    }

    /**
     * Reads every index name from sqlite_master, closes that cursor, and only then drops the
     * indexes in one transaction. This way the schema is never changed while the query cursor is
     * still being read.
     */
    @ScriptAllowed
    public SqlManager dropAllIndexes() {
        doDatabaseOpenCheck("DropAllIndexes");

        final Cursor cursor = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type == 'index'",
                null);

        final List<String> indexNames;
        try {
            final int count = cursor.getCount();
            // No indexes means there is nothing to drop, and the method returns before any
            // transaction starts.
            if (count <= 0) {
                return this;
            }

            if (!cursor.moveToFirst()) {
                return this;
            }

            final int nameColumnIndex = cursor.getColumnIndexOrThrow("name");
            indexNames = new ArrayList<>(count);

            do {
                final String indexName = cursor.getString(nameColumnIndex);
                if (!TextUtils.isEmpty(indexName)) {
                    indexNames.add(indexName);
                }
            } while (cursor.moveToNext());
        } finally {
            // Runs on the early returns as well, so the cursor is closed on every path.
            Utils.closeCursor(cursor);
        }

        // As in dropIndex, one failed drop rolls back every earlier drop in this call.
        database.beginTransaction();
        try {
            for (String index : indexNames) {
                database.execSql(
                        "DROP INDEX ".concat(index)
                );
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return this;
    }

    /**
     * The only status call that is safe before any open: it returns false instead of throwing.
     * After close() it reports the wrapper's own state.
     */
    @ScriptAllowed
    public boolean isOpen() {
        if (database == null) {
            return false;
        }

        return database.isOpen();
    }

    /**
     * The field is not cleared, so later calls pass doDatabaseOpenCheck and reach the closed
     * wrapper.
     */
    @ScriptAllowed
    public SqlManager close() {
        doDatabaseOpenCheck("Close");

        database.close();

        return this;
    }

    /**
     * The name this runtime object is registered under.
     */
    @Override
    public String getName() {
        return "SqlManager";
    }

    /**
     * An empty string means there is no default method.
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Casts appData to ScriptEnvironment, which throws ClassCastException if it is not one.
     */
    @Override
    public ScriptStack getScope() {
        return ((ScriptEnvironment) appData).getStack();
    }

    /**
     * Calling this object as a function ignores its arguments and returns a new, unopened
     * SqlManager that shares the same app and appData.
     */
    @Override
    public Object call(Context cx,
                       Scriptable scope, Scriptable thisObj, Object[] args
    ) {
        return new SqlManager(app, appData);
    }
}
