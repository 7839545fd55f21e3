// Stand-in for the Verve ad SDK's interstitial sizes (com.vervewireless.advert.FullscreenAdSize),
// which no registry serves.
package com.vervewireless.advert;

public enum FullscreenAdSize {
    PHONE,
    TABLET
}
