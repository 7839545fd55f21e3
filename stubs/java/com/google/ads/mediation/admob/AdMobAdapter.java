// Stand-in for the Google Mobile Ads SDK's AdMob adapter (com.google.ads.mediation.admob.AdMobAdapter),
// which no registry serves in a usable version (see README). The app only names its class, as the key
// of a request's extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
