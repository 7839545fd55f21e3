package com.obdaro.android.mln.ads.adagogo.cta;

/**
 * Represents the type of call-to-action being performed by a user
 * interacting with an ad.
 */
public enum AdagogoCallToActionType {

    /**
     * The click type in which the user action is a click on the ad.
     */
    AD_CLICK(0),

    /**
     * The call to action type in which the user is redirected to the web site
     * represented in the ad.
     */
    WEB(5);

    /**
     * Numeric code for each action type; AD_CLICK is 0 and WEB is 5.
     */
    private int value;

    AdagogoCallToActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
