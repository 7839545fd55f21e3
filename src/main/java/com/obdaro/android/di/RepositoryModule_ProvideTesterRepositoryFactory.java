/*
 * Exposes the tester repository from RepositoryModule's single INSTANCE to the dependency graph,
 * with one shared factory object returned by create.
 */
package com.obdaro.android.di;

import com.obdaro.android.data.tester.TesterRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideTesterRepositoryFactory implements Factory<TesterRepository> {
  @Override
  public TesterRepository get() {
    return provideTesterRepository();
  }

  public static RepositoryModule_ProvideTesterRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * checkNotNullFromProvides throws a NullPointerException if the module method returns null,
   * instead of passing null on.
   */
  public static TesterRepository provideTesterRepository() {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideTesterRepository());
  }

  private static final class InstanceHolder {
    private static final RepositoryModule_ProvideTesterRepositoryFactory INSTANCE = new RepositoryModule_ProvideTesterRepositoryFactory();
  }
}
