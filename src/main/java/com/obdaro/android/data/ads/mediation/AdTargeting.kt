package com.obdaro.android.data.ads.mediation

import android.location.Location
import com.obdaro.mlndata.content.Subcategory

/**
 * What an ad is requested for: the category and subcategory on screen, the article (link and
 * guid), the device location and the slot size. Ad networks turn it into their targeting keys.
 */
data class AdTargeting(
    val categoryId: String?,
    val subcategoryId: String?,
    val categoryName: String? = null,
    val subcategoryName: String? = null,
    val location: Location? = null,
    val link: String? = null,
    val guid: String? = null,
    val size: Size? = null,
    val advice: Map<String, String> = emptyMap(),
    val enableAds: Boolean = true
) {
    /** The page of the content the ad is shown with. */
    val contentUrl: String?
        get() = link

    /** The id of the content the ad is shown with. */
    val contentId: String?
        get() = guid

    /**
     * The width and height of the ad slot.
     */
    data class Size(val width: Int, val height: Int)

    /**
     * Leaves out location, link and advice, so the device position doesn't reach the logs.
     */
    fun toLoggable(): String =
        "Targeting(category=$categoryId/$categoryName, subcategory=$subcategoryId/$subcategoryName, " +
                "content=$contentId, size=${size?.width}x${size?.height}, enabled=$enableAds)"

    companion object {
        /**
         * Front page and app open have no category, so the ids and names are all set to these
         * constants. A network that fills in category ids then gets "frontpage" or "appopen"
         * instead of its default for a missing id.
         */
        private const val FRONTPAGE_ID = "frontpage"
        private const val APP_OPEN_ID = "appopen"

        /** The front page, which has no category; its ids stand for the front page. */
        @JvmField
        val FRONTPAGE = AdTargeting(FRONTPAGE_ID, FRONTPAGE_ID, FRONTPAGE_ID, FRONTPAGE_ID)

        /**
         * copy keeps the front page ids and names and replaces only the location.
         */
        @JvmStatic
        fun frontpage(location: Location?): AdTargeting = FRONTPAGE.copy(location = location)

        /**
         * All four ids and names are "appopen".
         */
        @JvmStatic
        fun appOpen(location: Location?): AdTargeting =
            AdTargeting(APP_OPEN_ID, APP_OPEN_ID, APP_OPEN_ID, APP_OPEN_ID, location = location)

        /**
         * A null subcategory, or one without a parent, leaves the ids null. MLN requests then send
         * "-1" for them.
         */
        @JvmStatic
        fun fromSubcategory(subcategory: Subcategory?, location: Location?): AdTargeting =
            AdTargeting(
                categoryId = subcategory?.parent?.id,
                subcategoryId = subcategory?.id,
                categoryName = subcategory?.parent?.name,
                subcategoryName = subcategory?.name,
                location = location
            )

        /** A targeting value: lower case, with every run of other than letters and digits as "_". */
        @JvmStatic
        fun sanitize(value: String?): String =
            value?.trim()?.lowercase()?.replace(Regex("[^a-z0-9]+"), "_") ?: ""
    }
}
