/*
 * Declares a single no-argument onRefresh callback.
 */
package app.core;

public interface Refreshable {
    public void onRefresh();
}
