/*
 * Checks NetworkUtils.onWifi against the shadow ConnectivityManager. Capabilities holding one
 * transport are attached to the active network, and the answer must follow whether that transport
 * is Wi-Fi; with no active network it must be false.
 */
package com.obdaro.android.tools.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    /**
     * New capabilities are built on each call, so switching to cellular replaces Wi-Fi rather than
     * adding to it.
     */
    private fun activeNetworkHas(transport: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @Test
    fun onWifiOnlyWhenTheActiveNetworkHasTheWifiTransport() {
        activeNetworkHas(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(NetworkUtils.onWifi(context))

        activeNetworkHas(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertFalse(NetworkUtils.onWifi(context))
    }

    @Test
    fun noActiveNetworkIsNotWifi() {
        // Both the default-network flag and the active network info are cleared, so neither
        // reports a network.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(NetworkUtils.onWifi(context))
    }
}
