package app.connection;

import android.content.Context;
import android.text.TextUtils;

import app.crypto.CryptoUtils;
import app.crypto.DatabaseWrapper;

import com.jaltemex.db.impl.sqlite.SqliteConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens SQLite connections from "sqlite:<path>" connection strings or database files. One
 * SqliteConnection is kept per database file; each open of it raises its open count, and
 * SqliteConnection.close() closes the database when the count reaches zero.
 */
public abstract class ConnectionFactory {

    public static final String SQLITE_PREFIX = "sqlite:";

    private static final Map<String, SqliteConnection> openConnections = new HashMap<>();

    /**
     * Only "sqlite:" connection strings are handled; anything else is refused.
     */
    public static SqliteConnection create(Context context, String connectionString) {
        if (TextUtils.isEmpty(connectionString)) {
            throw new IllegalArgumentException("Empty connection string");
        }
        if (!connectionString.toLowerCase().startsWith(SQLITE_PREFIX)) {
            throw new IllegalArgumentException("Unsupported connection string " + connectionString);
        }
        return openConnection(context, new File(connectionString.substring(SQLITE_PREFIX.length())));
    }

    /**
     * Like create(), but an empty connection string gives null.
     */
    public static SqliteConnection getConnection(Context context, String connectionString) {
        if (TextUtils.isEmpty(connectionString)) {
            return null;
        }
        return create(context, connectionString);
    }

    public static SqliteConnection getConnection(Context context, File databaseFile) {
        return openConnection(context, databaseFile);
    }

    /**
     * Returns the connection kept for this file, opened again if it was closed, or opens a new one.
     */
    public static synchronized SqliteConnection openConnection(Context context, File databaseFile) {
        final String key = databaseFile.getAbsolutePath();
        SqliteConnection connection = openConnections.get(key);
        if (connection != null) {
            if (connection.isClosed()) {
                connection.open();
            } else {
                connection.incrementOpenInstanceCount();
            }
            return connection;
        }
        connection = new SqliteConnection(context, databaseFile);
        connection.open();
        openConnections.put(key, connection);
        return connection;
    }

    /**
     * The database of the open connection kept for this file, or null when there is none.
     */
    public static synchronized DatabaseWrapper getOpenConnection(File databaseFile) {
        final SqliteConnection connection = openConnections.get(databaseFile.getAbsolutePath());
        if (connection == null || connection.isClosed()) {
            return null;
        }
        return connection.getDatabase();
    }

    /**
     * True for a file that starts with the SQLite header, or a ".db" file whose header is not
     * readable as plain SQLite (an encrypted database).
     */
    public static boolean isDatabaseFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        final byte[] header = new byte[CryptoUtils.sqliteHeader.length];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(header) == header.length && Arrays.equals(header, CryptoUtils.sqliteHeader)) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return file.getName().toLowerCase().endsWith(".db");
    }
}
