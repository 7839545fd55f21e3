package com.obdaro.android.data.analytics.model.impl

import com.obdaro.mlndata.content.impl.MediaItem

/**
 * The custom analytics events of the app; each kind maps to one analytics event name.
 */
sealed class CustomEventData

/** A piece of content (such as a category) was selected. */
data class SelectContentEventData(
    val contentId: String,
    val contentName: String,
    val contentType: Type
) : CustomEventData() {
    enum class Type { CATEGORY }
}

/** A screen was shown. */
data class ScreenViewEventData(val screenName: String) : CustomEventData()

/** The app was opened from a source ("Push" or the launcher) to a destination. */
data class AppOpenEventData(val openFromName: String, val openToName: String) : CustomEventData()

/** The paywall reached a status, such as its limit. */
data class PaywallEventData(val paywallStatus: String) : CustomEventData()

/** The user joined or left a group, such as a push topic. */
data class ChangeGroupEventData(val isJoining: Boolean, val group: String) : CustomEventData()

/** Content was shared. */
data class ShareEventData(val itemId: String, val itemName: String) : CustomEventData()

/** An item (article media or a video) was viewed in a category. */
data class ViewContentEventData(
    val contentId: String,
    val contentName: String,
    val contentCategory: String,
    val contentType: Type
) : CustomEventData() {
    /**
     * Also used as the content type of ScrollContentEventData.
     */
    enum class Type {
        IMAGE, VIDEO, AUDIO;

        companion object {
            @JvmStatic
            fun fromMediaType(mediaType: MediaItem.MediaType): Type = when (mediaType) {
                MediaItem.MediaType.IMAGE -> IMAGE
                MediaItem.MediaType.VIDEO -> VIDEO
                MediaItem.MediaType.AUDIO -> AUDIO
            }
        }
    }
}

/** An item was scrolled by a distance. */
data class ScrollContentEventData(
    val contentId: String,
    val contentType: ViewContentEventData.Type,
    val distance: Long
) : CustomEventData()
