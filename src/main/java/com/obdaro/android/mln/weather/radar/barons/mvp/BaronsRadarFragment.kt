package com.obdaro.android.mln.weather.radar.barons.mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.baronservices.velocityweather.Core.APIClient
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber
import java.net.URL

/**
 * Radar screen of the Barons provider: a map centred on the weather channel, with the radar tiles
 * of the provider's product config laid over it. The tile requests are signed by the shared
 * APIClient, whose keys the Barons provider set.
 */
class BaronsRadarFragment : Fragment() {

    private var mapView: MapView? = null
    private var channelLookup: Subscription? = null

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

        val weatherModule = ModuleManager.weatherModule
        (weatherModule.radarProvider as? RadarProvider.Barons)?.productConfig?.let { config ->
            map.addTileOverlay(TileOverlayOptions().tileProvider(object : UrlTileProvider(256, 256) {
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                    return URL(APIClient.getInstance().signUrl(config.getTileUrl(x, y, zoom)))
                }
            }))
        }

        val channelId = requireArguments().getString(ARG_CHANNEL_ID) ?: return
        channelLookup?.unsubscribe()
        channelLookup = weatherModule.discovery.lookupChannelById(channelId)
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
        channelLookup?.unsubscribe()
        channelLookup = null
        mapView?.onDestroy()
        mapView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_CHANNEL_ID = "BaronsRadarFragment.ARG_CHANNEL_ID"
        private const val RADAR_ZOOM = 7f
        private const val MAP_STATE = "RadarFragment.MAP_STATE"

        @JvmStatic
        fun newInstance(channelId: String): Fragment {
            val fragment = BaronsRadarFragment()
            fragment.arguments = Bundle().apply { putString(ARG_CHANNEL_ID, channelId) }
            return fragment
        }
    }
}
