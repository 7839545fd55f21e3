/*
 * Turns AudioManager focus requests into an Observable. Each subscription registers a listener,
 * requests focus, emits AUDIOFOCUS_GAIN if focus is granted at once, and then forwards later focus
 * changes. Unsubscribing abandons focus for that listener. request() maps the platform codes onto
 * the AudioFocus enum and delivers them on the main thread.
 */
package com.obdaro.android.domain.audio

import android.content.Context
import android.media.AudioManager
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.GAINED
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.LOST
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.LOST_CAN_DUCK
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus.LOST_TRANSIENT
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber
import rx.subscriptions.Subscriptions
import timber.log.Timber

/**
 * An RxJava wrapper of Android's AudioManager's
 * [AudioManager.requestAudioFocus]/[AudioManager.abandonAudioFocus].
 * Subscribers will receive an initial callback only if its requested
 * focus is immediately granted.
 */
class RxAudioManager constructor(
  manager: AudioManager,
  val stream: Int,
  val request: Int
) : Observable.OnSubscribe<Int> {

  enum class AudioFocus { GAINED, LOST, LOST_TRANSIENT, LOST_CAN_DUCK };

  companion object {
    @JvmStatic
    fun request(context: Context, streamType: Int, durationHint: Int): Observable<AudioFocus> {
      val manager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // unsafeCreate invokes call() on each subscribe, so every subscriber makes its own focus
      // request.
      val observable = Observable.unsafeCreate<Int>(RxAudioManager(manager, streamType, durationHint))
      // For example, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK maps to LOST_CAN_DUCK; any other code
      // throws, which ends the stream with an error. onBackpressureLatest keeps only the newest
      // value when the main thread lags.
      return observable.map { f ->
        when (f) {
          AudioManager.AUDIOFOCUS_GAIN -> GAINED
          AudioManager.AUDIOFOCUS_LOSS -> LOST
          AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> LOST_TRANSIENT
          AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> LOST_CAN_DUCK
          else -> throw IllegalStateException("Unknown focus type " + f)
        }
      }.onBackpressureLatest().observeOn(AndroidSchedulers.mainThread())
    }
  }

  private val managerRef by WeakRef(manager)

  //
  // OnSubscribe Interface
  //

  /**
   * Called when this Observable is subscribed to
   */
  override fun call(subscriber: Subscriber<in Int>) {
    // The teardown added to safeSub below runs when the subscriber unsubscribes.
    val safeSub: SafeSubscriber<in Int> = SafeSubscriber(subscriber)
    
    val manager = managerRef
    // With no manager, the stream completes without emitting.
    if (manager == null) {
      safeSub.onCompleted()
      return;
    }
    
    // Focus changes that arrive after unsubscription are dropped.
    val listener = AudioManager.OnAudioFocusChangeListener { f ->
      if (!safeSub.isUnsubscribed) {
        safeSub.onNext(f)
      }
    }
    
    // The teardown is registered before the request, so an unsubscribe right after the request
    // still abandons focus.
    safeSub.add(Subscriptions.create{
      manager.abandonAudioFocus(listener)
    })
    
    val focusGranted = manager.requestAudioFocus(listener, stream, request)
    // A delayed or failed grant emits nothing here; later focus changes arrive only through the
    // listener.
    if (focusGranted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && !safeSub.isUnsubscribed) {
      Timber.i("Immediately marking focus as granted")
      safeSub.onNext(AudioManager.AUDIOFOCUS_GAIN)
    }
  }
}
