/*
 * Wraps a Google Mobile Ads AdView behind the GmAdAdapter interface, with the ad unit id and ad
 * size fixed at construction. attachMediationTargeting builds an AdRequest from the given network
 * extras and optional location and stores it. loadAdRequest later hands that stored request to the
 * view, so targeting must be attached before loading. Lifecycle calls for resume, pause and
 * destroy pass straight through to the view.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class AdMobMediationAdapter implements GoogleMediationAdapter.GmAdAdapter {
    private final AdView mAdView;
    /**
     * Rebuilt on every attachMediationTargeting call; loadAdRequest sends whichever request was
     * stored last.
     */
    private AdRequest mAdRequest;

    public AdMobMediationAdapter(Activity activity, MediatorId id, AdSize adSize) {
        mAdView = new AdView(activity);
        mAdView.setAdUnitId(id.getValue());
        mAdView.setAdSize(adSize);
    }

    @Override
    public void attachMediationTargeting(List<NetworkExtras> networkExtras, Location location) {
        // Iterates an immutable snapshot, so later changes to the caller's list cannot alter the
        // extras added here.
        ImmutableList<NetworkExtras> extras = ImmutableList.copyOf(networkExtras);
        AdRequest.Builder builder = new AdRequest.Builder();
        for (NetworkExtras networkExtra : extras) {
            builder.addNetworkExtras(networkExtra);
        }
        // Location is optional; with null the request is built from the network extras alone.
        if (location != null) {
            builder.setLocation(location);
        }
        mAdRequest = builder.build();
    }

    @Override
    public View getAdView() {
        return mAdView;
    }

    @Override
    public void setAdListener(AdListener adListener) {
        Preconditions.checkOnMainThread();
        mAdView.setAdListener(adListener);
    }

    @Override
    public void loadAdRequest() {
        mAdView.loadAd(mAdRequest);
    }

    @Override
    public void onResume() {
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
    }

}
