package com.obdaro.android.ui.video.model

/**
 * The id and title of a video, as measured by Comscore.
 */
data class VideoData(val videoId: String?, val videoTitle: String?)
