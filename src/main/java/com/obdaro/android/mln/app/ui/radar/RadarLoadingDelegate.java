package com.obdaro.android.mln.app.ui.radar;

/**
 * Interface for components that would like to receive notifications when the radar state changes
 * such as download starts/finished.
 */
public interface RadarLoadingDelegate {

    /**
     * Called on the main thread from a download task's pre-execute step.
     */
    void loadingStarted();

    void loadingFinished();

    void loadingFailed();
}
