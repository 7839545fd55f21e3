/*
 * Opens the category viewer on the video/live page and checks its player, its topic switch, its
 * fullscreen control and its autoplay handling. Every test opens the page through
 * openCategoryPage. The first two also wait through openLivePage until the player has a media
 * item. The rule passes "token-1" under ShadowPushToken.PROPERTY, and the push package is listed
 * as instrumented so that Robolectric can apply that shadow to it. The stream's URI, play state
 * and volume are read off the media3 player, and audio focus is driven through Robolectric's
 * AudioManager shadow.
 */
package com.obdaro.android.ui.video

import android.media.AudioManager
import android.os.Looper
import android.view.View
import com.google.android.material.materialswitch.MaterialSwitch
import com.obdaro.android.ShadowPushToken
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.category.view.fragment.LiveVideoFragment
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.openCategoryPage
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.video.view.VideoPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The category viewer's VIDEO page (LiveVideoFragment) on the sample app's live stream. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPushToken::class], instrumentedPackages = ["com.obdaro.android.data.push"])
class LiveVideoTest {
    @get:Rule
    val app = SampleAppRule(ShadowPushToken.PROPERTY to "token-1")

    /**
     * The player view may not exist yet when the page first opens, hence the nullable lookups. The
     * method returns once a media item is set.
     */
    private fun openLivePage(): ViewCategoryActivity {
        val activity = openCategoryPage("video", "live")
        idleUntil { activity.findViewById<VideoPlayerView?>(R.id.video_player)?.player?.currentMediaItem != null }
        return activity
    }

    @Test
    fun theVideoPageBuildsAPlayerForItsStreamAndItsSwitchSubscribesTheTopic() {
        val activity = openLivePage()
        // single() fails unless exactly one LiveVideoFragment is attached.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<LiveVideoFragment>().single()
        val player = activity.findViewById<VideoPlayerView>(R.id.video_player).player!!
        assertEquals(app.server.baseUrl() + "/1316/media/live.wav",
            player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The autoplay setting is left unchanged here, and the stream is expected to be set to
        // play without any tap.
        assertTrue(player.playWhenReady)

        val switch = activity.findViewById<MaterialSwitch>(R.id.deally_bop)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subscription_topper).visibility)
        // Compares against the switch's prior state, not a fixed value, so the check holds whether
        // the topic starts subscribed or not.
        val wasOn = switch.isChecked
        switch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The page and the push topic manager must both report the flipped state of
        // "breaking-news".
        assertEquals(!wasOn, page.isSubscribedToTopic(activity, "breaking-news"))
        assertEquals(!wasOn, ModuleManager.pushModule.pushManager.topicManager.getSubscription("breaking-news")!!.isSubscribed)
    }

    @Test
    fun theFullscreenControlPinsThePlayerAndBackLeavesIt() {
        val activity = openLivePage()
        val playerView = activity.findViewById<VideoPlayerView>(R.id.video_player)
        // Clicking exit_fullscreen here enters fullscreen. The proof is that the player view is
        // re-parented onto the window's decor view.
        activity.findViewById<View>(R.id.exit_fullscreen).performClick()
        val fullscreen = FullscreenManagerService.Util.getService(activity)!!
        assertTrue(fullscreen.isFullscreen)
        assertTrue(playerView.parent === activity.window.decorView)

        // Back is handled while in fullscreen. It leaves fullscreen and moves the player view off
        // the decor view, and the assertions follow with no idling, so both happen within the back
        // call.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(fullscreen.isFullscreen)
        assertFalse(playerView.parent === activity.window.decorView)
    }

    @Test
    fun withAutoPlayOffTheStillWaitsForATapAndAFocusLossPausesTheStream() {
        val context = RuntimeEnvironment.getApplication()
        // Saves the disabled value before the page opens, so the page finds autoplay off when it
        // sets up the player.
        UserPreferenceRepository().saveAutoPlaySetting(context, context.getString(R.string.disabled_value))
        val activity = openCategoryPage("video", "live")
        idleUntil { activity.findViewById<View?>(R.id.still_image)?.visibility == View.VISIBLE }
        val player = activity.findViewById<VideoPlayerView>(R.id.video_player).player!!
        // With autoplay off, the player exists but has no media item until the still image is
        // tapped.
        assertNull(player.currentMediaItem)

        activity.findViewById<View>(R.id.still_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.server.baseUrl() + "/1316/media/live.wav", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        // After the tap the stream must be set to play at full volume, 1f.
        assertEquals(1f, player.volume)

        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        // Calls the listener of the last focus request directly with AUDIOFOCUS_LOSS. After the
        // looper runs, the player must no longer be set to play.
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.playWhenReady)
    }
}
