/*
 * Stands in for a loading step whose feature is absent from this build: it only logs and emits a
 * loading result with no applier. The constructor ignores its arguments, and the restart method
 * does nothing but log.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.ui.utils.ElapsedTime;
import android.content.Context;

import com.obdaro.mlndata.content.SettingRetriever;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;


public class RevealLoader implements Func0<Observable<LoadingResult>> {
  public static final String TAG = RevealLoader.class.getSimpleName();

  private RevealLoader(Context context, SettingRetriever settings) {}

  public static Observable<LoadingResult> create(Context context, SettingRetriever settings) {
    // The deferred call still emits one result, so code that waits for every loading step gets a
    // result from this one too.
    return Observable.defer(new RevealLoader(context, settings));
  }

  @Override
  public Observable<LoadingResult> call() {
    final long startMs = ElapsedTime.getTime();
    Timber.d("Reveal not included in build!");

    return Observable.just(new LoadingResult(TAG, startMs));
  }

  public static void restartForActiveSessionIfNecessary(Context context, String activeSessionId) {
    Timber.d("Reveal not included in build!");
  }
}
