/*
 * Turns each CustomEventData subtype into a Firebase event name and a lambda that writes the
 * parameters into a Bundle. The caller creates the Bundle and runs the lambda, so event fields are
 * read only when the lambda is called. Every string parameter passes through customString, which
 * limits its length. Two paths are offered: the general mapping, and a dedicated mapping used for
 * app open events.
 */
package com.obdaro.android.data.analytics.mapper

import android.os.Bundle
import com.obdaro.android.data.analytics.model.impl.AppOpenEventData
import com.obdaro.android.data.analytics.model.impl.ChangeGroupEventData
import com.obdaro.android.data.analytics.model.impl.CustomEventData
import com.obdaro.android.data.analytics.model.impl.PaywallEventData
import com.obdaro.android.data.analytics.model.impl.ScreenViewEventData
import com.obdaro.android.data.analytics.model.impl.ScrollContentEventData
import com.obdaro.android.data.analytics.model.impl.SelectContentEventData
import com.obdaro.android.data.analytics.model.impl.ShareEventData
import com.obdaro.android.data.analytics.model.impl.ViewContentEventData

object FirebaseEventMapper {

    /**
     * A 100-character value is stored as 99 characters, while a 99-character value passes through
     * unchanged.
     */
    private fun customString(bundle: Bundle, key: String, value: String) {
        // values of 100 characters or more are cut to their first 99 characters
        val safeString = if (value.length < 100) value else value.subSequence(0, 99).toString()
        bundle.putString(key, safeString)
    }

    fun mapEventToLogEvent(event: CustomEventData): Pair<String, (Bundle.() -> Unit)> {
        // The when has no else branch, so it compiles only if these cases cover every
        // CustomEventData subtype, and a new subtype needs a case here.
        return when (event) {
            is SelectContentEventData -> "select_content" to {
                customString(this, "item_id", event.contentId)
                customString(this, "item_name", event.contentName)
                // content_type is the enum constant's name in lower case, so renaming a constant
                // changes the logged value.
                customString(this, "content_type", event.contentType.name.lowercase())
            }
            is ScreenViewEventData -> "screen_view" to {
                customString(this, "screen_name", event.screenName)
            }
            is AppOpenEventData -> "app_open" to {
                customString(this, "item_id", event.openFromName)
                customString(this, "item_name", event.openToName)
            }
            is PaywallEventData -> "paywall_status" to {
                customString(this, "paywall_status", event.paywallStatus)
            }
            is ChangeGroupEventData -> {
                // One event type yields two event names, chosen by isJoining, with the same
                // group_id parameter.
                val eventName = if (event.isJoining) "join_group" else "leave_group"

                eventName to {
                    customString(this, "group_id", event.group)
                }
            }
            is ShareEventData -> "share" to {
                customString(this, "item_id", event.itemId)
                customString(this, "item_name", event.itemName)
                // content_type and method are fixed values here, not taken from the event.
                customString(this, "content_type", "news")
                customString(this, "method", "android")
            }
            is ViewContentEventData -> "view_item" to {
                customString(this, "item_id", event.contentId)
                customString(this, "item_name", event.contentName)
                customString(this, "item_category", event.contentCategory)
                customString(this, "content_type", event.contentType.name.lowercase())
            }
            is ScrollContentEventData -> "scroll_content" to {
                customString(this, "item_id", event.contentId)
                customString(this, "content_type", event.contentType.name.lowercase())
                // The distance is stored as a long and, unlike the strings, is not truncated.
                putLong("scroll_distance", event.distance)
            }
        }
    }

    fun mapDedicatedOpenEvent(event: AppOpenEventData): Pair<String, Bundle.() -> Unit> {
        // The match is exact and case-sensitive, so any other value, including "push" in lower
        // case, gives app_open_user.
        val eventName = if (event.openFromName == "Push") "app_open_push" else "app_open_user"

        return eventName to {
            customString(this, "item_name", event.openToName)
        }
    }

    /**
     * The result maps through mapEventToLogEvent to screen_view with screen_name set to
     * FrontPageViewKey.
     */
    fun mapFrontPageViewEvent(): CustomEventData {
        return ScreenViewEventData(
            screenName = FrontPageViewKey
        )
    }

}

/**
 * Top-level constant used as the front page screen name in mapFrontPageViewEvent.
 */
const val FrontPageViewKey = "front_page_screen"
