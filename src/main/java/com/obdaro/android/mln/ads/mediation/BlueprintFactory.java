package com.obdaro.android.mln.ads.mediation;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.google.common.collect.ImmutableList;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.AdMobMediationAdapter;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapter;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.utility.AppSettings;

/**
 * The banner plan for the app's ad fill option: the networks that the option names and that the
 * app's settings configure (an Adagogo ad server url, a DFP ad unit), in the order the slot asks
 * them. DFP shows its banner for BACKFILL_ROTATION_LENGTH seconds (its mediation, AdMarvel among
 * its custom events, is Google's side).
 */
public final class BlueprintFactory {

    private static final int DEFAULT_BACKFILL_ROTATION_LENGTH = 30;

    private BlueprintFactory() {
    }

    public static Blueprint getInstance(AdNetworkFillOption option) {
        SettingRetriever settings = AppStateManager.INSTANCE.getAppData().getSettings();
        ImmutableList.Builder<Blueprint.AdapterFactory> plan = ImmutableList.builder();
        // Adagogo is added first, so the slot asks it before DFP; only the url setting's presence
        // is checked, not its value.
        if (option.usesAdagogo() && settings.getSettingForKey(AppSettings.MLN_ADAGOGO_URL_4).isPresent()) {
            // Factories, not adapters: each create() builds a fresh adapter when the blueprint
            // asks.
            plan.add(new Blueprint.AdapterFactory() {
                @Override
                public BannerClientAdapter create() {
                    return new AdagogoAdapter();
                }
            });
        }
        // Read once here; every adapter made later uses this unit, even if settings change
        // afterwards.
        final String dfpUnit = settings.getSettingForKey(AppSettings.DFP_AD_UNIT_ID).orNull();
        if (option.usesDfp() && dfpUnit != null) {
            // A missing rotation setting gives 30 seconds.
            final int rotation = settings.getSettingForKey(AppSettings.BACKFILL_ROTATION_LENGTH,
                    RxDataUtils.STRING_AS_INTEGER).or(DEFAULT_BACKFILL_ROTATION_LENGTH);
            plan.add(new Blueprint.AdapterFactory() {
                @Override
                public BannerClientAdapter create() {
                    return new GoogleMediationAdapter(new GoogleMediationAdapter.GmAdAdapterFactory() {
                        @Override
                        public GoogleMediationAdapter.GmAdAdapter create(Activity activity) {
                            return new AdMobMediationAdapter(activity, new MediatorId(dfpUnit), AdSize.BANNER);
                        }
                    }, rotation);
                }
            });
        }
        // With neither network configured, the plan is empty.
        return new Blueprint(plan.build());
    }
}
