package com.obdaro.android.ui.ads.views

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.obdaro.android.mln.R

/** Shows a GAM native ad (layout stream_ad_view_dfp): headline, text, advertiser and its action. */
class GamStreamAdViewHolder(itemView: View, private val wideLayout: Boolean) : RecyclerView.ViewHolder(itemView) {
    /**
     * All four views are looked up once. The layout must have each id, or construction fails on a
     * null view.
     */
    private val headline: TextView = itemView.findViewById(R.id.ad_title)
    private val body: TextView = itemView.findViewById(R.id.ad_body)
    private val action: TextView = itemView.findViewById(R.id.ad_action)
    private val advertiser: TextView = itemView.findViewById(R.id.ad_advertiser)

    fun setHeadline(text: String?) {
        headline.text = text
    }

    fun setBody(text: String?) {
        body.text = text
        // Wide layouts show three lines of body text, others two.
        body.maxLines = if (wideLayout) 3 else 2
    }

    fun setCallToAction(text: String?) {
        action.text = text
    }

    fun setAdvertiser(text: String?) {
        advertiser.text = text
    }

    /** Hands the ad to its view, which then reports its impression and clicks. */
    fun setNativeAd(ad: NativeAd) = (itemView as NativeAdView).setNativeAd(ad)

    /**
     * Only the call-to-action text takes the tint.
     */
    fun setTint(tint: Int) = action.setTextColor(tint)
}
