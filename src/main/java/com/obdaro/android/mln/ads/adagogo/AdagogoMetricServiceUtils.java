package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.obdaro.utils.url.ModifiableURL;

import okhttp3.Response;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Sends Adagogo ad metrics (impressions and clicks) to the web services named in the app's
 * settings. Metrics are best effort: they are sent in the background, and an app without the
 * setting sends none.
 */
public final class AdagogoMetricServiceUtils {

    private AdagogoMetricServiceUtils() {
    }

    public static void logAdagogoImpression(Context context, AdagogoAd ad) {
        ModifiableURL url = getMetricUrl(context, AppSettings.MLN_AD_IMPRESSION_SERVICE_4, ad);
        if (url != null) {
            sendMetric(url);
        }
    }

    public static void logAdagogoClick(Context context, AdagogoAd ad, AdagogoCallToActionType type) {
        ModifiableURL url = getMetricUrl(context, AppSettings.MLN_AD_CLICK_URL, ad);
        if (url != null) {
            // Only click urls carry a call to action type, so this placeholder is filled here
            // rather than in getMetricUrl.
            url.replaceFirstMatchingValue("_CTA_TYPE_ID_", Integer.toString(type.getValue()));
            sendMetric(url);
        }
    }

    /**
     * The setting's URL with the ad's and the session's placeholders filled, or null when the
     * setting is missing or not a URL.
     */
    static ModifiableURL getMetricUrl(Context context, String settingKey, AdagogoAd ad) {
        SettingRetriever settings = AppStateManager.INSTANCE.getAppData().getSettings();
        ModifiableURL url = ModifiableURL.parse(settings.getSettingForKey(settingKey).orNull());
        if (url == null) {
            Timber.d("No ad metric url for " + settingKey);
            return null;
        }
        url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getType().getId());
        url.replaceFirstMatchingValue("_APP_ID_", AppStateManager.INSTANCE.getAppId());
        // The run id comes from the session already in progress.
        url.replaceFirstMatchingValue("_RUN_ID_", MLNSession.getExistingInstance(context).getSessionId());
        // Milliseconds since the epoch, taken when the url is built, not when the request goes
        // out.
        url.replaceFirstMatchingValue("_TIMESTAMP_", Long.toString(System.currentTimeMillis()));
        return url;
    }

    static void sendMetric(ModifiableURL url) {
        // Fire and forget: subscribing on the io scheduler keeps the request off the caller's
        // thread, and nothing waits for the result.
        AppStateManager.INSTANCE.getNetworkService().getUrl(url.toString())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        // Closing the body releases the connection.
                        response.body().close();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures are only logged; a metric that fails is not retried.
                        Timber.d("Ad metric failed: " + throwable);
                    }
                });
    }
}
