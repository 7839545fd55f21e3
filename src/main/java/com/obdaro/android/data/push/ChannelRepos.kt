package com.obdaro.android.data.push

import android.content.Context
import com.obdaro.mlndata.channels.repos.ChannelRepo

/**
 * The device storage of the push state, one preferences file for all apps with each entry keyed
 * on the content app id, so apps that share content share their push state.
 */
class ChannelRepos(private val contentAppId: String) {

    fun stateRepo(context: Context): ChannelRepo = PreferenceRepo(context, "state")

    fun topicRepo(context: Context): ChannelRepo = PreferenceRepo(context, "topics")

    fun userTopicRepo(context: Context): ChannelRepo = PreferenceRepo(context, "userTopics")

    fun weatherRepo(context: Context): ChannelRepo = PreferenceRepo(context, "weather")

    private inner class PreferenceRepo(context: Context, name: String) : ChannelRepo {
        // All repos and all apps share this one file; only the key tells them apart.
        private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // For example, content app id "abc" and the topics repo give the key "abc.topics".
        private val key = "$contentAppId.$name"

        override fun read(): String? = preferences.getString(key, null)

        override fun write(json: String) {
            // apply() writes in the background; a read right after still sees the new JSON.
            preferences.edit().putString(key, json).apply()
        }
    }

    companion object {
        /**
         * Renaming the file drops all stored push state.
         */
        private const val PREFS_NAME = "PushChannels"
    }
}
