/*
 * Starts a new session and records a loading-screen view event in it, then emits one loading
 * result with no applier. The work is deferred until subscription, so each subscription starts its
 * own session.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.ui.utils.ElapsedTime;
import android.content.Context;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;


public class StartSessionLoader implements Func0<Observable<LoadingResult>> {
  public static final String TAG = StartSessionLoader.class.getSimpleName();
  private final WeakReference<Context> wContext;

  public static Observable<LoadingResult> create(Context context) {
    return Observable.defer(new StartSessionLoader(context));
  }

  private StartSessionLoader(Context context) {
    wContext = new WeakReference<Context>(context);
  }

  @Override
  public Observable<LoadingResult> call() {
    Context context = wContext.get();
    // A collected context throws inside the deferred call, so the returned observable ends with
    // that error and no session is created.
    Preconditions.checkNotNull(context, "Unable to start a session from a null context");

    // The start time is read after the context check, so the measured time covers only creating
    // the session and recording the event.
    long startMs = ElapsedTime.getTime();
    Timber.d("Creating a new sessions at " + startMs);

    MLNSession session = MLNSession.getNewInstance(context);
    Event viewEvent = session.getEventFactory()
                             .createLoadingScreenViewEvent();

    session.recordEvent(viewEvent);

    return Observable.just(new LoadingResult(TAG, startMs));
  }
}
