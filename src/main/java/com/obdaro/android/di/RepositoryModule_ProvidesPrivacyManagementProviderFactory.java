/*
 * Hands out the privacy management provider repository by calling RepositoryModule.INSTANCE,
 * wrapped in a non-null check, through a single shared factory.
 */
package com.obdaro.android.di;

import com.obdaro.android.data.privacymanager.PrivacyManagementProviderRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesPrivacyManagementProviderFactory implements Factory<PrivacyManagementProviderRepository> {
  @Override
  public PrivacyManagementProviderRepository get() {
    return providesPrivacyManagementProvider();
  }

  public static RepositoryModule_ProvidesPrivacyManagementProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * A null from the module becomes a NullPointerException here, so callers of get never receive
   * null.
   */
  public static PrivacyManagementProviderRepository providesPrivacyManagementProvider() {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.providesPrivacyManagementProvider());
  }

  /**
   * Loaded on the first create call, so INSTANCE is built once and made visible to all threads by
   * class initialization.
   */
  private static final class InstanceHolder {
    private static final RepositoryModule_ProvidesPrivacyManagementProviderFactory INSTANCE = new RepositoryModule_ProvidesPrivacyManagementProviderFactory();
  }
}
