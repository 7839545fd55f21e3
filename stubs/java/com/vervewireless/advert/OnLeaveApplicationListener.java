// Stand-in for the Verve ad SDK's leave-app listener
// (com.vervewireless.advert.OnLeaveApplicationListener), which no registry serves.
package com.vervewireless.advert;

public interface OnLeaveApplicationListener {
    void onLeaveApplication();
}
