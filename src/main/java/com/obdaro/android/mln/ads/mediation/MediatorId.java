package com.obdaro.android.mln.ads.mediation;

/**
 * The ad unit that a mediated network is asked for (the DFP unit of the app's settings).
 */
public final class MediatorId {
    /**
     * Set once in the constructor and never changed; the class is final, so an instance always
     * holds the unit it was built with.
     */
    private final String value;

    public MediatorId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
