/*
 * Resolves the CCPA configuration and turns it into one LoadingResult. It reads the CCPA_DOMAIN
 * setting, and it may refine the result with a GeoIP lookup unless an external provider is used.
 * The configuration is zipped with a start time, and the result carries an action that applies a
 * ComplianceModule to AppLoadingActivity.
 */
package com.obdaro.android.domain

import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.di.ComplianceModule
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.compliance.Compliance
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.compliance.geoip.GeoIpLookupFactory
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import rx.Observable
import rx.Single
import timber.log.Timber
import com.obdaro.android.ui.utils.ElapsedTime

/**
 * Loads the compliance/CCPA data, sets up a ComplianceModule and applies it to the loading activity.
 */
object LoadComplianceUseCase {
    fun load(
        settings: SettingRetriever,
        hasShownCcpa: Boolean,
        useExternalProvider: Boolean
    ): Observable<LoadingResult> {
        val network = AppStateManager.networkService
        val appid = AppStateManager.appId

        // Single.just evaluates its argument at once, so the start time is taken when load is
        // called, not when the stream is subscribed.
        val nowMillis = Single.just(
            ElapsedTime.getTime()
        )
        // If CCPA_DOMAIN is missing, an error configuration is emitted instead of a failure, so
        // the zip below still produces a result.
        val ccpaDomain = settings.getSetting("CCPA_DOMAIN")
            ?.let { CcpaConfiguration.create(network, it, appid) }
            ?: Single.just(
                CcpaConfiguration.createErrorConfiguration(
                    listOf("Loading: AppSettings.CCPA_DOMAIN not set for this app.")
                )
            )

        var ccpa = getCCPAWithGeoIP(settings, network, hasShownCcpa, ccpaDomain)

        if (useExternalProvider) {
            // an external provider skips the GeoIP lookup
            ccpa = ccpaDomain
        }

        // The zip emits once, after both the start time and the configuration are ready, and that
        // single value is then exposed as an Observable.
        return Single.zip(
            nowMillis, ccpa
        ) { startMs, config -> loadingResult(config, startMs) }.toObservable()
    }

    /**
     * GeoIP can only switch shouldShowCcpa. It is set to true when the lookup reports CCPA or
     * UNKNOWN, so an unresolved location is treated like a CCPA area. Example: live config, warm
     * welcome on, lookup UNKNOWN gives shouldShowCcpa = true.
     */
    private fun getCCPAWithGeoIP(
        settings: SettingRetriever,
        network: OkNetwork,
        hasShownCcpa: Boolean,
        ccpaDomain: Single<CcpaConfiguration>
    ): Single<CcpaConfiguration> {
        val geoIp = settings.getSetting("GEOIP_SERVICE_CONFIG") {
            GeoIpLookupFactory.create(network, it)
        }

        // only if CCPA was not shown yet, check GEOIP if it exists
        if (hasShownCcpa || geoIp == null) {
            // The config passes through untouched if CCPA was already shown or if no GeoIP lookup
            // could be built from the settings.
            return ccpaDomain
        }

        return ccpaDomain
            // if CCPA is live and shows the warm welcome, lookup geoip..otherwise pass through
            .flatMap { ccpa ->
                if (!ccpa.isLive || !ccpa.shouldShowWarmWelcome) {
                    Single.just(ccpa)
                } else geoIp.lookupComplianceAreas().map { compliance: Compliance ->
                    ccpa.copy(shouldShowCcpa = compliance == Compliance.CCPA || compliance == Compliance.UNKNOWN)
                }.toSingle()
            }
    }

    /**
     * The action only logs errors. The module is applied whether or not the configuration is an
     * error config.
     */
    internal fun loadingResult(ccpaConfig: CcpaConfiguration, startMs: Long): LoadingResult {
        val module = ComplianceModule(ccpaConfig)
        val applyAction: (AppLoadingActivity) -> Unit = {
            if (ccpaConfig.isErrorConfig) {
                Timber.i("Ccpa is errored. Setting isLive to false. Errors:")
                ccpaConfig.errors.also { list ->
                    list.map { Timber.i("  $it") }
                }
            }
            it.applyComplianceModule(module)
        }
        return LoadingResult("ComplianceModule", startMs, applyAction)
    }
}
