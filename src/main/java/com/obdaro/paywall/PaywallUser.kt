package com.obdaro.paywall

/** A signed-in paywall account, as a user store keeps it. */
open class PaywallUser
