/*
 * Tracks which callers, each named by a tag, ask one activity for fullscreen or for the screen to
 * stay on. apply() turns all of those requests into window state, and every change of state ends
 * by calling it. Pinned views are moved onto the decor view, and their old slot is recorded so
 * they can go back. Orientation requests go straight to the activity, and an orientation listener
 * lifts a forced portrait once the device is held upright.
 */
package com.obdaro.android.ui.utils.fullscreen

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import com.obdaro.android.ui.video.fragment.FullscreeningFragment
import timber.log.Timber

/**
 * The [FullscreenManagerService] of one activity: hides the system bars and the action bar while a
 * tag asks for fullscreen, keeps the screen on while a tag asks for it, lays pinned views over the
 * window, and while fullscreen lets Back reach the shown [FullscreeningFragment] first.
 */
class FullscreenManager(private val activity: Activity) : FullscreenManagerService {

    /**
     * These are sets, so a tag that asks twice counts once and a single remove clears it.
     */
    private val fullscreenTags = mutableSetOf<String>()
    private val screenOnTags = mutableSetOf<String>()
    private val pinned = mutableMapOf<String, Pinned>()
    /**
     * Set by stop(). While it is set, apply() never adds FLAG_KEEP_SCREEN_ON, but the tags are
     * kept for restart().
     */
    private var stopped = false

    /**
     * Where a pinned view came from, so that clearPinnedDecorView can put it back in the same slot
     * with its own layout params.
     */
    private class Pinned(val view: View, val parent: ViewGroup, val index: Int, val params: ViewGroup.LayoutParams)

    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            // Each resumed FullscreeningFragment is asked in turn, and any() stops at the first
            // one that uses the press.
            val handled = fragments.filter { it.isResumed }.filterIsInstance<FullscreeningFragment>().any { it.backPressed() }
            if (!handled) {
                // The callback is disabled before the press is dispatched again, so the dispatcher
                // skips it. The press then reaches the next enabled callback or the activity's
                // default Back, instead of coming back here.
                isEnabled = false
                (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            }
            // The callback is armed again only while some tag still asks for fullscreen.
            isEnabled = isFullscreen
        }
    }

    init {
        (activity as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(backCallback)
    }

    override val isFullscreen: Boolean
        get() = fullscreenTags.isNotEmpty()

    override fun getOrientation(): Int = activity.resources.configuration.orientation

    /** Forgets what the tag asked for and sets its fullscreen state anew. */
    fun reset(tag: String, fullscreen: Boolean) {
        screenOnTags.remove(tag)
        clearPinnedDecorView(tag)
        setFullscreenUiFlags(tag, fullscreen)
    }

    override fun setFullscreenUiFlags(tag: String, fullscreen: Boolean) {
        if (fullscreen) fullscreenTags.add(tag) else fullscreenTags.remove(tag)
        apply()
    }

    override fun keepScreenOn(tag: String, keepOn: Boolean) {
        if (keepOn) screenOnTags.add(tag) else screenOnTags.remove(tag)
        apply()
    }

    override fun pinViewToDecor(tag: String, view: View) {
        val parent = view.parent as? ViewGroup ?: return
        val decor = activity.window.decorView as ViewGroup
        // A view already on the decor records nothing, so a later clear for this tag does nothing.
        if (parent === decor) return
        // The index is read before removeView, because afterwards indexOfChild would return -1.
        pinned[tag] = Pinned(view, parent, parent.indexOfChild(view), view.layoutParams)
        parent.removeView(view)
        decor.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun clearPinnedDecorView(tag: String) {
        val pin = pinned.remove(tag) ?: return
        (pin.view.parent as? ViewGroup)?.removeView(pin.view)
        // The old index is capped at the parent's current child count, since the parent may have
        // lost children in the meantime. For example, index 3 with 2 children left adds the view
        // at the end.
        pin.parent.addView(pin.view, pin.index.coerceAtMost(pin.parent.childCount), pin.params)
    }

    override fun useRotationSensors(tag: String) {
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
        // Any one resumed Client that refuses rotation vetoes the sensor orientation, and the
        // request is then only logged.
        val refused = fragments.filter { it.isResumed }.filterIsInstance<FullscreenManagerService.Client>()
            .firstOrNull { !it.isRotationAllowed() }
        if (refused != null) {
            Timber.d("%s: rotation not allowed by %s", tag, refused.getLoggingTag())
            return
        }
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun forcePortraitTillRotate(tag: String) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Once the device itself is held upright, a later turn may rotate the screen again.
        portraitWatcher.enable()
    }

    private val portraitWatcher = object : OrientationEventListener(activity) {
        override fun onOrientationChanged(degrees: Int) {
            // ORIENTATION_UNKNOWN comes when the device lies flat. Readings under 30 or over 330
            // degrees are within 30 degrees of upright: 345 lifts the lock, while 90 (on its side)
            // does not.
            if (degrees != ORIENTATION_UNKNOWN && (degrees < 30 || degrees > 330)) {
                // UNSPECIFIED hands orientation back to the system, and disabling the listener
                // makes this happen only once.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                disable()
            }
        }
    }

    /** The activity is shown again: what the tags ask for applies again. */
    fun restart() {
        stopped = false
        apply()
    }

    /** The activity is no longer shown: the screen may sleep. */
    fun stop() {
        stopped = true
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Forgets every tag and gives the screen back as it was. */
    fun clear() {
        // The keys are copied first, because clearPinnedDecorView removes entries from the map
        // being walked.
        pinned.keys.toList().forEach { clearPinnedDecorView(it) }
        fullscreenTags.clear()
        screenOnTags.clear()
        // With both sets empty, apply() shows the bars and the action bar and clears the keep-on
        // flag.
        apply()
        portraitWatcher.disable()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun apply() {
        val window = activity.window
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        if (isFullscreen) {
            // With this behaviour, a swipe from the edge shows the bars for a while, and they hide
            // again on their own.
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insets.hide(WindowInsetsCompat.Type.systemBars())
            (activity as? AppCompatActivity)?.supportActionBar?.hide() ?: activity.actionBar?.hide()
        } else {
            insets.show(WindowInsetsCompat.Type.systemBars())
            (activity as? AppCompatActivity)?.supportActionBar?.show() ?: activity.actionBar?.show()
        }
        if (screenOnTags.isNotEmpty() && !stopped) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Back is intercepted only while fullscreen; otherwise presses go straight to the other
        // callbacks.
        backCallback.isEnabled = isFullscreen
    }
}
