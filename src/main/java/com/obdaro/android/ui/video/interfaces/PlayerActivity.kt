package com.obdaro.android.ui.video.interfaces

/** A screen of videos that lends its player to a fullscreen player and takes it back. */
interface PlayerActivity {
    /** Whether its videos start on their own. */
    val autoPlay: Boolean

    /** The fullscreen player with this tag is done: the video goes back to its place in the screen. */
    fun returnToStream(tag: String)

    fun previous()

    fun next()
}
