package app.crypto;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

public final class CipherLicenseHook implements SQLiteDatabaseHook {
    @Override
    public void preKey(SQLiteConnection connection) {
    }

    @Override
    public void postKey(SQLiteConnection connection) {
        connection.execute(
                "PRAGMA cipher_license = 'YOUR_CIPHER_LICENSE';",
                new Object[0],
                null
        );
    }
}
