package com.obdaro.android.data.ads.networks.mln

import com.obdaro.android.data.ads.mediation.AdTargeting

/**
 * One request to the MLN ad server: the ad configuration's url templates with the ad type, the
 * targeting (_CATEGORY_ID_, _SUBCATEGORY_ID_, _LATITUDE_, _LONGITUDE_) and, for the tracking
 * urls, the ad's id (_AD_ID_) filled in.
 */
class MlnAdRequest private constructor(private val targeting: AdTargeting, val adType: MlnAdType) {

    fun requestUrl(template: String): String = fill(template)

    /**
     * The impression and click urls differ only in their template. _AD_ID_ is filled in only here,
     * so a request url template keeps it as written.
     */
    fun impressionUrl(template: String, adId: String): String = fill(template).replace("_AD_ID_", adId)

    fun clickUrl(template: String, adId: String): String = fill(template).replace("_AD_ID_", adId)

    /**
     * Missing values get defaults: "-1" for a category or subcategory, "-999" for latitude and
     * longitude. For example, "c=_CATEGORY_ID_&lat=_LATITUDE_" with no category and no location
     * becomes "c=-1&lat=-999".
     */
    private fun fill(template: String): String = template
        .replace("_AD_TYPE_ID_", adType.id)
        .replace("_CATEGORY_ID_", targeting.categoryId ?: "-1")
        .replace("_SUBCATEGORY_ID_", targeting.subcategoryId ?: "-1")
        .replace("_LATITUDE_", targeting.location?.latitude?.toString() ?: "-999")
        .replace("_LONGITUDE_", targeting.location?.longitude?.toString() ?: "-999")

    companion object {
        fun create(targeting: AdTargeting, adType: MlnAdType) = MlnAdRequest(targeting, adType)
    }
}
