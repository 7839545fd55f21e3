package com.obdaro.android.mln.application

/** A screen with banner ads that a view covering it (a fullscreen player) can switch off and on. */
interface AdEnabledActivity {
    /**
     * False hides the banners while the covering view shows; true brings them back.
     */
    fun setAdsEnabled(enabled: Boolean)
}
