package com.obdaro.android.mln.weather.radar.barons.mvp

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.baronservices.velocityweather.Core.APIClient
import com.obdaro.android.mln.weather.radar.RadarMapFragment
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.android.ui.application.ModuleManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import java.net.URL

/**
 * Radar screen of the Barons provider: a map centred on the weather channel, with the radar tiles
 * of the provider's product config laid over it. The tile requests are signed by the shared
 * APIClient, whose keys the Barons provider set.
 */
class BaronsRadarFragment : RadarMapFragment() {

    /**
     * Without this provider or its product config, no overlay is added. The map still shows and is
     * centred by the base class.
     */
    override fun addRadar(map: GoogleMap) {
        (ModuleManager.weatherModule.radarProvider as? RadarProvider.Barons)?.productConfig?.let { config ->
            map.addTileOverlay(TileOverlayOptions().tileProvider(object : UrlTileProvider(256, 256) {
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                    // Each tile url is signed when the map requests it. 256 matches the tile size
                    // of the product url.
                    return URL(APIClient.getInstance().signUrl(config.getTileUrl(x, y, zoom)))
                }
            }))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(channelId: String): Fragment {
            val fragment = BaronsRadarFragment()
            // The channel id goes under the base class's key, which is where it is read for
            // centring.
            fragment.arguments = Bundle().apply { putString(ARG_CHANNEL_ID, channelId) }
            return fragment
        }
    }
}
