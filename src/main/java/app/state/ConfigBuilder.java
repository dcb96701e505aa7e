/*
 * Builder base whose build() runs the subclass's buildConfig only after the headers have been made
 * read-only.
 */
package app.state;

import j$.util.DesugarCollections;

import java.util.Map;

public abstract class ConfigBuilder {

    public abstract Config buildConfig();

    public abstract Map getHeaders();

    public abstract ConfigBuilder setHeaders(Map map);

    public abstract ConfigBuilder setLimit(int limit);

    public final Config build() {
        // Replaces the headers with a read-only view before buildConfig, so writes through the map
        // the builder now holds throw UnsupportedOperationException.
        setHeaders(DesugarCollections.unmodifiableMap(getHeaders()));
        return buildConfig();
    }
}
