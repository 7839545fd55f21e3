package com.obdaro.android.data.ads.headerbid

/**
 * A header bidding network (A9, Prebid), built from a header network of the ad config and handed
 * to the ad networks whose config names it.
 */
interface HeaderNetwork
