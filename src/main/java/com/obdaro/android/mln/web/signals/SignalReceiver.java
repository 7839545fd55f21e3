package com.obdaro.android.mln.web.signals;

/**
 * Receives the MLN signals that a page sends through its url loads (see MLNSignalExtension).
 */
public interface SignalReceiver {
    void onNavigationSignal(NavigationSignal signal);

    void onOpenSignal(OpenSignal signal);

    /**
     * The ready signal carries nothing, so no argument is passed.
     */
    void onReadySignal();

    void onAppEventSignal(AppEventSignal signal);
}
