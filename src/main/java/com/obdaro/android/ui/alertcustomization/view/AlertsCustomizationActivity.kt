/*
 * Hosts the alert customization screen, which switches between a news-topic fragment and a weather
 * fragment through tabs. onCreate builds the toolbar and adds a tab only for each module that
 * allows customization, then shows the requested or default tab through setSelectedTab. Button
 * presses from view holders turn push on. Weather searches ask for location permission, resolve
 * the location and a geo channel search with Rx, and then refresh the weather fragment's search.
 * The one pending location subscription is kept in resolveLocationSub so that onDestroy can cancel
 * it.
 */
package com.obdaro.android.ui.alertcustomization.view

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.mln.R
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.application.permission.LocationPermissionActivity
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.alertcustomization.data.ButtonData
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.view.fragments.WeatherSearchFragment
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import java.util.concurrent.TimeUnit
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

// Looks up a child view of the given type, failing loudly when it is missing or of another type
private inline fun <reified T : View> View.findViewOrThrow(id: Int): T =
        findViewById<View>(id) as? T
                ?: error("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

/**
 * Receives button presses as a ButtonViewHolder.ButtonActivity and weather search results as a
 * WeatherSearchFragment.OnChannelFoundListener.
 */
class AlertsCustomizationActivity : LocationPermissionActivity(),
        ButtonViewHolder.ButtonActivity,
        WeatherSearchFragment.OnChannelFoundListener {

    companion object {

        const val TAG = "AlertsCustomizationActivity"
        const val TOPIC_TAG = "TOPIC_TAG"
        const val WEATHER_TAG = "WEATHER_TAG"

        /**
         * Prefixed with TAG, so the key is "AlertsCustomizationActivity.EXTRA_PUSH_TYPE".
         */
        const val EXTRA_PUSH_TYPE = "$TAG.EXTRA_PUSH_TYPE"

        @JvmStatic
        fun getLaunchIntent(context: Context, pushType: PushType) : Intent =
                Intent(context, AlertsCustomizationActivity::class.java).apply {
                    // onCreate reads this back with a safe cast to PushType, so a missing or
                    // differently typed extra becomes null.
                    putExtra(EXTRA_PUSH_TYPE, pushType)
                }
    }

    // Both fragments are created once per activity and reused on every tab switch, so their
    // isEnabled flags and search state last while the activity lives.
    private val weatherFragment = WeatherAlertSettingsFragment()
    private val topicFragment = TopicAlertSettingsFragment()
    // Remembers the fragment last put in the container so setSelectedTab can close the weather
    // search when the user leaves that tab.
    private var currentFragment: AlertsCustomizationFragment? = null

    private var resolveLocationSub : Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup stops here if the activity is already finishing once super.onCreate returns.
        if (isFinishing) {
            return
        }

        val pushModule = ModuleManager.pushModule
        val weatherModule = ModuleManager.weatherModule
        if (!PushModule.canCustomizeAlerts(pushModule, weatherModule)) {
            finish()
        }

        setContentView(R.layout.activity_push_customization)

        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.root_view)

        val toolbarStub = coordinatorLayout.findViewOrThrow<ViewStub>(R.id.toolbar_stub)
        // The stub must be inflated before toolbar_frame, toolbar and toolbar_title exist,
        // otherwise findViewOrThrow throws for them.
        toolbarStub.layoutInflater = CustomColorManager.inflater(this)
        toolbarStub.inflate()

        val toolbarContainer = coordinatorLayout.findViewOrThrow<FrameLayout>(R.id.toolbar_frame)
        val toolbar = coordinatorLayout.findViewOrThrow<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        coordinatorLayout.findViewOrThrow<TextView>(R.id.toolbar_title).text =
                getString(R.string.customization_title)

        (toolbarContainer.layoutParams as AppBarLayout.LayoutParams).apply {
            // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away
            // with the content.
            scrollFlags = 0
        }

        val requestedTab = intent?.extras?.get(EXTRA_PUSH_TYPE) as? PushType
        var selectedTab: PushType? = null
        var tabCount = 0
        with(coordinatorLayout.findViewOrThrow<TabLayout>(R.id.navigation_tabs)) {
            visibility = View.VISIBLE
            tabMode = TabLayout.MODE_FIXED
            tabGravity = TabLayout.GRAVITY_FILL
            setPadding(0, 0, 0, 0)
            if (PushModule.canCustomizeTopics(pushModule)) {
                tabCount++
                addTab(newTab().apply { text = "News Alerts" })
                // The requested push type is only honoured when the news tab exists
                selectedTab = requestedTab
            }
            if (PushModule.canCustomizeWeather(weatherModule)) {
                // Weather becomes the default only when the news tab did not set a type. With no
                // news tab the result is WEATHER. With a news tab and a WEATHER request it is
                // WEATHER. With a news tab and no request it stays null, which maps to index 0.
                if (selectedTab == null) {
                    selectedTab = PushType.WEATHER
                }
                tabCount++
                addTab(newTab().apply { text = "Weather Alerts" })

                addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        setSelectedTab(tab.position)
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) { }
                    override fun onTabUnselected(tab: TabLayout.Tab) { }
                })
            }

            // With a single tab (or none) there is nothing to switch, so the tab strip is hidden.
            if (tabCount < 2) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }


            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            // WEATHER maps to ordinal 1 and anything else, including null, maps to 0. When only
            // the weather tab exists, getTabAt(1) finds no tab, so only the weather fragment is
            // shown.
            setSelectedTab(if (selectedTab == PushType.WEATHER) 1 else 0, this)

            CustomColorManager.tintSimpleToolbar(this@AlertsCustomizationActivity, toolbar,
                    this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels any location lookup still running so its callbacks do not reach a destroyed
        // activity, then drops the reference.
        with(resolveLocationSub) {
            this?.unsubscribe()
            resolveLocationSub = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen, and the item is still passed to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onButtonPressed(purpose: ButtonData.Purpose) {
        when (purpose) {
            ButtonData.Purpose.ENABLE_PUSH -> {
                ModuleManager.pushModule.pushManager.setPushEnabled(true)
                // On Android O and later, the flow hands off to Subscribable.shuntToSettings
                // instead of setting the fragments' isEnabled flags directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Subscribable.shuntToSettings(this)
                }
                else {
                    topicFragment.isEnabled = true
                    weatherFragment.isEnabled = true
                }
            }
        }
    }

    override fun onGetUserLocation() {
        // A request is made only if none is already pending, so repeated taps do not stack
        // permission prompts.
        if (!isRequesting(this)) {
            requestPermission(PermissionManager.Permission.LOCATION, this)
        }
    }

    override fun onPermissionStatus(permission: PermissionManager.Permission, status: PermissionManager.Permission.Status) {
        when (permission) {
            // Location statuses other than GRANTED or DENIED fall through with no action.
            PermissionManager.Permission.LOCATION -> when {
                status == PermissionManager.Permission.Status.GRANTED -> resolveCurrentLocation()
                status == PermissionManager.Permission.Status.DENIED -> needLocationPerms()
            }
            else -> throw IllegalArgumentException("Permission status was updated for an unknown permission type $permission")
        }
    }

    override fun onChannelFound(channel: WeatherContentChannel) {
        val weatherManager = ModuleManager.pushModule.pushManager.weatherManager
        // A channel that is already tracked is ignored, so it is neither added twice nor triggers
        // a reload.
        if (weatherManager.isTrackingChannel(channel.id)) {
            return
        }
        // Push for the new channel is on only if both the channel and push overall are enabled.
        val pushNotifyEnabled =
                channel.isPushEnabled && ModuleManager.pushModule.pushManager.isPushEnabled
        weatherManager.addChannel(channel, pushNotifyEnabled)
        weatherFragment.reloadAdapters()
    }

    override fun onChannelSearchComplete() {
        weatherFragment.popSearch()
    }

    // Ordinal 1 selects weather and any other value selects topics. The layout is passed only from
    // onCreate to sync the highlighted tab, because the tab listener calls this after its tab is
    // already selected.
    private fun setSelectedTab(ordinal: Int, layout: TabLayout? = null) {
        layout?.getTabAt(ordinal)?.select()

        val fragment: AlertsCustomizationFragment
        val tag: String
        when (ordinal) {
            1 -> {
                fragment = weatherFragment
                tag = WEATHER_TAG
            }
            else -> {
                // Leaving the weather tab closes its open search first.
                if (currentFragment == weatherFragment) {
                    weatherFragment.popSearch()
                }
                fragment = topicFragment
                tag = TOPIC_TAG
            }
        }
        currentFragment = fragment
        // commit schedules the replacement rather than running it at once, and the tag names the
        // fragment in the container.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit()
    }

    private fun resolveCurrentLocation() {
        val weatherModule = ModuleManager.weatherModule
        // This reference, not the activity itself, is handed to searchByGeo.
        val contextRef by CheckedWeakRef(this)

        // Each location emitted is stored in AppStateManager.detectedLocation before it becomes a
        // geo search, and the results are observed on the main thread.
        val sub = ObservableLocationService(this@AlertsCustomizationActivity)
                .getLocation(1, TimeUnit.SECONDS)
                .doOnNext { location -> AppStateManager.detectedLocation = location }
                .flatMap { location -> weatherModule.searchByGeo(location, contextRef) }
                .observeOn(AndroidSchedulers.mainThread())

        // Success and failure both end in refreshSearch, and failure shows a toast first. The
        // search result is not used here, because the fragment reads the stored location instead.
        resolveLocationSub = sub.subscribe({ refreshSearch() }, { error ->
            unableToGetLocation()
            Timber.w(error, "Failed to resolve channel from geocode location")
        })
    }

    private fun unableToGetLocation() {
        Toast.makeText(this, R.string.failed_to_get_location, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }

    private fun needLocationPerms() {
        Toast.makeText(this, R.string.need_location_perms, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }

    // Passes whatever location was last stored, which may come from an earlier lookup if the
    // current one failed.
    private fun refreshSearch() {
        weatherFragment.refreshSearch(AppStateManager.detectedLocation)
    }

}
