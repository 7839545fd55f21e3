package com.obdaro.android.data.settings.model

/** The user's choice of light or dark display, or the system's. */
enum class DisplayAppearanceType {
    /**
     * UserPreferenceRepository stores these by name, so renaming a constant breaks reading a
     * stored choice.
     */
    LIGHT,
    DARK,
    SYSTEM,
}
