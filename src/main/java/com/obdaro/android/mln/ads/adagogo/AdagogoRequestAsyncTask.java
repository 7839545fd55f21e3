/*
 * Requests one Adagogo ad off the main thread by running AdagogoRequestCallable in doInBackground,
 * then reports the result in onPostExecute, which AsyncTask runs on the main thread. If the
 * context has been collected before the work starts, the result is absent. In that case a callback
 * that is still alive gets onNoAdsReceived.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.os.AsyncTask;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

/**
 * Requests one Adagogo ad in the background and tells the callback on the main thread.
 */
public class AdagogoRequestAsyncTask extends AsyncTask<Void, Void, Optional<AdagogoAd>> {

    private final WeakReference<Context> wContext;
    private final AdAdvisor mAdvisor;
    private final AdagogoAdType mType;
    private final WeakReference<AdagogoRequestCallback> wCallback;

    /**
     * The context and callback are held weakly, so a pending request keeps no screen alive.
     */
    public AdagogoRequestAsyncTask(Context context, AdAdvisor adAdvisor, AdagogoAdType adagogoAdType,
                                   AdagogoRequestCallback callback) {
        wContext = new WeakReference<>(context);
        mAdvisor = adAdvisor;
        mType = adagogoAdType;
        wCallback = new WeakReference<>(callback);
    }

    @Override
    protected Optional<AdagogoAd> doInBackground(Void... params) {
        Context context = wContext.get();
        if (context == null) {
            return Optional.absent();
        }
        // Null is passed as the callable's callback so that it does not notify on the background
        // thread. The callback is told only once, in onPostExecute.
        return new AdagogoRequestCallable(context, mAdvisor, mType, null).call();
    }

    @Override
    protected void onPostExecute(Optional<AdagogoAd> adagogoAd) {
        AdagogoRequestCallback callback = wCallback.get();
        // If the callback has been collected, the result is dropped without notice.
        if (callback != null) {
            if (adagogoAd.isPresent()) {
                callback.onAdsReceived(adagogoAd.get());
            } else {
                callback.onNoAdsReceived();
            }
        }
    }
}
