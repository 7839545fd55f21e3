package com.obdaro.android.ui.application

import com.obdaro.android.di.AdModule
import com.obdaro.android.di.ComplianceModule
import com.obdaro.android.di.HomeScreenModule
import com.obdaro.android.di.PushModule
import com.obdaro.android.di.WeatherModule

/**
 * The modules that loading builds, kept once; reading one before loading has set it fails fast.
 */
object ModuleManager {
    /**
     * Each setter replaces what an earlier call stored; nothing prevents setting a module twice.
     */
    private var weather: WeatherModule? = null
    private var push: PushModule? = null
    private var ad: AdModule? = null
    private var homeScreen: HomeScreenModule? = null
    private var compliance: ComplianceModule? = null

    val weatherModule: WeatherModule
        get() = checkNotNull(weather) { "Weather module accessed before being set" }

    /**
     * Without this, the getter's JVM name would be getPushModule() and clash with the function of
     * that name below.
     */
    @get:JvmName("pushModule")
    val pushModule: PushModule
        get() = checkNotNull(push) { "Push module accessed before being set" }

    /**
     * Same reason as pushModule: avoids a clash with getAdModule().
     */
    @get:JvmName("adModule")
    val adModule: AdModule
        get() = checkNotNull(ad) { "Ad module accessed before being set" }

    val complianceModule: ComplianceModule
        get() = checkNotNull(compliance) { "Compliance module accessed before being set" }

    /**
     * Throws like the property when push is still unset.
     */
    fun getPushModule(): PushModule = pushModule

    fun getAdModule(): AdModule = adModule

    /** Whether loading has set the ad module (it is not set when the app has no ad configuration). */
    val isAdModuleLoaded: Boolean
        get() = ad != null

    fun setWeatherModule(module: WeatherModule) {
        weather = module
    }

    fun setPushModule(module: PushModule) {
        push = module
    }

    fun setAdModule(module: AdModule) {
        ad = module
    }

    fun setHomeScreenModule(module: HomeScreenModule) {
        homeScreen = module
    }

    fun setComplianceModule(module: ComplianceModule) {
        compliance = module
    }
}
