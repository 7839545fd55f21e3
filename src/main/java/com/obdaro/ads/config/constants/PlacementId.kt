package com.obdaro.ads.config.constants

/**
 * The slot of a screen an ad is placed in. The ad config names the placements of each context
 * with these names.
 */
enum class PlacementId {
    /**
     * Placement keys are matched to these names case-insensitively. Unknown keys are reported and
     * dropped.
     */
    APP_OPEN,
    IN_STREAM,
    VIDEO,
    FOLD,
    FOOTER,
    RELATED,
    BOTTOM
}
