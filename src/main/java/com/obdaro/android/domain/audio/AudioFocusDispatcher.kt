/*
 * AudioFocusDispatcher wraps a Player and routes play and pause requests through audio focus.
 * dispatchSetPlayWhenReady keeps one SimpleFocusPlayer for the latest player passed in, and
 * replaces it when a different player arrives, dropping the old one's focus first.
 * SimpleFocusPlayer starts playback at once if focus is already GAINED; otherwise it subscribes to
 * RxAudioManager.request and reacts to each focus change by pausing, ducking or resuming. Pausing
 * or clearing unsubscribes, which abandons focus. After release sets the context to null, later
 * dispatch calls stop the player and clear.
 */
package com.obdaro.android.domain.audio

import android.content.Context
import android.media.AudioManager
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.GAINED
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.LOST
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.LOST_CAN_DUCK
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.LOST_TRANSIENT
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Subscription
import timber.log.Timber

class AudioFocusDispatcher(
  context: Context, player: Player
) : ForwardingPlayer(player) {
  /**
   * Wraps the player last passed to dispatchSetPlayWhenReady; it is null before the first call and
   * after clear.
   */
  private var focusPlayer: SimpleFocusPlayer? = null
  private var contextRef: Context? by WeakRef(context)
  /**
   * Tag for log lines; for example, a hash code of 255 gives AudioFocusDispatcher(ff).
   */
  private val id by lazy { "AudioFocusDispatcher(${hashCode().toString(16  )})" }

  fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
    val context = contextRef
    if (context == null) {
      // context is gone (released or collected), so stop the player and drop focus
      Timber.i("%s called after clear or contextCollected, playWhenReady=%B player=%s",
        id, playWhenReady, player
      )
      player.playWhenReady = false
      clear()
    } else {
      // A null focusPlayer also enters this branch, so the first call creates the wrapper; the
      // replaced wrapper drops its focus before it is discarded.
      if (focusPlayer?.isSamplePlayer(player) != true) {
        Timber.v("%s setting new player %s", id, player)
        focusPlayer?.clearAll()
        focusPlayer = SimpleFocusPlayer(player)
      }
      if (playWhenReady) {
        focusPlayer?.play(context)
      } else {
        focusPlayer?.pause()
      }
    }
    // Returns true on every path, including when the context is gone.
    return true
  }

  fun clear() {
    Timber.d("%s cleared", id)
    focusPlayer?.clearAll()
    focusPlayer = null
  }

  override fun release() {
    Timber.d("%s released and will no longer be usable", id)
    clear()
    // From here on contextRef reads null, so any later dispatch takes the stop-and-clear branch.
    contextRef = null
  }

  /**
   * Holds focus state for one player; focus is the last value delivered, and null means none has
   * arrived since the last clear.
   */
  internal class SimpleFocusPlayer(val player: Player) {
    private var focus: RxAudioManager.AudioFocus? = null
    private var focusSub: Subscription? = null
    /**
     * Setting this runs the block with the new value: true lowers the volume to DUCK_VOLUME, and
     * false restores full volume 1f.
     */
    private var isDucking: Boolean by changeWatcher(false, this) {
      if (it) {
        player.volume = DUCK_VOLUME
      } else {
        player.volume = 1f
      }
    }

    fun isSamplePlayer(player: Player): Boolean {
      return this.player == player;
    }

    fun play(context: Context) {
      // Only GAINED skips the request; a pending request, LOST_TRANSIENT or LOST_CAN_DUCK all lead
      // to a fresh request.
      when(focus) {
        RxAudioManager.AudioFocus.GAINED -> player.playWhenReady = true
        else -> requestFocus(context)
      }
    }

    fun pause() {
      player.playWhenReady = false
      clearFocus()
    }

    fun clearAll() {
      isDucking = false
      clearFocus()
    }

    private fun requestFocus(context: Context) {
      // Unsubscribing the previous request abandons its focus, so repeated play calls keep a
      // single listener registered.
      focusSub?.unsubscribe()
      focusSub = RxAudioManager.request(
        context,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
      ).subscribe { onFocusChanged(it) };
    }

    private fun clearFocus() {
      // Unsubscribing runs RxAudioManager's teardown, which abandons focus; resetting focus forces
      // the next play to request again.
      focusSub?.unsubscribe()
      focusSub = null
      focus = null
    }

    internal fun onFocusChanged(focus: RxAudioManager.AudioFocus) {
      Timber.d("Audio Focus changed for player %s (%s -> %s)", player, this.focus, focus)
      this.focus = focus
      when (focus) {
        LOST_TRANSIENT -> {
          // The subscription is kept, so a later GAINED resumes playback.
          player.playWhenReady = false
        }
        LOST_CAN_DUCK -> {
          isDucking = true
        }
        LOST -> {
          // This is a permanent loss, so the player pauses and abandons focus, and it restarts
          // only through a new play call.
          player.playWhenReady = false
          clearFocus()
        }
        GAINED -> {
          player.playWhenReady = true
          // This also undoes any ducking left by LOST_CAN_DUCK.
          isDucking = false
        }
      }
    }
  }
}
