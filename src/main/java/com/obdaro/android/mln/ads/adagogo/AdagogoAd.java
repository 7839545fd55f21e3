package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;

/**
 * An ad served by the Adagogo ad server. Kept as Serializable so it can ride in a Bundle or an
 * Intent extra (the app-open ad goes to AppOpenAdActivity as "EXTRA_AD").
 */
public abstract class AdagogoAd implements Serializable {

    /**
     * Fixed, so an ad written into an Intent can still be read after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ad has no call to action of its own: a click opens the url that was clicked.
     */
    public static final int NO_CTA_MODE = 0;

    /**
     * A click opens the web call to action (the first click action).
     */
    public static final int WEB_CTA_ONLY_MODE = 1;

    private final String id;

    private final AdagogoAdType type;

    private final int displayMode;

    /**
     * Guava's ImmutableList is Serializable, so the actions travel with the ad.
     */
    private final ImmutableList<CallToActionDefinition> clickActions;

    /**
     * The only mutable field of the ad; it is part of the serialized form.
     */
    private boolean impressionSent = false;

    protected AdagogoAd(String id, AdagogoAdType type, int displayMode,
                        ImmutableList<CallToActionDefinition> clickActions) {
        this.id = id;
        this.type = type;
        this.displayMode = displayMode;
        this.clickActions = clickActions;
    }

    public String getId() {
        return id;
    }

    public AdagogoAdType getType() {
        return type;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public ImmutableList<CallToActionDefinition> getClickActions() {
        return clickActions;
    }

    public boolean hasImpressionBeenSent() {
        return impressionSent;
    }

    public void setImpressionSent(boolean impressionSent) {
        this.impressionSent = impressionSent;
    }

    /**
     * A click on the ad at the given url opens LauncherActivity with this ad, which goes to the
     * ad's call to action.
     */
    public Intent getClickIntent(Context context, String url) {
        Intent intent = new Intent(context, LauncherActivity.class);
        // The ad itself is the extra, which is why it must stay Serializable.
        intent.putExtra(LauncherActivity.EXTRA_AD_DATA, this);
        // The clicked url goes along for ads in NO_CTA_MODE, which open it.
        intent.putExtra(LauncherActivity.EXTRA_LAUNCHED_BY_URL, url);
        return intent;
    }
}
