/*
 * Receives notice that a named property of a data object has changed.
 */
package app.core;

import com.pelvera.interfaces.IXoneObject;

public interface ObjectPropertyListener {
    void notifyPropertyChanged(IXoneObject data, String property);
}
