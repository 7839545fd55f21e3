/*
 * Routes requests for UserPreferenceRepository to RepositoryModule.INSTANCE; get and the static
 * provideUserPreferenceRepository share one path, so callers of either get the same null check.
 */
package com.obdaro.android.di;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideUserPreferenceRepositoryFactory implements Factory<UserPreferenceRepository> {
  @Override
  public UserPreferenceRepository get() {
    return provideUserPreferenceRepository();
  }

  public static RepositoryModule_ProvideUserPreferenceRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Each call asks the module again; whether that yields one object or many rests on the module
   * method, not on this factory.
   */
  public static UserPreferenceRepository provideUserPreferenceRepository() {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideUserPreferenceRepository());
  }

  private static final class InstanceHolder {
    private static final RepositoryModule_ProvideUserPreferenceRepositoryFactory INSTANCE = new RepositoryModule_ProvideUserPreferenceRepositoryFactory();
  }
}
