package com.obdaro.android.ui.homescreen.views.utils

/** The home screen's layout styles (the debug menu's choices; null there is the app's default). */
enum class StyleTypes {
    /**
     * Each constant is one choice passed to onStyleSelected in HomeScreenToolbarDebugMenuParams.
     */
    TILES,
    POWER_STRIP,
    THE_HIGHLIGHTER,
    FEATURED_STORIES
}
