// Stand-in for the Nativo SDK's ad (net.nativo.sdk.ntvcore.NtvAdData), which no registry serves.
// Only the members the app calls; the stand-in's NativoSDK never hands one out.
package net.nativo.sdk.ntvcore;

public class NtvAdData {
    private final String adId;
    private final boolean adContentAvailable;

    public NtvAdData(String adId, boolean adContentAvailable) {
        this.adId = adId;
        this.adContentAvailable = adContentAvailable;
    }

    public String getAdId() {
        return adId;
    }

    public boolean isAdContentAvailable() {
        return adContentAvailable;
    }
}
