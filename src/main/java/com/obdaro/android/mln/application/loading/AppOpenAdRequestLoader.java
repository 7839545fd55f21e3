/*
 * Requests one app-open ad for the device location and turns the answer into a loading result
 * whose applier hands the ad to the loading activity. The chain built in create waits for a
 * location, runs the request on an IO thread and turns any failure or slow answer into a result
 * with no applier. An ad that was not filled also gives no applier, so loading goes on without an
 * ad in each of these cases.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdRequest;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdResponse;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.domain.loading.LoadingResult.Applier;
import com.obdaro.android.ui.splash.view.AppLoadingActivity;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class AppOpenAdRequestLoader implements Func1<Location, LoadingResult> {
  public static final String TAG = AppOpenAdRequestLoader.class.getSimpleName();
  private final Map<String, String> adAdvice = new HashMap<>();
  private final WeakReference<Context> wContext;

  public static Observable<LoadingResult> create(Context context,
                                                 Observable<Location> locationObserver) {
    // Switching to the IO scheduler here makes the ad request in call run off the caller's thread.
    return locationObserver.observeOn(Schedulers.io())
      .defaultIfEmpty(null)
      .onErrorReturn(new Func1<Throwable, Location>() {
        @Override
        public Location call(final Throwable throwable) {
          return null;
        }
      })
      .map(new AppOpenAdRequestLoader(context))
      .timeout(2, TimeUnit.SECONDS)
      .onErrorReturn(getSkipLoadingResultObservable());
  }

  private AppOpenAdRequestLoader(Context context) {
    wContext = new WeakReference<Context>(context);
    adAdvice.put("catId", "0");
    adAdvice.put("feedId", "0");
  }

  private static Func1<Throwable, LoadingResult> getSkipLoadingResultObservable() {
    return new Func1<Throwable, LoadingResult>() {
      @Override
      public LoadingResult call(Throwable throwable) {
        // A timeout gives the timed-out message; any other error, such as the null-context check
        // in call, gives the error message.
        return throwable instanceof TimeoutException
          ? getResultForFailure("App open ad request timed-out, using null ad")
          : getResultForFailure("App open ad caused an error, using null ad");
      }
    };
  }

  private static LoadingResult getResultForFailure(final String message) {
    Timber.d(message);
    // The start time is taken now, so the completion message for a failure shows a duration near
    // zero.
    return new LoadingResult(TAG, ElapsedTime.getTime());
  }

  @Override
  public LoadingResult call(Location currentLocation) {
    final long startMs = ElapsedTime.getTime();
    Timber.d("Starting ad request at " + startMs);
    Context context = wContext.get();
    // If the context has been collected, this throws, and the handler in create turns the error
    // into a result with no applier.
    Preconditions.checkNotNull(context, "Unable to request ad from null context");

    AdagogoAdRequest request = AdagogoAdRequest.createRequest(AdagogoAdType.MOBILE_OPEN, adAdvice,
      currentLocation);

    AdagogoAdResponse response = request.getResponse(context);
    Applier applier = null;
    if (response.wasFilled()) {
      List<AdagogoAd> ads = response.getAds();
      if (ads != null) {
        Timber.d("Got an app open ad response!");
        // An empty ad list gives a null ad here, yet an applier that passes that null to the
        // activity is still created.
        final AdagogoAd ad = Iterables.getFirst(response.getAds(), null);
        applier = new Applier() {
          @Override
          public void applyLoadingResult(AppLoadingActivity activity) {
            activity.setAppOpenAd(ad);
          }
        };
      }
    } else {
      Timber.d("App open ad request was not filled.");
    }

    // When the response was not filled or its ad list is null, the applier stays null and applying
    // the result does nothing.
    return new LoadingResult(TAG, startMs, applier);
  }
}
