/*
 * Hosts the weather location list and a search fragment in a toolbar screen, and reports back to
 * its caller when a location is chosen. onCreate builds the presenter from module state and
 * preference-backed view options, then adds the search fragment on a fresh start. Location
 * permission results drive two paths: a grant resolves the device position to a weather channel,
 * and a denial shows a notice. Both paths end by refreshing the search fragment. A found or
 * selected channel sets RESULT_LOCATION_SELECTED, and onDestroy detaches the presenter and cancels
 * any pending location lookup.
 */
package com.obdaro.android.ui.weather.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.application.permission.LocationPermissionActivity
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.view.fragments.WeatherLocationListFragment
import com.obdaro.android.ui.weather.view.fragments.WeatherSearchFragment
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationListPresenter
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.material.appbar.AppBarLayout
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import java.util.concurrent.TimeUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class ChannelSelectionActivity : LocationPermissionActivity(),
                                 WeatherLocationListFragment.Host,
                                 WeatherSearchFragment.OnChannelFoundListener {

    companion object {
        /**
         * Result code handed to setResult when a location is picked or added, so the caller can
         * tell this outcome apart from a plain back press.
         */
        const val RESULT_LOCATION_SELECTED = R.id.channel_selection_activity_channel_selected

        @JvmStatic
        fun newIntent(context: Context) = Intent(context, ChannelSelectionActivity::class.java)
    }

    /**
     * Kept so onDestroy can cancel a location lookup that is still in flight.
     */
    private var resolveLocationSub: Subscription? = null

    private lateinit var _presenter: WeatherLocationListPresenter

    override val presenter: WeatherLocationListPresenter
        get() = _presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves _presenter unassigned, which is why onDestroy checks isInitialized
        // before using it.
        if (isFinishing || isExpiring()) {
            return
        }

        // `and` evaluates both sides, so push support is queried even when alerts are off; for
        // example, alerts on with no device push support gives pushEnabled false.
        _presenter = WeatherLocationListPresenter(
            pushEnabled = ModuleManager.weatherModule.isWeatherAlertsEnabled
                          and ModuleManager.pushModule.doesDeviceSupportPush(),
            pushManager = ModuleManager.pushModule.pushManager,
            weatherState = ModuleManager.weatherModule.state as CurrentWeatherState,
            viewOptions = ViewOptions(this),
            permissionManager = this
        )

        setContentView(R.layout.activity_channel_selection)
        val toolbarStub = findViewById(R.id.toolbar_stub) as ViewStub
        // The inflater must be set before inflate() so the toolbar is built with the custom colour
        // inflater.
        toolbarStub.layoutInflater = CustomColorManager.inflater(this)
        toolbarStub.inflate()
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        val titleTextView = toolbar.findViewById(R.id.toolbar_title) as TextView
        titleTextView.text = getString(R.string.locations)
        setSupportActionBar(toolbar)
        val layoutParams = findViewById<FrameLayout>(R.id.toolbar_frame).layoutParams
        if (layoutParams is AppBarLayout.LayoutParams) {
            layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
        }
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // search fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.search_fragment, WeatherSearchFragment.newInstance(false))
                .commit()
        }

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        CustomColorManager.tintSimpleToolbar(this, toolbar)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The early return in onCreate can skip creating the presenter, so it is detached only if
        // it exists.
        if (::_presenter.isInitialized) {
            _presenter.detach()
        }
        resolveLocationSub?.unsubscribe()
        resolveLocationSub = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onLocationSelected() {
        setResult(ChannelSelectionActivity.RESULT_LOCATION_SELECTED)
        finish()
    }

    override fun resolveCurrentLocation() {
        val weatherModule = ModuleManager.weatherModule
        val contextRef by CheckedWeakRef(this)
        // The pipeline stores the detected location in AppStateManager first, so refreshSearch can
        // read it. It then searches for a channel by that position, and delivers the result on the
        // main thread.
        val geoObservable = ObservableLocationService(this@ChannelSelectionActivity)
            .getLocation(1, TimeUnit.SECONDS)
            .doOnNext { AppStateManager.detectedLocation = it }
                .flatMap { weatherModule.searchByGeo(it!!, contextRef) }
                .observeOn(AndroidSchedulers.mainThread())

        // On success the channel becomes the module's resolved location before the search is
        // refreshed. Any error, including a null location hitting `!!`, ends in a toast and a
        // refresh instead.
        resolveLocationSub = geoObservable.subscribe(
            { channel ->
                weatherModule.state.resolvedLocationChannel = channel
                refreshSearch()
            },
            { e ->
                unableToGetLocation()
                Timber.w(e, "Failed to resolve channel from location")
            }
        )
    }

    override fun onGetUserLocation() {
        if (!isRequesting(this)) {
            requestPermission(PermissionManager.Permission.LOCATION, this)
        } else {
            Timber.e("already requesting permission")
        }
    }

    /**
     * Only LOCATION is expected here; any other permission throws. Statuses other than granted or
     * denied are ignored.
     */
    override fun onPermissionStatus(permission: PermissionManager.Permission, status: PermissionManager.Permission.Status) {
        when (permission) {
            PermissionManager.Permission.LOCATION -> {
                when(status) {
                    PermissionManager.Permission.Status.GRANTED -> {
                        // Dismisses the location-request tutorial card, since the permission it
                        // asks for is now held.
                        _presenter.dismissData(TutorialStreamData.REQUEST_LOCATION)
                        resolveCurrentLocation()
                    }
                    PermissionManager.Permission.Status.DENIED -> {
                        needLocationPerms()
                        refreshSearch()
                    }
                    else -> {}
                }
            }
            else -> {
                throw IllegalArgumentException("Permission status was updated for an unknown permission type $permission")
            }
        }
    }

    private fun unableToGetLocation() {
        Toast.makeText(this, R.string.failed_to_get_location, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }

    private fun needLocationPerms() {
        Toast.makeText(this, R.string.need_location_perms, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }

    /**
     * Does nothing if the search slot is empty or holds another fragment type; passes the last
     * detected location, which may be null.
     */
    internal fun refreshSearch() {
        (supportFragmentManager.findFragmentById(R.id.search_fragment) as? WeatherSearchFragment)
            ?.refreshSearch(detectedLocation = AppStateManager.detectedLocation)
    }

    /**
     * Sets the result without finishing, so the user can keep adding channels and the caller still
     * learns that one was chosen.
     */
    override fun onChannelFound(channel: WeatherContentChannel) {
        setResult(ChannelSelectionActivity.RESULT_LOCATION_SELECTED)
        _presenter.addChannel(channel)
    }

    override fun onChannelSearchComplete() = Unit

    /**
     * Preference-backed tutorial flags for the presenter; the weak context means reads fall back
     * to false and writes are skipped once the context is gone.
     */
    class ViewOptions(context: Context): WeatherLocationListPresenter.ViewOptions {
         // Held weakly, so it may be gone when read
        private val contextRef by WeakRef(context)
        private val prefs
            get() = contextRef
                        ?.let { AppStateManager.getSharedPreferences(it) }

        /**
         * `== true` turns a missing context or preferences into false rather than null.
         */
        override var shouldShowAlert: Boolean
            get() = prefs?.let { Persistence.shouldShowWeatherTutorial(it) } == true
            set(value) {
                prefs?.let { Persistence.setShowWeatherTutorial(it, value) }
            }

        override var shouldShowLocation: Boolean
            get() = prefs?.let { Persistence.shouldShowLocationTutorial(it) } == true
            set(value) {
                prefs?.let { Persistence.setShowLocationTutorial(it, value) }
            }

    }

}
