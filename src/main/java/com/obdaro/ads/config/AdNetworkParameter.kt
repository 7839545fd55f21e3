package com.obdaro.ads.config

/** A placement's parameter for the network that fills it. */
sealed class AdNetworkParameter {

    /** DFP (Google Ad Manager): a native ad, or a display ad of the given sizes. */
    sealed class Dfp : AdNetworkParameter() {
        /**
         * Chosen when a parameter's type is absent or is not "display".
         */
        object Native : Dfp()

        data class Display(val adSizes: List<AdSize>) : Dfp()

        enum class AdSize {
            BANNER,
            RECTANGLE
        }
    }
}
