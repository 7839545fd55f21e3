package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.MoreObjects;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * One request to the Adagogo ad server (setting MLN_ADAGOGO_URL_4) for an ad type, with the
 * category, subcategory and location it is targeted at. The URL's placeholders are filled from
 * these; the server answers in JSON:
 * <pre>
 * {"ads": [{"id", "name", "type" (AdagogoAdType id), "duration", "categoryId", "subcategoryId",
 *           "webCtaOnly", "creative": {"html", "head", "body", "position"},
 *           "clickActions": [{"id", "name", "type" (AdagogoCallToActionType value), "value", "icon"}]}]}
 * </pre>
 * An empty or missing ad list means the request was not filled.
 */
public class AdagogoAdRequest {

    private final AdagogoAdType type;
    private final Map<String, String> advice;
    @Nullable
    private final Location location;

    private AdagogoAdRequest(AdagogoAdType type, Map<String, String> advice, @Nullable Location location) {
        this.type = type;
        this.advice = advice;
        this.location = location;
    }

    public static AdagogoAdRequest createRequest(AdagogoAdType type, Map<String, String> advice,
                                                 @Nullable Location location) {
        return new AdagogoAdRequest(type, advice, location);
    }

    /**
     * Blocks while the ad server answers, so it must not run on the main thread. An app without
     * an ad server url, a failed request or an unreadable answer gives a response that was not
     * filled.
     */
    public AdagogoAdResponse getResponse(Context context) {
        // The setting is read on each request, so a changed url applies to the next request.
        String baseUrl = AppStateManager.INSTANCE.getAppData().getSettings()
                .getSettingForKey(AppSettings.MLN_ADAGOGO_URL_4).orNull();
        ModifiableURL url = ModifiableURL.parse(baseUrl);
        // Checked before any placeholder is filled; no request is made when it is null.
        if (url == null) {
            Timber.d("No Adagogo ad server url, so no " + type + " ad");
            return AdagogoAdResponse.NOT_FILLED;
        }
        // Only the first occurrence of each placeholder is replaced.
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", type.getId());
        // The category comes from "catId" and the subcategory from "feedId"; a missing key gives
        // "-1". Example: {catId=12} gives category 12 and subcategory -1.
        url.replaceFirstMatchingValue("_CATEGORY_ID_", MoreObjects.firstNonNull(advice.get("catId"), "-1"));
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", MoreObjects.firstNonNull(advice.get("feedId"), "-1"));
        url.replaceFirstMatchingValue("_APP_ID_", AppStateManager.INSTANCE.getAppId());
        url.replaceFirstMatchingValue("_RUN_ID_", MLNSession.getExistingInstance(context).getSessionId());
        if (location != null) {
            // Double.toString always uses '.', whatever the locale.
            url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
            url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
        } else {
            // -999 lies outside the latitude range (-90 to 90) and the longitude range (-180 to
            // 180), so it cannot be read as a real position.
            url.replaceFirstMatchingValue("_LATITUDE_", "-999");
            url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
        }
        try {
            // Blocks the calling thread. An empty result makes first() throw, which the catch
            // below turns into a not filled response.
            Response response = AppStateManager.INSTANCE.getNetworkService()
                    .getUrl(url.toString()).toBlocking().first();
            ResponseBody body = response.body();
            try {
                // A non-2xx status gives not filled; the finally block still closes the body.
                if (!response.isSuccessful() || body == null) {
                    return AdagogoAdResponse.NOT_FILLED;
                }
                // Gson returns null for an empty body, which passes a null list.
                ResponseData data = new Gson().fromJson(body.string(), ResponseData.class);
                return new AdagogoAdResponse(data == null ? null : data.toAds());
            } finally {
                // Closes the body on every path, including a failed parse.
                if (body != null) {
                    body.close();
                }
            }
        } catch (Exception e) {
            // Network errors, JSON syntax errors and failures of the blocking call all end as not
            // filled.
            Timber.w(e, "Adagogo ad request failed");
            return AdagogoAdResponse.NOT_FILLED;
        }
    }

    /**
     * Gson fills these fields by name, so each field name must match its JSON key.
     */
    private static class ResponseData {
        List<AdData> ads;

        List<AdagogoAd> toAds() {
            List<AdagogoAd> result = new ArrayList<>();
            // A missing "ads" key leaves the field null, which gives an empty list.
            if (ads != null) {
                for (AdData ad : ads) {
                    AdagogoAd parsed = ad.toAd();
                    // Unreadable ads are dropped and the rest are kept. Example: 3 ads, one of an
                    // unknown type, give 2.
                    if (parsed != null) {
                        result.add(parsed);
                    }
                }
            }
            return result;
        }
    }

    private static class AdData {
        String id;
        String name;
        String type;
        String duration;
        String categoryId;
        String subcategoryId;
        /**
         * A missing key leaves false here, and 0 for the int fields.
         */
        boolean webCtaOnly;
        CreativeData creative;
        List<ActionData> clickActions;

        /**
         * Null for an ad of an unknown type or without a creative.
         */
        @Nullable
        AdagogoAd toAd() {
            AdagogoAdType adType = null;
            for (AdagogoAdType t : AdagogoAdType.values()) {
                // The loop does not break, so if two types share an id the last one wins. A null
                // type matches none.
                if (t.getId().equals(type)) {
                    adType = t;
                }
            }
            if (adType == null || creative == null) {
                return null;
            }
            List<CallToActionDefinition> actions = new ArrayList<>();
            if (clickActions != null) {
                for (ActionData action : clickActions) {
                    AdagogoCallToActionType ctaType = null;
                    for (AdagogoCallToActionType t : AdagogoCallToActionType.values()) {
                        // An action whose type matches no value is still added, with a null type.
                        if (t.getValue() == action.type) {
                            ctaType = t;
                        }
                    }
                    actions.add(CallToActionDefinition.create(action.id, action.name, ctaType, action.value, action.icon));
                }
            }
            // The duration is passed on as a string; it is not parsed here.
            return new HTMLAdagogoAd(id, name, adType, duration, actions, categoryId, subcategoryId,
                    webCtaOnly, HTMLAdCreative.create(creative.html, creative.head, creative.body, creative.position));
        }
    }

    private static class CreativeData {
        String html;
        String head;
        String body;
        int position;
    }

    private static class ActionData {
        String id;
        String name;
        int type;
        String value;
        String icon;
    }
}
