package com.obdaro.android.mln.radio;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The audio dashboard that the front page, the category viewer and the article reader declare in
 * their layouts (tag {@code @string/audio_dashboard}). It is shown only while audio plays; the
 * app has no audio source that fills it, so it stays hidden: its host is told it is not visible,
 * and Back is left to the host.
 */
public class AudioDashboardFragment extends Fragment {

    private DashboardVisibleListener visibilityListener;
    private boolean actionBarOverlayMode;
    private boolean visible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setVisibility(View.GONE);
        return view;
    }

    public void setVisibilityListener(DashboardVisibleListener listener) {
        visibilityListener = listener;
    }

    /** With the action bar overlaid on the content, the dashboard would sit below the bar. */
    public void setActionBarOverlayMode(boolean overlay) {
        actionBarOverlayMode = overlay;
    }

    /** True when the dashboard consumed Back (by closing itself). */
    public boolean onBackPressed() {
        return false;
    }

    public interface DashboardVisibleListener {
        void onVisibilityChanged(boolean visible);
    }
}
