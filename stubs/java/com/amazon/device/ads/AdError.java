// Stand-in for the Amazon Publisher Services (A9) SDK's error (com.amazon.device.ads.AdError),
// which no Maven Central package in the build provides. Only the members the app calls.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
