package com.obdaro.mlndata.compliance.geoip

import com.obdaro.mlndata.network.OkNetwork
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Builds the GeoIP lookup from the app's GEOIP_SERVICE_CONFIG setting, which holds the lookup
 * service's URL.
 */
object GeoIpLookupFactory {

    /** The lookup, or null when the setting is not a usable URL. */
    @JvmStatic
    fun create(network: OkNetwork, config: String): GeoIpLookup? {
        // Surrounding whitespace is ignored. Text that is not an http or https URL gives null
        // instead of throwing.
        val url = config.trim().toHttpUrlOrNull() ?: return null
        return GeoIpLookup(network, url.toString())
    }
}
