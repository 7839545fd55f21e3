/*
 * Static network helpers. One scans every interface for the first non-loopback address of the
 * requested IP family, and the other reports whether the active network uses Wi-Fi transport.
 */
package com.obdaro.android.tools.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object NetworkUtils {

    /**
     * Get IP address from first non-localhost interface
     * @param useIPv4  true=return ipv4, false=return ipv6
     * @return  address or empty string
     */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.getInetAddresses())
                for (addr in addrs) {
                    if (addr.isLoopbackAddress) {
                        continue
                    }
                    val sAddr = addr.hostAddress
                    // The family is read from the text form of the address, since only IPv6
                    // strings contain a colon.
                    val isIPv4 = sAddr.indexOf(':') < 0

                    if (useIPv4) {
                        if (isIPv4) {
                            return sAddr
                        }
                    } else {
                        if (!isIPv4) {
                            val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                            // For example, "fe80::1%wlan0" becomes "FE80::1", while an address
                            // without a zone is only uppercased.
                            return if (delim < 0) sAddr.uppercase(Locale.US) else sAddr.substring(0, delim).uppercase(Locale.US)
                        }
                    }
                }
            }
        } catch (ignored: Exception) {} // ignore and fall back to empty string
        // Reached when no address of the requested family exists or when any step throws, so
        // callers cannot tell these cases apart.
        return ""
    }

    @JvmStatic
    fun onWifi(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
        // A missing connectivity service or no active network leads to false.
        val currentNetwork = connManager?.activeNetwork
        if (currentNetwork != null) {
            val caps = connManager?.getNetworkCapabilities(currentNetwork)
            // Null capabilities count as not on Wi-Fi.
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
        return false
    }
}
