package com.obdaro.android.mln.weather.radar.barons

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import rx.Single

/**
 * The Baron radar product that the radar screen shows: the product code, its map configuration and
 * its newest instance, as the VelocityWeather API lists it for the access key.
 */
class BaronsProductConfig(
        val accessKey: String,
        val product: String,
        val configuration: String,
        val instance: String
) {

    /**
     * The unsigned url of one 256x256 map tile; the shared APIClient signs it with the keys that
     * the Barons provider set.
     */
    fun getTileUrl(x: Int, y: Int, zoom: Int): String =
            "$API_BASE/$accessKey/tms/1.0.0/$product+$configuration+$instance/$zoom/$x/${(1 shl zoom) - 1 - y}.png"

    /**
     * time is nullable because a listed entry may lack it. Such entries are skipped.
     */
    private class ProductInstance(
            @Expose
            val time: String?
    )

    companion object {
        private const val API_BASE = "https://api.velocityweather.com/v1"
        private const val RADAR_PRODUCT = "C39-0x0302-0"
        /**
         * The map's tile grid counts rows from the top, while TMS counts from the bottom, so
         * getTileUrl flips y. At zoom 3, y 0 becomes row 7.
         */
        private const val RADAR_CONFIGURATION = "Standard-Mercator"

        /**
         * Emits one config built from the newest listed instance of the radar product. A failed
         * request or an empty list is an error.
         */
        @JvmStatic
        fun getConfig(network: OkNetwork, accessKey: String): Single<BaronsProductConfig> {
            // The access key is part of the path, so it appears in every request url.
            val url = "$API_BASE/$accessKey/meta/tiles/product-instances/$RADAR_PRODUCT/$RADAR_CONFIGURATION.json"
            // The first instance with a time is used, so the listed order is what makes it the
            // newest. A failed request or an empty list ends the Single with an error.
            return network.getUrl(url)
                    .compose(OkUtil.responseAsType(Array<ProductInstance>::class.java))
                    .map { instances: Array<ProductInstance> ->
                        val newest = instances.firstOrNull { it.time != null }?.time
                                ?: throw IllegalStateException("No instance of $RADAR_PRODUCT for the Barons key")
                        BaronsProductConfig(accessKey, RADAR_PRODUCT, RADAR_CONFIGURATION, newest)
                    }
                    .toSingle()
        }
    }
}
