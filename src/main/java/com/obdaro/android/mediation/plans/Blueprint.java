package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The plan of a mediated slot: the ad networks it rotates through, in order, each given by a
 * factory for its adapter. A blueprint without networks never fills.
 */
public class Blueprint {

    public interface AdapterFactory {
        BannerClientAdapter create();
    }

    /**
     * Yields no adapters, so a slot built from it never fills.
     */
    public static final Blueprint EMPTY = new Blueprint(ImmutableList.<AdapterFactory>of());

    private final List<AdapterFactory> mBannerPlan;

    public Blueprint(List<AdapterFactory> bannerPlan) {
        // Copied, so later changes to the caller's list leave the plan as it is. Guava's copyOf
        // rejects null factories.
        mBannerPlan = ImmutableList.copyOf(bannerPlan);
    }

    /**
     * New adapters for a slot of the given type, in rotation order.
     */
    public List<BannerClientAdapter> createAdapters(MediatedAdType type) {
        // Each call creates new adapters, so two slots never share an adapter.
        ImmutableList.Builder<BannerClientAdapter> builder = ImmutableList.builder();
        // Any other type gets an empty list.
        if (type == MediatedAdType.BANNER) {
            for (AdapterFactory factory : mBannerPlan) {
                builder.add(factory.create());
            }
        }
        return builder.build();
    }
}
