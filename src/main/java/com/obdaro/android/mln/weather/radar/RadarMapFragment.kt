/*
 * Shows a Google map in a MapView that the fragment builds itself and drives through the
 * fragment's lifecycle calls. When the map is ready, the compass, rotate, tilt and zoom controls
 * are turned off and the subclass's addRadar lays its radar on. Then the channel id from the
 * arguments is looked up off the main thread, and the camera is moved to the channel's coordinates
 * on the main thread. The map's own state is saved in a nested bundle and restored when the view
 * is created again.
 */
package com.obdaro.android.mln.weather.radar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * A radar screen: a map centred on the weather channel of the ARG_CHANNEL_ID argument, with the
 * provider's radar laid over it by [addRadar].
 */
abstract class RadarMapFragment : Fragment() {

    private var mapView: MapView? = null
    /**
     * Subclasses add their own requests here. clear() unsubscribes them but keeps the composite
     * usable, so a recreated view can add more.
     */
    protected val subscriptions = CompositeSubscription()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The map view is built in code and fills the screen; it gets the fragment's lifecycle
        // calls below.
        val view = MapView(inflater.context)
        // Null on a first creation. Otherwise this is the map state that onSaveInstanceState
        // stored.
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
        // The radar is added before the camera lookup, so it is on the map whatever that lookup
        // returns.
        addRadar(map)

        // Without the argument the map keeps its default camera but still shows the radar.
        val channelId = requireArguments().getString(ARG_CHANNEL_ID) ?: return
        // Only the first channel emitted is used. A failed lookup is only logged, and the camera
        // stays where it was.
        subscriptions.add(ModuleManager.weatherModule.discovery.lookupChannelById(channelId)
                .first()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ channel: WeatherContentChannel ->
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(channel.latitude, channel.longitude), RADAR_ZOOM))
                }, { throwable: Throwable ->
                    Timber.w(throwable, "Failed to find weather channel %s for the radar", channelId)
                }))
    }

    /** Lays the provider's radar tiles over the map. */
    protected abstract fun addRadar(map: GoogleMap)

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // Pause and stop reach the map before the fragment's own call, the reverse of the order
        // used in start and resume.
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
            // Kept as a nested bundle under MAP_STATE, which onCreateView reads back.
            outState.putBundle(MAP_STATE, mapState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroyView() {
        // Cleared before the map is destroyed, so a late lookup result cannot move the camera of a
        // destroyed map.
        subscriptions.clear()
        mapView?.onDestroy()
        // With the view gone, the lifecycle forwards above become no-ops until onCreateView sets a
        // new one.
        mapView = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_CHANNEL_ID = "RadarMapFragment.ARG_CHANNEL_ID"
        /**
         * A Google Maps zoom level. It is used only when the channel lookup succeeds.
         */
        private const val RADAR_ZOOM = 7f
        private const val MAP_STATE = "RadarFragment.MAP_STATE"
    }
}
