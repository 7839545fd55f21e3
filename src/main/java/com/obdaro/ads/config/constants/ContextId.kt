package com.obdaro.ads.config.constants

/**
 * The screen an ad is requested for. The ad config names its placements per context with these
 * names.
 */
enum class ContextId {
    /**
     * Placement keys are matched to these names case-insensitively. Unknown keys are reported and
     * dropped.
     */
    APP_OPEN,
    FRONT_PAGE,
    CATEGORY,
    ARTICLE,
    MEDIA
}
