/*
 * Wraps a real ExoPlayer in an AudioFocusDispatcher and simulates the system's focus callbacks
 * through Robolectric's AudioManager shadow. It checks four behaviours: a play request leaves
 * playWhenReady set, a duckable loss lowers the volume to DUCK_VOLUME and a gain restores 1, a
 * full loss pauses the player, and a released dispatcher no longer starts playback.
 */
package com.obdaro.android.domain.audio

import android.content.Context
import android.media.AudioManager
import androidx.media3.exoplayer.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioFocusDispatcherTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val player = ExoPlayer.Builder(context).build()
    private val dispatcher = AudioFocusDispatcher(context, player)
    private val audioManager = shadowOf(context.getSystemService(AudioManager::class.java))

    @After
    fun release() = player.release()

    private fun focusChanges(change: Int) {
        // Calls the listener attached to the most recent focus request, then idles the main looper
        // so that any work the callback posts runs before the caller asserts.
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(change)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun playingAsksForFocusAndALossPausesThePlayer() {
        dispatcher.dispatchSetPlayWhenReady(player, true)
        ShadowLooper.idleMainLooper()
        assertTrue(player.playWhenReady)

        focusChanges(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(DUCK_VOLUME, player.volume)
        focusChanges(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player.volume)
        assertTrue(player.playWhenReady)

        focusChanges(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun aReleasedDispatcherStopsInsteadOfPlaying() {
        dispatcher.release()
        dispatcher.dispatchSetPlayWhenReady(player, true)
        assertFalse(player.playWhenReady)
    }
}
