package com.obdaro.android.data.ads.mediation

import android.content.Context
import rx.Observable
import rx.subjects.PublishSubject
import timber.log.Timber

/**
 * A request targeting mechanism to ask for ads from a network.
 * [AD] is the type of ad that will be returned through [request].
 * This object is immutable and reusable between requests.
 */
class AdMediator<AD : Any>(
    val waterfall: List<AdRequest<AD>>,
    val targeting: AdTargeting,
    private val crashOnFailure: Boolean = false
) {
    companion object {
        /**
         * Neither constant depends on instance state; the adapter timeout is in milliseconds.
         */
        const val NO_SELECTION_WAIT_SECONDS = 25
        const val DEFAULT_ADAPTER_TIMEOUT_MILLIS = 10000
    }

    /**
     * Classes that can be observed on the [AdMediator.observePlaceholder] bus
     */
    interface Placeholder

    // Applies a timeout to each adapter unless this waterfall is set to crash on failure.
    private val shutoffOnErrorWaterfall by lazy {
        // Each wrapper keeps its own failed flag. Because this list is built lazily only once, an
        // adapter that fails is skipped in all later requests made by this mediator.
        waterfall.map { AdRequest.SafeAdRequest(it, DEFAULT_ADAPTER_TIMEOUT_MILLIS) }
    }

    /**
     * Placeholder ads are sent here rather than emitted, so observers get them while the waterfall
     * moves on to the next adapter.
     */
    private val placeholderBus = PublishSubject.create<Placeholder>()

    fun observePlaceholder(): Observable<Placeholder> {
        return placeholderBus.asObservable()
    }

    /**
     * Entry point for calling ad requests.
     */
    fun request(context: Context): Observable<AD> {
        // Disabled targeting completes at once with no items, and no adapter is called.
        if (!targeting.enableAds) {
            Timber.i("No-Oping ad request because this spot is disabled %s", targeting.toLoggable())
            return Observable.empty()
        }
        val requestWaterfall = if (crashOnFailure) waterfall else shutoffOnErrorWaterfall
        // Builds a chain in which each adapter is only subscribed if everything before it
        // completed empty. With [A, B], B runs only when A emitted nothing other than
        // Placeholders.
        return requestWaterfall.fold(Observable.empty<AD>()) { accumulator, adRequest ->
            accumulator
                    .switchIfEmpty(Observable.defer {
                        Timber.v("Requesting %s - %s", adRequest.toLoggable(), targeting.toLoggable())
                        adRequest.requestAd(context, targeting)
                                .doOnNext {
                                    Timber.d("Filled %s with ad %s", adRequest.toLoggable(), it)
                                    if (it is Placeholder) {
                                        Timber.d("Filled ad was Placeholder, firing to bus. Will continue waterfall.")
                                        placeholderBus.onNext(it)
                                    }
                                }
                                .filter { it !is Placeholder }
                    })
        }.doOnCompleted { Timber.v("AdMediation chain completed") }
    }
}
