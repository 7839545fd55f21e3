package com.obdaro.paywall.support.recurly.utils

import com.obdaro.paywall.PaywallUser

/** A signed-in Recurly account. */
class RecurlyUser(val email: String? = null) : PaywallUser()
