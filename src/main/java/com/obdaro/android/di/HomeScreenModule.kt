package com.obdaro.android.di

import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.homescreen.HomescreenConfiguration
import rx.Observable
import rx.Single

/**
 * The HomeScreenModule represents the configuration of the home screen feature for the application.
 * Specifically, it holds a HomescreenConfiguration object that specifies the home screen
 * for the application.
 */
class HomeScreenModule(val config: HomescreenConfiguration) {

    internal object Loader {

        /**
         * Loads the HomeScreenModule.
         * @param settings A reference to the Settings Store, used for retrieving FEATURE_PAGE_DOMAIN.
         * @return An observable representing a loaded HomeScreenModule.
         */
        @JvmStatic
        fun load(settings: SettingRetriever): Observable<LoadingResult> {

            val networkService = AppStateManager.getNetworkService()
            val appId = AppStateManager.getAppId()

            // The start time is captured once, when load is called, so the elapsed time covers the
            // whole configuration fetch.
            val start = Single.just(ElapsedTime.getTime())

            // When FEATURE_PAGE_DOMAIN is missing, the loader still emits a module holding an
            // error configuration instead of failing the stream.
            val config = settings.getSetting("FEATURE_PAGE_DOMAIN")
                    ?.let { HomescreenConfiguration.create(networkService, it, appId) }
                    ?: Single.just(HomescreenConfiguration.createErrorConfiguration(Throwable("Empty config. No host found")))

            // The result emits only after the configuration Single succeeds; an error from
            // HomescreenConfiguration.create propagates to the subscriber.
            return Single.zip(start, config, { startTime, configuration ->
                val module = HomeScreenModule(configuration)
                // The module is applied to the activity later, when the loading result is
                // consumed, not during loading.
                LoadingResult("HomeScreenModule", startTime) { activity -> activity.applyHomeScreenModule(module) }
            }).toObservable()
        }
    }
}
