package app.core;

import java.util.Map;

import javax.security.auth.Destroyable;

/**
 * Inherits Destroyable's defaults: destroy throws DestroyFailedException, and isDestroyed returns
 * false unless overridden.
 */
public interface ManagedResource extends Destroyable {

    /** Loads the model and applies the options read from the control (ML plugins). */
    void initialize(Map<String, Object> options);

}
