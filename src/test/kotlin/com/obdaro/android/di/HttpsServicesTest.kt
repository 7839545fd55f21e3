/*
 * Runs the app's network clients, as set up by SampleAppRule, against the HTTPS hosts that its
 * settings name. The tests cover weather channel search by name and by coordinates, a weather
 * search that goes through a shadowed Geocoder, the push topic order, and a push device record
 * read back over HTTP. Observable results are gathered with toList().toBlocking().single(), so
 * each assertion sees the complete emitted list.
 */
package com.obdaro.android.di

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.push.PushService
import com.obdaro.mlndata.push.data.v2.AppVpd
import com.google.gson.JsonObject
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** The clients that build https:// + a host from the settings, against the stand-in's HTTPS listener. */
@RunWith(RobolectricTestRunner::class)
class HttpsServicesTest {
    @get:Rule
    val app = SampleAppRule()

    @Test
    fun weatherLocationSearchAnswersTheMatchingChannelsAndGeoTheNearestFirst() {
        val discovery = ModuleManager.weatherModule.discovery
        // The name matches are compared as a set because their order is not part of the check.
        val found = discovery.lookupChannelByName("springfield").toList().toBlocking().single()
        assertEquals(setOf("wx-springfield", "wx-springfield-mo"), found.map { it.channelId }.toSet())
        // Here the order matters: for 41.9, -87.7 the chicago channel must come before both
        // springfield channels.
        val nearest = discovery.lookupChannelByGeo(41.9, -87.7).toList().toBlocking().single()
        assertEquals(listOf("wx-chicago", "wx-springfield", "wx-springfield-mo"), nearest.map { it.channelId })
    }

    /** A geocoder that finds the test's address wherever it is asked. */
    @Implements(Geocoder::class)
    class ShadowAddressGeocoder {
        companion object {
            /**
             * Shared static state read by the shadow; each search sets it first, and when it is
             * null getFromLocation returns an empty list.
             */
            var address: Address? = null
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(address)
    }

    @Test
    @Config(shadows = [ShadowAddressGeocoder::class])
    fun aLocationWhoseLocalityNamesNoChannelGetsTheFirstChannelFoundForItsPostalCode() {
        val weather = ModuleManager.weatherModule
        // Sets the geocoder's answer to an address with the given locality, then returns the
        // channel ids that searchByGeo emits for any location.
        fun found(locality: String?): List<String> {
            // the stand-in's search matches channel names, so the postal code holds one
            ShadowAddressGeocoder.address = Address(Locale.US).apply { postalCode = "springfield"; this.locality = locality }
            return weather.searchByGeo(Location("test"), RuntimeEnvironment.getApplication()).toList().toBlocking().single().map { it.channelId }
        }
        // The expected single result is the first channel that a name search for the postal code
        // emits, both when the locality matches no channel and when it is absent.
        val first = weather.discovery.lookupChannelByName("springfield").toBlocking().first().channelId
        assertEquals(listOf(first), found("Chatham"))
        assertEquals(listOf(first), found(null))
    }

    @Test
    fun thePushModulesTopicsFollowTheOrderingService() {
        // the content lists Breaking News before School Closings; the ordering service reverses them
        val topics = ModuleManager.pushModule.pushManager.topicManager.allSubscriptions.map { it.channel.id }
        assertEquals(listOf("main-topic", "school-closings", "breaking-news"), topics)
    }

    @Test
    fun aRegistrationThenASubscriptionIsReadBackFromThePushService() {
        val settings = AppStateManager.appData.settings
        // The push host comes from the app settings, and the device record is later fetched from
        // that same host.
        val domain = settings.getSettingForKey("PUSH_DOMAIN").get()
        val uuid = AppStateManager.getUUID(RuntimeEnvironment.getApplication())
        val service = PushService.Impl(AppStateManager.networkService, domain, AppStateManager.appId, "token-1", uuid,
            AppVpd("v5.12.12(v5.12.12)", Build.DEVICE, Build.VERSION.SDK_INT.toString(), Build.VERSION.RELEASE))
        // Each update is awaited before the next one starts, so the record read back reflects the
        // second call with its one topic and one channel.
        service.update(true, emptyList(), emptyList()).await()
        service.update(true, listOf("breaking-news"), listOf("wx-springfield")).await()

        val request = Request.Builder().url("https://$domain/v2/apps/${AppStateManager.appId}/devices/$uuid").build()
        val record = AppStateManager.httpClient.newCall(request).execute().use {
            OkUtil.gson().fromJson(it.body!!.string(), JsonObject::class.java)
        }
        assertEquals("token-1", record["token"].asString)
        // A JsonArray's toString() is its compact JSON, so the lists are compared as text.
        assertEquals("[\"breaking-news\"]", record["topics"].toString())
        assertEquals("[\"wx-springfield\"]", record["channels"].toString())
    }
}
