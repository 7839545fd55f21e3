package com.ixrotor.android.mln.streams.adapter

/** Presents one stream item on a view of type [V] while the view is attached to it. */
interface ListPresenter<V> {

    /**
     * Called when a cell is bound to this presenter's item.
     */
    fun attachView(view: V)

    /**
     * Called when the cell is unbound or the stream's data is replaced.
     */
    fun detach()

    /** The view type this presenter draws on; a view holder that shows it implements it. */
    fun getViewType(): Class<V>
}
