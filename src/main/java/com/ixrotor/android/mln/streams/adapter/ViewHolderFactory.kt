package com.ixrotor.android.mln.streams.adapter

import android.view.ViewGroup

/** Makes the stream's cells of one kind. */
interface ViewHolderFactory<VH : PresentableViewHolder<*, *>> {

    fun createViewHolder(parent: ViewGroup): VH

    /**
     * The adapter matches this class against a presenter's view type to choose the factory.
     */
    fun getViewHolderType(): Class<out VH>
}
