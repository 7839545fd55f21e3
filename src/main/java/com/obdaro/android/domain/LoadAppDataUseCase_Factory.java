/*
 * Supplies LoadAppDataUseCase with no dependencies; create returns a lazily built shared factory,
 * and get builds a new use case on every call via newInstance.
 */
package com.obdaro.android.domain;

import dagger.internal.Factory;

public final class LoadAppDataUseCase_Factory implements Factory<LoadAppDataUseCase> {
  @Override
  public LoadAppDataUseCase get() {
    return newInstance();
  }

  public static LoadAppDataUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LoadAppDataUseCase newInstance() {
    return new LoadAppDataUseCase();
  }

  private static final class InstanceHolder {
    private static final LoadAppDataUseCase_Factory INSTANCE = new LoadAppDataUseCase_Factory();
  }
}
