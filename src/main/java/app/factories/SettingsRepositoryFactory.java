/*
 * Builds a SettingsRepository around the container's provider for SettingsStore, passing the
 * provider rather than a resolved store.
 */
package app.factories;

import components.ComponentFactory;
import components.DependencyContainer;

import settings.SettingsRepository;
import settings.SettingsStore;

public final class SettingsRepositoryFactory implements ComponentFactory {
  @Override
  public Object create(DependencyContainer container) {
    return new SettingsRepository(container.getProvider(SettingsStore.class));
  }
}
