package app.crypto;

/**
 * Told when SQLite reports a corrupt database; it receives the wrapper of that database.
 */
public interface CorruptionListener {
    void onCorruption(DatabaseWrapper database);
}
