/*
 * Builds one tab's list from a mixed row list: an optional ButtonData row followed by the
 * subclass's PushTopicData channels. Each row's class picks its view type. Subclasses supply the
 * channels and read and write each channel's subscription. The base class keeps the switches in
 * step with the isEnabled flag by building a fresh adapter whenever the flag is set.
 */
package com.obdaro.android.ui.alertcustomization.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.mln.R
import com.obdaro.android.ui.alertcustomization.data.ButtonData
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.subscription.model.PushTopicData

/**
 * One tab of the alerts customization screen: a list of alert switches, one per channel, each
 * saved through the push module. While push is off (in the app or in the system), the list starts
 * with the enable-push button and the switches are disabled.
 */
abstract class AlertsCustomizationFragment : Fragment(), Subscribable {

    /**
     * Every assignment rebuilds the adapter, even when the value is unchanged, so each resume
     * redraws the list.
     */
    var isEnabled: Boolean = true
        set(value) {
            field = value
            reloadAdapters()
        }

    /**
     * Held only between onCreateView and onDestroyView. A reload while no view exists assigns
     * nothing.
     */
    private var list: RecyclerView? = null

    /** The channels that this tab lists. */
    protected abstract fun channels(): List<PushTopicData>

    protected abstract fun isSubscribed(channelId: String): Boolean

    protected abstract fun setSubscribed(channelId: String, subscribed: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_alert_settings, container, false)
        list = view.findViewById<RecyclerView>(R.id.alert_list).apply {
            layoutManager = LinearLayoutManager(context)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the system notification settings reads the push state again.
        isEnabled = ModuleManager.pushModule.pushManager.isPushEnabled &&
            NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        list = null
    }

    open fun reloadAdapters() {
        // Without an attached context, no rows are built.
        val context = context ?: return
        val rows = mutableListOf<Any>()
        if (!isEnabled) {
            rows.add(ButtonData.getPushButton(context, 0))
        }
        rows.addAll(channels())
        list?.adapter = RowAdapter(rows)
    }

    private inner class RowAdapter(private val rows: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        /**
         * Type 0 is the button row. Every other row is type 1, which onCreateViewHolder inflates
         * as a bare switch row.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is ButtonData) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 0) ButtonViewHolder.create(parent)
            else object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_alert_switch, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is ButtonData -> (holder as ButtonViewHolder).bind(row)
                is PushTopicData -> (holder.itemView as SwitchCompat).apply {
                    // A recycled switch still holds the listener of the channel it showed before.
                    // Clearing it first keeps the isChecked assignment below from subscribing or
                    // unsubscribing that old channel.
                    setOnCheckedChangeListener(null)
                    text = row.name ?: row.channelId
                    isChecked = isSubscribed(row.channelId)
                    // Qualified to read the fragment's push flag. Inside apply, a plain isEnabled
                    // would be the switch's own property.
                    isEnabled = this@AlertsCustomizationFragment.isEnabled
                    setOnCheckedChangeListener { _, checked -> setSubscribed(row.channelId, checked) }
                }
            }
        }
    }
}
