package com.obdaro.android.data.ads.networks.mln

import android.content.Context
import android.content.Intent
import android.net.Uri

/** An ad of the MLN ad server; its impression and click are sent to the server's tracking urls. */
sealed class MlnAd(val id: String, private val tracker: MlnAdTracker, private val target: String?) {

    /**
     * For example "MLN-42" for an ad with id "42".
     */
    val debugId: String
        get() = "MLN-$id"

    fun onImpression() = tracker.sendImpression()

    /** Sends the click and opens the ad's target, if it has one. */
    fun onClick(context: Context) {
        // The click is sent even when the ad has no target.
        tracker.sendClick()
        target?.let {
            // FLAG_ACTIVITY_NEW_TASK lets the target open from a context that isn't an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    class Banner(id: String, tracker: MlnAdTracker, target: String?, val html: String) : MlnAd(id, tracker, target)

    class Box(id: String, tracker: MlnAdTracker, target: String?, val imageUrl: String) : MlnAd(id, tracker, target)

    class Feed(id: String, tracker: MlnAdTracker, target: String?, val imageUrl: String,
               val title: String, val content: String) : MlnAd(id, tracker, target)

    class Open(id: String, tracker: MlnAdTracker, target: String?, val imageUrl: String,
               val callToAction: String) : MlnAd(id, tracker, target)
}
