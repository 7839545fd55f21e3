/*
 * Builds the push module for the app and emits a loading result whose applier gives the module to
 * the loading activity. Creation is deferred until subscription, and no scheduler is set here, so
 * it runs on whatever thread subscribes. In test-mode builds a fixed app id is used in place of
 * the app's own id.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.LoadingResult.Applier;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

import timber.log.Timber;

import static com.obdaro.android.mln.application.loading.LoadingActivity.getElapsedMs;

public class PushModuleLoader implements Func0<Observable<LoadingResult>> {
  public static final String TAG = PushModuleLoader.class.getSimpleName();

  private final ContentRetriever content;
  private final SettingRetriever settings;
  private final WeakReference<Context> wContext;

  private PushModuleLoader(Context context, ContentRetriever content, SettingRetriever settings) {
    this.content = content;
    this.settings = settings;
    this.wContext = new WeakReference<Context>(context);
  }

  public static Observable<LoadingResult> create(Context context, ContentRetriever content,
                                                 SettingRetriever settings) {
    // Because of defer, the context is checked and the push module is created again for each
    // subscription.
    return Observable.defer(new PushModuleLoader(context, content, settings));
  }

  @Override
  public Observable<LoadingResult> call() {
    // The start time comes from the loading activity's elapsed-time clock.
    final long startMs = getElapsedMs();
    Timber.d("Starting push module update at " + startMs);

    // A collected context throws inside the deferred call, so the returned observable ends with
    // that error.
    Context context = Preconditions.checkNotNull(wContext.get(),
      "Context must be available to create push module");

    OkNetwork service = MobileLocalNews.getNetworkService();
    String appId = MobileLocalNews.getAppId();
    if (BuildConfig.TEST_MODE) {
      appId = "1316";
    }

    // Each push module that PushModule.create emits is turned into its own result, all sharing
    // this start time.
    return PushModule.create(context, service, content, settings, appId)
                     .map(new Func1<PushModule, LoadingResult>() {
                       @Override
                       public LoadingResult call(final PushModule pushModule) {
                         return new LoadingResult(TAG, startMs, new Applier() {
                           @Override
                           public void applyLoadingResult(LoadingActivity activity) {
                             activity.applyPushModule(pushModule);
                           }
                         });

                       }
                     });
  }
}
