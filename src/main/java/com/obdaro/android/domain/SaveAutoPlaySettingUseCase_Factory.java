/*
 * Builds SaveAutoPlaySettingUseCase from a UserPreferenceRepository that a Provider supplies when
 * get runs; create and newInstance offer the provider-based and ready-object routes.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SaveAutoPlaySettingUseCase_Factory implements Factory<SaveAutoPlaySettingUseCase> {
  /**
   * Queried on every get; the factory never caches what it returns.
   */
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public SaveAutoPlaySettingUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public SaveAutoPlaySettingUseCase get() {
    // Each call yields a distinct use case wrapping whatever repository the provider hands back at
    // that moment.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  public static SaveAutoPlaySettingUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new SaveAutoPlaySettingUseCase_Factory(userPreferenceRepositoryProvider);
  }

  /**
   * Skips the provider entirely, for callers that already hold a repository, such as tests.
   */
  public static SaveAutoPlaySettingUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new SaveAutoPlaySettingUseCase(userPreferenceRepository);
  }
}
