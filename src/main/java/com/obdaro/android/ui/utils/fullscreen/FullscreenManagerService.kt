package com.obdaro.android.ui.utils.fullscreen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.media3.common.Player
import java.util.WeakHashMap

/**
 * The fullscreen state of an activity's screen, shared by the views in it. Each caller names
 * itself with a tag; the screen is fullscreen (or kept on) while any tag asks for it.
 */
interface FullscreenManagerService {

    /**
     * True while at least one tag asks for fullscreen.
     */
    val isFullscreen: Boolean

    /** The activity's orientation now (`Configuration.ORIENTATION_*`). */
    fun getOrientation(): Int

    /**
     * Per tag: the screen leaves fullscreen only once every tag has released it.
     */
    fun setFullscreenUiFlags(tag: String, fullscreen: Boolean)

    /**
     * Per tag, like fullscreen: the screen may sleep once no tag asks to keep it on.
     */
    fun keepScreenOn(tag: String, keepOn: Boolean)

    /** Lays the view over the whole window, out of its own layout, until [clearPinnedDecorView]. */
    fun pinViewToDecor(tag: String, view: View)

    fun clearPinnedDecorView(tag: String)

    /** The screen follows the device's rotation. */
    fun useRotationSensors(tag: String)

    /** The screen stays portrait until the device is next turned. */
    fun forcePortraitTillRotate(tag: String)

    /** A fragment that goes fullscreen through the service. */
    interface Client {
        // False keeps the current orientation when useRotationSensors is asked for.
        fun isRotationAllowed(): Boolean

        fun getLoggingTag(): String
    }

    object Util {
        /**
         * One manager per activity, created on the first request for it.
         */
        private val services = WeakHashMap<Activity, FullscreenManager>()

        /** The service of the activity that the context belongs to; null outside an activity. */
        @JvmStatic
        fun getService(context: Context): FullscreenManagerService? {
            var current: Context? = context
            // Unwraps wrappers such as a themed context around the activity. An application
            // context ends the walk without an activity.
            while (current is ContextWrapper && current !is Activity) current = current.baseContext
            val activity = current as? Activity ?: return null
            return services.getOrPut(activity) { FullscreenManager(activity) }
        }

        /** Keeps the screen on (under the tag) while the player plays. */
        @JvmStatic
        fun getWakeScreenOnPlayListener(context: Context, tag: String): Player.Listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Looked up on every change. Pausing or ending releases the tag; outside an
                // activity nothing happens.
                getService(context)?.keepScreenOn(tag, isPlaying)
            }
        }
    }
}
