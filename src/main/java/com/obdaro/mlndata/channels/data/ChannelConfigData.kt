package com.obdaro.mlndata.channels.data

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * One entry of the CHANNEL_CONFIG setting, a JSON object keyed by channel type ("wx" for weather,
 * "topic" for news topics): {"wx": {"isPushEnabled": true, "discoverHost": "...", "idLookupHost": "..."}}.
 */
class ChannelConfigData(
    val isPushEnabled: Boolean?,
    val discoverHost: String,
    val idLookupHost: String
) {
    /**
     * An anonymous TypeToken subclass keeps the map's key and value types for Gson, which erasure
     * would otherwise drop.
     */
    companion object {
        /** The Gson type of the whole setting, `Map<String, ChannelConfigData>`. */
        @JvmField
        val MAP_TYPE: Type = object : TypeToken<Map<String, ChannelConfigData>>() {}.type
    }
}
