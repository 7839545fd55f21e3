/*
 * Sends impression and click metric requests for one ad, fire and forget. Outcomes are only
 * logged, and each request's subscription is added to one CompositeSubscription. An impression
 * goes out at most once per tracker, but a click is sent on every call.
 */
package com.obdaro.android.data.ads.networks.mln

import com.obdaro.mlndata.network.OkNetwork
import rx.lang.kotlin.addTo
import rx.lang.kotlin.subscribeBy
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

//region Ad Tracking API
class MlnAdTracker(private val network: OkNetwork, private val impressionUrl: String, private val clickUrl: String) {

    private val subscription = CompositeSubscription()

    private var impressionSent = false

    fun sendImpression() {
        if (impressionSent) return

        Timber.d("Sending Mln Ad Impression")

        network.getUrl(impressionUrl).toCompletable()
            .subscribeBy(
                onError = { Timber.w(it, "Impression Metric failed") },
                onCompleted = { Timber.v("Impression Metric succesfully sent") }
            )
            .addTo(subscription)

        // The flag is set right after subscribing, not on success, so a failed impression is never
        // retried by later calls.
        impressionSent = true
    }

    /**
     * This method has no guard, so every call sends another click request.
     */
    fun sendClick() {
        Timber.d("Sending click metric")

        network.getUrl(clickUrl).toCompletable()
            .subscribeBy(
                onError = { Timber.w(it, "Click metric failed") },
                onCompleted = { Timber.v("Click Metric successfully sent") }
            )
            .addTo(subscription)
    }
}
//endregion
