package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.lang.ref.WeakReference;

/**
 * Watches a list for Adagogo ads scrolled into view and logs each ad's impression once. A row
 * shows an ad by carrying the AdagogoAd as the tag of the view that displays it.
 */
public class ImpressionScrollChecker implements AbsListView.OnScrollListener {

    public interface ImpressionListener {
        /**
         * Whether impressions should be logged now (for example, only while the list's screen is
         * showing).
         */
        boolean shouldRecord();
    }

    private final Context mContext;
    private final WeakReference<ImpressionListener> wListener;

    public ImpressionScrollChecker(Context context, ImpressionListener listener) {
        // The application context, so the checker keeps no activity alive.
        mContext = context.getApplicationContext();
        // Held weakly; once the listener is collected, no impressions are logged.
        wListener = new WeakReference<>(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Impressions are checked as the visible rows change, in onScroll.
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ImpressionListener listener = wListener.get();
        if (listener == null || !listener.shouldRecord()) {
            return;
        }
        // Walks the attached child views rather than adapter positions, so only rows laid out now
        // are checked.
        for (int i = 0; i < view.getChildCount(); i++) {
            checkForAds(view.getChildAt(i));
        }
    }

    private void checkForAds(View view) {
        Object tag = view.getTag();
        // An ad tag ends the search in this branch; views below it are not examined.
        if (tag instanceof AdagogoAd) {
            AdagogoAd ad = (AdagogoAd) tag;
            if (!ad.hasImpressionBeenSent()) {
                AdagogoMetricServiceUtils.logAdagogoImpression(mContext, ad);
                // Set once the send has started, whether or not the metric reaches the server.
                ad.setImpressionSent(true);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                checkForAds(group.getChildAt(i));
            }
        }
    }
}
