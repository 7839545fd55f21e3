/*
 * Paywall config that holds Recurly data and a support email, and supplies a RecurlyService for
 * authentication.
 */
package com.obdaro.paywall.support.recurly

import com.obdaro.paywall.AuthenticationService
import com.obdaro.paywall.PaywallConfig
import com.obdaro.paywall.meter.MeterPolicy
import java.io.File
import okhttp3.OkHttpClient
import org.threeten.bp.Clock

class RecurlyConfig(val data: RecurlyConfigData,
                    val support_email: String) : PaywallConfig() {

    /**
     * Runs the primary constructor first, then sets the inherited service, enabled and policy.
     */
    constructor(service: String, data: RecurlyConfigData, policy: MeterPolicy, enabled: Boolean, supportEmail: String): this(data, supportEmail) {
        this.service = service
        this.enabled = enabled
        this.policy = policy
    }

    /**
     * Each call builds a new RecurlyService.
     */
    override fun createAuthService(userStorage: File?, clock: Clock, network: OkHttpClient): AuthenticationService {
        return RecurlyService(data, userStorage, clock, network)
    }
}
