/*
 * Turns one PushMessage into an Android Notification. The constructor reads the type, title and
 * parsed content URI, and the fluent setters store the unread list and the sound and vibrate
 * flags. build picks stack mode when unread titles were given and single mode otherwise. Each mode
 * gets its own icon, style and tap intent, then sound options are applied to both. Image loading
 * uses Picasso's synchronous get, so building a single notification with an image URL blocks the
 * calling thread while it downloads.
 */
package com.obdaro.android.mln.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.data.push.data.PushMessage;
import com.obdaro.android.data.push.data.PushType;
import com.obdaro.android.mln.content.navigation.MlnJumpUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris;
import com.obdaro.android.mln.views.CircleTransform;
import com.obdaro.android.ui.utils.activity.RouterActivity;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

public class MLNNotificationBuilder {
  private final PushType type;
  private final Optional<ResolvableMlnUri> contentUri;
  /**
   * Absent means single mode; only unreadTitles changes it.
   */
  private Optional<List<String>> unreadTitles = Optional.absent();
  private final String title;
  private final PushMessage message;
  private boolean soundEnabled = false;
  private boolean vibrateEnabled = false;

  public MLNNotificationBuilder(final PushMessage message) {
    this.message = message;
    this.type = message.getAttributes().getType();
    this.title = message.getContent().getTitle();
    // Absent when the URL does not parse; the single-mode tap intent then carries no URI or title
    // extras.
    this.contentUri = ResolvableMlnUris.tryParseUri(message.getAttributes().getUrl());
  }

  public MLNNotificationBuilder unreadTitles(@Nullable final List<String> unreadTitles) {
    // Null and empty lists both give absent, so an empty list yields a single notification instead
    // of a stack of one.
    if (unreadTitles == null || unreadTitles.isEmpty()) {
      this.unreadTitles = Optional.absent();
    } else {
      this.unreadTitles = Optional.of(unreadTitles);
    }
    return this;
  }

  public MLNNotificationBuilder makeNoise(final boolean shouldMakeNoise) {
    soundEnabled = shouldMakeNoise;
    return this;
  }

  public MLNNotificationBuilder vibrate(final boolean shouldVibrate) {
    vibrateEnabled = shouldVibrate;
    return this;
  }

  public Notification build(final Context context) {
    final NotificationCompat.Builder builder;
    final boolean stackMode = unreadTitles.isPresent();

    // In stack mode this content text is later replaced by the alert count text.
    builder = new NotificationCompat.Builder(context)
        .setContentTitle("The Gazette")
        .setContentText(title)
        .setTicker(title)
        .setAutoCancel(true);

    if(stackMode) {
      builder
          .setSmallIcon(type.getStackIcon());
      applyStackNotificationStyle(context,builder);
      applyStackInteractions(context, builder);
    } else {
      builder.setSmallIcon(type.getIcon());
      applySingleNotificationStyle(context, builder);
      applySingleInteractions(context, builder);
    }

    // Runs after either branch, so sound and vibration apply equally to single and stacked
    // notifications.
    applySoundOptions(context,builder);

    return builder.build();
  }

  private void applySingleNotificationStyle(final Context context,
                                            final NotificationCompat.Builder builder) {

    final String imageUrl = message.getContent().getImageUrl();
    // The same URL is fetched twice: once as a circular 200x200 large icon and once full-size for
    // the big picture.
    final Optional<Bitmap> pushImageIcon = getPushImageIcon(context, imageUrl);
    final NotificationCompat.Style style;
    if(pushImageIcon.isPresent()){
      builder.setLargeIcon(pushImageIcon.get());
    }
    final Optional<Bitmap> remotePushImage = getRemotePushImage(context, imageUrl);
    if(remotePushImage.isPresent()){
      // bigLargeIcon(null) hides the large icon while expanded, so the circular icon shows only
      // when collapsed.
      style = new NotificationCompat.BigPictureStyle()
              .setBigContentTitle("The Gazette")
              .setSummaryText(title)
              .bigPicture(remotePushImage.get())
              .bigLargeIcon((Bitmap) null);
    } else {
      // Without a picture, the expanded view shows the full title text.
      style = new NotificationCompat.BigTextStyle()
          .setBigContentTitle("The Gazette")
          .bigText(title);
    }
    builder.setStyle(style);
  }

  private void applySingleInteractions(final Context context,
                                       final NotificationCompat.Builder builder) {
    final Intent intent = getMlnUriIntent(context, contentUri, title);
    // FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent so the new extras apply. Single
    // and stack both use index 0, so a later notification of the same type replaces the earlier
    // intent.
    final PendingIntent pendingIntent = PendingIntent.getActivity(context, getRequestCode(0),
        intent, PendingIntent.FLAG_CANCEL_CURRENT);
    builder.setContentIntent(pendingIntent);
  }

  private void applyStackNotificationStyle(final Context context,
                                           final NotificationCompat.Builder builder) {
    final String allText;
    final List<String> unread = unreadTitles.get();
    // The count includes the current message, for example 2 unread titles plus this one gives "3
    // News Alerts".
    final int count = unread.size() + 1;
    final String pluralTxt;
    if(PushType.NEWS.equals(type)){
      pluralTxt = "%d News Alerts";
    }else if(PushType.WEATHER.equals(type)){
      pluralTxt = "%d Weather Alerts";
    }else {
      pluralTxt = "%d Alerts";
    }
    allText = String.format(pluralTxt, count);
    builder.setContentText(allText);
    // Lines run as the current title, then the unread titles in list order, then the fixed action
    // line.
    final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
        .setSummaryText(allText)
        .addLine(title);
    for (final String unreadTitle : unread) {
      inboxStyle.addLine(unreadTitle);
    }
    inboxStyle.addLine(context.getString(R.string.inbox_notification_action_line));
    builder.setStyle(inboxStyle);
  }

  private void applyStackInteractions(final Context context,
                                      final NotificationCompat.Builder builder) {
    // A tap on a stack opens the push notifications section, not any single message's content.
    final Intent intent = getNotificationsIntent(context);
    final PendingIntent pendingIntent =
        PendingIntent.getActivity(context, getRequestCode(0), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    builder.setContentIntent(pendingIntent);
  }

  private void applySoundOptions(final Context context,
                                 final NotificationCompat.Builder builder) {
    if(soundEnabled){
      final Uri soundUri;
      if(BuildConfig.HAS_CUSTOM_PUSH_SOUND){
        // Builds an android.resource URI from the package name and the raw resource id.
        soundUri = Uri.parse(String.format("android.resource://%s/%s",
                context.getPackageName(), R.raw.custom_push));
      } else {
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      }
      builder.setSound(soundUri);
    }
    if(vibrateEnabled){
      // Pattern: 0 ms delay, vibrate 500 ms, pause 200 ms, vibrate 500 ms.
      builder.setVibrate(new long[]{0,500,200,500});
    }
  }

  private Optional<Bitmap> getRemotePushImage(final Context context, final String imageUrl) {
    // Any load failure is logged and yields absent, so the notification still builds without an
    // image.
    Optional<Bitmap> bitmapOpt = Optional.absent();
    try {
      if (!Strings.isNullOrEmpty(imageUrl)) {
        final Bitmap bitmap = Picasso.get().load(imageUrl).get();
        bitmapOpt = Optional.fromNullable(bitmap);
      }
    } catch (Exception e) {
      Timber.e(e, "Failed to retrieve remote image %s", imageUrl);
    }
    return bitmapOpt;
  }

  private Optional<Bitmap> getPushImageIcon(final Context context, final String imageUrl) {
    Optional<Bitmap> bitmapOpt = Optional.absent();
    try {
      if (!Strings.isNullOrEmpty(imageUrl)) {
        final Bitmap bitmap = Picasso.get().load(imageUrl)
            .config(Bitmap.Config.ARGB_4444).centerInside().resize(200,200)
            .transform(new CircleTransform())
            .get();
        bitmapOpt = Optional.fromNullable(bitmap);
      }
    } catch (Exception e) {
      Timber.e("Failed to retrieve and transform remote image %s", imageUrl);
    }
    return bitmapOpt;
  }

  private Intent getMlnUriIntent(final Context context, final Optional<ResolvableMlnUri> uri,
                                 final String message){
    final Intent intent = new Intent(context, RouterActivity.class);
    // The activity is started in a fresh task, clearing any existing one, so the content opens
    // from RouterActivity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if (uri.isPresent()) {
      intent.putExtra(RouterActivity.EXTRA_MLN_OPEN_URI, uri.get());
      intent.putExtra(RouterActivity.EXTRA_PUSH_TITLE,this.title);
    }
    return intent;

  }

  private Intent getNotificationsIntent(final Context context){
    final ResolvableMlnUri notificationsUri = new MlnJumpUri(SubcategoryType.PUSH);
    return getMlnUriIntent(context,Optional.of(notificationsUri),
        "Open Notifications");
  }

  private int getRequestCode(final int subIntentIndex) {
    // Example: type ordinal 2 with index 0 gives 20; codes stay distinct per type only while the
    // index is below 10.
    return type.ordinal() * 10 + subIntentIndex;
  }
}
