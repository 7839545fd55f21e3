package com.obdaro.android.ui.splash.view

/** The intent that started the app (a link or a notification), opened once loading ends. */
const val kExtraReferringIntent = "com.obdaro.android.ui.splash.EXTRA_REFERRING_INTENT"
