/*
 * Receives GCM messages, parses the "message" and "attrs" bundle strings into a PushMessage and
 * decides whether to show it. Weather pushes tied to a channel are shown only while that stored
 * channel subscription is active; otherwise a deferred unregister for the channel is recorded in
 * preferences. Shown messages need a title and a matching app version range, and sound is
 * suppressed within 30 seconds of the last sounded push. Unread titles and the last-sound time are
 * kept in shared preferences per push type, and each type posts under its own notification id, so
 * a newer push replaces the older notification of the same type.
 */
package com.obdaro.android.mln.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.data.push.PushUtils;
import com.obdaro.android.data.push.data.PushMessage;
import com.obdaro.android.data.push.data.PushType;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.mlndata.channels.ChannelSubscription;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.threeten.bp.Instant;

import timber.log.Timber;

public class DoAppGcmListenerService extends GcmListenerService {
  private static final String MESSAGE = "message";
  private static final String ATTRIBUTES = "attrs";

  public static final String TAG = DoAppGcmListenerService.class.getSimpleName();
  /**
   * In milliseconds, i.e. 30 seconds between sounded notifications.
   */
  public static final long LAST_PUSH_SOUND_MIN_DELAY = 30000;
  /**
   * Stored list holds the new title plus at most four earlier ones.
   */
  public static final int MAX_PUSH_TITLES = 5;

  /**
   * Clear all notifications and unread push titles
   */
  public static void clearAllNotifications(Context context) {
    SharedPreferences settings = AppStateManager.INSTANCE.getSharedPreferences(context);
    // Clears unread titles for every push type before cancelling this app's notifications, so the
    // next push starts a fresh list.
    Persistence.clearUnreadPushTitles(settings, PushType.values());

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancelAll();
  }

  /**
   * Fetched on first use in sendNotification and reused afterwards.
   */
  private NotificationManager mNotificationManager;
  /**
   * Called when message is received.
   *
   * @param data Data bundle containing message data as key/value pairs.
   * For Set of keys use data.keySet()
   */
  @Override
  public void onMessageReceived(String from, Bundle data) {
    super.onMessageReceived(from, data);
    // An empty bundle is ignored; any exception from parsing, filtering or posting is logged and
    // dropped.
    if (!data.isEmpty()) {
      String pushContent = data.getString(MESSAGE);
      String pushAttributes = data.getString(ATTRIBUTES);
      Timber.d("Push Content: " + pushContent);
      Timber.d("Push Attributes: " + pushAttributes);
      try {
        PushMessage pushMessage = new PushMessage(pushContent, pushAttributes);
        if (isUserInterested(pushMessage)) {
          prepareAndSendNotification(pushMessage);
        } else {
          cleanUpPushRegistration(pushMessage);
        }
      } catch (Exception e) {
        Timber.w(e, "Could not parse push message: " + pushContent);
      }
    }
  }

  /**
   * Pushes other than weather, and weather pushes with no channel id, are always wanted; a weather
   * push whose channel has no stored subscription is rejected.
   */
  private boolean isUserInterested(PushMessage pushMessage) {
    String channelId = pushMessage.getAttributes().getChannelId();
    PushType pushType = pushMessage.getAttributes().getType();
    boolean positiveDecision = true;

    if (pushType.equals(PushType.WEATHER) && !Strings.isNullOrEmpty(channelId)) {
      // weather pushes for a channel are only wanted if that stored channel allows them
      positiveDecision = false;
      ChannelSubscription<WeatherContentChannel> subscription =
          ModuleManager.INSTANCE.getPushModule().getPushManager().getWeatherManager().getSubscription(channelId);
      if (subscription != null) {
        positiveDecision = subscription.isSubscribed();
      }
    }
    return positiveDecision;
  }

  private void cleanUpPushRegistration(PushMessage pushMessage) {
    String channelId = pushMessage.getAttributes().getChannelId();
    Timber.i("Cleaning up push registration for channelId %s", channelId);
    // Only weather pushes with a channel id are rejected, so the id is normally present here.
    if (!Strings.isNullOrEmpty(channelId)) {
      SharedPreferences settings = AppStateManager.INSTANCE.getSharedPreferences(getApplicationContext());
      Persistence.requestDeferredUnregister(settings, channelId);
    }
  }

  public void prepareAndSendNotification(PushMessage pushMessage) {
    final PushMessage.Content msg = pushMessage.getContent();
    final PushMessage.Attributes attrs = pushMessage.getAttributes();

    final String notifTitle = msg.getTitle();
    final String minVersion = attrs.getMinVersion();
    final String maxVersion = attrs.getMaxVersion();
    Timber.i("Preparing to send notification");

    if (shouldDisplay(notifTitle, minVersion, maxVersion)) {
      SharedPreferences settings = AppStateManager.INSTANCE.getSharedPreferences(getApplicationContext());
      long lastSound = Persistence.getLastPushSound(settings).toEpochMilli();
      long current = System.currentTimeMillis();
      // Elapsed time since the last sounded push, e.g. last sound at 10000 and now 25000 gives
      // 15000, below 30000, so silent.
      long shouldBeSilent = current - lastSound;
      Timber.d("Time since last sound: " + shouldBeSilent + "ms");
      // Silent if the push names no sound or the previous sound was under 30 seconds ago.
      boolean isSilent = Strings.isNullOrEmpty(attrs.getSound()) || shouldBeSilent < LAST_PUSH_SOUND_MIN_DELAY;
      Timber.d("Is silent? " + isSilent);
      ResolvableMlnUris.tryParseUri(attrs.getUrl());
      sendNotification(pushMessage, isSilent);
    }
  }

  private boolean shouldDisplay(String title, String minVersion, String maxVersion) {
    // Needs a non-empty title; each version bound applies only when set and must satisfy the
    // comparison sign shown.
    return !Strings.isNullOrEmpty(title) &&
        (Strings.isNullOrEmpty(minVersion) || DataUtils.compareToCurrentAppVersion(minVersion) <= 0) &&
        (Strings.isNullOrEmpty(maxVersion) || DataUtils.compareToCurrentAppVersion(maxVersion) >= 0);
  }

  /**
   * Create and show a simple notification containing the received GCM message.
   */

  private void sendNotification(PushMessage pushMessage, boolean isSilent) {
    // get preferences and modify titles list
    SharedPreferences settings = AppStateManager.INSTANCE.getSharedPreferences(this);
    PushType pushType = pushMessage.getAttributes().getType();
    List<String> currentTitles = Persistence.getUnreadPushTitles(settings, pushType);
    // Keeps at most four earlier titles, e.g. stored [A, B, C, D, E] gives displayed [A, B, C, D]
    // and a new stored list [T, A, B, C, D].
    List<String> displayedTitles = currentTitles.subList(0, Math.min(currentTitles.size(), MAX_PUSH_TITLES - 1));
    ImmutableList<String> newTitles = new ImmutableList.Builder<String>()
        .add(pushMessage.getContent().getTitle())
        .addAll(displayedTitles)
        .build();
    Persistence.setUnreadPushTitles(settings, pushType, newTitles);

    // create notification, add vibrate/sound if allowed
    MLNNotificationBuilder notifBuilder = new MLNNotificationBuilder(pushMessage).unreadTitles(displayedTitles);
    // Sound and vibration follow user settings that default to on; the last-sound time is updated
    // whenever the push is not silent, even if both settings are off.
    if (!isSilent) {
      notifBuilder
          .makeNoise(settings.getBoolean(PushUtils.SETTING_SOUND, true))
          .vibrate(settings.getBoolean(PushUtils.SETTING_VIBRATE, true));
      Persistence.setLastPushSound(settings, Instant.now());
    }
    Notification notification = notifBuilder.build(this);

    // send it!
    if (mNotificationManager == null) {
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    // The push type's ordinal serves as the id, so one notification per type is shown at a time.
    mNotificationManager.notify(pushType.ordinal(), notification);
  }


}
