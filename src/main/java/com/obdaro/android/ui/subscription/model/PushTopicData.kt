package com.obdaro.android.ui.subscription.model

import com.obdaro.android.data.push.data.PushType
import com.obdaro.mlndata.channels.ChannelType
import com.obdaro.mlndata.channels.ContentChannel

/**
 * One row of a push subscription list: a news topic (type NEWS) or a weather channel (type
 * WEATHER).
 */
data class PushTopicData(val type: PushType, val channelId: String, val name: String?) {
    companion object {
        /**
         * Any channel type other than WEATHER maps to NEWS, so a new channel type appears as a
         * news topic.
         */
        @JvmStatic
        fun newInstance(channel: ContentChannel): PushTopicData = PushTopicData(
            if (channel.type == ChannelType.WEATHER) PushType.WEATHER else PushType.NEWS,
            channel.channelId,
            channel.name
        )
    }
}
