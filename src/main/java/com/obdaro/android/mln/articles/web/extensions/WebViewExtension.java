package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;

import javax.annotation.Nonnull;

/**
 * A plug-in of {@link ExtensibleWebClient} that may take over a url load.
 */
public interface WebViewExtension {
    /**
     * Returns HANDLED when this extension took the load, CONTINUE to leave the url to others.
     */
    @Nonnull
    ProcessingStatus processUrlLoad(WebView view, String url);

    enum ProcessingStatus {
        CONTINUE,
        HANDLED
    }
}
