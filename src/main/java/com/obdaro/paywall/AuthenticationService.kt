package com.obdaro.paywall

/**
 * A paywall sign-in service: checks an account and tells whether the reader is signed in past
 * the paywall.
 */
interface AuthenticationService {

    /** Whether an account was accepted, so the paywall lets the reader through. */
    val isAuthorized: Boolean

    /**
     * Checks the email and password; it suspends, so call it from a coroutine.
     */
    suspend fun authorize(email: String, password: String): PaywallAuthorization
}
