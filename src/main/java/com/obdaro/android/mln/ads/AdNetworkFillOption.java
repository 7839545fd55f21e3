package com.obdaro.android.mln.ads;

import android.content.SharedPreferences;

import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.utility.AppSettings;

/**
 * Which ads the app fills, chosen by the app's setting {@link AppSettings#AD_FILL_OPTION}. The
 * value is also handed to the article template's scripts.
 */
public enum AdNetworkFillOption {
    NONE("NONE"),
    /**
     * Its value comes from the AppSettings constant; the other values are literals.
     */
    DFP_ONLY(AppSettings.DFP_ONLY),
    /**
     * Adagogo's ads, and Google's banner where Adagogo has none.
     */
    ADAGOGO_DFP_BACKFILL("ADAGOGO_DFP_BACKFILL");

    private final String value;

    AdNetworkFillOption(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean usesAdagogo() {
        return this == ADAGOGO_DFP_BACKFILL;
    }

    /**
     * Every option but NONE uses DFP; ADAGOGO_DFP_BACKFILL uses it as the backfill.
     */
    public boolean usesDfp() {
        return this != NONE;
    }

    /**
     * Banner, app open and front page box ads all follow the same rule: on for every option but
     * NONE.
     */
    public boolean enableBannerAds() {
        return this != NONE;
    }

    public boolean enableAppOpenAds() {
        return this != NONE;
    }

    public boolean enableFrontpageBoxAds() {
        return this != NONE;
    }

    /**
     * The option of the app's settings. Ads disabled in the tester's settings, a missing setting
     * or an unknown value give {@link #NONE}.
     */
    public static AdNetworkFillOption getFillOption(SharedPreferences preferences, SettingRetriever settings) {
        // The tester's switch is checked first and overrides the app setting.
        if (AdvancedSettingsFragment.shouldDisableAds(preferences)) {
            return NONE;
        }
        String value = settings.getSettingForKey(AppSettings.AD_FILL_OPTION).orNull();
        for (AdNetworkFillOption option : values()) {
            // The match is exact and case-sensitive; a null value matches no option.
            if (option.value.equals(value)) {
                return option;
            }
        }
        return NONE;
    }
}
