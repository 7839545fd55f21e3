package com.ixrotor.android.mln.streams.adapter.hookable

import androidx.recyclerview.widget.RecyclerView

/** Watches the cells of a [com.ixrotor.android.mln.streams.adapter.StreamAdapter.Mutable] as they are bound. */
interface StreamHook {
    /**
     * Called after the presenter attached. itemId is RecyclerView.NO_ID for items without an id.
     */
    fun onBind(holder: RecyclerView.ViewHolder, itemId: Long)
}
