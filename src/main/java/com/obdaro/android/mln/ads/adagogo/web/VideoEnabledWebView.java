/*
 * Wraps a single AdagogoWebView that fills the frame, and installs a WebChromeClient on it. When
 * the page enters full-screen video, the view that WebView supplies is added on top at full size
 * and the web view is made invisible. Leaving full screen removes that view and shows the web view
 * again. mCustomView and mCustomViewCallback track at most one such overlay at a time. All three
 * constructors end in init.
 */
package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * A frame around an AdagogoWebView that lets the ad's HTML5 video go full frame: the video view
 * the web view hands out is laid over the ad until the video leaves full screen.
 */
public class VideoEnabledWebView extends FrameLayout {

    private AdagogoWebView mWebView;
    private View mCustomView = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

    public VideoEnabledWebView(Context context) {
        super(context);
        init(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mWebView = new AdagogoWebView(context);
        addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Setting a different WebChromeClient on the contained web view later would replace this
        // one, and the overlay handling with it.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });
    }

    public AdagogoWebView getContainedWebView() {
        return mWebView;
    }

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second show request while an overlay is up is refused by telling WebView at once that
        // the new view is hidden. This keeps it to one overlay.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setVisibility(View.INVISIBLE);
    }

    private void hideCustomView() {
        if (mCustomView == null) {
            return;
        }
        removeView(mCustomView);
        mCustomView = null;
        mWebView.setVisibility(View.VISIBLE);
        // The callback is told only after the overlay is removed. It is then cleared, so it is
        // never called twice.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }
}
