/*
 * Claims Facebook mobile login, login-success and checkpoint URLs. Login and intermediate pages
 * are loaded in the same WebView. A success URL with no "next" that carries "#_=_" or "?_rdr"
 * reloads the article page instead of being loaded. Any other URL returns CONTINUE so later
 * handlers see it. The article page is held weakly, so this extension does not keep it alive.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.ArticlePage;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

import timber.log.Timber;

/**
 * Handles Facebook login urls within the WebView, loading them in place and reloading the active article page
 * once the login succeeded.
 */
public class FacebookAuthExtension implements WebViewExtension {

    private static final String TAG = FacebookAuthExtension.class.getSimpleName();
    WeakReference<ArticlePage> wActivePage = new WeakReference<>(null);

    public FacebookAuthExtension(ArticlePage activePage){
      wActivePage = new WeakReference<>(activePage);

    }

    @Override
    @Nonnull
    public ProcessingStatus processUrlLoad(WebView view, String url) {
        // Defaults to HANDLED. Only the final else branch switches it to CONTINUE.
        ProcessingStatus result = ProcessingStatus.HANDLED;
        Timber.d("Loading other url:" + url);

        if(url.startsWith("https://m.facebook.com/login.php") && url.contains("next")) {
            view.loadUrl(url);
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && !url.contains("next") && url.contains("#_=_")){
            reloadArticlePage();
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && !url.contains("next") && url.contains("?_rdr")) {
            reloadArticlePage();
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php")) {
            view.loadUrl(url);
        } else if (url.startsWith("https://m.facebook.com/checkpoint")) {
            view.loadUrl(url);
        } else {
            result = ProcessingStatus.CONTINUE;
        }

        return result;
    }

    private void reloadArticlePage() {
        ArticlePage activePage = wActivePage.get();
        // If the page has already been collected, nothing reloads, but the URL is still reported
        // as HANDLED.
        if(activePage != null) {
            activePage.reloadContent();
        }
    }
}
