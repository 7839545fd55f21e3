// Stand-in for the Verve ad SDK's MRAID ad state (com.vervewireless.advert.MRAIDState), which no
// registry serves. The app's custom event only receives it; the stand-in never shows an ad.
package com.vervewireless.advert;

public enum MRAIDState {
}
