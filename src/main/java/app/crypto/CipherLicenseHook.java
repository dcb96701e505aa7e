package app.crypto;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

public final class CipherLicenseHook implements SQLiteDatabaseHook {
    @Override
    public void a(SQLiteConnection connection) {
    }

    @Override
    public void b(SQLiteConnection connection) {
        connection.s(
                "PRAGMA cipher_license = 'YOUR_CIPHER_LICENSE';",
                new Object[0],
                null
        );
    }
}
