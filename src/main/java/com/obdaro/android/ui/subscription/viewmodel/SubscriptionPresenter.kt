/*
 * Drives one push-topic toggle row: attachView styles the view and shows the topic,
 * setDesiredSubscriptionState applies the user's choice, and getSubscriptionState reads the real
 * state back into the switch. NEWS items use the topic calls, and every other PushType uses the
 * weather-channel calls. After a change, a push-stream subscription re-reads the state on the main
 * thread each time a REQUESTING result arrives, so the switch follows the outcome.
 */
package com.obdaro.android.ui.subscription.viewmodel

import android.content.Context

import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.mlndata.channels.PushManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class SubscriptionPresenter(val data: PushTopicData) :
    ListPresenter<SubscriptionPresenter.View>, Subscribable {

    interface View {
        fun setupStyle()
        fun setData(data: PushTopicData)
        fun setSwitchState(enabled: Boolean)
    }

    private var viewRef: View? by WeakRef(null)
    private var subscription: Subscription? = null
    private var subscribed = false

    fun getSubscriptionState(context: Context) {
        subscribed = if (data.type == PushType.NEWS) isSubscribedToTopic(
            context,
            data.channelId
        )
        else isSubscribedToWeatherChannel(context, data.channelId)
        // Skipped when no view is attached, while subscribed is still updated.
        viewRef?.setSwitchState(subscribed)
    }

    fun setDesiredSubscriptionState(
        context: Context,
        subscribe: Boolean
    ) {
        if (data.type == PushType.NEWS) {
            if (subscribe) subscribeToTopic(context, data.channelId)
            else unsubscribeFromTopic(context, data.channelId)
        } else {
            if (subscribe) subscribeToWeatherChannel(
                context,
                data.channelId
            )
            else unsubscribeFromWeatherChannel(
                context,
                data.channelId
            )
        }
        // Read back at once so the switch reflects the state right after the request, before any
        // stream result.
        getSubscriptionState(context)
        // Cancels the previous listener so that repeated toggles keep only one stream
        // subscription, which holds the latest context.
        subscription?.unsubscribe()
        subscription = getPushStreamObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                if (result.state == PushManager.UpdateResult.State.REQUESTING) getSubscriptionState(context)
            }
    }

    override fun attachView(view: View) {
        this.viewRef = view
        view.setupStyle()
        view.setData(data)
    }

    override fun detach() {
        // Later state reads still run but no longer reach a view.
        viewRef = null
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    class Factory :
        StreamAdapter.PresenterFactory<PushTopicData, View, SubscriptionPresenter> {
        override fun createPresenter(data: PushTopicData): SubscriptionPresenter {
            return SubscriptionPresenter(data)
        }

        override fun canCreate(data: PushTopicData): Boolean {
            return true
        }

    }
}
