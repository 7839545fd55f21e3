/*
 * Builds LoadDisplayAppearanceUseCase from a UserPreferenceRepository fetched through a Provider
 * at each request, so the factory can exist before the repository does.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoadDisplayAppearanceUseCase_Factory implements Factory<LoadDisplayAppearanceUseCase> {
  /**
   * Kept as a Provider, not a repository, so the lookup is delayed until get.
   */
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public LoadDisplayAppearanceUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public LoadDisplayAppearanceUseCase get() {
    // A new use case per call; the repository may or may not be shared, depending on how the
    // provider is scoped.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  /**
   * Returns a new factory each time rather than a cached one, because it holds a caller-specific
   * provider.
   */
  public static LoadDisplayAppearanceUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new LoadDisplayAppearanceUseCase_Factory(userPreferenceRepositoryProvider);
  }

  public static LoadDisplayAppearanceUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new LoadDisplayAppearanceUseCase(userPreferenceRepository);
  }
}
