/*
 * Requests the app-open and front-page ads through the AdModule's manager and turns each response
 * into an AdModule.AdUpdater. The result is one LoadingResult that applies both to the module.
 * Each request is capped by a timeout read from settings. Any error, timeout or no fill becomes
 * AdUpdater.EMPTY, so the zip never fails because of an ad.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import android.location.Location
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.di.AdModule
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.util.StringUtils
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Single
import timber.log.Timber

/**
 * Requests the app open and front page ads and applies the results to the
 * {@link AdModule} once loading completes.
 */
object AdRequestLoader {
    private val TAG = "AdRequestLoader"

    @JvmStatic
    fun create(context: Context, location: Location?, adModule: AdModule): Observable<LoadingResult> {
        val manager = adModule.manager
        val app = manager.createAppOpenMediator(ContextId.APP_OPEN, AdTargeting.appOpen(location))
                .requestApplier(name = "APP_OPEN", context = context) { ad -> AdModule.AdUpdater { module -> module.setAppOpen(ad) } }

        val frontPage = manager.createStreamMediator(ContextId.FRONT_PAGE, AdTargeting.frontpage(location))
                .requestApplier(name = "FRONT_PAGE", context = context) { ad -> AdModule.AdUpdater { module -> module.setFrontPage(ad) } }

        // Deferred, so the start time is read at subscription, not when create runs.
        val startTime = Single.defer { Single.just(ElapsedTime.getTime()) }

        // Zip waits for the start time and both updaters, then logs the elapsed milliseconds since
        // subscription.
        return Single.zip(startTime, app, frontPage) { startMs, openAd, pageAd ->
            val endMs = ElapsedTime.getTime()
            Timber.d("Ads -> Ad request completed in %d ms", (endMs - startMs))
            var tag = TAG
            // The tag records which ads filled: with only the front page filled it is
            // "AdRequestLoader-FRONT_PAGE", with both it is "AdRequestLoader-APP_OPEN-FRONT_PAGE".
            if (openAd != AdModule.AdUpdater.EMPTY) tag += "-APP_OPEN"
            if (pageAd != AdModule.AdUpdater.EMPTY) tag += "-FRONT_PAGE"
            LoadingResult(tag, startMs) {
                // The app-open updater is applied before the front-page one, and an EMPTY updater
                // is applied too.
                openAd.apply(adModule)
                pageAd.apply(adModule)
            }
        }.toObservable()
    }

    /**
     * Turns one mediator request into a Single of an updater that never errors, logging fill, no
     * fill or failure under the given name.
     */
    private fun <AD : Any> AdMediator<AD>.requestApplier(
            name: String,
            context: Context,
            converter: (AD) -> AdModule.AdUpdater): Single<AdModule.AdUpdater> {
        // Both the app-open and front-page requests read this front-page setting, in seconds, with
        // 5 passed as the default; a value of "8" gives a timeout of 8000 ms.
        val timeoutStr: String? = AppStateManager.getAppData().settings.getSetting("FRONT_PAGE_AD_LOAD_TIMEOUT")
        // Timeout setting is given in seconds
        val frontPageTimeout = StringUtils.parseIntFromSettingString(timeoutStr, 5)

        // An empty request surfaces as NoSuchElementException and is logged as no fill. Because
        // the timeout comes after prefetching and conversion, prefetch time counts against it, and
        // a timeout also resumes with EMPTY.
        return request(context)
                .toSingle()
                .flatMap { ad ->
                    val single = Single.just(ad)
                    // Prefetchable responses are emitted only after their prefetch completes.
                    if (ad is AdResponse.Prefetchable) ad.onPrefetchAdContent().andThen(single) else single
                }
                .map(converter)
                .doOnSuccess { Timber.d("Ads -> %s ad request was filled", name) }
                .doOnError { error ->
                    when (error) {
                        is NoSuchElementException -> Timber.d("Ads -> %s request returned with no fill", name)
                        else -> Timber.w(error, "Ads -> Failed while requesting %s", name)
                    }
                }.timeout(frontPageTimeout * 1000L, TimeUnit.MILLISECONDS).onErrorResumeNext(Single.just(AdModule.AdUpdater.EMPTY))
    }
}
