package com.obdaro.paywall.support.recurly

/** The Recurly part of a paywall configuration: where a reader resets a forgotten password. */
data class RecurlyConfigData(val resetPasswordUrl: String? = null)
