/*
 * Runs a weather-channel search shown as a collapsible action view in the options menu. The search
 * field and a full-screen clickout view are built in onCreateView, and onCreateOptionsMenu then
 * attaches them, with the tinted icon, to a menu item, so it relies on that order. Choosing a
 * channel, submitting text or collapsing the search reports to the host activity through
 * OnChannelFoundListener. Default suggestions come from a geo lookup on the discovery object,
 * which runs again only when the coordinates change.
 */
package com.obdaro.android.ui.weather.view.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.adapter.WeatherSearchAdapter
import com.obdaro.android.ui.weather.view.WeatherSearchCompleteView
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.util.RxDataUtils
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class WeatherSearchFragment : Fragment(), WeatherSearchCompleteView.OnBackListener {

    /**
     * A channel with a fixed id and name and zero coordinates, used as a suggestion row; the item
     * click handler sends it to getUserLocation instead of setChannelFound.
     */
    class UserLocationChannel(id: String, name: String?, isPushEnabled: Boolean, feed: String?, latitude: Double, longitude: Double)
        : WeatherContentChannel(id, name, isPushEnabled, feed, latitude, longitude) {

        companion object {
            @JvmStatic
            val instanceName = "Find Nearby"
            @JvmStatic
            val instanceId = "USER_LOCATION_ID"

            @JvmStatic
            fun getInstance(): UserLocationChannel {
                // Push off, no feed, coordinates 0.0/0.0; each call builds a new instance.
                return UserLocationChannel(instanceId, instanceName, false, null, 0.0, 0.0)
            }
        }
    }

    /**
     * Callbacks the host activity must implement, on top of the permission status callbacks it
     * extends.
     */
    interface OnChannelFoundListener : PermissionManager.OnPermissionStatusListener {

        fun onChannelFound(channel: WeatherContentChannel)

        fun onChannelSearchComplete()

        fun onGetUserLocation()
    }


    private var listener:OnChannelFoundListener? by WeakRef(null)
    private var adapter: WeatherSearchAdapter? = null
    /**
     * Coordinates of the last suggestion lookup; refreshLocationSuggestions skips a lookup with
     * identical latitude and longitude.
     */
    private var detectedLocation: Location? = null
    /**
     * Cancelled before each new lookup and in onDestroy, so at most one lookup at a time can reach
     * the adapter.
     */
    private var defaultChannelSubscription: Subscription? = null
    private var searchView: WeatherSearchCompleteView? = null
    private var discovery: WeatherChannelDiscovery? = null
    private var menuItem: MenuItem? = null
    /**
     * The fragment's root view; visible only while the search is expanded, and a tap on it
     * collapses the search.
     */
    private var clickout: View? = null
    private var iconDrawable: Drawable? = null
    private var expandOnStart: Boolean = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // error() throws IllegalStateException when the activity does not implement the listener.
        listener = requireActivity() as? OnChannelFoundListener
            ?: error("Activities that use $TAG must implement OnChannelFoundListener")

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        discovery = ModuleManager.weatherModule.discovery

        adapter = WeatherSearchAdapter(discovery)
        // Seeds suggestions before any view exists; searchView is still null, so a result that
        // arrives now cannot get the "Find Nearby" row.
        AppStateManager.detectedLocation?.let { refreshLocationSuggestions(it) }

        // Missing arguments mean no auto-expand.
        expandOnStart = arguments?.getBoolean(ARG_EXPAND_ON_START, false) ?: false

        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        defaultChannelSubscription?.unsubscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        searchView = (inflater.inflate(R.layout.weather_channel_search_layout, container, false) as WeatherSearchCompleteView).apply {
            setAdapter(this@WeatherSearchFragment.adapter)
            setOnBackListener(this@WeatherSearchFragment)
            // UserLocationChannel is a subclass of WeatherContentChannel, so it must be matched
            // first or it would be reported as a found channel.
            setOnItemClickListener { parent, _, position, _ ->
                when (val item = parent.adapter.getItem(position)) {
                    is UserLocationChannel -> getUserLocation()
                    is WeatherContentChannel -> setChannelFound(item)
                    else -> Timber.e("Item at position %d is %s", position, item.javaClass.simpleName)
                }
            }
            setOnEditorActionListener { v, actionId, event ->
                when {
                    // Accepts the IME Done action, or a hardware Enter key-down, which arrives as
                    // IME_NULL with an event.
                    actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && actionId == EditorInfo.IME_NULL) -> {
                        val text = v.text
                        // Empty text closes the search; text equal to "Find Nearby" does nothing,
                        // but the event is still consumed by returning true.
                        if (text.isNullOrEmpty()) {
                            setSearchClosed()
                        } else if (text != UserLocationChannel.instanceName) {
                            // Any other text picks the first suggestion; for example, with
                            // suggestions [A, B] it reports A, and with none it closes the search.
                            if (searchView!!.adapter.count > 0) {
                                setChannelFound(searchView!!.adapter.getItem(0) as WeatherContentChannel)
                            } else {
                                setSearchClosed()
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.background))
            setTextColor(ContextCompat.getColor(context, R.color.colorOnSurface))
        }

        clickout = inflater.inflate(R.layout.fragment_channel_search, container, false).apply {
            // Collapsing here runs onMenuItemActionCollapse, which hides the overlay and keyboard.
            setOnClickListener { menuItem!!.collapseActionView() }
        }

        iconDrawable = CustomColorManager.getTintedDrawable(inflater.context, R.drawable.ic_add)

        return clickout
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing the field makes the lookup guard fail, so suggestions are fetched again even
        // for an unchanged location.
        detectedLocation = null
        AppStateManager.detectedLocation?.let { refreshLocationSuggestions(it) }

        menuItem = menu.add("Search")
            .setIcon(iconDrawable)
            .setActionView(searchView)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            .setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

                // Returns null while the fragment is detached from its activity, so callers skip
                // the keyboard step.
                private fun getInputManager(): InputMethodManager? {
                    val activity = activity
                    return if (activity != null) {
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    } else {
                        null
                    }
                }

                // Clears old text, shows the suggestion drop-down, focuses the field, shows the
                // keyboard and reveals the overlay; returning true allows the expansion.
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    searchView?.let {
                        it.setText("")
                        it.invalidate()
                        it.showDropDown()
                        it.requestFocus()
                    }
                    getInputManager()?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    clickout!!.visibility = View.VISIBLE
                    return true
                }

                // Also reports onChannelSearchComplete, so every collapse, whatever its cause,
                // notifies the host.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    searchView?.dismissDropDown()
                    getInputManager()?.run {
                        hideSoftInputFromWindow(item.actionView?.windowToken, 0)
                    }
                    clickout?.visibility = View.GONE
                    setSearchClosed()
                    return true
                }
            })

        // Set through newInstance; expands the search as soon as the menu is built.
        if (expandOnStart && menuItem != null) {
            menuItem!!.expandActionView()
        }
    }

    fun expandSearch() {
        menuItem?.expandActionView()
    }

    /**
     * A null location leaves suggestions as they are; the drop-down is shown again only if the
     * field is on screen.
     */
    fun refreshSearch(detectedLocation: Location?) {
        detectedLocation?.let { refreshLocationSuggestions(it) }
        searchView?.run {
            if (isShown) {
                showDropDown()
            }
        }
    }

    fun refreshLocationSuggestions(location: Location) {
        // When detectedLocation is null, both comparisons are false, so the lookup proceeds.
        if (detectedLocation?.latitude == location.latitude && detectedLocation?.longitude == location.longitude) {
            return
        }

        val settings = AppStateManager.getAppData().settings
        // Either value is null when the setting is absent, and then the default-location check
        // below can never match.
        val defaultLat = settings.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE).orNull()
        val defaultLong = settings.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE).orNull()

        // Stored before the lookup finishes, so a second call with the same coordinates returns
        // early while the first lookup is still pending.
        detectedLocation = location

        defaultChannelSubscription?.unsubscribe()
        // toList gathers every match into one list delivered on the main thread; with no discovery
        // the subscription stays null.
        defaultChannelSubscription = discovery
            ?.lookupChannelByGeo(location.latitude, location.longitude)
            ?.toList()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { list ->
                // The "Find Nearby" entry is offered only for an empty query at the app's default location
                if (searchView?.text?.isEmpty() == true && location.latitude == defaultLat && location.longitude == defaultLong) {
                    // Put at index 0 so it is the first row.
                    list.add(0, UserLocationChannel.getInstance())
                }

                adapter?.setDefaultChannels(list)
            }
    }

    private fun setChannelFound(channelFound: WeatherContentChannel) {
        // Collapsing first runs onMenuItemActionCollapse, so the host receives
        // onChannelSearchComplete before onChannelFound.
        menuItem?.collapseActionView()

        listener?.onChannelFound(channelFound)
    }

    private fun setSearchClosed() {
        listener?.onChannelSearchComplete()
    }

    private fun getUserLocation() {
        // Clears the field before asking the host to find the user's location.
        searchView?.setText("")
        listener?.onGetUserLocation()
    }

    /**
     * Consumes Back only to collapse an expanded search; otherwise it returns false.
     */
    override fun onBackPressed(): Boolean {
        if (menuItem?.isActionViewExpanded == true) {
            menuItem?.collapseActionView()
            return true
        }
        return false
    }

    companion object {
        @JvmStatic
        fun newInstance(expandOnStart: Boolean): WeatherSearchFragment {
            return WeatherSearchFragment().apply {
                // The bundle holds only the auto-expand flag.
                arguments = Bundle(1).apply {
                    putBoolean(ARG_EXPAND_ON_START, expandOnStart)
                }
            }
        }

        @JvmStatic
        val TAG: String = WeatherSearchFragment::class.java.simpleName
        @JvmStatic
        val ARG_EXPAND_ON_START = "$TAG.ARG_EXPAND_ON_START"
    }
}
