package com.obdaro.android.mln.weather.radar.twc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.network.util.OkUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import com.google.gson.annotations.Expose
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import java.net.URL

/**
 * Radar screen of the WSI (The Weather Company) provider: a map centred on the weather channel,
 * with the newest radar frame of the TWC tile server laid over it, read with the provider's API
 * key.
 */
class TwcRadarFragment : Fragment() {

    private var mapView: MapView? = null
    private val subscriptions = CompositeSubscription()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The map view is built in code and fills the screen; it gets the fragment's lifecycle
        // calls below.
        val view = MapView(inflater.context)
        view.onCreate(savedInstanceState?.getBundle(MAP_STATE))
        view.getMapAsync { map: GoogleMap -> showRadar(map) }
        mapView = view
        return view
    }

    private fun showRadar(map: GoogleMap) {
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isRotateGesturesEnabled = false
        map.uiSettings.isTiltGesturesEnabled = false
        map.uiSettings.isZoomControlsEnabled = false

        val arguments = requireArguments()
        val apiKey = arguments.getString(ARG_API_KEY) ?: ""
        val channelId = arguments.getString(ARG_CHANNEL_ID)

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
                        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                            return URL("$TILE_SERVER/tile/$RADAR_PRODUCT?ts=$ts&xyz=$x:$y:$zoom&apiKey=$apiKey")
                        }
                    }))
                }, { throwable: Throwable ->
                    Timber.w(throwable, "Failed to load the TWC radar frames")
                }))

        if (channelId != null) {
            subscriptions.add(centerOnChannel(map, channelId))
        }
    }

    private fun centerOnChannel(map: GoogleMap, channelId: String): Subscription {
        return ModuleManager.weatherModule.discovery.lookupChannelById(channelId)
                .first()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ channel: WeatherContentChannel ->
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(channel.latitude, channel.longitude), RADAR_ZOOM))
                }, { throwable: Throwable ->
                    Timber.w(throwable, "Failed to find weather channel %s for the radar", channelId)
                })
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.let { view ->
            val mapState = Bundle()
            view.onSaveInstanceState(mapState)
            outState.putBundle(MAP_STATE, mapState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroyView() {
        subscriptions.clear()
        mapView?.onDestroy()
        mapView = null
        super.onDestroyView()
    }

    /** The part of the tile server's series list that is read: the radar frames' time stamps. */
    private class SeriesResponse(@Expose val seriesInfo: SeriesInfo?) {
        class SeriesInfo(@Expose val radar: Product?)
        class Product(@Expose val series: List<Frame>?)
        class Frame(@Expose val ts: Long?)
    }

    companion object {
        private const val ARG_API_KEY = "TwcRadarFragment.ARG_API_KEY"
        private const val ARG_CHANNEL_ID = "TwcRadarFragment.ARG_CHANNEL_ID"
        private const val TILE_SERVER = "https://api.weather.com/v3/TileServer"
        private const val PRODUCT_SET = "PPAcore"
        private const val RADAR_PRODUCT = "radar"
        private const val RADAR_ZOOM = 7f
        private const val MAP_STATE = "RadarFragment.MAP_STATE"

        @JvmStatic
        fun newInstance(apiKey: String, channelId: String): Fragment {
            val fragment = TwcRadarFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_API_KEY, apiKey)
                putString(ARG_CHANNEL_ID, channelId)
            }
            return fragment
        }
    }
}
