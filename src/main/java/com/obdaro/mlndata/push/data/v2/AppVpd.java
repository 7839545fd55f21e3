/*
 * Holds four platform strings, fixed for its lifetime. PushService.Impl copies them into the
 * appVersion, device, osSdkInt and osRelease query parameters of each device update.
 */
package com.obdaro.mlndata.push.data.v2;

/** The app version and the device platform, sent with a push registration. */
public class AppVpd {
    private final String appVersion;
    private final String device;
    /**
     * Kept as text so it can go straight into a query parameter.
     */
    private final String osSdkInt;
    private final String osRelease;

    public AppVpd(String appVersion, String device, String osSdkInt, String osRelease) {
        this.appVersion = appVersion;
        this.device = device;
        this.osSdkInt = osSdkInt;
        this.osRelease = osRelease;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDevice() {
        return device;
    }

    public String getOsSdkInt() {
        return osSdkInt;
    }

    public String getOsRelease() {
        return osRelease;
    }
}
