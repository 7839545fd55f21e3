/*
 * Gives implementing views and presenters ready-made push behavior through default methods, so
 * nothing is stored in the implementer. Weather and topic ids go to two separate channel managers
 * taken from the push manager: subscribe and unsubscribe set one flag on a channel id, and the
 * is-subscribed checks read back that channel's subscription. The weather check also reads the
 * system's notification switches, and a static helper opens the app's notification settings.
 */
package com.obdaro.android.data.push;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelSubscription;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import org.jetbrains.annotations.Nullable;

import rx.Observable;

/**
 * For views and presenters that show or change push subscriptions: every member reaches the push
 * manager of the app's push module.
 */
public interface Subscribable {

    /** The progress of each send of the push state to the push server. */
    default Observable<PushManager.UpdateResult> getPushStreamObservable() {
        // Passes the push manager's update stream through unchanged.
        return pushManager().observeUpdates();
    }

    /**
     * Whether weather pushes reach the user: push is on in the app, the app's notifications are on
     * and, from Android O, the weather notification channel is not blocked.
     */
    default boolean isWeatherPushEnabled(Context context) {
        // The app-level checks come first, so push switched off in the app or all app
        // notifications off means no weather pushes, whatever the channel says.
        if (!pushManager().isPushEnabled() || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getNotificationChannel exists only from API 26, hence the version check; a channel
            // not yet created counts as enabled, and only IMPORTANCE_NONE blocks it.
            NotificationChannel channel = manager.getNotificationChannel(context.getString(R.string.wx_notification_channel_id));
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        // Before Android O there are no channels, so the two switches above are the whole answer.
        return true;
    }

    default void subscribeToWeatherChannel(Context context, String channelId) {
        weatherManager().setSubscribed(channelId, true);
    }

    default void unsubscribeFromWeatherChannel(Context context, String channelId) {
        weatherManager().setSubscribed(channelId, false);
    }

    default boolean isSubscribedToWeatherChannel(Context context, String channelId) {
        // A null id or a null from the manager reads as not subscribed instead of failing.
        ChannelSubscription<WeatherContentChannel> subscription = getWeatherChannel(channelId);
        return subscription != null && subscription.isSubscribed();
    }

    default void subscribeToTopic(Context context, String channelId) {
        topicManager().setSubscribed(channelId, true);
    }

    default void unsubscribeFromTopic(Context context, String channelId) {
        topicManager().setSubscribed(channelId, false);
    }

    default boolean isSubscribedToTopic(Context context, String channelId) {
        ChannelSubscription<TopicChannel> subscription = getTopicChannel(channelId);
        return subscription != null && subscription.isSubscribed();
    }

    @Nullable
    default ChannelSubscription<WeatherContentChannel> getWeatherChannel(String channelId) {
        // The null guard lets callers pass unchecked ids; the manager is never asked about null.
        return channelId == null ? null : weatherManager().getSubscription(channelId);
    }

    @Nullable
    default ChannelSubscription<TopicChannel> getTopicChannel(String channelId) {
        return channelId == null ? null : topicManager().getSubscription(channelId);
    }

    default boolean isTrackingWeatherChannel(String channelId) {
        // Tracking is asked of the manager apart from subscription; a null id is never tracked.
        return channelId != null && weatherManager().isTrackingChannel(channelId);
    }

    default boolean isTrackingTopic(String channelId) {
        return channelId != null && topicManager().isTrackingChannel(channelId);
    }

    /** Opens the system notification settings of the app (Android O and later). */
    @TargetApi(Build.VERSION_CODES.O)
    static void shuntToSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // Starting an activity from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private PushManager pushManager() {
        // Looked up on every call, as an interface holds no fields; each default method above
        // reaches the managers through here.
        return ModuleManager.INSTANCE.getPushModule().getPushManager();
    }

    private ChannelManager.Mutable<WeatherContentChannel> weatherManager() {
        return pushManager().getWeatherManager();
    }

    private ChannelManager.Mutable<TopicChannel> topicManager() {
        return pushManager().getTopicManager();
    }
}
