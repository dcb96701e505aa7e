/*
 * Groups a name and a path with a data object and the collection that owns it.
 */
package app.core;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public final class ObjectBinding {
  public final String name;
  public final String path;
  public final IXoneObject object;
  public final IXoneCollection collection;

  public ObjectBinding(String name, String path, IXoneObject object) {
    this.name = name;
    this.path = path;
    this.object = object;
    // The owner collection is read once here, so object must be non-null, and later ownership
    // changes don't reach this final field.
    collection = object.getOwnerCollection();
  }
}
