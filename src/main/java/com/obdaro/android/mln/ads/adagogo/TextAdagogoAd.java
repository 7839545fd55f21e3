package com.obdaro.android.mln.ads.adagogo;

import com.google.common.collect.ImmutableList;

/**
 * An Adagogo ad without an HTML creative; a click on it goes straight to its call to action.
 */
public class TextAdagogoAd extends AdagogoAd {

    private static final long serialVersionUID = 1L;

    public TextAdagogoAd(String id, AdagogoAdType type, int displayMode,
                         ImmutableList<CallToActionDefinition> clickActions) {
        // The display mode is passed through as given, unlike HTMLAdagogoAd, which derives it from
        // webCtaOnly.
        super(id, type, displayMode, clickActions);
    }
}
