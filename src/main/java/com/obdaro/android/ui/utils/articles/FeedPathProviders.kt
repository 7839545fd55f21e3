package com.obdaro.android.ui.utils.articles

import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.FeedPathContainer
import com.google.common.collect.ImmutableList

/**
 * The feeds that a subcategory's articles are read from. A push subcategory also reads the feeds
 * of the push-enabled weather channels the user subscribes to; every other subcategory reads its
 * own feeds.
 */
object FeedPathProviders {

    /**
     * Non-push subcategories come back unchanged. A push subcategory gets a new container built
     * from the subscriptions as they are at this call.
     */
    @JvmStatic
    fun augment(subcategory: Subcategory): FeedPathProvider {
        if (subcategory.subcategoryType != SubcategoryType.PUSH) {
            return subcategory
        }
        val builder = ImmutableList.builder<String>()
        // The subcategory's own paths come first, followed by the weather feeds in subscription
        // order.
        builder.addAll(subcategory.paths)
        // Subscriptions without a feed are dropped before add, because ImmutableList.Builder
        // rejects null elements. Channels with push disabled are left out too.
        ModuleManager.getPushModule().pushManager.weatherManager.allSubscriptions
            .filter { it.channel.isPushEnabled && it.channel.channelFeed != null }
            .forEach { builder.add(it.channel.channelFeed) }
        // The push info is kept and only the paths are extended.
        return FeedPathContainer(subcategory.pushInfo, builder.build())
    }
}
