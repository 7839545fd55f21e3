/*
 * Stores the US privacy opt-out value in the default shared preferences, then runs a VastAdRequest
 * whose header network is built from an empty map. It checks the tag URI that the response
 * carries: the configured query is kept and the opt-out parameters are appended after it.
 */
package com.obdaro.android.data.ads.mediation.vast

import androidx.preference.PreferenceManager
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.vast.AdTag
import com.obdaro.android.data.privacymanager.PrivacyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The VAST pre-roll's tag: Prebid without bids leaves it as configured, and a CCPA opt-out is passed on. */
@RunWith(RobolectricTestRunner::class)
class VastAdRequestTest {
    @Test
    fun theTagCarriesTheOptOutWhenPrebidHasNoBids() {
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the opt-out is stored before the request reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PrivacyManager.US_PRIVACY_KEY, PrivacyManager.US_PRIVACY_OPTED_OUT).commit()
        val request = VastAdRequest(AdTag("https://vast.example/tag?sz=640x360"), PrebidHeaderNetwork(emptyMap()), null)
        // toBlocking().first() waits for the first emitted response, so the assertion only runs
        // once the request has produced its tag.
        val response = request.requestAd(context, AdTargeting(null, null, size = AdTargeting.Size(640, 360)))
            .toBlocking().first()
        assertEquals("https://vast.example/tag?sz=640x360&npa=1&rdp=1&is_lat=1", response.vastTagUri.toString())
    }
}
