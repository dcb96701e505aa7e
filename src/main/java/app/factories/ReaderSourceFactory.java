/*
 * Creates a ServiceHolder for the dependency container, passing it the ConfigSource resolved from
 * the same container.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import app.service3.ServiceHolder;

import settings.ConfigSource;

public final class ReaderSourceFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    ConfigSource settings = container.get(ConfigSource.class);
    return new ServiceHolder(settings);
  }
}
