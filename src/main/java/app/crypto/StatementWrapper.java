/*
 * Wraps a compiled statement from either SQLCipher or the framework, so callers of
 * DatabaseWrapper.compileStatement can run it without knowing the backend. Each method tries the
 * cipher statement first, then the framework one, and throws IllegalStateException when neither is
 * set.
 */
package app.crypto;

import java.io.Closeable;

import net.zetetic.database.sqlcipher.SQLiteStatement;

/**
 * Wrapper around a SQLCipher {@link SQLiteStatement} or a framework {@link android.database.sqlite.SQLiteStatement}.
 *
 * <br><br>
 * Calls are delegated to whichever of the two statement objects is set.
 * Only one of the two may be set.
 */
public final class StatementWrapper implements Closeable {

    public final SQLiteStatement cipherStatement;
    public final android.database.sqlite.SQLiteStatement frameworkStatement;

    public StatementWrapper(SQLiteStatement instance) {
        this.cipherStatement = instance;
        this.frameworkStatement = null;
    }

    public StatementWrapper(android.database.sqlite.SQLiteStatement instance) {
        this.cipherStatement = null;
        this.frameworkStatement = instance;
    }

    /**
     * For statements whose result is not needed. executeInsert below returns the inserted row id,
     * which per the platform API is -1 on failure.
     */
    public void execute() {
        if (cipherStatement != null) {
            cipherStatement.execute();
        } else if (frameworkStatement != null) {
            frameworkStatement.execute();
        } else {
            // Reached only if the wrapper was built around a null statement.
            throw new IllegalStateException("No statement implementation instantiated");
        }
    }

    public long executeInsert() {
        if (cipherStatement != null) {
            return cipherStatement.executeInsert();
        } else if (frameworkStatement != null) {
            return frameworkStatement.executeInsert();
        } else {
            throw new IllegalStateException("No statement implementation instantiated");
        }
    }

    /**
     * Releases the compiled statement. Because the class is Closeable, try-with-resources can
     * manage it.
     */
    @Override
    public void close() {
        if (cipherStatement != null) {
            cipherStatement.close();
        } else if (frameworkStatement != null) {
            frameworkStatement.close();
        } else {
            throw new IllegalStateException("No statement implementation instantiated");
        }
    }
}
