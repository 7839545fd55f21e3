package com.obdaro.android.mln.radio;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The audio dashboard that the front page, category and article screens hold under the tag
 * R.string.audio_dashboard. It stays hidden while no audio plays, which is always the case until
 * the app's audio player comes in; its host is told of each change of its visibility.
 */
public class AudioDashboardFragment extends Fragment {

    public interface DashboardVisibleListener {
        void onVisibilityChanged(boolean visible);
    }

    private DashboardVisibleListener visibilityListener;
    private boolean actionBarOverlayMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout dashboard = new FrameLayout(inflater.getContext());
        // Starts hidden, and nothing in this class makes it visible.
        dashboard.setVisibility(View.GONE);
        return dashboard;
    }

    public void setVisibilityListener(DashboardVisibleListener listener) {
        visibilityListener = listener;
        if (listener != null) {
            // Tells a new listener the current state at once. Before onCreateView there is no
            // view, and this reports false.
            listener.onVisibilityChanged(getView() != null && getView().getVisibility() == View.VISIBLE);
        }
    }

    /** In overlay mode the dashboard lies over the action bar instead of below it. */
    public void setActionBarOverlayMode(boolean overlay) {
        actionBarOverlayMode = overlay;
    }

    /** A hidden dashboard leaves the back press to its host. */
    public boolean onBackPressed() {
        // False leaves the back press to the host.
        return false;
    }
}
