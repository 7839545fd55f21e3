package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An Adagogo ad whose creative is HTML, shown in an AdagogoWebView.
 */
public class HTMLAdagogoAd extends AdagogoAd {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String duration;
    private final String categoryId;
    private final String subcategoryId;
    private final HTMLAdCreative creative;

    /**
     * @param duration      seconds the ad is meant to stay up, as the ad server sends it
     * @param categoryId    the category the ad was served for
     * @param subcategoryId the subcategory (feed) the ad was served for
     * @param webCtaOnly    a click opens the first (web) click action rather than the url that
     *                      was clicked
     */
    public HTMLAdagogoAd(String id, String name, AdagogoAdType type, String duration,
                         List<CallToActionDefinition> clickActions, String categoryId,
                         String subcategoryId, boolean webCtaOnly, HTMLAdCreative creative) {
        // The click actions are copied, so later changes to the caller's list are not seen; a null
        // list or element throws.
        super(id, type, webCtaOnly ? WEB_CTA_ONLY_MODE : NO_CTA_MODE, ImmutableList.copyOf(clickActions));
        this.name = name;
        // Kept as the server's string; it is not parsed here.
        this.duration = duration;
        this.categoryId = categoryId;
        this.subcategoryId = subcategoryId;
        this.creative = creative;
    }

    public HTMLAdCreative getCreative() {
        return creative;
    }

    /**
     * Called once the creative has been handed to its web view: logs the ad's impression, once
     * per ad.
     */
    public void shown(Context context) {
        // The flag lives on the ad and is shared with ImpressionScrollChecker, so whichever sees
        // the ad first logs its impression.
        if (!hasImpressionBeenSent()) {
            AdagogoMetricServiceUtils.logAdagogoImpression(context, this);
            setImpressionSent(true);
        }
    }
}
