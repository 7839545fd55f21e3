/*
 * Sends each URL the WebView is about to load through the registered extensions in order, stopping
 * at the first one that reports HANDLED. If every extension answers CONTINUE, a fallback extension
 * processes the URL. Add and remove replace the immutable extension list with a new one, so a loop
 * already walking the old list is never disturbed. The method always returns true, so the WebView
 * never loads a URL by itself and any loading is left to the extensions.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import timber.log.Timber;

/**
 * Extensible {@link android.webkit.WebViewClient} implementation that is able to handle webviews' urls using a set of
 * registered extensions.
 */
public class ExtensibleWebClient extends WebViewClient{
    private static final String TAG = ExtensibleWebClient.class.getSimpleName();

    /**
     * Never changed in place. Add and remove build a new list, so insertion order is also the
     * order in which extensions are asked.
     */
    private List<WebViewExtension> mExtensions = ImmutableList.of();
    private WebViewExtension mDefaultExtension = new DefaultBaseExtension();


    public void addExtension(WebViewExtension extension) {
        ImmutableList.Builder<WebViewExtension> builder = ImmutableList.builder();
        builder.addAll(mExtensions);
        // A null extension throws a NullPointerException before the list is swapped, so a failed
        // add leaves the list unchanged. Adding the same extension twice is allowed.
        builder.add(Preconditions.checkNotNull(extension));
        mExtensions = builder.build();
    }

    public void removeExtension(WebViewExtension extension) {
        ImmutableList.Builder<WebViewExtension> builder = ImmutableList.builder();

        // Drops every entry equal to the argument, so an extension added twice is removed
        // completely. Removing one that is absent just rebuilds the same list.
        builder.addAll(Iterables.filter(mExtensions, Predicates.not(Predicates.equalTo(extension))));

        mExtensions = builder.build();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Starts as CONTINUE, so with no extensions registered the default extension still runs.
        WebViewExtension.ProcessingStatus status = WebViewExtension.ProcessingStatus.CONTINUE;
        List<WebViewExtension> activeExtensions = ImmutableList.copyOf(mExtensions);

        for(WebViewExtension extension: activeExtensions) {
            status = extension.processUrlLoad(view, url);
            if (status.equals(WebViewExtension.ProcessingStatus.HANDLED)){
                Timber.d("Url: " + url + " handled by extension: " + extension);
                break;
            }

        }

        // status holds the answer of the last extension asked, so the default runs only when that
        // answer is CONTINUE.
        if (WebViewExtension.ProcessingStatus.CONTINUE.equals(status)) {
            mDefaultExtension.processUrlLoad(view, url);
        }

        return true;
    }
}
