package com.obdaro.android.data.ads.networks.mln

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import rx.Completable

/** Shows an MLN banner's HTML; a tapped link is the ad's click. */
@SuppressLint("ViewConstructor")
class MlnBannerView(context: Context) : FrameLayout(context) {
    private val webView = WebView(context)

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Loads the banner (on the main thread) and sends its impression. */
    fun setAd(ad: MlnAd.Banner): Completable = Completable.fromAction {
        // The client is set before loading, so every link the HTML follows is taken as the ad's
        // click and the WebView itself never navigates.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                ad.onClick(context)
                return true
            }
        }
        webView.loadDataWithBaseURL(null, ad.html, "text/html", "UTF-8", null)
        // The impression is sent as soon as loading starts, not once the page has rendered.
        ad.onImpression()
    }

    fun onResume() = webView.onResume()

    fun onPause() = webView.onPause()

    fun destroy() = webView.destroy()
}
