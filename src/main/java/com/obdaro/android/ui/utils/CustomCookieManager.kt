package com.obdaro.android.ui.utils

import android.content.Context
import android.webkit.CookieManager
import com.obdaro.android.ui.application.AppStateManager

/** Keeps the web pages' cookies (e.g. paywall logins) across app starts. */
object CustomCookieManager {
    private const val PREF_COOKIES = "CustomCookieManager.COOKIES"

    /** Puts the saved cookies, stored as "url\tcookie" lines, back into the web views' cookie store. */
    @JvmStatic
    fun loadCookiesState(context: Context) {
        // With nothing saved the empty default is read, so no cookie is set.
        val saved = AppStateManager.getSharedPreferences(context).getStringSet(PREF_COOKIES, emptySet()) ?: return
        val cookieManager = CookieManager.getInstance()
        // The limit of 2 splits on the first tab only, so a cookie that contains tabs stays whole.
        // A line with no tab is skipped.
        saved.mapNotNull { line -> line.split('\t', limit = 2).takeIf { it.size == 2 } }
            .forEach { (url, cookie) -> cookieManager.setCookie(url, cookie) }
    }
}
