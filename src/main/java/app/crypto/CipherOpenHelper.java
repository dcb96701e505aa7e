/*
 * Adapts SQLCipher's open helper to DatabaseHelper.HelperImpl for databases that have a key. Each
 * of its five lifecycle callbacks wraps the handle the library passes in a new DatabaseWrapper and
 * forwards it to the owning DatabaseHelper, which holds the schema logic. openReadable and
 * openWritable wrap whatever handle the superclass returns in the same way.
 */
package app.crypto;

import android.content.Context;

import java.io.File;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public final class CipherOpenHelper extends SQLiteOpenHelper implements DatabaseHelper.HelperImpl {
    public final DatabaseHelper helper;

    public CipherOpenHelper(
            DatabaseHelper dbHelper,
            Context context,
            File file,
            String password,
            int version) {
        super(context, file.getAbsolutePath(), password, null, version, 0, database -> CryptoUtils.logDebug("Database corruption detected: " + database.getPath()), new CipherLicenseHook(), true);
        this.helper = dbHelper;
    }

    @Override
    public DatabaseWrapper openReadable() {
        // No wrapper is cached. Each call returns a new one around whatever getReadableDatabase() yields, and the
        // same applies to getWritableDatabase() below.
        return new DatabaseWrapper(getReadableDatabase());
    }

    @Override
    public DatabaseWrapper openWritable() {
        return new DatabaseWrapper(getWritableDatabase());
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        this.helper.onConfigure(new DatabaseWrapper(database));
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        this.helper.onCreate(new DatabaseWrapper(database));
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The DatabaseHelper default throws, so opening with a lower version than the file's fails
        // unless a subclass overrides onDowngrade.
        this.helper.onDowngrade(new DatabaseWrapper(database), oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        this.helper.onOpen(new DatabaseWrapper(database));
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        this.helper.onUpgrade(new DatabaseWrapper(database), oldVersion, newVersion);
    }
}
