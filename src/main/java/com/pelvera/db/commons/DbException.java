/*
 * Unchecked database error whose cause constructor rethrows an existing DbException instead of
 * wrapping it.
 */
package com.pelvera.db.commons;

public final class DbException extends RuntimeException {

    public DbException(final String message) {
        super(message);
    }

    public DbException(final Throwable cause) {
        // unwrapOrThrow runs before super, so a DbException cause escapes unwrapped.
        super(unwrapOrThrow(cause));
    }

    public static Throwable unwrapOrThrow(final Throwable ex) {
        if (ex instanceof DbException) {
            throw (DbException) ex;
        } else {
            return ex;
        }
    }
}
