/*
 * Builds a DerivedService for the dependency container, taking the ServiceLocator it needs from
 * that same container.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import settings.DerivedService;
import settings.ServiceLocator;

public final class DerivedServiceFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    ServiceLocator locator = container.get(ServiceLocator.class);
    return new DerivedService(locator);
  }
}
