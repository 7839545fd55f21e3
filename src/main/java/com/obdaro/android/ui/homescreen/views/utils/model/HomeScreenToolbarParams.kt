package com.obdaro.android.ui.homescreen.views.utils.model

/** What the home-screen toolbar shows and where its taps go; no debug menu when [debugMenuParams] is null. */
class HomeScreenToolbarParams(
    val logoURL: String?,
    val notificationNumber: Int,
    val onSettingsClick: () -> Unit,
    val onNotificationsClick: () -> Unit,
    val debugMenuParams: HomeScreenToolbarDebugMenuParams? = null
)
