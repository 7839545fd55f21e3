// Stand-in for the Verve ad SDK's ad request (com.vervewireless.advert.AdRequest), which no registry
// serves. Made by VerveExtras.createAdRequest and handed to requestAd; nothing is read from it.
package com.vervewireless.advert;

public class AdRequest {
}
