package com.obdaro.android.data.ads.mediation

import android.content.Context
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * A single ad request to a specific network. [AD] is the type of ad that will be returned through [requestAd].
 * Implementations of this class should generally be reusable between calls.
 *
 * Implementations of this class should never be built directly, only via the top level types.
 */
sealed class AdRequest<AD>(
    /**
     * The identifier for this type of ad request. Is a prefix to [name]..
     */
    val type: String
) {

    /**
     * Request an ad based on this [AdRequest] with the given [Context] and [AdTargeting]. Emits the ad that
     * was filled or an error. Implementations should honor the
     * [UnsubscribeTest.isUnsubscribed] property for noted expensive methods.
     */
    abstract fun requestAd(context: Context, targeting: AdTargeting): Observable<AD>

    /**
     * The identifier for this specific ad request. Used for logging purposes only.
     */
    abstract val name: String

    /**
     * The timeout for the AdRequest in milliseconds
     */
    abstract val timeOut: Int?

    /**
     * Generates a human readable string for logging purposes.
     */
    fun toLoggable(): String {
        // The wrapped request is unwrapped so the log shows the real adapter class instead of
        // SafeAdRequest; type still carries the Safe prefix.
        val actualRequest = if (this is SafeAdRequest<*>) request else this
        return "<$type - ${actualRequest::class.java.simpleName}($name)>"
    }

    /**
     * [AdRequest] that attempts to guard against this [AdRequest] throwing an error, causing a
     * batch of requests to fail.
     */
    class SafeAdRequest<AD>(val request: AdRequest<AD>, override val timeOut: Int) :
            AdRequest<AD>("Safe[${request.type}]") {
        /**
         * Volatile because the flag is set from the error callback, which can run on another
         * thread than a later requestAd call.
         */
        @Volatile
        var failed: Boolean = false
        override val name
            get() = request.name

        /**
         * Turns a timeout or error into an empty completion, so the mediator falls through to the
         * next adapter instead of ending the whole chain with an error.
         */
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<AD> {
            // The Context is held only weakly, so a pending or retried request doesn't keep an
            // Activity from being collected.
            val contextRef by CheckedWeakRef(context)
            return Observable
                    .defer {
                        when {
                            // Once set, failed is never cleared, so this wrapper is disabled for
                            // good.
                            failed -> {
                                Timber.d("Skipping request %s because it has failed before", request.toLoggable())
                                Observable.empty()
                            }
                            else -> request.requestAd(contextRef, targeting)
                                    .timeout(timeOut.toLong(), TimeUnit.MILLISECONDS)
                                    .doOnError {
                                        Timber.w(it, "Failure while attempting to request ad from %s", request.toLoggable())
                                        failed = true
                                    }
                                    .onErrorResumeNext(Observable.empty<AD>())
                        }
                    }
        }
    }

    /**
     * [AdRequest] constrained to Video ads.
     */
    abstract class Video : AdRequest<AdResponse.Video>("Video")

    /**
     * [AdRequest] constrained to Stream ads.
     */
    abstract class Stream : AdRequest<AdResponse.Stream>("Stream")

    /**
     * [AdRequest] constrained to Related ads.
     */
    abstract class Related : AdRequest<AdResponse.Related>("Related")

    /**
     * In the case that an [AdRequest] can produce multiple ad types this is
     * the base type used.
     */
    abstract class MixedMode : AdRequest<AdResponse.Mixed>("MixedMode")

    /**
     * [AdRequest] constrained to Banner ads.
     */
    abstract class Banner : AdRequest<AdResponse.Banner>("Banner")

    /**
     * [AdRequest] constrained to AppOpen ads.
     */
    abstract class AppOpen : AdRequest<AdResponse.AppOpen>("AppOpen")
}
