package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for GCM's InstanceID (play-services-gcm/iid), which no registry serves: only the members
 * the app calls (InstanceIdObservable). It has no token source, so getToken always fails.
 */
public class InstanceID {
    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        throw new IOException("No instance ID service: GCM is not available");
    }
}
