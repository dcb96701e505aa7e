/*
 * Tracks statements in a list guarded by this instance's lock; cancelAll cancels each non-null
 * entry with one cookie, then empties the list.
 */
package com.pelvera.db.commons;

import java.util.ArrayList;
import java.util.List;

public final class StatementRegistry {

    public final List<DbStatement> statements = new ArrayList<>();

    public synchronized void removeStatement(final DbStatement statement) {
        this.statements.remove(statement);
    }

    public synchronized void cancelAll(final int processCookie) {
        for (final DbStatement statement : this.statements) {
            if (statement == null) {
                // Null entries are skipped, not cancelled.
                continue;
            }
            statement.cancel(processCookie);
        }

        // Cancelled statements are dropped, so a repeated cancelAll finds none.
        this.clearStatements();
    }

    public synchronized void clearStatements() {
        this.statements.clear();
    }
}
