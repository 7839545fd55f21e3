package com.obdaro.android.ui.video

import androidx.media3.exoplayer.source.MediaSourceEventListener

/** A listener of an ad source's loads; each event is ignored unless overridden. */
interface DefaultVideoAdsListener : MediaSourceEventListener
