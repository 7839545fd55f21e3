package com.obdaro.paywall

/** The answer of a sign-in service to an account. */
class PaywallAuthorization(val status: Status) {

    /**
     * A refused account (ERROR) is told apart from one without a subscription.
     */
    enum class Status {
        /** The account is accepted. */
        AUTHORIZED,
        /** The account has no active subscription. */
        UNAUTHORIZED,
        /** The account was refused (unknown account or wrong password). */
        ERROR
    }
}
