/*
 * Starts refreshes of the tablet logo and splash image from URLs held in settings and merges them
 * into one stream of loading results. A logo URL that is absent just leaves out the logo refresh.
 * A splash URL that is absent clears the cached splash image right away and emits a result saying
 * so, so the stream gives one or two results.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;


public class CoreImageUpdateLoader {
  public static final String TAG = CoreImageUpdateLoader.class.getSimpleName();

  public static Observable<LoadingResult> create(CoreImageUtils utils, SettingRetriever settings,
                                                 OkNetwork networkClient) {
    final long startMs = ElapsedTime.getTime();
    Timber.d("Starting core image update at " + startMs);

    // Both settings are read when create is called, not when the returned observable is
    // subscribed.
    final Optional<String> logoUrl = settings.getSettingForKey("TABLET_LOGO");
    final Optional<String> splashUrl = settings.getSettingForKey("SPLASH_IMAGE_HIRES");

    ImmutableList.Builder<Observable<LoadingResult>> builders = ImmutableList.builder();

    if (logoUrl.isPresent()) {
      final Observable<LoadingResult> tabletLogoLoader = utils.updateTabletLogo(networkClient,
        logoUrl.get()).map(new Func1<File, LoadingResult>() {
        @Override
        public LoadingResult call(File file) {
          // The file the download returns is not used; the result only marks that the logo step
          // finished.
          return new LoadingResult(TAG + ".tablet-logo", startMs);
        }
      });
      builders.add(tabletLogoLoader);
    }

    if (splashUrl.isPresent()) {
      final Observable<LoadingResult> splashLogoLoader = utils.updateSplashLogo(networkClient,
        splashUrl.get()).map(new Func1<File, LoadingResult>() {
        @Override
        public LoadingResult call(File file) {
          return new LoadingResult(TAG + ".splash-logo", startMs);
        }
      });
      builders.add(splashLogoLoader);
    } else {
      // The cache is cleared eagerly during create, even if the returned observable is never
      // subscribed.
      utils.clearSplashLogo();
      builders.add(Observable.just(
        new LoadingResult(TAG + ".splash-logo was cleared from cache", startMs))
      );
    }

    final List<Observable<LoadingResult>> loaders = builders.build();
    return loaders.isEmpty()
      ? Observable.<LoadingResult>empty()
      : Observable.merge(loaders);
  }
}
