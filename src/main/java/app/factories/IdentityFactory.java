/*
 * Produces a ModelFileHelper for the dependency container, built from the ConfigSource that the
 * container resolves.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import mlkit.models.ModelFileHelper;

import settings.ConfigSource;

public final class IdentityFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    ConfigSource settings = container.get(ConfigSource.class);
    return new ModelFileHelper(settings);
  }
}
