package com.obdaro.paywall

import com.obdaro.paywall.meter.MeterPolicy
import java.io.File
import okhttp3.OkHttpClient
import org.threeten.bp.Clock
import org.threeten.bp.Duration

/**
 * The configuration of a paywall with a sign-in service: the service's name, whether the paywall
 * is on, its meter policy, and how to build the service.
 */
abstract class PaywallConfig {
    var service: String = ""
    var enabled: Boolean = false
    /**
     * The default policy allows no free items: a limit of 0 within a one-day period.
     */
    var policy: MeterPolicy = MeterPolicy(0, Duration.ofDays(1))

    /**
     * userStorage may be null.
     */
    abstract fun createAuthService(userStorage: File?, clock: Clock, network: OkHttpClient): AuthenticationService
}
