package com.obdaro.android.di

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdResponse

/**
 * The AdModule holds the app's ad configuration and the AdManager built from it, and the app
 * open and front page ads that were requested while the app loaded.
 */
class AdModule(val config: AdConfiguration, val manager: AdManager) {

    /**
     * Null until setAppOpen is called; it stays null when the request got no ad.
     */
    var appOpenAd: AdResponse.AppOpen? = null
        private set

    var frontPageAd: AdResponse.Stream? = null
        private set

    fun setAppOpen(ad: AdResponse.AppOpen) {
        appOpenAd = ad
    }

    fun setFrontPage(ad: AdResponse.Stream) {
        frontPageAd = ad
    }

    /** A change to the module, made once a loading result is applied. */
    fun interface AdUpdater {
        /**
         * Runs once the loading result is applied, and sets either ad on the module.
         */
        fun apply(module: AdModule)

        companion object {
            /** Changes nothing; stands for a request that got no ad. */
            @JvmField
            val EMPTY = AdUpdater { }
        }
    }
}
