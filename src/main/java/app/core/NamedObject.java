/*
 * Declares access to a data object, an object id and a name.
 */
package app.core;

import com.pelvera.interfaces.IXoneObject;

public interface NamedObject {
    public IXoneObject getDataObject();
    public Object getObjectId();
    public String getName();
}
