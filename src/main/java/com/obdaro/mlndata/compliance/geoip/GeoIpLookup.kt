package com.obdaro.mlndata.compliance.geoip

import com.obdaro.mlndata.compliance.Compliance
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import rx.Observable
import timber.log.Timber

/**
 * Asks the GeoIP service which privacy law areas the device's address lies in. The service
 * answers with the names of the areas, e.g. {"complianceAreas": ["CCPA"]}.
 */
class GeoIpLookup(private val network: OkNetwork, private val url: String) {

    /**
     * The null default lets a missing "complianceAreas" field read as null, which means UNKNOWN
     * rather than NONE.
     */
    private class GeoIpAnswer(val complianceAreas: List<String>? = null)

    /**
     * Emits one Compliance: CCPA when the areas name it, NONE when they don't, and UNKNOWN when
     * the service gave no areas or could not be reached.
     */
    fun lookupComplianceAreas(): Observable<Compliance> {
        /**
         * take(1) keeps the contract of exactly one emission.
         */
        return network.getUrl(url)
            .compose(OkUtil.responseAsType(GeoIpAnswer::class.java))
            .map { response ->
                val areas = response?.complianceAreas
                when {
                    // A missing list means the service gave no answer, which is UNKNOWN. An empty
                    // list is an answer, which is NONE.
                    areas == null -> Compliance.UNKNOWN
                    areas.any { it.equals(Compliance.CCPA.name, ignoreCase = true) } -> Compliance.CCPA
                    else -> Compliance.NONE
                }
            }
            .onErrorReturn { error ->
                Timber.w(error, "GeoIP lookup failed")
                // Failures are logged and turned into UNKNOWN, so subscribers never see an error.
                Compliance.UNKNOWN
            }
            .take(1)
    }
}
