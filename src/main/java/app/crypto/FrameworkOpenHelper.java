/*
 * Plain SQLite counterpart of CipherOpenHelper, which DatabaseHelper chooses when the key lookup
 * yields a null or empty key. It extends the framework open helper and wraps each handle and each
 * callback database in a new DatabaseWrapper. Its lifecycle callbacks go to the owning
 * DatabaseHelper, so subclasses see the same hooks whichever backend is active.
 */
package app.crypto;

import android.content.Context;

import java.io.File;

public final class FrameworkOpenHelper extends android.database.sqlite.SQLiteOpenHelper implements DatabaseHelper.HelperImpl {
    public final DatabaseHelper helper;

    public FrameworkOpenHelper(
            DatabaseHelper dbHelper,
            Context context,
            File file,
            int version) {
        // A null cursor factory and no error handler leave both to the framework defaults; unlike
        // the cipher helper, no hook is passed.
        super(context, file.getAbsolutePath(), null, version);

        this.helper = dbHelper;
    }

    @Override
    public DatabaseWrapper openReadable() {
        // A new wrapper is made on every call, and nothing is cached here.
        return new DatabaseWrapper(getReadableDatabase());
    }

    @Override
    public DatabaseWrapper openWritable() {
        return new DatabaseWrapper(getWritableDatabase());
    }

    @Override
    public void onConfigure(android.database.sqlite.SQLiteDatabase database) {
        this.helper.onConfigure(new DatabaseWrapper(database));
    }

    @Override
    public void onCreate(android.database.sqlite.SQLiteDatabase database) {
        this.helper.onCreate(new DatabaseWrapper(database));
    }

    @Override
    public void onDowngrade(android.database.sqlite.SQLiteDatabase database, int oldVersion, int newVersion) {
        this.helper.onDowngrade(new DatabaseWrapper(database), oldVersion, newVersion);
    }

    @Override
    public void onOpen(android.database.sqlite.SQLiteDatabase database) {
        this.helper.onOpen(new DatabaseWrapper(database));
    }

    @Override
    public void onUpgrade(android.database.sqlite.SQLiteDatabase database, int oldVersion, int newVersion) {
        this.helper.onUpgrade(new DatabaseWrapper(database), oldVersion, newVersion);
    }
}
