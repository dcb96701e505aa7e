/*
 * Contributes one HandlerRegistry.Binding that pairs the RegistryKey class with the container's
 * provider for ServiceHolder, handing over the provider rather than a resolved instance.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import app.registry.HandlerRegistry;
import app.registry.RegistryKey;

import app.service3.ServiceHolder;

public final class RegistryKeyFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    return new HandlerRegistry.Binding(RegistryKey.class, container.getProvider(ServiceHolder.class));
  }
}
