package com.obdaro.android.mln.articles.web.extensions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import javax.annotation.Nonnull;

import timber.log.Timber;

/**
 * What {@link ExtensibleWebClient} does with a url that no extension took: it is handed to the
 * app that views it (the browser for web pages, the player for streams, the dialer for tel:...).
 */
public class DefaultBaseExtension implements WebViewExtension {

    /**
     * Always HANDLED, so the web view never loads such a url itself. A url no app can view is only
     * logged.
     */
    @Nonnull
    @Override
    public ProcessingStatus processUrlLoad(WebView view, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The web view's context need not be an activity, and starting from such a context needs a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "No activity to view url %s", url);
        }
        return ProcessingStatus.HANDLED;
    }
}
