package app.audit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.crypto.DatabaseHelper;
import app.crypto.DatabaseWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Replica debug log: while it is enabled (the app's replica-debug attribute, or a push command),
 * the SQL that runs locally and the replication errors are written to the "debug.db" database,
 * which can then be sent for inspection.
 */
public final class AuditLog {

    public static final String DATABASE_NAME = "debug.db";
    public static final String TABLE_NAME = "audit_log";
    private static final String PREFERENCES = "com.pelvera.audit";
    private static final String KEY_ENABLED = "replica_debug";

    private static Helper helper;

    private AuditLog() {
    }

    public static void setReplicaDebug(Context context, boolean enabled) {
        setEnabled(context, enabled);
    }

    public static void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    private static boolean isEnabled(Context context) {
        return context != null && preferences(context).getBoolean(KEY_ENABLED, false);
    }

    public static void logSql(Context context, String appName, String sql) {
        write(context, appName, "SQL", sql);
    }

    /**
     * SQL replicated from the server.
     */
    public static void record(Context context, String appName, String sql) {
        write(context, appName, "REPLICA", sql);
    }

    public static void logQueueSql(Context context, String sql) {
        write(context, null, "QUEUE", sql);
    }

    public static void logError(Context context, String appName, String code, String message) {
        write(context, appName, "ERROR", code + " " + message);
    }

    public static void logException(Context context, String appName, Throwable error) {
        write(context, appName, "ERROR", Log.getStackTraceString(error));
    }

    public static boolean deleteReplicaDebugDatabase(Context context) {
        return deleteDatabase(context);
    }

    public static synchronized boolean deleteDatabase(Context context) {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        File file = context.getDatabasePath(DATABASE_NAME);
        return !file.exists() || context.deleteDatabase(DATABASE_NAME);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Nothing is written while the log is off; a failing write is only reported to logcat.
     */
    private static synchronized void write(Context context, String appName, String kind, String text) {
        if (!isEnabled(context)) {
            return;
        }
        try {
            if (helper == null) {
                helper = new Helper(context.getApplicationContext());
            }
            ContentValues values = new ContentValues();
            values.put("TS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
            values.put("APPNAME", appName);
            values.put("KIND", kind);
            values.put("TEXT", text);
            helper.getWritableDatabase().insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            Log.e("AuditLog", "Cannot write to " + DATABASE_NAME, e);
        }
    }

    private static final class Helper extends DatabaseHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, 1);
        }

        @Override
        public void onCreate(DatabaseWrapper database) {
            database.execSql("CREATE TABLE " + TABLE_NAME
                    + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, TS TEXT, APPNAME TEXT, KIND TEXT, TEXT TEXT)");
        }

        @Override
        public void onUpgrade(DatabaseWrapper database, int oldVersion, int newVersion) {
        }
    }
}
