package com.obdaro.paywall.auth

import com.obdaro.paywall.AuthenticationService
import com.obdaro.paywall.PaywallAuthorization
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the paywall's basic-auth check (the publisher's account service cannot be had):
 * it refuses every account ([PaywallAuthorization.Status.ERROR]) unless a test's own call to
 * [acceptForTest] has named that account and password.
 */
class BasicAuthenticationService : AuthenticationService {

    override var isAuthorized: Boolean = false
        private set

    override suspend fun authorize(email: String, password: String): PaywallAuthorization {
        if (accepted[email] == password) {
            isAuthorized = true
            return PaywallAuthorization(PaywallAuthorization.Status.AUTHORIZED)
        }
        return PaywallAuthorization(PaywallAuthorization.Status.ERROR)
    }

    companion object {
        private val accepted = ConcurrentHashMap<String, String>()

        /** For tests only: the stand-in accepts this account from now on. */
        @JvmStatic
        fun acceptForTest(user: String, password: String) {
            accepted[user] = password
        }
    }
}
