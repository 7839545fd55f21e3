package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * Requests one Adagogo ad of a type, targeted by an AdAdvisor, on the thread that calls it. The
 * first ad of a filled response is the result; the callback, when there is one, is told on that
 * same thread.
 */
public class AdagogoRequestCallable implements Callable<Optional<AdagogoAd>> {

    private final WeakReference<Context> wContext;
    private final AdAdvisor advisor;
    private final AdagogoAdType type;
    @Nullable
    private final AdagogoRequestCallback callback;

    public AdagogoRequestCallable(Context context, AdAdvisor advisor, AdagogoAdType type,
                                  @Nullable AdagogoRequestCallback callback) {
        this.wContext = new WeakReference<>(context);
        this.advisor = advisor;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public Optional<AdagogoAd> call() {
        Optional<AdagogoAd> result = Optional.absent();
        Context context = wContext.get();
        // A context collected before the request runs means nobody is left to show the ad.
        if (context != null) {
            // Targeting is read from the advisor when the request runs, not when the callable is
            // made.
            AdagogoAdRequest request = AdagogoAdRequest.createRequest(type,
                    advisor.getAdRequestParams(), advisor.getLocation());
            AdagogoAdResponse response = request.getResponse(context);
            List<AdagogoAd> ads = response.getAds();
            // An empty or unfilled response, like a missing context, gives an absent result.
            if (response.wasFilled() && ads != null) {
                // Only the first ad is used; any others in the response are dropped.
                result = Optional.fromNullable(Iterables.getFirst(ads, null));
            }
        }
        Timber.d("Adagogo " + type + " request filled: " + result.isPresent());
        // The callback is held strongly, unlike the context, and is told even when the context was
        // already gone.
        if (callback != null) {
            if (result.isPresent()) {
                callback.onAdsReceived(result.get());
            } else {
                callback.onNoAdsReceived();
            }
        }
        return result;
    }
}
