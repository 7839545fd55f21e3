// Stand-in for the Verve ad SDK's ad error (com.vervewireless.advert.AdError), which no registry
// serves. The app's custom event only receives it; the stand-in ad view never reports one.
package com.vervewireless.advert;

public class AdError {
}
