package app.core;

import com.pelvera.interfaces.IRuntimeObject;

/**
 * Three ways to obtain an IRuntimeObject: by creation, by invocation or by name lookup.
 */
public interface RuntimeObjectFactory {
    IRuntimeObject createRuntimeObject(String name);
    IRuntimeObject invokeRuntime(Object[] args);
    IRuntimeObject getRuntimeObjectByName(String name);
}
