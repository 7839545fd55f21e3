package com.obdaro.android.ui.paywall.view.listener

import com.obdaro.paywall.PaywallAuthorization

/** The screen that shows a paywall sign-in and is told how it ended. */
interface PaywallHost {
    /**
     * Called with the authorization once the sign-in succeeds.
     */
    fun onPaywallAuthorization(auth: PaywallAuthorization)

    /**
     * Called with the failure when the sign-in cannot complete.
     */
    fun onPaywallError(error: Throwable)
}
