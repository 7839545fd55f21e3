package com.obdaro.android.data.ads.networks.vast

import com.obdaro.android.data.ads.mediation.AdTargeting
import java.net.URLEncoder

/**
 * A VAST tag url from the ad config. Its macros are filled in per request: [ADID] (the
 * advertising id), [CONTENT_URL], [WIDTH], [HEIGHT] and [TIMESTAMP].
 */
class AdTag(val baseUrl: String) {

    /**
     * Each macro is replaced wherever it occurs. Only ADID and CONTENT_URL are URL-encoded; a
     * missing size leaves WIDTH and HEIGHT empty; TIMESTAMP is new on every call.
     */
    fun renderUrl(adId: String, targeting: AdTargeting): String =
        baseUrl
            .replace("[ADID]", encode(adId))
            .replace("[CONTENT_URL]", encode(targeting.contentUrl ?: ""))
            .replace("[WIDTH]", targeting.size?.width?.toString() ?: "")
            .replace("[HEIGHT]", targeting.size?.height?.toString() ?: "")
            .replace("[TIMESTAMP]", System.currentTimeMillis().toString())

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
