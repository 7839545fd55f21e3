/*
 * Supplies OneTrustRepository to the dependency graph without any inputs; get delegates to
 * newInstance, so each call builds a fresh repository.
 */
package com.obdaro.android.data.privacymanager.onetrust;

import dagger.internal.Factory;

public final class OneTrustRepository_Factory implements Factory<OneTrustRepository> {
  @Override
  public OneTrustRepository get() {
    return newInstance();
  }

  public static OneTrustRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OneTrustRepository newInstance() {
    return new OneTrustRepository();
  }

  /**
   * Holder class defers building the single factory until create first reads INSTANCE.
   */
  private static final class InstanceHolder {
    private static final OneTrustRepository_Factory INSTANCE = new OneTrustRepository_Factory();
  }
}
