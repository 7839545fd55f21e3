package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/** Shows the view and binds the value to it, or hides it (GONE, or INVISIBLE when asked) when the value is null. */
fun <V : View, T> V.bindOrHide(value: T?, invisible: Boolean = false, bind: V.(T) -> Unit) {
    if (value == null) {
        // GONE gives up the view's space in the layout. INVISIBLE keeps that space, so the views
        // around it do not shift.
        visibility = if (invisible) View.INVISIBLE else View.GONE
    } else {
        // Visibility is set on every call, so a view hidden for an earlier null value shows again
        // when a value is bound.
        visibility = View.VISIBLE
        bind(value)
    }
}

/** The view's margins, when its layout has them. */
val View.margins: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

/** The top margin, 0 when there are no margins. */
val ViewGroup.MarginLayoutParams?.top: Int
    get() = this?.topMargin ?: 0

/** The group's child views, in order. */
fun ViewGroup.allViews(): List<View> = (0 until childCount).map(::getChildAt)

/** The context of the holder's item view. */
val RecyclerView.ViewHolder.context: Context
    get() = itemView.context

/** The drawable of the resource id, null when it cannot be had. */
fun Context.findDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

/** Whether the fragment is the page shown now: resumed, not hidden and marked visible by its pager. */
@Suppress("DEPRECATION")
fun Fragment.isActiveFragment(): Boolean = isResumed && !isHidden && userVisibleHint
