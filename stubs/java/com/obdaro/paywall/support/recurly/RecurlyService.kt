package com.obdaro.paywall.support.recurly

import com.obdaro.paywall.AuthenticationService
import com.obdaro.paywall.PaywallAuthorization
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import org.threeten.bp.Clock

/**
 * Stand-in for the Recurly subscription check (Recurly's service cannot be had): every account
 * has no active subscription ([PaywallAuthorization.Status.UNAUTHORIZED]) unless a test's own
 * call to [acceptForTest] has named that account and password.
 */
class RecurlyService(data: RecurlyConfigData, userStorage: File?, clock: Clock, network: OkHttpClient) : AuthenticationService {

    override var isAuthorized: Boolean = false
        private set

    override suspend fun authorize(email: String, password: String): PaywallAuthorization {
        if (accepted[email] == password) {
            isAuthorized = true
            return PaywallAuthorization(PaywallAuthorization.Status.AUTHORIZED)
        }
        return PaywallAuthorization(PaywallAuthorization.Status.UNAUTHORIZED)
    }

    companion object {
        private val accepted = ConcurrentHashMap<String, String>()

        /** For tests only: the stand-in accepts this account from now on. */
        @JvmStatic
        fun acceptForTest(email: String, password: String) {
            accepted[email] = password
        }
    }
}
