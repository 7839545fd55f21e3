package com.obdaro.android.data.ads.networks.nativo.stream

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.hookable.StreamHook
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvcore.NtvAdData

/**
 * Hands Nativo the view of each stream item that holds (or stands for) a Nativo ad, for its
 * impression tracking: at once when the item is on screen, else when its cell is bound.
 */
class NativoTrackingHook(private val recyclerView: RecyclerView) : StreamHook {
    /**
     * Keyed by Long to match the adapter's getItemId. Entries are never removed, so every later
     * bind of the cell tracks again.
     */
    private val tracked = mutableMapOf<Long, NtvAdData>()

    fun trackAd(itemId: Int, ad: NtvAdData) {
        // Stored first, so a cell bound later is still tracked when no matching view is on screen
        // now.
        tracked[itemId.toLong()] = ad
        // With no adapter yet, tracking waits for onBind. Only children with a valid position are
        // matched by item id.
        val adapter = recyclerView.adapter ?: return
        (0 until recyclerView.childCount).map { recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) }
            .firstOrNull { it.adapterPosition != RecyclerView.NO_POSITION && adapter.getItemId(it.adapterPosition) == itemId.toLong() }
            ?.let { track(it.itemView, ad) }
    }

    override fun onBind(holder: RecyclerView.ViewHolder, itemId: Long) {
        tracked[itemId]?.let { track(holder.itemView, it) }
    }

    private fun track(view: View, ad: NtvAdData) = NativoSDK.trackAdView(view, ad)
}
