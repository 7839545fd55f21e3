// Stand-in for the Verve ad SDK's ad response (com.vervewireless.advert.AdResponse), which no
// registry serves. The app's custom event only receives it.
package com.vervewireless.advert;

public class AdResponse {
}
