// Stand-in for the Verve ad SDK's activity listener
// (com.vervewireless.advert.mediation.VerveActivityListener), which no registry serves: the host
// activity passes its resume and pause on to the banner custom event.
package com.vervewireless.advert.mediation;

public interface VerveActivityListener {
    void onResume();

    void onPause();
}
