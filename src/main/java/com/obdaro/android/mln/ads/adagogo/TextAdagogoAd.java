package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;

import com.google.common.collect.ImmutableList;

/**
 * An Adagogo ad without an HTML creative; a click on it goes straight to its call to action.
 */
public class TextAdagogoAd extends AdagogoAd {

    private static final long serialVersionUID = 1L;

    public TextAdagogoAd(String id, AdagogoAdType type, int displayMode,
                         ImmutableList<CallToActionDefinition> clickActions) {
        super(id, type, displayMode, clickActions);
    }

    /**
     * A click opens LauncherActivity with this ad, which goes to the ad's call to action.
     */
    @Override
    public Intent getClickIntent(Context context, String url) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra(LauncherActivity.EXTRA_AD_DATA, this);
        intent.putExtra(LauncherActivity.EXTRA_LAUNCHED_BY_URL, url);
        return intent;
    }
}
