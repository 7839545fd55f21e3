package com.obdaro.ads.config

/** A part of the ad config that could not be read, or the failure to load the config at all. */
class ParseIssue(
    val reason: Reason,
    val phase: Phase,
    val message: String? = null,
    val error: Throwable? = null
) {
    enum class Reason {
        ERROR_CONFIG,
        /**
         * UNKNOWN_TYPE marks a context or placement key that names no constant.
         */
        UNKNOWN_TYPE,
        /**
         * INVALID_ENTRY marks an entry that threw while it was read.
         */
        INVALID_ENTRY
    }

    enum class Phase {
        Init,
        HeaderNetworks,
        AdNetworks,
        Placements
    }

    override fun toString() = "ParseIssue($reason in $phase: ${message ?: error?.message})"
}
