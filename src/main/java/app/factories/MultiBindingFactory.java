/*
 * Gathers the set of HandlerRegistry.Binding entries held by the container and wraps that set in a
 * new HandlerRegistry.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import java.util.Set;

import app.registry.HandlerRegistry;

public final class MultiBindingFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    Set<HandlerRegistry.Binding> bindings = container.setOf(HandlerRegistry.Binding.class);
    return new HandlerRegistry(bindings);
  }
}
