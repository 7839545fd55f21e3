package com.obdaro.android.ui.alertcustomization.view

import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.subscription.model.PushTopicData

/** The news alerts tab: one switch per push topic of the app's content, in the topics' order. */
class TopicAlertSettingsFragment : AlertsCustomizationFragment() {

    /**
     * A null list becomes an empty one, leaving only the enable-push button when it is shown.
     */
    override fun channels(): List<PushTopicData> = ModuleManager.pushModule.getTopicList(false).orEmpty()

    /**
     * requireContext throws when the fragment is not attached.
     */
    override fun isSubscribed(channelId: String) = isSubscribedToTopic(requireContext(), channelId)

    override fun setSubscribed(channelId: String, subscribed: Boolean) {
        if (subscribed) subscribeToTopic(requireContext(), channelId)
        else unsubscribeFromTopic(requireContext(), channelId)
    }
}
