package com.obdaro.android.ui.components.utils

import android.app.Activity
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.obdaro.android.ui.utils.CustomColorManager

/** Tints the app's art with its theme colour. */
class AppThemeTinter(@ColorInt val color: Int) {

    /** The theme colour darkened, e.g. for backgrounds behind white text. */
    @ColorInt
    fun getDarkColor(): Int = ColorUtils.blendARGB(color, Color.BLACK, 0.2f)

    fun tintFilter(): ColorFilter = CustomColorManager.tintFilter(color)

    /** A white toolbar whose title and icons take the theme colour. */
    fun tintActivityWithWhiteBackground(activity: Activity, toolbar: Toolbar) {
        toolbar.setBackgroundColor(Color.WHITE)
        CustomColorManager.tintSimpleToolbar(activity, toolbar)
    }

    /**
     * colorizeDrawable takes any colour, not only the theme one, and color is an ARGB value, not a
     * resource id.
     */
    companion object {
        /** A tinted copy, so the shared drawable keeps its own colour. */
        @JvmStatic
        fun colorizeDrawable(drawable: Drawable, color: Int): Drawable =
            DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }
    }
}
