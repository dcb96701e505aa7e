/*
 * Supplies the container with the ServiceLocator returned by its static getInstance call instead
 * of constructing one.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import settings.ServiceLocator;

public final class ServiceLocatorFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    return ServiceLocator.getInstance();
  }
}
