/*
 * A frame layout that hosts an AdagogoWebView at a fixed 320x50 dp banner size, centred in the
 * frame. setAd validates and stores an HTML banner ad. loadAd, which requires setAd first, posts
 * the creative to the web view through a Handler. When the web view reports a click through
 * shouldOpen, the current ad builds the intent that is started.
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.google.common.base.Preconditions;

import timber.log.Timber;

/**
 * Container view for adagogo ads
 */
public class AdagogoAdapterView extends FrameLayout implements AdagogoWebView.AdagogoInteractionListener {
    private static final String TAG = "AdagogoFrm";
    private static final int HEIGHT_PIXELS = 50;
    private static final int WIDTH_PIXELS = 320;

    private AdagogoWebView adagogoView = null;
    private Handler uiHandler = null;
    private HTMLAdagogoAd currentAd = null;

    public AdagogoAdapterView(Context context) {
        super(context);
        initialize(context);
    }

    public AdagogoAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdagogoAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public void initialize(Context context) {
        // A no-argument Handler binds to the looper of the constructing thread, so the runnable
        // posted by loadAd runs there whatever thread calls loadAd.
        uiHandler = new Handler();
        adagogoView = new AdagogoWebView(context, this);

        //scale the ad size from dp to pixels
        int adHeight_pixels = (int) (HEIGHT_PIXELS * getResources().getDisplayMetrics().density);
        // With density 2.0 this gives 640 x 100 pixels; the int cast truncates, so density 1.33
        // gives 425 x 66.
        int adWidth_pixels = (int) (WIDTH_PIXELS * getResources().getDisplayMetrics().density);

        LayoutParams lp = new FrameLayout.LayoutParams(adWidth_pixels, adHeight_pixels);
        lp.gravity = Gravity.CENTER;
        addView(adagogoView, lp);
    }

    public void loadAd() {
        // Checked on the calling thread so a missing ad fails at once. The posted runnable reads
        // currentAd only when it runs, so a setAd in between changes which creative loads.
        Preconditions.checkNotNull(currentAd, "Current ad is null. Must call setAd before calling displayAd");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adagogoView.loadCreative(currentAd.getCreative());
            }
        });
    }

    /**
     * Sets the ad to display; only banner sized HTML ads are accepted.
     *
     * @param ad you would like to display
     */
    public void setAd(AdagogoAd ad) {
        Preconditions.checkNotNull(ad);
        // Only the three banner types pass; any other type throws IllegalArgumentException naming
        // that type.
        Preconditions.checkArgument(AdagogoAdType.BANNER.equals(ad.getType())
                        || AdagogoAdType.RETINA_BANNER.equals(ad.getType())
                        || AdagogoAdType.MOBILE_FRONT_BANNER.equals(ad.getType()),
                "AdagogoBannerView does not support ad type: " + ad.getType());
        // The cast below depends on this check, since only HTML ads carry a creative that the web
        // view can load.
        Preconditions.checkArgument(ad instanceof HTMLAdagogoAd, "Cannot display non-HTML ad with AdagogoBannerView");
        currentAd = (HTMLAdagogoAd) ad;
    }

    @Override
    public void shouldOpen(String url) {
        Timber.d("shouldOpen:" + url);
        // Clicks that arrive before any ad has been set are ignored.
        if (currentAd != null) {
            //This context needs to be an Activity.
            Context context = getContext();
            Intent intent = currentAd.getClickIntent(context, url);
            context.startActivity(intent);
        }
    }
}
