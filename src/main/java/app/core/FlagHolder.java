/*
 * Exposes a single changed flag for callers to query.
 */
package app.core;

public interface FlagHolder {
    boolean isChanged();
}
