/*
 * Supplies RecurlyRepository to the dependency graph with no inputs; get goes through newInstance,
 * so every call constructs a new repository while create keeps returning one shared factory.
 */
package com.obdaro.android.data.recurly;

import dagger.internal.Factory;

public final class RecurlyRepository_Factory implements Factory<RecurlyRepository> {
  @Override
  public RecurlyRepository get() {
    return newInstance();
  }

  public static RecurlyRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RecurlyRepository newInstance() {
    return new RecurlyRepository();
  }

  private static final class InstanceHolder {
    private static final RecurlyRepository_Factory INSTANCE = new RecurlyRepository_Factory();
  }
}
