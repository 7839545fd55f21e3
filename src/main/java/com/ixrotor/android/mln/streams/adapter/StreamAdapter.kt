package com.ixrotor.android.mln.streams.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.hookable.StreamHook

/**
 * A RecyclerView adapter of stream items: each item gets a presenter from the first registered
 * [PresenterFactory] that takes it, and is drawn by the cell whose type implements the
 * presenter's view type.
 */
open class StreamAdapter : RecyclerView.Adapter<PresentableViewHolder<*, *>>() {

    /**
     * canCreate is asked before createPresenter. The first registered factory that accepts the
     * item wins, so registration order matters.
     */
    interface PresenterFactory<D, V, P : ListPresenter<V>> {
        fun createPresenter(data: D): P

        fun canCreate(data: D): Boolean
    }

    /** One item of the stream and its presenter. */
    class Cell(val data: StreamData?, val presenter: ListPresenter<*>)

    /**
     * A binding's index in bindings is also the RecyclerView view type.
     */
    private class Binding(
        val dataType: Class<*>,
        val presenterFactory: PresenterFactory<Any, *, *>,
        val viewHolderFactory: ViewHolderFactory<*>
    )

    private val bindings = mutableListOf<Binding>()
    protected val cells = mutableListOf<Cell>()

    /** Items of [dataType] that [presenterFactory] can take are drawn by [viewHolderFactory]'s cells. */
    @Suppress("UNCHECKED_CAST")
    fun <D : StreamData, V, P : ListPresenter<V>> register(
        dataType: Class<D>,
        presenterFactory: PresenterFactory<D, V, P>,
        viewHolderFactory: ViewHolderFactory<out PresentableViewHolder<V, P>>
    ) {
        /**
         * The cast holds because createCell only passes data that passed dataType.isInstance.
         */
        bindings.add(Binding(dataType, presenterFactory as PresenterFactory<Any, *, *>, viewHolderFactory))
    }

    /** Shows [items] in turn; an item that no factory takes is left out. */
    fun setData(items: List<StreamData>) {
        // Old presenters let go of their views before their cells are dropped.
        cells.forEach { it.presenter.detach() }
        cells.clear()
        items.forEach { data -> createCell(data)?.let { cells.add(it) } }
        notifyDataSetChanged()
    }

    fun getCell(position: Int): Cell = cells[position]

    protected fun createCell(data: StreamData): Cell? {
        val binding = bindings.firstOrNull { it.dataType.isInstance(data) && it.presenterFactory.canCreate(data) }
            ?: return null
        return Cell(data, binding.presenterFactory.createPresenter(data))
    }

    override fun getItemCount(): Int = cells.size

    override fun getItemViewType(position: Int): Int {
        val viewType = cells[position].presenter.getViewType()
        // Example: a presenter whose view type is implemented by the cells of the second
        // registered binding gets view type 1, and onCreateViewHolder uses bindings[1].
        return bindings.indexOfFirst { viewType.isAssignableFrom(it.viewHolderFactory.getViewHolderType()) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresentableViewHolder<*, *> =
        bindings[viewType].viewHolderFactory.createViewHolder(parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: PresentableViewHolder<*, *>, position: Int) {
        // A reused holder may still hold its previous item's presenter. That presenter must detach
        // before the new one attaches.
        unbind(holder)
        val cellHolder = holder as PresentableViewHolder<Any, ListPresenter<Any>>
        val presenter = cells[position].presenter as ListPresenter<Any>
        cellHolder.presenter = presenter
        presenter.attachView(cellHolder)
    }

    override fun onViewRecycled(holder: PresentableViewHolder<*, *>) {
        unbind(holder)
    }

    override fun onViewAttachedToWindow(holder: PresentableViewHolder<*, *>) {
        holder.onVisibilityChange(true)
    }

    override fun onViewDetachedFromWindow(holder: PresentableViewHolder<*, *>) {
        holder.onVisibilityChange(false)
    }

    @Suppress("UNCHECKED_CAST")
    private fun unbind(holder: PresentableViewHolder<*, *>) {
        val cellHolder = holder as PresentableViewHolder<Any, ListPresenter<Any>>
        // A holder with no presenter was never bound or is already unbound, so there is nothing to
        // detach. Otherwise the presenter detaches first, then the cell.
        cellHolder.presenter?.detach() ?: return
        cellHolder.detach()
        cellHolder.presenter = null
    }

    /** A stream that takes items after it is shown (stream ads), with hooks told of each bound cell. */
    open class Mutable : StreamAdapter() {
        private val hooks = mutableListOf<StreamHook>()

        fun addHook(hook: StreamHook) {
            hooks.add(hook)
        }

        /** Puts [data] at [position]; the caller notifies the insert. */
        fun addData(position: Int, data: StreamData) {
            // Throws rather than skipping the item, so positions the caller notifies stay in step
            // with cells.
            cells.add(position, createCell(data) ?: throw IllegalArgumentException("No cell is registered for $data"))
        }

        /**
         * The hash of the item id. An item with no data or no id gets NO_ID.
         */
        override fun getItemId(position: Int): Long = getCell(position).data?.id?.hashCode()?.toLong() ?: RecyclerView.NO_ID

        override fun onBindViewHolder(holder: PresentableViewHolder<*, *>, position: Int) {
            super.onBindViewHolder(holder, position)
            // Hooks run after the presenter has attached to the holder.
            hooks.forEach { it.onBind(holder, getItemId(position)) }
        }
    }
}
