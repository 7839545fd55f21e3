// Stand-in for the Verve ad SDK's MRAID listener (com.vervewireless.advert.MRAIDListener), which no
// registry serves.
package com.vervewireless.advert;

public interface MRAIDListener {
    void onStateChange(MRAIDState state);

    void onClose(MRAIDState state);
}
