// Stand-in for Google Cloud Messaging's receiving service (com.google.android.gms.gcm), which no
// Maven registry serves any more. Only the members the app calls; no message ever arrives here.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
