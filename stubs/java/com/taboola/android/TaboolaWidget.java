// Stand-in for Taboola's related-content widget (com.taboola.android.TaboolaWidget), which no
// registry serves. Only the members the app calls. It never fills: each fetchContent ends, on the
// main thread, with onContentFailed on its listener.
package com.taboola.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class TaboolaWidget extends FrameLayout {

    public interface ContentListener {
        void onContentLoaded();

        void onContentFailed(String reason);
    }

    private ContentListener listener;

    public TaboolaWidget(Context context) {
        super(context);
    }

    /**
     * Each setter here ignores its argument; Taboola's widget keeps these settings for its content
     * request.
     */
    public TaboolaWidget setPublisher(String publisher) {
        return this;
    }

    public TaboolaWidget setMode(String mode) {
        return this;
    }

    public TaboolaWidget setPlacement(String placement) {
        return this;
    }

    public TaboolaWidget setPageType(String pageType) {
        return this;
    }

    public TaboolaWidget setTargetType(String targetType) {
        return this;
    }

    public TaboolaWidget setPageUrl(String pageUrl) {
        return this;
    }

    public TaboolaWidget setPageId(String pageId) {
        return this;
    }

    public void setContentListener(ContentListener listener) {
        this.listener = listener;
    }

    public void fetchContent() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onContentFailed("No fill.");
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
        listener = null;
    }
}
