/*
 * Wraps one IXoneObject in a final field, which getObject also returns typed as a plain Object.
 */
package app.core;

import com.pelvera.interfaces.IXoneObject;

public final class ObjectHolder {
    public final IXoneObject dataObject;

    public ObjectHolder(IXoneObject dataObject) {
        this.dataObject = dataObject;
    }

    public Object getObject() {
        return this.dataObject;
    }
}
