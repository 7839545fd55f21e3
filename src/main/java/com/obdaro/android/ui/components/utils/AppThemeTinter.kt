package com.obdaro.android.ui.components.utils

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/** Tints the app's art with its theme colour. */
class AppThemeTinter {
    companion object {
        /** A tinted copy, so the shared drawable keeps its own colour. */
        @JvmStatic
        fun colorizeDrawable(drawable: Drawable, color: Int): Drawable =
            DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
    }
}
