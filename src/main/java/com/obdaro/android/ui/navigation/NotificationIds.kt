package com.obdaro.android.ui.navigation

/** Ranges of notification ids, one per kind of notification, so kinds never replace each other. */
enum class NotificationIds(private val base: Int) {
    /**
     * Ids of this kind start at 1000, so index 5 gives 1005.
     */
    MLN_PUSH_NOTIFICATION(1000);

    /** The id of the index-th notification of this kind. */
    fun getId(index: Int): Int = base + index
}
