package com.obdaro.android.mediation.adapters;

import android.app.Activity;
import android.location.Location;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One ad network inside a mediated slot. An adapter is configured, then initialized with its
 * activity; after that each request is a Callable that the slot runs off the main thread.
 */
public interface BaseClientAdapter {

    /**
     * MediatedBannerView requests only from READY adapters; any other state is skipped in the
     * rotation.
     */
    enum AdapterState {
        UNCONFIGURED, UNINITIALIZED, READY, BUSY
    }

    enum AdResponse {
        NOT_FILLED, FILLED
    }

    void configure();

    void initialize(Activity activity);

    void resume();

    void pause();

    void destroy();

    /**
     * The Callable runs on an io thread. A thrown exception counts as not filled.
     */
    Callable<AdResponse> makeAdRequest(Map<String, String> advice, Location location);

    AdapterState getState();

    String getDebugId();

    String getDescription();

    /**
     * Passed to the rotation listener when this adapter fills.
     */
    String getActiveNetworkName();
}
