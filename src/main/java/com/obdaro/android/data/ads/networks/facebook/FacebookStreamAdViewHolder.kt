/*
 * Binds a Facebook native ad to a stream item view whose parts are looked up once, when the holder
 * is created.
 */
package com.obdaro.android.data.ads.networks.facebook

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.obdaro.android.mln.R

/** Shows a Facebook native ad (layout stream_ad_view_facebook): advertiser, text, media and its action. */
class FacebookStreamAdViewHolder(itemView: View, private val wideLayout: Boolean) : RecyclerView.ViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.ad_title)
    private val body: TextView = itemView.findViewById(R.id.ad_body)
    private val action: TextView = itemView.findViewById(R.id.ad_action)
    private val media: MediaView = itemView.findViewById(R.id.ad_media)

    fun setNativeAd(ad: NativeAd) {
        title.text = ad.advertiserName
        body.text = ad.adBodyText
        // The wide layout allows up to 3 lines of body text and the narrow one 2.
        body.maxLines = if (wideLayout) 3 else 2
        action.text = ad.adCallToAction
        // Clears this ad's earlier registration before tying it to this item view, so a rebound ad
        // tracks only this view. Only the action view is passed as clickable.
        ad.unregisterView()
        ad.registerViewForInteraction(itemView, media, listOf(action))
    }

    fun setTint(tint: Int) = action.setTextColor(tint)
}
