package com.obdaro.android.mediation;

/**
 * The kinds of ad slot that the mediation framework fills.
 */
public enum MediatedAdType {
    /**
     * Blueprint.createAdapters builds adapters only for this value.
     */
    BANNER
}
