// Stand-in for the Verve ad SDK's banner view (com.vervewireless.advert.AdView), which no registry
// serves. Only the members the app calls. It never fills: each requestAd ends, on the main thread,
// with onNoAdReturned on its listener.
package com.vervewireless.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdKeyword(String keyword) {
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
    }

    public void requestAd(AdRequest request) {
        handler.post(() -> {
            if (listener != null) {
                listener.onNoAdReturned(new AdResponse());
            }
        });
    }

    public void cancelAdRequest() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
