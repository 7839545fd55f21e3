/*
 * Turns what a screen knows into analytics event objects: app opens, shares, category selections
 * and content views. Both video builders delegate to mapMediaOpenEvent with the VIDEO type.
 * mapVideoViewContent takes its arguments in a different order from mapVideoOpenEvent but builds
 * the same event.
 */
package com.obdaro.android.domain.analytics

import com.obdaro.android.data.analytics.mapper.FrontPageViewKey
import com.obdaro.android.data.analytics.model.impl.AppOpenEventData
import com.obdaro.android.data.analytics.model.impl.CustomEventData
import com.obdaro.android.data.analytics.model.impl.SelectContentEventData
import com.obdaro.android.data.analytics.model.impl.ShareEventData
import com.obdaro.android.data.analytics.model.impl.ViewContentEventData

/**
 * Builds the custom analytics events from what the screens know. Missing names are sent as empty
 * strings; a category is named "category / subcategory".
 */
object CustomEventDataMapper {

    /**
     * Source names of an app open: a push notification, or the launcher, whose destination is the
     * front page key.
     */
    private const val OPEN_FROM_PUSH = "Push"
    private const val OPEN_FROM_LAUNCHER = "Launcher"

    /** The launch reason (the push's id) is the destination of a push open. */
    fun mapAppOpenFromPushEventData(launchReason: String): CustomEventData =
        AppOpenEventData(openFromName = OPEN_FROM_PUSH, openToName = launchReason)

    fun mapAppOpenFromLauncherEventData(): CustomEventData =
        AppOpenEventData(openFromName = OPEN_FROM_LAUNCHER, openToName = FrontPageViewKey)

    /**
     * The share action becomes the item id and its label becomes the item name.
     */
    fun mapShareEvent(action: String, label: String): CustomEventData =
        ShareEventData(itemId = action, itemName = label)

    /**
     * The one name fills both the id and the name, so a null name gives empty strings for both.
     */
    fun mapCategorySelectedEvent(name: String?): CustomEventData =
        SelectContentEventData(
            contentId = name.orEmpty(),
            contentName = name.orEmpty(),
            contentType = SelectContentEventData.Type.CATEGORY
        )

    /**
     * Shared builder for view events: the url becomes the content id and the title becomes the
     * content name, with the type the caller gives.
     */
    fun mapMediaOpenEvent(
        url: String?,
        title: String?,
        categoryName: String?,
        subcategoryName: String?,
        type: ViewContentEventData.Type
    ): CustomEventData =
        ViewContentEventData(
            contentId = url.orEmpty(),
            contentName = title.orEmpty(),
            contentCategory = categoryOf(categoryName, subcategoryName),
            contentType = type
        )

    /** A video opened full screen. */
    fun mapVideoOpenEvent(
        url: String?,
        title: String?,
        categoryName: String?,
        subcategoryName: String?
    ): CustomEventData =
        mapMediaOpenEvent(url, title, categoryName, subcategoryName, ViewContentEventData.Type.VIDEO)

    /** A video played inline in a stream. */
    fun mapVideoViewContent(
        categoryName: String?,
        subcategoryName: String?,
        title: String?,
        videoUrl: String?
    ): CustomEventData =
        mapMediaOpenEvent(videoUrl, title, categoryName, subcategoryName, ViewContentEventData.Type.VIDEO)

    /**
     * Nulls become empty text, so null and null give " / ", and "News" with a null subcategory
     * gives "News / ".
     */
    private fun categoryOf(categoryName: String?, subcategoryName: String?): String =
        "${categoryName.orEmpty()} / ${subcategoryName.orEmpty()}"
}
