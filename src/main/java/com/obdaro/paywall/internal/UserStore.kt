package com.obdaro.paywall.internal

import com.obdaro.paywall.PaywallUser
import java.io.File

/** Keeps the signed-in paywall user as JSON in the paywall's storage directory. */
abstract class UserStore(protected val storage: File) {
    abstract fun converUserToJson(user: PaywallUser): String

    /**
     * Takes a text that may be null, yet always returns a user.
     */
    abstract fun converUserFromJson(user: String?): PaywallUser
}
