package app.core;

import com.pelvera.interfaces.IRuntimeObject;

/**
 * Three ways to obtain an IRuntimeObject: by creation, by invocation or by name lookup.
 */
public interface RuntimeObjectFactory {
    IRuntimeObject createRuntimeObject(String name);
    IRuntimeObject invokeRuntime(Object[] args);
    IRuntimeObject getRuntimeObjectByName(String name);
    /**
     * A new object of the given script name on every call, or null for an unknown name.
     */
    Object createObject(String name);
    /**
     * The one object of the given script name, created on the first call and kept afterwards.
     */
    Object findObject(String name);
}
