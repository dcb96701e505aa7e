/*
 * Base class for app databases that picks an encrypted or a plain backend at construction, then
 * hands opening, closing and write-ahead-logging settings to that backend. Subclasses supply
 * onCreate and onUpgrade. The chosen backend calls these hooks back with a DatabaseWrapper, so the
 * same schema code serves both backends.
 */
package app.crypto;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.File;

public abstract class DatabaseHelper {

    public interface HelperImpl {
        void close();

        DatabaseWrapper openReadable();

        DatabaseWrapper openWritable();

        void setWriteAheadLoggingEnabled(boolean enabled);
    }

    private final HelperImpl dbHelperImpl;

    public DatabaseHelper(Context context, String name, int version) {
        this(context, context.getDatabasePath(name), version);
    }

    public DatabaseHelper(Context context, File file, int version) {
        // The key is looked up for this particular file, and exportEncrypted runs with that key
        // before either backend is created.
        String databaseKey = SqlCipherHelper.getDatabaseKey(context, file);
        SqlCipherHelper.exportEncrypted(file, databaseKey);
        // A non-empty key selects CipherOpenHelper, and a null or empty key falls back to the
        // plain framework helper.
        if (!TextUtils.isEmpty(databaseKey)) {
            this.dbHelperImpl = new CipherOpenHelper(this, context, file, databaseKey, version);
        } else {
            this.dbHelperImpl = new FrameworkOpenHelper(this, context, file, version);
        }
    }

    public void close() {
        this.dbHelperImpl.close();
    }

    public abstract void onCreate(DatabaseWrapper databaseWrapper);

    public void onConfigure(DatabaseWrapper databaseWrapper) {
    }

    public void onDowngrade(DatabaseWrapper databaseWrapper, int oldVersion, int newVersion) {
        // By default every downgrade is refused by throwing; override this to drop or migrate the
        // data instead.
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(DatabaseWrapper databaseWrapper) {
    }

    public abstract void onUpgrade(DatabaseWrapper databaseWrapper, int oldVersion, int newVersion);

    public DatabaseWrapper getReadableDatabase() {
        return this.dbHelperImpl.openReadable();
    }

    public DatabaseWrapper getWritableDatabase() {
        return this.dbHelperImpl.openWritable();
    }

    public void setWriteAheadLoggingEnabled(boolean enabled) {
        this.dbHelperImpl.setWriteAheadLoggingEnabled(enabled);
    }
}
