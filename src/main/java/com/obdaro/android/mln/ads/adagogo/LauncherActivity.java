/*
 * Receives an ad through its launching intent, logs a click for it, and sends the user to a web
 * page chosen by the ad's display mode before closing. An HTML ad must arrive with both the ad
 * extra and a launch URL extra, or the activity closes before logging anything; a text ad is taken
 * without reading the launch URL. In no-CTA mode the launch URL is opened, in web-only CTA mode
 * the first click action's URL is opened after a second WEB click is logged, and any other mode
 * throws.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.List;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Extra keys are prefixed with the simple class name, giving "LauncherActivity:EXTRA_AD_DATA".
     */
    public static final String EXTRA_AD_DATA = LauncherActivity.class.getSimpleName()
            + ":EXTRA_AD_DATA";
    public static final String EXTRA_LAUNCHED_BY_URL = LauncherActivity.class.getSimpleName() +
            ":EXTRA_LAUNCHED_BY_URL";
    private AdagogoAd mAd;
    // if this is filled, this is what originally launched this ad
    private String mLaunchUrl;

    // targets the first activity able to view the url, if any
    public static Intent getWebIntent(Context context, String url) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> lAvailableActivities = pm.queryIntentActivities(webIntent, 0);

        ResolveInfo ri = Iterables.getFirst(lAvailableActivities, null);
        // When no activity resolves, the intent stays implicit and is returned unchanged.
        if (ri != null) {
            webIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        return webIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchedIntent = getIntent();
        // Without a launching intent there is no ad to read, so the activity closes.
        if (launchedIntent == null) {
            finish();
            return;
        }
        // first try to extract the wrapped ad
        Serializable oAd = launchedIntent.getSerializableExtra(EXTRA_AD_DATA);
        if (oAd instanceof HTMLAdagogoAd) {
            this.mAd = (AdagogoAd) oAd;
            this.mLaunchUrl = launchedIntent.getStringExtra(EXTRA_LAUNCHED_BY_URL);
            // HTML ads depend on the launch URL, so one missing here closes the activity before
            // the click is logged.
            if ((mAd == null) || (mLaunchUrl == null)) {
                finish();
                return;
            }
        } else if (oAd instanceof TextAdagogoAd) {
            // Text ads leave mLaunchUrl null, so in NO_CTA mode they reach the exception below.
            this.mAd = (AdagogoAd) oAd;
        }

        // AD_CLICK is logged once for every ad that gets this far; web-only mode adds a WEB entry
        // after it.
        AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(), mAd, AdagogoCallToActionType.AD_CLICK);

        int mode = mAd.getDisplayMode();
        if (mode == AdagogoAd.NO_CTA_MODE) {
            if (mLaunchUrl != null) {
                Intent dlIntent = getWebIntent(this, mLaunchUrl);
                startActivity(dlIntent);
                // Finishing right after starting the viewer keeps this activity off the back
                // stack.
                finish();
            } else {
                // we had nowhere to launch to!
                throw new RuntimeException("Cannot display ad(" + mAd.getId()+") with no launch url in NO_CTA mode.");
            }
        } else if (mode == AdagogoAd.WEB_CTA_ONLY_MODE) {
            // Only the first click action is used, so the list must hold at least one entry.
            CallToActionDefinition def = mAd.getClickActions().get(0);
            String url = def.getValue();

            AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(), mAd, AdagogoCallToActionType.WEB);
            Intent dlIntent = getWebIntent(this, url);
            startActivity(dlIntent);
            finish();
        } else {
            // cannot deal with this mode
            throw new InvalidParameterException("Unsupported CTA mode " + mode);
        }
    }


}
