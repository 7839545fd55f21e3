/*
 * Holds a named loading step's start time and an optional action that applies the step's output to
 * the loading activity. applyResult runs that action only when one was given. getCompletionMessage
 * reports the elapsed seconds; for example, a start of 1000 ms and an end of 3500 ms gives "name
 * took 2.500 seconds".
 */
package com.obdaro.android.mln.application.loading;

import com.google.common.base.Optional;

public class LoadingResult {
  protected final String name;
  protected final long startMS;
  protected final Optional<Applier> oApplier;

  public LoadingResult(String name, long startMS) {
    this(name, startMS, null);
  }

  public LoadingResult(String name, long startMS, Applier applier) {
    this.name = name;
    this.startMS = startMS;
    // A null applier becomes an absent Optional, so applyResult does nothing for it.
    oApplier = Optional.fromNullable(applier);
  }

  public void applyResult(LoadingActivity activity) {
    if (oApplier.isPresent()) {
      Applier applier = oApplier.get();
      applier.applyLoadingResult(activity);
    }
  }

  public String getCompletionMessage(long endMs) {
    // Dividing by 1000f keeps fractional seconds instead of truncating to whole seconds.
    float duration = (endMs - startMS) / 1000f;
    return String.format("%s took %.3f seconds", name, duration);
  }

  public interface Applier {
    void applyLoadingResult(LoadingActivity loadingActivity);
  }
}
