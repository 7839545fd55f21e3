/*
 * A WebView that renders an HTML ad creative and passes every navigation attempt to a listener
 * instead of following it. Every constructor applies the same setup: no scroll bars, no caching,
 * JavaScript on, not focusable, and a client wrapping the listener held at that moment.
 * loadCreative loads the creative's rendered HTML against a fixed base URL, and
 * setInteractionListener swaps in a new client for a new listener.
 */
package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * A WebView implementation which loads in the HTML content of an Adagogo ad.
 */

public class AdagogoWebView extends WebView {

    private static final String AD_MIME_TYPE = "text/html";
    private static final String AD_ENCODING = "UTF-8";
    private static final String AD_HISTORY_ENTRY = "about:blank";
    /**
     * Relative links in the creative resolve against this base URL, and about:blank is the history
     * URL.
     */
    private static final String AD_BASE_URL = "http://www.ads-base.example";
    private AdagogoInteractionListener mListener = null;

    public AdagogoWebView(Context context) {
        super(context);
        // Here mListener is still null, so navigation is swallowed until setInteractionListener is
        // called.
        initWebViewParams();
    }

    public AdagogoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewParams();
    }

    public AdagogoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebViewParams();
    }

    public AdagogoWebView(Context context, AdagogoInteractionListener listener) {
        super(context);
        // Set before initWebViewParams so the client built there wraps this listener.
        this.mListener = listener;
        initWebViewParams();
    }

    private void initWebViewParams() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setJavaScriptEnabled(true);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setWebViewClient(new AdagogoBannerWebViewClient(mListener));
    }


    public void loadCreative(HTMLAdCreative adCreative) {
        Preconditions.checkNotNull(adCreative);
        this.loadDataWithBaseURL(AD_BASE_URL, adCreative.getRenderedValue(), AD_MIME_TYPE, AD_ENCODING, AD_HISTORY_ENTRY);
    }


    public void setInteractionListener(AdagogoInteractionListener adListener) {
        this.mListener = adListener;
        // A new client is needed because the old one wraps the previous listener and cannot be
        // changed.
        setWebViewClient(new AdagogoBannerWebViewClient(mListener));
    }

    public void clearContent() {
        this.loadUrl("about:blank");
    }

    /**
     * An interface notified when a url loaded inside the ad should be opened.
     */
    public static interface AdagogoInteractionListener {
        public void shouldOpen(String url);
    }

    private static class AdagogoBannerWebViewClient extends WebViewClient {
        /**
         * The client holds the listener weakly; the view's mListener field keeps it reachable
         * while the view lives.
         */
        private final WeakReference<AdagogoInteractionListener> wListener;

        public AdagogoBannerWebViewClient(AdagogoInteractionListener wListener) {
            this.wListener = new WeakReference<AdagogoInteractionListener>(wListener);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            AdagogoInteractionListener listener = wListener.get();
            if (listener != null) {
                listener.shouldOpen(url);
            }
            // Returning true for every URL keeps the WebView from navigating, even when no
            // listener is left.
            return true;
        }
    }
}
