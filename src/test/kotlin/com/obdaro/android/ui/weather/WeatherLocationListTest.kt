/*
 * Edits the weather location list in ChannelSelectionActivity and checks that the edits and the
 * unit survive a reload. Rows are added with onChannelFound. They are reordered and removed by
 * calling DragSwipeHelper on real view holders, and the unit is switched with the Celsius row's
 * button. Before each read, the RecyclerView is measured and laid out by hand, so its children
 * exist at a known size. loadTheApp then reloads the app, and a new activity is opened to read
 * back what was saved.
 */
package com.obdaro.android.ui.weather

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.weather.selector.DragSwipeHelper
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.loadTheApp
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The weather location list against the stand-in: edits, units, and both read back after a restart. */
@RunWith(RobolectricTestRunner::class)
class WeatherLocationListTest {
    @get:Rule
    val app = SampleAppRule()

    private fun open(): ChannelSelectionActivity =
        Robolectric.buildActivity(ChannelSelectionActivity::class.java).setup().get()

    /**
     * Collects the text of every TextView in a view's subtree, depth-first; any other leaf view
     * adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun list(activity: ChannelSelectionActivity): RecyclerView = activity.findViewById(R.id.location_list)

    /** The last row whose location name is [name] (the user's row, when the default has the same name). */
    private fun row(activity: ChannelSelectionActivity, name: String): RecyclerView.ViewHolder {
        val list = list(activity)
        // Measures with 0 specs, which is the UNSPECIFIED mode, and lays out at 1080x4000 so that
        // all rows are bound at once. A short height could leave the later rows without views to
        // search.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        idleUntil { (0 until list.childCount).any { name in texts(list.getChildAt(it)) } }
        return list.getChildViewHolder((0 until list.childCount).map { list.getChildAt(it) }.last { name in texts(it) })
    }

    private fun shown(activity: ChannelSelectionActivity): List<String> {
        val list = list(activity)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        // Returns every text of every bound row in the list's child order, so the tests below can
        // check both presence and order.
        return (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
    }

    private fun channel(id: String, name: String) = WeatherContentChannel(id, name, true, null, 0.0, 0.0)

    @Test
    fun editsAndUnitsAreSavedAndReadBackAfterARestart() {
        val activity = open()
        // Added in this order, the user's rows are Chicago, Springfield MO and Springfield IL,
        // after the default row.
        activity.onChannelFound(channel("wx-chicago", "Chicago, IL"))
        activity.onChannelFound(channel("wx-springfield-mo", "Springfield, MO"))
        activity.onChannelFound(channel("wx-springfield", "Springfield, IL"))
        val helper = DragSwipeHelper()
        // Springfield, MO is dragged onto Chicago's place, then Springfield, IL is swiped away.
        assertTrue(helper.onMove(list(activity), row(activity, "Springfield, MO"), row(activity, "Chicago, IL")))
        helper.onSwiped(row(activity, "Springfield, IL"), ItemTouchHelper.RIGHT)
        // The Celsius row's button switches the unit. The test then waits until "77°" is gone and
        // "25°" shows.
        row(activity, "Celsius").itemView.findViewById<View>(R.id.button_celsius).performClick()
        idleUntil { "77°" !in shown(activity) && "25°" in shown(activity) }

        // Reloads the app before the list is reopened, so what shows next must come from what was
        // saved.
        loadTheApp()
        val reopened = open()
        idleUntil { "25°" in shown(reopened) && "10°" in shown(reopened) }
        // Keeps only the three location names, in the order shown, and drops temperatures and
        // alert texts.
        val names = shown(reopened).filter { it == "Chicago, IL" || it == "Springfield, MO" || it == "Springfield, IL" }
        // The located or default row (Springfield, IL, the default channel) leads; the user's follow in their order.
        assertEquals(listOf("Springfield, IL", "Springfield, MO", "Chicago, IL"), names)
        assertTrue("Severe Thunderstorm Warning" in shown(reopened))
    }
}
