package com.obdaro.android.data.tester

import android.content.Context
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment
import java.net.InetSocketAddress
import java.net.Proxy

/** The tester's settings: the network proxy and the debug overrides. */
class TesterRepository {
    /**
     * The HTTP proxy configured in the tester preferences, or a direct connection when no proxy is
     * enabled. With the proxy enabled, a missing host or port fails instead of silently going
     * direct; a port that isn't a number throws NumberFormatException.
     */
    fun loadProxy(context: Context): Proxy {
        val settings = AppStateManager.getSharedPreferences(context)
        // The switch defaults to off, so an unset preference means a direct connection.
        if (!settings.getBoolean(context.getString(R.string.PREFS_TESTER_ENABLE_PROXY), false)) {
            return Proxy.NO_PROXY
        }
        // checkNotNull throws IllegalStateException with this message. An empty host string still
        // passes.
        val host = checkNotNull(settings.getString(context.getString(R.string.PREFS_TESTER_PROXY_HOST), null)) {
            "Must specify the proxy host to enable the proxy"
        }
        val port = checkNotNull(settings.getString(context.getString(R.string.PREFS_TESTER_PROXY_PORT), null)) {
            "Must specify the proxy port to enable the proxy"
        }
        // For example, port "8888" gives port 8888. InetSocketAddress resolves the host on the
        // calling thread, and a port outside 0..65535 throws IllegalArgumentException.
        return Proxy(Proxy.Type.HTTP, InetSocketAddress(host, port.toInt()))
    }

    /** Drops the tester's debug overrides, so a newly selected app starts from its own settings. */
    fun clearDebugOverrides(context: Context) {
        val editor = AppStateManager.getSharedPreferences(context).edit()
        // Removes only the keys in DEBUG_OVERRIDE_KEYS; other tester preferences stay.
        AdvancedSettingsFragment.DEBUG_OVERRIDE_KEYS.forEach { editor.remove(it) }
        editor.apply()
    }
}
