/*
 * Pairs a data object with a name; both references are fixed at construction and are annotated
 * non-null.
 */
package app.menu;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IXoneObject;

public final class ObjectNamePair {

    public final IXoneObject object;
    public final String name;

    public ObjectNamePair(@NonNull IXoneObject object, @NonNull String name) {
        this.object = object;
        this.name = name;
    }

    public IXoneObject getObject() {
        return object;
    }

    public String getName() {
        return name;
    }

}
