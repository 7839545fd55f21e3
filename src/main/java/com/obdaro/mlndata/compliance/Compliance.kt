package com.obdaro.mlndata.compliance

/**
 * The privacy law area a device is in, as the GeoIP service reports it. UNKNOWN is used when the
 * lookup gave no answer.
 */
enum class Compliance {
    /**
     * GeoIpLookup matches this name case-insensitively against the service's area names, so
     * renaming it changes detection.
     */
    CCPA,
    NONE,
    UNKNOWN
}
