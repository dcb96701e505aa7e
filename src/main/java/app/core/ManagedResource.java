package app.core;

import javax.security.auth.Destroyable;

/**
 * Inherits Destroyable's defaults: destroy throws DestroyFailedException, and isDestroyed returns
 * false unless overridden.
 */
public interface ManagedResource extends Destroyable {

}
