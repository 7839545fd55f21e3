/*
 * Builds and holds the app's push state. An RxJava chain fetches the push token, turns it into a
 * push service and then a push manager, and pairs that manager with the same token to construct
 * one PushModule. Construction moves a legacy opt-in preference into the manager and decides
 * whether the home screen scroller should show. On Android O and later, when push is supported, it
 * also force-enables push and registers notification channels. The instance then answers
 * capability checks, lists topic and weather channels, and relays incoming alerts through a named
 * bus.
 */
package com.obdaro.android.di

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.data.extensions.immutableCopy
import com.obdaro.android.data.push.ChannelRepos
import com.obdaro.android.data.push.PushUtils
import com.obdaro.android.data.push.data.PushMessage
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.tools.rx.RxBus
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.data.ChannelConfigData
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder
import com.obdaro.mlndata.channels.managers.PushManagerBuilder
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder
import com.obdaro.mlndata.channels.topics.TopicChannels
import com.obdaro.mlndata.channels.topics.TopicOrderingService
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.util.Subcategories
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.push.PushService
import com.obdaro.mlndata.push.data.v2.AppVpd
import com.google.common.base.Optional
import com.google.common.collect.FluentIterable
import rx.Observable
import timber.log.Timber

/**
 * Holds a ready push manager plus the token and support flags it was built with, and the
 * companion's create gathers these inputs. isAppPushEnabled is true when any content subcategory
 * has the push type. doesDeviceSupportPush is a tester override that, when absent, defers to
 * whether a token exists.
 */
class PushModule(
    context: Context,
    val pushManager: PushManager,
    val fcmPushToken: Optional<String>,
    private val isAppPushEnabled: Boolean,
    hasWxPush: Boolean,
    private val doesDeviceSupportPush: Optional<Boolean>
) {
    /**
     * Assigned in init from RxBus under the NOTIFICATION_PUSH_BUS name; onNewAlert sends into it
     * and notificationObservable exposes it to listeners.
     */
    private val notificationBus: RxBus<PushMessage>

    val notificationObservable: Observable<PushMessage>
        get() = notificationBus.asObservable()

    /**
     * Computed once at construction from constructor values only, which is why it can be
     * initialized ahead of the init block.
     */
    val canPush: Boolean = doesAppSupportPush() && doesDeviceSupportPush()

    init {
        notificationBus = RxBus.publishBus<PushMessage>(NOTIFICATION_PUSH_BUS)

        // Load old preferences into the sdk
        val sharedPreferences = AppStateManager.getSharedPreferences(context)
        // Migration runs only while the legacy key exists, and the key is removed at the end, so
        // the block runs at most once unless something writes the key again.
        if (sharedPreferences.contains(Persistence.USER_PUSH_OPTED_IN)) {
            val optedIn = Persistence.getUserOptInStatus(sharedPreferences)
            // Only a stored value of 1 enables push here, but on Android O and later with push
            // supported, the enable call further down sets it to true anyway.
            pushManager.setPushEnabled(optedIn == 1)
            // A stored value of 3 clears the onboarded flag; any other value marks the user as
            // onboarded.
            if (optedIn == 3)
            {
                Persistence.clearHasOnboardedPush(sharedPreferences)
            }
            else
            {
                Persistence.setUserHasOnboarded(sharedPreferences, true)
            }
            sharedPreferences.edit().remove(Persistence.USER_PUSH_OPTED_IN).apply()
        }

        // The scroller is shown when the saved topic list lacks any current content topic id. For
        // example, saved {a, b} against topics {a, b, c} turns it on, while an empty topic set
        // always turns it off because containsAll of nothing is true.
        val topicPreferences = AppStateManager.getSharedPreferences(context)
        val allPushTopicIds = this.contentTopics
        val current = Persistence.getOldTopicList(topicPreferences)
        if (!current.containsAll(allPushTopicIds)) {
            Persistence.setShouldShowHomeScreenScroller(topicPreferences, true)
        } else {
            Persistence.setShouldShowHomeScreenScroller(topicPreferences, false)
        }

        // This is the same test as canPush. forceUpdate runs on every version, while enabling push
        // and creating channels are limited to O and later, where NotificationChannel exists.
        if (doesAppSupportPush() && doesDeviceSupportPush()) {
            pushManager.forceUpdate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pushManager.setPushEnabled(true)
                addNotificationChannels(context, hasWxPush)
            }
        }
    }

    /**
     * Forwards an incoming alert into the bus behind notificationObservable.
     */
    fun onNewAlert(message: PushMessage) {
        notificationBus.send(message)
    }

    /**
     * Guava's or returns the tester override when present and otherwise falls back to whether a
     * token was obtained; an override of false with a token still reports false.
     */
    fun doesDeviceSupportPush(): Boolean = doesDeviceSupportPush.or(fcmPushToken.isPresent)

    fun doesAppSupportPush(): Boolean = isAppPushEnabled

    /**
     * Ids of topic subscriptions whose channel has a content URI, rebuilt from the topic manager
     * on each read. Init reads it too, which works because pushManager is set by the constructor
     * before init runs.
     */
    val contentTopics: Set<String>
        get() {
            val filterContentTopics: (PushManager) -> Set<String> =
                { pushManager1 ->
                    pushManager1.topicManager.allSubscriptions
                        .filter { topicSub -> topicSub.channel.contentUri() != null }
                        .map { topicSub -> topicSub.channel.id }
                        .toSet()
                }

            return filterContentTopics(pushManager)
        }


    /**
     * Public entry with no limit. It returns null rather than an empty list when app or device
     * push is unsupported, and canCustomizeTopics checks for both cases.
     */
    fun getTopicList(filterOutSubscribed: Boolean): List<PushTopicData>? {
        return getTopicList(filterOutSubscribed, -1)
    }

    // a limit of -1 means no limit
    private fun getTopicList(filterOutSubscribed: Boolean, limit: Int): List<PushTopicData>? {
        if (!doesDeviceSupportPush() || !doesAppSupportPush()) {
            return null
        }
        val retVal = mutableListOf<PushTopicData>()
        val allCategories = TopicChannels.fromContent(AppStateManager.getAppData().content)
        for (subscription in pushManager.topicManager.allSubscriptions) {
            // Skips already subscribed entries when asked, and any channel that is not among the
            // topic channels of the current app content.
            if ((filterOutSubscribed && subscription.isSubscribed) || !allCategories.contains(subscription.channel)) {
                continue
            }
            retVal.add(PushTopicData.newInstance(subscription.channel))
            // With a limit of 3 the loop stops after the third added item; with -1 this test never
            // passes.
            if (limit > -1 && retVal.size >= limit) break
        }
        return immutableCopy(retVal)
    }

    /**
     * Unlike getTopicList, this lists every weather subscription, subscribed or not, with no push
     * support check, and rebuilds the list on each read.
     */
    val weatherChannelList: List<PushTopicData>
        get() = pushManager.weatherManager.allSubscriptions
            .asSequence()
            .map { subscription -> PushTopicData.newInstance(subscription.channel) }
            .toList()

    companion object {
        @JvmField
        val TAG: String = PushModule::class.java.simpleName
        @JvmField
        val NOTIFICATION_PUSH_BUS = "$TAG.NOTIFICATION_PUSH_BUS"

        // True only when the app allows push and at least one topic from current content exists.
        // getTopicList also requires device support, so both checks apply.
        @JvmStatic
        fun canCustomizeTopics(pushModule: PushModule): Boolean {
            if (pushModule.doesAppSupportPush()) {
                val topicList = pushModule.getTopicList(false)
                if (topicList != null && !topicList.isEmpty()) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun canCustomizeWeather(weatherModule: WeatherModule): Boolean {
            return weatherModule.isWeatherAlertsEnabled
        }

        // Device support is checked again because canCustomizeWeather ignores it; e.g. weather
        // alerts enabled on a device without push still yields false.
        @JvmStatic
        fun canCustomizeAlerts(pushModule: PushModule, weatherModule: WeatherModule): Boolean {
            return (canCustomizeTopics(pushModule) || canCustomizeWeather(weatherModule)) && pushModule.doesDeviceSupportPush()
        }

        // Declared as an extension inside the companion, so Kotlin callers need the companion in
        // scope, while JvmStatic exposes it to Java as a static method that takes the module as
        // its first argument.
        @JvmStatic
        fun PushModule.channelIsSubscribable(channelId: String?): Boolean {
            val pushModule = this
            val manager = pushModule.pushManager.topicManager
            // Returns false before touching the subscription when push is unsupported, the id is
            // null, or the topic manager is not tracking it. A tracked id still fails if its
            // subscription or channel is null.
            if (!(pushModule.doesAppSupportPush() && pushModule.doesDeviceSupportPush() &&
                        channelId != null && manager.isTrackingChannel(channelId))
            ) {
                return false
            } else {
                val sub = manager.getSubscription(channelId)
                return sub != null && sub.channel != null
            }
        }

        // A missing channel config or wx entry throws here, before any Observable is returned. A
        // missing push domain instead surfaces as an error of the returned Observable, because it
        // is raised inside the chain.
        @JvmStatic
        fun create(
            context: Context,
            realAppId: String,
            network: OkNetwork,
            settings: SettingRetriever,
            warden: ContentWarden
        ): Observable<PushModule> {
            // tester override for device push support
            val sharedPreferences = AppStateManager.getSharedPreferences(context)
            val pushEnabledSetting = sharedPreferences.getString(
                context.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT),
                null
            )
            val doesDeviceSupportPush: Optional<Boolean>
            // An empty value or the device option leaves the override absent so the token decides.
            // The enabled and disabled options force true or false, and any other text is also
            // treated as absent.
            if (!pushEnabledSetting.isNullOrEmpty() && context.getString(R.string.tester_push_support_device) != pushEnabledSetting) {
                if (context.getString(R.string.tester_push_support_enabled) == pushEnabledSetting) {
                    doesDeviceSupportPush = Optional.of(true)
                } else if (context.getString(R.string.tester_push_support_disabled) == pushEnabledSetting) {
                    doesDeviceSupportPush = Optional.of(false)
                } else {
                    doesDeviceSupportPush = Optional.absent()
                }
            } else {
                doesDeviceSupportPush = Optional.absent()
            }
            // App push is allowed when any subcategory of any content category has the push type;
            // with no categories it is false.
            val allowsPush = FluentIterable.from(warden.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .anyMatch(
                    RxDataUtils.filterAsPredicate(
                        Subcategories.getTypeFilter(
                            SubcategoryType.PUSH
                        )
                    )
                )
            val contentAppId = AppStateManager.getAppId()
            val channelConfig = getSetting(settings, "CHANNEL_CONFIG")
            val map = OkUtil.gson().fromJson<Map<String, ChannelConfigData>>(channelConfig, ChannelConfigData.MAP_TYPE)
            val wxConfig = map.get("wx")
            // Comparing against TRUE treats a null isPushEnabled as false.
            val hasWxEnabled = wxConfig != null && java.lang.Boolean.TRUE == wxConfig.isPushEnabled
            // Built eagerly from the warden's settings rather than the settings argument, so the
            // warden serves both as the settings source here and as the content source for the
            // manager.
            val weatherChannelDiscovery = createWeatherDiscovery(network, warden)

            return PushUtils.getToken(context) //fetch the token
                .map<Optional<String>> { Optional.of(it) } //wrap the token so a failure can fall back to an absent one
                .doOnError { e -> Timber.w(e, "Unable to get push token") }
                .onErrorReturn { Optional.absent() }
                .toObservable()
                .publish { o ->
                    val ps = o.map { token -> createPushService(context, realAppId, contentAppId, network, token, settings) }
                    // Inside publish the single token emission is shared between two branches. One
                    // branch builds the service and then the manager, and zipWith pairs that
                    // manager with the same token, so the token is fetched once and the module
                    // receives both.
                    ps.flatMap { pushService ->
                        createPushManagerObservable(
                            context,
                            contentAppId,
                            pushService,
                            network,
                            settings,
                            warden,
                            weatherChannelDiscovery
                        )
                    }
                        .zipWith(
                            o
                        ) { manager, token ->
                            PushModule(
                                context,
                                manager,
                                token,
                                allowsPush,
                                hasWxEnabled,
                                doesDeviceSupportPush
                            )
                        }
                }

        }

        /**
         * PushService should only be created if the token is present AND the appIds
         * are the exact same. if the appIds don't match then just use the no-op impl.
         *
         * @param context   used to get uuid
         * @param appId     the app id of the context app, not always the content one
         * @param contentId the content app id
         * @param network   network library to do the heavy lifting
         * @param token     the push token, if any
         * @param settings  used to look up the push domain
         * @return the push service
         */
        @JvmStatic
        private fun createPushService(
            context: Context,
            appId: String,
            contentId: String,
            network: OkNetwork,
            token: Optional<String>,
            settings: SettingRetriever
        ): PushService {
            // Both conditions must hold; a present token with a different content app id still
            // gets NO_OP, as does a failed token fetch turned absent upstream.
            return if (token.isPresent && appId == contentId) {
                val uuid = AppStateManager.getUUID(context)
                Timber.d("Building PushService with: appId:%s, uuid:%s", appId, uuid)
                // A missing PUSH_DOMAIN throws through error(), which inside the create chain's
                // map becomes an error of the returned Observable. The device descriptor combines
                // a fixed version string with the build's device and OS values.
                PushService.Impl(
                    network,
                    settings.getSettingForKey("PUSH_DOMAIN").orNull() ?: error("Unable to find push domain"),
                    appId,
                    token.get(),
                    uuid,
                    AppVpd(
                        "v5.12.12(v5.12.12)",
                        Build.DEVICE,
                        Build.VERSION.SDK_INT.toString(),
                        Build.VERSION.RELEASE
                    )
                )
            } else {
                Timber.d("Using No-Op push service, token:%s isAppReal:%s", token.isPresent, appId == contentId)
                PushService.NO_OP
            }
        }

        // Parses CHANNEL_CONFIG into a map keyed by channel type and builds discovery from the wx
        // entry's hosts, throwing IllegalStateException through error() when either is missing.
        @JvmStatic
        private fun createWeatherDiscovery(network: OkNetwork, settings: SettingRetriever): WeatherChannelDiscovery {
            val channelConfig = settings.getSettingForKey("CHANNEL_CONFIG").orNull()
                ?: error("Unable to find channel config for app")
            val configSets = OkUtil.gson().fromJson<Map<String, ChannelConfigData>>(channelConfig, ChannelConfigData.MAP_TYPE)
            val wx = configSets.get("wx") ?: error("Unable to find WX Channel config")
            return WeatherChannelDiscovery(network, wx.discoverHost, wx.idLookupHost)
        }


        /**
         * Creates a [PushManager] Observable.
         *
         * @param context used for generating storage implementations
         * @param contentAppId the content app id the storage is keyed on
         * @param pushService the push service to sync the data with
         * @param network the heavy lifter for most of the ops
         * @param settings used for topic ordering
         * @param content allows for getting Content channels
         * @param weather allows for getting Weather channels
         * @return the observable push manager
         */
        @JvmStatic
        private fun createPushManagerObservable(
            context: Context,
            contentAppId: String,
            pushService: PushService,
            network: OkNetwork,
            settings: SettingRetriever,
            content: ContentRetriever,
            weather: ChannelIdLookup<WeatherContentChannel>
        ): Observable<PushManager> {
            val channelRepos = ChannelRepos(contentAppId)
            // The manager combines the state repo and push service with a topic config and a
            // weather channel config. The topic config holds stored and user topics, content topic
            // channels and the ordering service. The builder's result is converted to an
            // Observable so create can flatMap it.
            return PushManagerBuilder.create(
                channelRepos.stateRepo(context),
                pushService,
                TopicManagerBuilder.Config(
                    channelRepos.topicRepo(context),
                    channelRepos.userTopicRepo(context),
                    TopicChannels.fromContent(content),
                    TopicOrderingService.Impl.from(network, settings)
                ),
                ChannelManagerBuilder.Config(
                    channelRepos.weatherRepo(context),
                    weather
                )
            )
                .toObservable()
        }

        // Both channels get the same importance, sound and vibration, and the wx channel is
        // created only when the caller reports wx push enabled.
        @JvmStatic
        fun addNotificationChannels(context: Context, hasWxPush: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Timber.v("starting to add channels and force enabling push")
                val notificationManager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                var soundUri = if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                    Uri.parse(
                        String.format(
                            "android.resource://%s/%s",
                            context.packageName,
                            R.raw.custom_push
                        )
                    )
                } else {
                    RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                    )
                }
                // Vibration pattern in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500.
                val completedSoundVibrate = longArrayOf(0, 500, 200, 500)

                // Importance starts LOW. A stored opt-in status of 2 sets NONE; otherwise either
                // sound or vibrate being enabled raises it to DEFAULT. Both settings default to
                // true, so a missing setting gives DEFAULT, while a status of 1 with both turned
                // off stays LOW.
                var importance = NotificationManager.IMPORTANCE_LOW
                val sharedPreferences =
                    AppStateManager.getSharedPreferences(context)

                val backendPushStatus =
                    Persistence.getUserOptInStatus(sharedPreferences)

                val userOptInChoice = 2
                if (userOptInChoice == backendPushStatus) {
                    importance =
                        NotificationManager.IMPORTANCE_NONE
                } else if (sharedPreferences.getBoolean(
                        PushUtils.SETTING_SOUND,
                        true
                    ) || sharedPreferences.getBoolean(
                        PushUtils.SETTING_VIBRATE,
                        true
                    )
                ) {
                    importance = NotificationManager.IMPORTANCE_DEFAULT
                }


                // Channel id and name come from string resources, and notifications posted with
                // this id take the importance, sound and vibration set here.
                val notificationChannel: NotificationChannel = NotificationChannel(
                    context.getString(R.string.alert_notification_channel_id),
                    context.getString(R.string.alert_notification_channel_name),
                    importance
                )
                notificationChannel.setSound(soundUri, audioAttributes)
                notificationChannel.setVibrationPattern(completedSoundVibrate)
                notificationManager.createNotificationChannel(notificationChannel)

                if (hasWxPush) {
                    val wxNotificationChannel: NotificationChannel = NotificationChannel(
                        context.getString(R.string.wx_notification_channel_id),
                        context.getString(R.string.wx_notification_channel_name),
                        importance
                    )

                    wxNotificationChannel.setSound(soundUri, audioAttributes)
                    wxNotificationChannel.setVibrationPattern(completedSoundVibrate)
                    notificationManager.createNotificationChannel(wxNotificationChannel)
                    Timber.v("added wxChannel as well.")
                }


                Timber.v("finished adding channels.")
            }
        }


    }
}
