package viewmodel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import xone.runtime.core.XoneDataObject;

/**
 * One change of a data object: the object and the names of the properties that changed.
 */
public final class ViewModelState {
    public final XoneDataObject dataObject;
    public final Set<String> changedProperties;

    public ViewModelState(XoneDataObject dataObject, Set changedProperties) {
        this.dataObject = dataObject;
        this.changedProperties = changedProperties == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(changedProperties));
    }

    public XoneDataObject getDataObject() {
        return dataObject;
    }

    public Set<String> getChangedProperties() {
        return changedProperties;
    }
}
