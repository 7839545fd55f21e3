package com.obdaro.android.data.settings.model

/** When videos start on their own. */
enum class VideoAutoPlayType {
    /**
     * UserPreferenceRepository keeps the auto-play choice as a resource string, not as this enum.
     */
    ENABLED,
    WIFI_ONLY,
    DISABLED,
}
