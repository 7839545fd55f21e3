// Stand-in for the Verve ad SDK's host-activity interface
// (com.vervewireless.advert.mediation.VerveAdHandler), which no registry serves. No activity of
// the app implements it.
package com.vervewireless.advert.mediation;

public interface VerveAdHandler {
    void setVerveActivityListener(VerveActivityListener listener);
}
