package com.obdaro.android.mln.content.data;

/**
 * One entry of the update service's version list, e.g.
 * {"marketId":"1","latestVersion":"4.9.0","info":"..."}.
 */
public class UpdateData {
    /**
     * These are read only through getters and filled from the parsed entry. The version stays a
     * string.
     */
    private String marketId;
    private String latestVersion;

    public String getMarketId() {
        return marketId;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
