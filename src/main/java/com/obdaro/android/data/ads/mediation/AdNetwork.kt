package com.obdaro.android.data.ads.mediation

import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId

/**
 * An ad network built from an ad network of the ad config. It implements the kinds of requests
 * it can make; a request it can't make for a context is null.
 */
interface AdNetwork {

    /**
     * Each kind gets the context and the parameter of the placement entry, which may be null. A
     * null result means no request for that context. One network may implement several kinds.
     */
    interface Banner : AdNetwork {
        fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Banner?
    }

    interface AppOpen : AdNetwork {
        fun createAppOpenRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.AppOpen?
    }

    interface Stream : AdNetwork {
        fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream?
    }

    interface MixedMode : AdNetwork {
        fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.MixedMode?
    }

    interface Video : AdNetwork {
        fun createVideoRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Video?
    }

    interface Related : AdNetwork {
        fun createRelatedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Related?
    }
}
