package com.obdaro.android.ui.utils

import android.app.Activity
import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.obdaro.android.mln.R
import com.obdaro.android.ui.components.utils.AppThemeTinter

/**
 * Colours the app's bars and icons with its tint colour (`R.color.tintColor`).
 */
object CustomColorManager {

    /**
     * Read through the given context on each call, so the colour follows that context's resources.
     */
    @ColorInt
    private fun tintColor(context: Context): Int = ContextCompat.getColor(context, R.color.tintColor)

    /** The inflater for views that are coloured here, such as the toolbars of the stubs. */
    @JvmStatic
    fun inflater(context: Context): LayoutInflater = LayoutInflater.from(context)

    /**
     * SRC_IN keeps only the drawn pixels' shape and alpha and fills them with the colour;
     * transparent areas stay transparent.
     */
    @JvmStatic
    fun tintFilter(@ColorInt color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    /** A tinted copy of the drawable, so the shared drawable keeps its own colour. */
    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes id: Int, @ColorInt color: Int): Drawable {
        // Fails loudly with the resource's entry name rather than returning nothing.
        val drawable = ContextCompat.getDrawable(context, id)
            ?: error("No drawable ${context.resources.getResourceEntryName(id)}")
        return AppThemeTinter.colorizeDrawable(drawable, color)
    }

    @JvmStatic
    fun getTintedDrawable(context: Context, @DrawableRes id: Int): Drawable =
        getDrawable(context, id, tintColor(context))

    @JvmStatic
    fun tintSimpleToolbar(activity: Activity, toolbar: Toolbar) {
        val color = tintColor(activity)
        toolbar.setTitleTextColor(color)
        toolbar.setSubtitleTextColor(color)
        // Missing icons stay missing; present ones are replaced by coloured versions.
        toolbar.navigationIcon?.let { toolbar.navigationIcon = AppThemeTinter.colorizeDrawable(it, color) }
        toolbar.overflowIcon?.let { toolbar.overflowIcon = AppThemeTinter.colorizeDrawable(it, color) }
        // Covers the toolbar's own title and subtitle views as well as any text views added to it.
        for (i in 0 until toolbar.childCount) {
            (toolbar.getChildAt(i) as? TextView)?.setTextColor(color)
        }
    }

    @JvmStatic
    fun tintSimpleToolbar(activity: Activity, toolbar: Toolbar, tabs: TabLayout) {
        tintSimpleToolbar(activity, toolbar)
        val color = tintColor(activity)
        // The indicator gets the full colour. For the unselected text, alpha is set to 0x80, so
        // 0xFF336699 becomes 0x80336699.
        tabs.setSelectedTabIndicatorColor(color)
        // Unselected tabs show the colour at half opacity.
        tabs.setTabTextColors((color and 0x00FFFFFF) or (0x80 shl 24), color)
    }
}
