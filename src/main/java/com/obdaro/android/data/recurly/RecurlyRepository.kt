/*
 * Signs a user in through a Recurly service and reports the outcome by calling back into the
 * sign-in parameters rather than returning a value. The authorization status decides which
 * callback runs and which error is passed.
 */
package com.obdaro.android.data.recurly

import com.obdaro.android.data.recurly.model.RepositoryAuthError
import com.obdaro.android.data.recurly.model.RepositorySignInParameters
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.support.recurly.RecurlyService
import javax.inject.Inject

class RecurlyRepository @Inject constructor() {

    suspend fun signIn(
            service: RecurlyService,
            params: RepositorySignInParameters) {

        val authResponse = service.authorize(params.email, params.password)

        // Any status other than the three handled here invokes neither callback, so the caller
        // hears nothing back.
        when (authResponse.status) {
            PaywallAuthorization.Status.AUTHORIZED -> params.onSuccess.invoke()
            PaywallAuthorization.Status.UNAUTHORIZED -> {
                params.onError.invoke(RepositoryAuthError.INACTIVE_SUBSCRIBER_ERROR)
            }
            PaywallAuthorization.Status.ERROR -> {
                params.onError.invoke(RepositoryAuthError.INVALID_CREDENTIALS_ERROR)
            }
            else -> {
            }
        }
    }
}
