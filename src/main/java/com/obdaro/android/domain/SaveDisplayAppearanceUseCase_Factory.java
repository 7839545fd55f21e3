/*
 * Builds SaveDisplayAppearanceUseCase around a UserPreferenceRepository drawn from a Provider at
 * request time; create binds the provider once and get may then be called repeatedly.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SaveDisplayAppearanceUseCase_Factory implements Factory<SaveDisplayAppearanceUseCase> {
  /**
   * Set once in the constructor and never replaced, so all use cases from one factory draw on the
   * same provider.
   */
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public SaveDisplayAppearanceUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public SaveDisplayAppearanceUseCase get() {
    // Constructs a new use case per call, asking the provider for the repository each time.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  /**
   * Makes a new factory each call, since it must keep the caller's provider.
   */
  public static SaveDisplayAppearanceUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new SaveDisplayAppearanceUseCase_Factory(userPreferenceRepositoryProvider);
  }

  public static SaveDisplayAppearanceUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new SaveDisplayAppearanceUseCase(userPreferenceRepository);
  }
}
