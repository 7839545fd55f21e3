/*
 * Builds UpdateAppIdUseCase from two dependencies, a UserPreferenceRepository and a
 * TesterRepository, each pulled from its own Provider when get runs. create wraps a given pair of
 * providers in a new factory, while newInstance takes ready objects and passes them straight to
 * the constructor in the same order.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;
import com.obdaro.android.data.tester.TesterRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateAppIdUseCase_Factory implements Factory<UpdateAppIdUseCase> {
  private final Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider;

  private final Provider<TesterRepository> testerRepositoryProvider;

  public UpdateAppIdUseCase_Factory(
      Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider,
      Provider<TesterRepository> testerRepositoryProvider) {
    this.sharedPreferencesRepositoryProvider = sharedPreferencesRepositoryProvider;
    this.testerRepositoryProvider = testerRepositoryProvider;
  }

  @Override
  public UpdateAppIdUseCase get() {
    // The preferences provider is asked before the tester provider; if the first throws, the
    // second is never called.
    return newInstance(sharedPreferencesRepositoryProvider.get(), testerRepositoryProvider.get());
  }

  public static UpdateAppIdUseCase_Factory create(
      Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider,
      Provider<TesterRepository> testerRepositoryProvider) {
    return new UpdateAppIdUseCase_Factory(sharedPreferencesRepositoryProvider, testerRepositoryProvider);
  }

  public static UpdateAppIdUseCase newInstance(
      UserPreferenceRepository sharedPreferencesRepository, TesterRepository testerRepository) {
    return new UpdateAppIdUseCase(sharedPreferencesRepository, testerRepository);
  }
}
