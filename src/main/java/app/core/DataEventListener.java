/*
 * Receives events that carry a data object, a name and a value, either together with a
 * ScopedValueStore or with one extra string.
 */
package app.core;

import com.pelvera.interfaces.IXoneObject;

import app.config.ScopedValueStore;

public interface DataEventListener {
    void onScopedEvent(ScopedValueStore store, IXoneObject dataObject, String name, String value);

    void onEvent(IXoneObject dataObject, String name, String value, String extra);
}
