package com.ixrotor.android.mln.streams.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A stream cell that is the view [V] of the presenter [P] bound to it by the [StreamAdapter]. */
abstract class PresentableViewHolder<V, P : ListPresenter<V>>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** The presenter of the item shown, null while no item is bound. */
    var presenter: P? = null

    /** Whether the cell spans the whole width of a multi-column stream. */
    open fun isWide(): Boolean = false

    /** The cell came on or went off the screen. */
    open fun onVisibilityChange(visible: Boolean) {}

    /** The cell is unbound from its item: it lets go of what it holds. */
    open fun detach() {}
}
