/*
 * Converts auto-play video settings between three forms: the stored preference string,
 * VideoAutoPlayType, and option positions 0, 1 and 2. A stored string can become a type and then a
 * position, and a chosen position can become a type or a preference string. Any value that is not
 * recognised falls back to DISABLED.
 */
package com.obdaro.android.ui.settings.views.composables.model.mapper

import android.content.Context

import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.mln.R

object AutoPlayVideosMapper {
    /**
     * The position-to-type function and the position-to-preference function must use the same
     * numbers as mapAutoPlayVideoValueToPosition.
     */
    private const val kVideoAutoPlayEnabled = 0
    private const val kVideoAutoPlayWifiOnly = 1
    private const val kVideoAutoPlayDisabled = 2

    /**
     * The input is compared with the resource strings for the current context. Any other string
     * gives DISABLED.
     */
    fun mapAutoPlayVideosPreferenceToEnum(context: Context, value: String): VideoAutoPlayType = when (value) {
        context.getString(R.string.enabled_value) -> VideoAutoPlayType.ENABLED
        context.getString(R.string.wifi_only_value) -> VideoAutoPlayType.WIFI_ONLY
        else -> VideoAutoPlayType.DISABLED
    }

    fun mapAutoPlayVideoValueToPosition(value: VideoAutoPlayType): Int = when (value) {
        VideoAutoPlayType.ENABLED -> kVideoAutoPlayEnabled
        VideoAutoPlayType.WIFI_ONLY -> kVideoAutoPlayWifiOnly
        VideoAutoPlayType.DISABLED -> kVideoAutoPlayDisabled
    }

    /**
     * Out-of-range positions such as -1 or 3 give DISABLED, the same as 2.
     */
    fun mapAutoPlayVideoPositionToEnum(value: Int): VideoAutoPlayType =
        when (value) {
            kVideoAutoPlayEnabled -> VideoAutoPlayType.ENABLED
            kVideoAutoPlayWifiOnly -> VideoAutoPlayType.WIFI_ONLY
            else -> VideoAutoPlayType.DISABLED
        }

    /**
     * Position 7 returns disabled_value, so reading that preference back also gives DISABLED.
     */
    fun mapAutoPlayVideoPositionToPreferenceValue(context: Context, optionPosition: Int) = when(optionPosition) {
        kVideoAutoPlayEnabled -> context.getString(R.string.enabled_value)
        kVideoAutoPlayWifiOnly -> context.getString(R.string.wifi_only_value)
        else -> context.getString(R.string.disabled_value)
    }
}
