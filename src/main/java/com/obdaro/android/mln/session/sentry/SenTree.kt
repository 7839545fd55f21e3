package com.obdaro.android.mln.session.sentry

import android.util.Log
import io.sentry.Sentry
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import timber.log.Timber

/**
 * Timber tree planted once Sentry is configured: info, warning and error logs become breadcrumbs
 * of the next Sentry event, and errors logged with a throwable are sent to Sentry.
 */
class SenTree : Timber.Tree() {

    /**
     * Verbose and debug logs never reach log(), so only INFO and above become breadcrumbs.
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.INFO

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Priorities above ERROR, such as ASSERT, fall through to CRITICAL.
        val level = when (priority) {
            Log.INFO -> Breadcrumb.Level.INFO
            Log.WARN -> Breadcrumb.Level.WARNING
            Log.ERROR -> Breadcrumb.Level.ERROR
            else -> Breadcrumb.Level.CRITICAL
        }
        SentryManager.addBreadcrumb(
            BreadcrumbBuilder()
                .setLevel(level)
                .setCategory(tag ?: "log")
                .setMessage(message)
                .build()
        )

        // Only errors or worse that carry a throwable are captured. Warnings with a throwable stay
        // breadcrumbs.
        if (t != null && priority >= Log.ERROR) {
            Sentry.capture(t)
        }
    }
}
