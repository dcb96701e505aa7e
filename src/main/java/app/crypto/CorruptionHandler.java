/*
 * Bridges the framework's corruption callback to a CorruptionListener by wrapping the damaged
 * database in a DatabaseWrapper.
 */
package app.crypto;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * Simple handler used to handle corruption on framework database instances.
 */
public final class CorruptionHandler implements DatabaseErrorHandler {
    public final CorruptionListener listener;

    public CorruptionHandler(CorruptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        // A null listener is accepted, and corruption is then ignored here.
        if (listener == null) {
            return;
        }

        listener.onCorruption(new DatabaseWrapper(dbObj));
    }
}
