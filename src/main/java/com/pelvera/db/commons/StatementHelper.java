/*
 * Static cancelStatement hook whose body does no work with its arguments.
 */
package com.pelvera.db.commons;

public abstract class StatementHelper {

    public static void cancelStatement(final DbStatement statement, final int processCookie) {
    }
}
