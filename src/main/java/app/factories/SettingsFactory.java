/*
 * Creates a new SettingsStore on each create call; it needs nothing from the container.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import settings.SettingsStore;

public final class SettingsFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    return new SettingsStore();
  }
}
