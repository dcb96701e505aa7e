package app.crypto;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import static app.crypto.CryptoUtils.closeQuietly;
import static app.crypto.CryptoUtils.propagate;

/**
 * Keys of SQLCipher databases. Each encrypted database has its own random key, kept next to it in
 * "<database>.key.sec", a file encrypted by FileCrypto with the device key. A database gets a key
 * when the running app asks for encrypted files (EncryptApp); a plain database that has a key is
 * turned into an encrypted one by exportEncrypted before it is opened.
 */
public abstract class SqlCipherHelper {

    private static final String KEY_FILE_SUFFIX = ".key";
    private static final int KEY_BYTES = 32;

    /**
     * The stored key of the database, or a new one when the app asks for encryption, or "" when
     * the database is to stay plain. The context may be null.
     */
    public static String getDatabaseKey(final Context context, final File databaseFile) {
        final String storedKey = loadStoredKey(context, databaseFile);
        if (!TextUtils.isEmpty(storedKey)) {
            return storedKey;
        }
        if (!isEncryptionRequested()) {
            return "";
        }
        final String key = CryptoUtils.randomHex(KEY_BYTES);
        storeKey(context, databaseFile, key);
        return key;
    }

    /**
     * The key kept for this database, or "" when it has none.
     */
    public static String loadStoredKey(final Context context, final File databaseFile) {
        if (databaseFile == null) {
            return "";
        }
        final File keyFile = new File(databaseFile.getAbsolutePath() + KEY_FILE_SUFFIX + ".sec");
        if (!keyFile.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = FileCrypto.openDecryptedStream(context, keyFile, null);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return CryptoUtils.fromUtf8Bytes(out.toByteArray());
        } catch (final IOException e) {
            throw propagate(e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * True for a missing or empty file and for a file that starts with a plain SQLite header.
     */
    public static boolean isUnencrypted(final File databaseFile) {
        if (databaseFile == null || !databaseFile.isFile() || databaseFile.length() == 0) {
            return true;
        }
        final byte[] header = new byte[CryptoUtils.sqliteBanner.length];
        FileInputStream in = null;
        try {
            in = new FileInputStream(databaseFile);
            final int read = in.read(header);
            return startsWith(header, read, CryptoUtils.sqliteHeader) || startsWith(header, read, CryptoUtils.sqliteBanner);
        } catch (final IOException e) {
            throw propagate(e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Encrypts a plain database in place with the key. Nothing is done for an empty key, a missing
     * or empty file, or a file that is already encrypted.
     */
    public static void exportEncrypted(final File databaseFile, final String key) {
        if (TextUtils.isEmpty(key) || databaseFile == null || !databaseFile.isFile() || databaseFile.length() == 0) {
            return;
        }
        if (!isUnencrypted(databaseFile)) {
            return;
        }
        final File encryptedFile = new File(databaseFile.getAbsolutePath() + ".encrypted");
        CryptoUtils.deleteFileOrThrow(encryptedFile);
        // An empty password opens the plain file through SQLCipher
        final SQLiteDatabase plainDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE, null, null);
        try {
            final int version = plainDatabase.getVersion();
            plainDatabase.execSQL("ATTACH DATABASE ? AS encrypted KEY ?", new Object[]{encryptedFile.getAbsolutePath(), key});
            plainDatabase.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            plainDatabase.execSQL("PRAGMA encrypted.user_version = " + version);
            plainDatabase.execSQL("DETACH DATABASE encrypted");
        } finally {
            plainDatabase.close();
        }
        deleteDatabaseFiles(databaseFile);
        CryptoUtils.moveFile(encryptedFile, databaseFile);
        CryptoUtils.logDebug("Database encrypted: " + databaseFile.getAbsolutePath());
    }

    /**
     * Writes a plain copy of the database to target. With an empty key the database is plain and
     * is copied as it is.
     */
    public static void exportDecrypted(final File databaseFile, final File targetFile, final String key) {
        CryptoUtils.deleteFileOrThrow(targetFile);
        if (TextUtils.isEmpty(key)) {
            try {
                Files.copy(databaseFile.toPath(), targetFile.toPath());
            } catch (final IOException e) {
                throw propagate(e);
            }
            return;
        }
        final SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), key, null, SQLiteDatabase.OPEN_READWRITE, null, new CipherLicenseHook());
        try {
            final int version = database.getVersion();
            database.execSQL("ATTACH DATABASE ? AS plaintext KEY ?", new Object[]{targetFile.getAbsolutePath(), ""});
            database.rawExecSQL("SELECT sqlcipher_export('plaintext')");
            database.execSQL("PRAGMA plaintext.user_version = " + version);
            database.execSQL("DETACH DATABASE plaintext");
        } finally {
            database.close();
        }
    }

    private static boolean isEncryptionRequested() {
        final xoneApp app = xoneApp.getInstance();
        return app != null && app.isEncrypted();
    }

    private static void storeKey(final Context context, final File databaseFile, final String key) {
        final File keyFile = new File(databaseFile.getAbsolutePath() + KEY_FILE_SUFFIX);
        CryptoUtils.writeFile(keyFile, CryptoUtils.toUtf8Bytes(key));
        // Writes "<database>.key.sec" and deletes the plain key file
        FileCrypto.encryptFile(context, keyFile, null);
    }

    private static void deleteDatabaseFiles(final File databaseFile) {
        CryptoUtils.deleteFileOrThrow(new File(databaseFile.getAbsolutePath() + "-wal"));
        CryptoUtils.deleteFileOrThrow(new File(databaseFile.getAbsolutePath() + "-shm"));
        CryptoUtils.deleteFileOrThrow(new File(databaseFile.getAbsolutePath() + "-journal"));
        CryptoUtils.deleteFileOrThrow(databaseFile);
    }

    private static boolean startsWith(final byte[] data, final int length, final byte[] prefix) {
        return length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }
}
