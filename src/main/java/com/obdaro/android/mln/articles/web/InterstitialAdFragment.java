/*
 * Shows one Adagogo interstitial as a pager page. newInstance puts the ad into the arguments as a
 * Serializable, and getAd reads it back once and caches it. onCreateView builds an AdagogoWebView
 * with this fragment as its interaction listener and loads the creative of HTML ads. Each time the
 * pager marks the page visible, the HTML ad's shown() is called. Web view clicks arrive in
 * shouldOpen and start the ad's click intent.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;

/**
 * A pager page that shows an interstitial Adagogo ad between articles or gallery images. The
 * ad's impression is logged when the page becomes the visible one; a click opens the ad's click
 * intent.
 */
public class InterstitialAdFragment extends Fragment implements AdagogoWebView.AdagogoInteractionListener {

    /**
     * Prefixing the key with the class name keeps it apart from other argument keys.
     */
    private static final String ARG_AD = InterstitialAdFragment.class.getSimpleName() + ".ARG_AD";

    /**
     * A cache that stays null until the first getAd call reads the arguments.
     */
    private AdagogoAd mAd = null;
    private AdagogoWebView mWebView = null;

    public static InterstitialAdFragment newInstance(AdagogoAd ad) {
        InterstitialAdFragment fragment = new InterstitialAdFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_AD, ad);
        fragment.setArguments(args);
        return fragment;
    }

    public AdagogoAd getAd() {
        // Without arguments, for example when the fragment is built without newInstance, getAd
        // keeps returning null.
        if (mAd == null && getArguments() != null) {
            mAd = (AdagogoAd) getArguments().getSerializable(ARG_AD);
        }
        return mAd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing this fragment as the listener is how the web view's link clicks reach
        // shouldOpen.
        mWebView = new AdagogoWebView(getActivity(), this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        AdagogoAd ad = getAd();
        // Only HTML ads have a creative to show; any other ad leaves the page blank.
        if (ad instanceof HTMLAdagogoAd) {
            mWebView.loadCreative(((HTMLAdagogoAd) ad).getCreative());
        }
        return mWebView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        AdagogoAd ad = getAd();
        Context context = getActivity();
        // The pager may call this before the fragment is attached; with no activity the impression
        // is skipped. Nothing here stops shown() from running again each time the page becomes
        // visible.
        if (isVisibleToUser && context != null && ad instanceof HTMLAdagogoAd) {
            ((HTMLAdagogoAd) ad).shown(context);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            // Loading is stopped before destroy(), and the field is cleared so a later view can
            // build a fresh web view.
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void shouldOpen(String url) {
        AdagogoAd ad = getAd();
        Context context = getActivity();
        if (ad != null && context != null) {
            // The clicked url is handed to the ad, which builds the intent that is then started.
            Intent intent = ad.getClickIntent(context, url);
            startActivity(intent);
        }
    }
}
