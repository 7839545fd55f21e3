package com.obdaro.android.ui.settings.views.composables.model.mapper

import com.obdaro.android.data.settings.model.DisplayAppearanceType

/**
 * Maps between DisplayAppearanceType and the dialog's option positions, both ways. Positions 0 to
 * 2 round-trip unchanged.
 */
object DisplayAppearanceMapper {
    private const val kDisplayAppearanceLight = 0
    private const val kDisplayAppearanceDark = 1
    private const val kDisplayAppearanceSystem = 2

    /** Positions are the dialog's option indexes: 0 light, 1 dark, 2 system. */
    fun mapDisplaySettingValueToPosition(value: DisplayAppearanceType): Int = when (value) {
        DisplayAppearanceType.LIGHT -> kDisplayAppearanceLight
        DisplayAppearanceType.DARK -> kDisplayAppearanceDark
        DisplayAppearanceType.SYSTEM -> kDisplayAppearanceSystem
    }

    /** Any position other than 0 and 1 falls back to the system appearance. */
    fun mapDisplaySettingPositionToEnum(position: Int): DisplayAppearanceType = when (position) {
        kDisplayAppearanceLight -> DisplayAppearanceType.LIGHT
        kDisplayAppearanceDark -> DisplayAppearanceType.DARK
        else -> DisplayAppearanceType.SYSTEM
    }
}
