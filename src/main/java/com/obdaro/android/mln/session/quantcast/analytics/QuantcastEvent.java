package com.obdaro.android.mln.session.quantcast.analytics;

/**
 * Marks an event that is also reported to Quantcast.
 */
public interface QuantcastEvent {
}
