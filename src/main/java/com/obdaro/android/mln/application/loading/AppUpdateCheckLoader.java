/*
 * Checks whether an app update is available and emits one loading result whose applier asks the
 * loading activity to offer it. The check is deferred until subscription and runs on an IO thread;
 * with no update, or no status info, the result carries no applier.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.android.ui.splash.view.AppLoadingActivity;
import android.content.Context;

import com.obdaro.android.domain.loading.LoadingResult.Applier;
import com.obdaro.android.tools.data.UpdateUtils;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;


public class AppUpdateCheckLoader implements Func0<Observable<LoadingResult>> {
  public static final String TAG = AppUpdateCheckLoader.class.getSimpleName();
  private final WeakReference<Context> wContext;

  private AppUpdateCheckLoader(Context contex) {
    wContext = new WeakReference<Context>(contex);
  }

  public static Observable<LoadingResult> create(Context context) {
    // Deferring means the update status is read once for each subscription, not when create is
    // called.
    return Observable.defer(new AppUpdateCheckLoader(context))
                     .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<LoadingResult> call() {
    final long startMS = ElapsedTime.getTime();
    Timber.d("Starting App update check at " + startMS);

    Context context = wContext.get();
    // A collected context throws here, inside the deferred call, so the returned observable ends
    // with that error instead of a result.
    Preconditions.checkNotNull(context, "Unable to check update status from null context");

    final UpdateUtils.UpdateVersionInfo info = UpdateUtils.getUpdateStatus(context);
    Applier applier = null;
    // A null info is read as no update, giving a result that applies nothing.
    if (info != null && UpdateUtils.UpdateStatus.UPDATE_AVAILABLE.equals(info.status)) {
      applier = new Applier() {
        @Override
        public void applyLoadingResult(AppLoadingActivity activity) {
          activity.requestAppUpdate(info);
        }
      };
    }

    return Observable.just(new LoadingResult(TAG, startMS, applier));
  }
}
