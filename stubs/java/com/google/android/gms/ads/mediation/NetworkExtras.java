// Stand-in for the Google Mobile Ads SDK's mediation extras
// (com.google.android.gms.ads.mediation.NetworkExtras), which no registry serves in a usable
// version (see README).
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
