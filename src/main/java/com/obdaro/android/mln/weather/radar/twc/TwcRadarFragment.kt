package com.obdaro.android.mln.weather.radar.twc

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.weather.radar.RadarMapFragment
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.network.util.OkUtil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import com.google.gson.annotations.Expose
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.net.URL

/**
 * Radar screen of the WSI (The Weather Company) provider: a map centred on the weather channel,
 * with the newest radar frame of the TWC tile server laid over it, read with the provider's API
 * key.
 */
class TwcRadarFragment : RadarMapFragment() {

    override fun addRadar(map: GoogleMap) {
        // Both the frame list and the tiles take the key as a query parameter.
        val apiKey = requireArguments().getString(ARG_API_KEY) ?: ""

        // The tiles of a radar frame are addressed by the frame's time stamp, so the newest frame
        // is looked up first. Without one the map shows no radar.
        subscriptions.add(AppStateManager.networkService.getUrl("$TILE_SERVER/series/productSet/$PRODUCT_SET?apiKey=$apiKey")
                .compose(OkUtil.responseAsType(SeriesResponse::class.java))
                .map { response: SeriesResponse ->
                    response.seriesInfo?.radar?.series?.mapNotNull { it.ts }?.maxOrNull()
                            ?: throw IllegalStateException("No radar frame listed")
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ts: Long ->
                    map.addTileOverlay(TileOverlayOptions().tileProvider(object : UrlTileProvider(256, 256) {
                        // The overlay is added once, on the main thread, with the ts found. Newer
                        // frames are not picked up while the screen stays open.
                        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                            // x, y and zoom are passed as the map gives them, with no row flip.
                            return URL("$TILE_SERVER/tile/$RADAR_PRODUCT?ts=$ts&xyz=$x:$y:$zoom&apiKey=$apiKey")
                        }
                    }))
                }, { throwable: Throwable ->
                    Timber.w(throwable, "Failed to load the TWC radar frames")
                }))
    }

    /** The part of the tile server's series list that is read: the radar frames' time stamps. */
    private class SeriesResponse(@Expose val seriesInfo: SeriesInfo?) {
        class SeriesInfo(@Expose val radar: Product?)
        class Product(@Expose val series: List<Frame>?)
        /**
         * Every level is nullable, so a missing part yields "no frame" rather than a parse error.
         * Frames without ts are skipped, and the largest ts is taken.
         */
        class Frame(@Expose val ts: Long?)
    }

    companion object {
        private const val ARG_API_KEY = "TwcRadarFragment.ARG_API_KEY"
        private const val TILE_SERVER = "https://api.weather.com/v3/TileServer"
        private const val PRODUCT_SET = "PPAcore"
        private const val RADAR_PRODUCT = "radar"

        @JvmStatic
        fun newInstance(apiKey: String, channelId: String): Fragment {
            val fragment = TwcRadarFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_API_KEY, apiKey)
                // The API key is this fragment's own argument, and the channel id uses the base
                // class's key.
                putString(ARG_CHANNEL_ID, channelId)
            }
            return fragment
        }
    }
}
