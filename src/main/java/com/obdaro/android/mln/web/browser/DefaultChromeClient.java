/*
 * Lets a page's WebView hand its video poster, loading view, full-screen custom view and file
 * chooser to a host. The host is held weakly. When the host is gone or returns null, the
 * WebChromeClient default is used, or the request is refused.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Chrome client of the app's web pages: video poster and progress view, full-screen custom views
 * and file choosers are passed to the page's host.
 */
public class DefaultChromeClient extends WebChromeClient {

    /**
     * Weak, so the client does not keep its host alive. Every method checks it for null first.
     */
    private final WeakReference<WebChromeDefaultSupportCallback> wCallback;

    public DefaultChromeClient(WebChromeDefaultSupportCallback callback) {
        wCallback = new WeakReference<>(callback);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        WebChromeDefaultSupportCallback callback = wCallback.get();
        // Falls back to the default poster both when the host is gone and when it has none.
        Bitmap poster = callback != null ? callback.getDefaultVideoPoster() : null;
        return poster != null ? poster : super.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        WebChromeDefaultSupportCallback callback = wCallback.get();
        View view = callback != null ? callback.getVideoLoadingProgressView() : null;
        return view != null ? view : super.getVideoLoadingProgressView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        WebChromeDefaultSupportCallback callback = wCallback.get();
        if (callback != null) {
            callback.onShowCustomView(view, customViewCallback);
        } else {
            // With no host to show the view, the page is told at once that the custom view is
            // hidden.
            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onHideCustomView() {
        WebChromeDefaultSupportCallback callback = wCallback.get();
        if (callback != null) {
            callback.onHideCustomView();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        WebChromeDefaultSupportCallback callback = wCallback.get();
        if (callback == null) {
            // False tells the WebView this client did not take the request, so filePathCallback is
            // not kept.
            return false;
        }
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        String acceptType = acceptTypes != null && acceptTypes.length > 0 ? acceptTypes[0] : "";
        callback.onPickFileRequested(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                // A picked Uri becomes a one-element array. A cancel reaches the WebView as null.
                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
            }
        }, acceptType);
        // The request is now the host's, which answers it through the wrapper above.
        return true;
    }

    public interface WebChromeDefaultSupportCallback {
        Bitmap getDefaultVideoPoster();

        View getVideoLoadingProgressView();

        void onHideCustomView();

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        /**
         * The host gets a single-Uri callback, and acceptType may be empty.
         */
        void onPickFileRequested(ValueCallback<Uri> uploadMsg, String acceptType);
    }
}
