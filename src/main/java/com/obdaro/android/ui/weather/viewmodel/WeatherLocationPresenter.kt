/*
 * Drives one location row. On attach it fills the row's name, selection and empty conditions, asks
 * the view to check push, and requests the channel's conditions and alert, which arrive in
 * onAlertConditions. Selection, subscription state, moving and removing all go through the shared
 * WeatherLocationListPresenter, so every row reads the same state. Detach cancels the pending
 * request and drops the view, so a late result is ignored.
 */
package com.obdaro.android.ui.weather.viewmodel

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.obdaro.android.domain.WeatherAlertConditionsInteractor
import com.obdaro.android.domain.WeatherAlertConditionsInteractor.AlertConditions
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData

/**
 * One row of the weather location list: the location, its current conditions and most important
 * alert in the list's units, its alert bell, and its selection.
 */
class WeatherLocationPresenter(
    val data: WeatherLocationStreamData,
    private val list: WeatherLocationListPresenter,
    private val interactor: WeatherAlertConditionsInteractor,
    private val errorText: String?
) : ListPresenter<WeatherLocationPresenter.View>, WeatherAlertConditionsInteractor.OnAlertConditions {

    interface View {
        fun checkPushEnabled()
        fun setPushState(state: WeatherLocationStreamData.PushState)
        fun setChannelSubscribed(channelId: String, isSubscribed: Boolean)
        fun setLocationInfo(channelName: String?, channelId: String, type: WeatherLocationStreamData.Type)
        fun setSelected(isSelected: Boolean, isNewSelection: Boolean)
        fun clearConditions(error: String?)
        fun setConditions(updateTime: Long, description: String, iconUrl: String, alert: String?)
        fun setTemperature(temperature: Int)
    }

    private var view: View? = null

    /** A user's location can be moved and removed; the located or default one cannot. */
    val isManaged: Boolean
        get() = data.type == WeatherLocationStreamData.Type.MANAGED

    override fun attachView(view: View) {
        this.view = view
        view.setLocationInfo(data.channel.name, data.channel.channelId, data.type)
        // Passes isNewSelection as false here; only setAsSelectedLocation passes true.
        view.setSelected(list.isSelected(data), false)
        // The row starts without conditions or error text until the request below answers.
        view.clearConditions(null)
        view.checkPushEnabled()
        interactor.requestAlertConditions(data.channel.channelId, this)
    }

    override fun detach() {
        interactor.cancel()
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    override fun onAlertConditions(alertConditions: AlertConditions) {
        val view = view ?: return
        when (alertConditions) {
            is AlertConditions.Result -> {
                view.setConditions(alertConditions.updateTime, alertConditions.description, alertConditions.icon,
                    alertConditions.alertTitle)
                // The temperature is taken in the list's units as they are when the result
                // arrives.
                view.setTemperature(alertConditions.getTemp(list.units))
            }
            is AlertConditions.ServiceError -> view.clearConditions(errorText)
        }
    }

    fun setAsSelectedLocation() {
        list.select(data)
        view?.setSelected(true, true)
    }

    /** The bell shows only on a user's location, and only while weather pushes reach the user. */
    fun refreshPushState(weatherPushEnabled: Boolean) {
        val state = when {
            // The cases are checked in order, and any of these three being off gives DISABLED
            // before the subscription is looked at. For example, a managed, subscribed channel
            // with weatherPushEnabled false still shows DISABLED.
            !weatherPushEnabled || !isManaged || !list.pushEnabled -> WeatherLocationStreamData.PushState.DISABLED
            list.isSubscribed(data.channel.channelId) -> WeatherLocationStreamData.PushState.ON
            else -> WeatherLocationStreamData.PushState.OFF
        }
        view?.setPushState(state)
    }

    fun setPushEnabled(enabled: Boolean) {
        val view = view ?: return
        // Asks the view to change the subscription, then repeats the push check, as on attach.
        view.setChannelSubscribed(data.channel.channelId, enabled)
        view.checkPushEnabled()
    }

    /** Dragged onto the row of [target]: this location takes its place. */
    fun moveTo(target: WeatherLocationPresenter): Boolean =
        isManaged && target.isManaged && list.moveChannel(data.channel.channelId, target.data.channel.channelId)

    /**
     * Does nothing on the located or default row, which has no place among the user's channels.
     */
    fun remove() {
        if (isManaged) list.removeChannel(data.channel.channelId)
    }
}
