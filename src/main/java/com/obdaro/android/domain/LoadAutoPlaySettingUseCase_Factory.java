/*
 * Builds LoadAutoPlaySettingUseCase from a UserPreferenceRepository that a Provider supplies when
 * get runs, not when the factory is built.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoadAutoPlaySettingUseCase_Factory implements Factory<LoadAutoPlaySettingUseCase> {
  /**
   * Read again on each get, so which repository instance arrives follows the provider's own
   * scoping.
   */
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public LoadAutoPlaySettingUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public LoadAutoPlaySettingUseCase get() {
    // Every call constructs a new use case; newInstance serves callers that already hold a
    // repository.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  /**
   * Unlike the dependency-free factories, each create returns a new factory bound to the given
   * provider.
   */
  public static LoadAutoPlaySettingUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new LoadAutoPlaySettingUseCase_Factory(userPreferenceRepositoryProvider);
  }

  public static LoadAutoPlaySettingUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new LoadAutoPlaySettingUseCase(userPreferenceRepository);
  }
}
