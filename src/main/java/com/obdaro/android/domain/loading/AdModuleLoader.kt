/*
 * Builds the ad configuration for the host read from settings and wraps it, with an AdManager that
 * has its header-bid and mediation network factories, in an AdModule. The result is emitted as a
 * LoadingResult that applies that module. The start time is zipped with the configuration request
 * so the result carries its start time. When no host is set, or advanced settings disable ads, an
 * error configuration is used and no configuration request is made. The manager is built on the
 * main thread after the configuration arrives.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.facebook.FacebookAdNetwork
import com.obdaro.android.data.ads.mediation.gam.GamAdNetwork
import com.obdaro.android.data.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.data.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.data.ads.mediation.taboola.TaboolaAdNetwork
import com.obdaro.android.data.ads.mediation.vast.VastAdNetwork
import com.obdaro.android.di.AdModule
import com.obdaro.android.tools.data.PlayServicesUtils
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Manages ad setup work. This involves building our AdConfiguration from the configured
 * ad config host and creating the AdManager with its ad network factories.
 */
object AdModuleLoader {

    @JvmStatic
    fun loader(context: Context, settings: SettingRetriever): Observable<LoadingResult> {
        val networkService = AppStateManager.getNetworkService()
        val projectId = AppStateManager.getAppId()
        // The time is read when loader is called, not when the returned observable is subscribed,
        // because Single.just takes an already computed value.
        val startApiCall = Single.just(ElapsedTime.getTime())
        var domain: String? = settings.getSettingForKey("AD_CONFIG_HOST").orNull()

        // Clearing the host here sends the flow to the error-configuration branch below, so a
        // manager is still built, only from an error configuration.
        if (domain != null && AdvancedSettingsFragment.shouldDisableAds(AppStateManager.getSharedPreferences(context))) domain = null
        // Either requests the configuration for this host and project id, or emits an error
        // configuration at once, so the zip below always gets a configuration instead of failing
        // on a missing host.
        val configTask = domain
                ?.let { AdConfiguration.create(networkService, it, projectId) }
                ?: Single.just(AdConfiguration.createErrorConfig(Throwable("Empty ad config (no host found or disabled in dev settings")))

        // The A9 and Facebook factories receive this delegated reference instead of the context
        // itself.
        val contextRef by CheckedWeakRef(context)
        // The zip is destructured as (startTime, config) through StartAndConfig, and observeOn
        // moves AdManager.create and all factory setup onto the main thread.
        return Single.zip(startApiCall, configTask, ::StartAndConfig)
                .observeOn(AndroidSchedulers.mainThread())
                .map { (startTime, config) ->
                    val manager = AdManager.create(config) {
                        // Factories are registered by type in the builder's maps, one entry per
                        // header or mediation network type.
                        headerFactories[HeaderNetworkType.A9] = A9HeaderNetwork.Factory(contextRef)
                        headerFactories[HeaderNetworkType.PREBID] = PrebidHeaderNetwork.Factory()
                        networkFactories[NetworkType.MLN] = MlnAdNetwork.Factory(networkService)
                        networkFactories[NetworkType.DFP] = GamAdNetwork.Factory(settings)
                        // The Facebook entry exists only when Play Services is reported available;
                        // otherwise that type has no factory and an error is logged.
                        if (PlayServicesUtils.isGooglePlayServicesAvailable(context)) {
                            networkFactories[NetworkType.FACEBOOK] = FacebookAdNetwork.Factory(contextRef)
                        } else {
                            Timber.e("Not initializing facebook")
                        }

                        networkFactories[NetworkType.NATIVO] = NativoAdNetwork.Factory(context)
                        networkFactories[NetworkType.VAST] = VastAdNetwork.Factory()
                        networkFactories[NetworkType.TABOOLA] = TaboolaAdNetwork.FACTORY
                    }
                    val adModule = AdModule(config, manager)
                    // The result is named for this loader, and its block applies the built module
                    // when the loading result is consumed.
                    LoadingResult(
                            name = "AdModuleLoader",
                            startTime = startTime) {
                        applyAdModule(adModule)
                    }
                }.toObservable()
    }

    /**
     * A data class, so its component functions allow the (startTime, config) destructuring in the
     * map above.
     */
    private data class StartAndConfig(val startMs: Long, val config: AdConfiguration)
}
