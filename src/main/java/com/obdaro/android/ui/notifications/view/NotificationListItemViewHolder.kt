/*
 * Displays one push notification entry in a list, with the article's title, image, audience name,
 * publish time and a bell that follows or unfollows the entry's push channel. A presenter drives
 * the row: it fills it through setData, and a tap on the row asks it to navigate, which comes back
 * through navigate with a click action. The channel id and type saved by setData are shared state
 * for the bell, so the bell does nothing until a bind has supplied both. While the bell is visible
 * the holder listens to a push update stream to redraw it, and detach ends that listening. The
 * nested Factory inflates the row layout for the list adapter.
 */
package com.obdaro.android.ui.notifications.view

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obdaro.android.data.article.ArticleItemData
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.notifications.viewmodel.NotificationListPresenter
import com.obdaro.android.ui.utils.DividerDecoration
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.ChannelType
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.squareup.picasso.Picasso

import java.util.Locale

import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * hasChannels decides whether audience names of non-weather channels are shown; weather channel
 * names are shown regardless.
 */
class NotificationListItemViewHolder(
    itemView: View,
    private val hasChannels: Boolean
) : PresentableViewHolder<NotificationListPresenter.View, NotificationListPresenter>(itemView),
    NotificationListPresenter.View, DividerDecoration.Dividable, Subscribable {

    /**
     * Both are copied from the article's push info in setData and stay null when it has none,
     * which makes setFollowing skip every subscribe call.
     */
    private var channelId: String? = null
    private var channelType: ChannelType? = null
    /**
     * Each lookup casts with as? and throws, naming the resource entry, if the layout lacks the
     * view or it has another type, so a bad layout fails when the holder is built rather than
     * during binding.
     */
    private val titleView: TextView = itemView.findViewById<View>(R.id.title) as? TextView
        ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.title)} and type TextView")
    private val imageView: ImageView = itemView.findViewById<View>(R.id.image) as? ImageView
        ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.image)} and type ImageView")
    private val topicNameView: TextView = itemView.findViewById<View>(R.id.push_audience_name) as? TextView
        ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.push_audience_name)} and type TextView")
    private val timeView: TextView = itemView.findViewById<View>(R.id.pub_time) as? TextView
        ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.pub_time)} and type TextView")
    private val bellView: ImageView = itemView.findViewById<View>(R.id.bell) as? ImageView
        ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.bell)} and type ImageView")
    private val textSeparatorView: View = itemView.findViewById<View>(R.id.view_notification_tease_text_dot_separator)
        ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.view_notification_tease_text_dot_separator)} and type View")
    /**
     * At most one stream listener is held: setData cancels the previous one before binding and
     * detach cancels and clears it.
     */
    private var subscription: Subscription? = null
    /**
     * The two bell images are loaded once in init and swapped by configureBell according to
     * isFollowing.
     */
    private val onBell: Drawable?
    private val offBell: Drawable?
    private var isFollowing = false
    var tabColor: Int? = null
        private set

    /**
     * Together with a zero offset, each row gets its divider along its bottom edge.
     */
    override fun getDirection(): DividerDecoration.Dividable.Direction = DividerDecoration.Dividable.Direction.BOTTOM

    override fun getOffset(): Int = 0

    init {
        // The presenter may still be null, in which case a tap does nothing.
        itemView.setOnClickListener {
            presenter?.navigate()
        }
        onBell = ContextCompat.getDrawable(context, R.drawable.ic_notification_on)
        offBell = ContextCompat.getDrawable(context, R.drawable.notification_bell_off)
        bellView.setOnClickListener {
            toggleFollowing()
        }
    }

    override fun isDividable(): Boolean = true

    /**
     * Each bell tap asks for the opposite of the current state, and setFollowing decides whether
     * anything is sent.
     */
    private fun toggleFollowing() {
        setFollowing(!isFollowing)
    }

    /**
     * Subscription calls are made only when the requested state differs from isFollowing and both
     * channel fields are set.
     */
    private fun setFollowing(following: Boolean) {
        if (following != isFollowing && channelId != null && channelType != null) {
            if (channelType == ChannelType.WEATHER) {
                if (following) {
                    subscribeToWeatherChannel(context, channelId!!)
                } else {
                    unsubscribeFromWeatherChannel(context, channelId!!)
                }
                // isFollowing is re-read from the subscription query instead of taken from the
                // argument, so the bell shows the stored state even if the call did not take
                // effect.
                isFollowing = isSubscribedToWeatherChannel(context, channelId!!)
            } else {
                if (following) {
                    subscribeToTopic(context, channelId!!)
                } else {
                    unsubscribeFromTopic(context, channelId!!)
                }
                isFollowing = isSubscribedToTopic(context, channelId!!)
            }
        }
        // Runs even when nothing changed, so a call with the current state only redraws the bell.
        configureBell()
    }

    override fun detach() {
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * The click action's screen type and content URI pick the destination, and fallbackUrl is
     * passed on with them to the intent builder.
     */
    override fun navigate(clickAction: ClickAction, fallbackUrl: String?) {
        itemView.context.startActivity(
            MlnUriIntents.forScreen(
                context,
                clickAction.getScreenType(),
                clickAction.getContentUri(),
                fallbackUrl
            )
        )
    }

    private fun hideBell() {
        bellView.visibility = View.GONE
    }

    private fun showBell() {
        bellView.visibility = View.VISIBLE
    }

    /**
     * The content description changes with the image so accessibility services announce the
     * current alert state.
     */
    private fun configureBell() {
        if (isFollowing) {
            bellView.setImageDrawable(onBell)
            bellView.contentDescription = bellView.context.getString(R.string.cd_push_alerts_enabled)
            return
        }
        bellView.setImageDrawable(offBell)
        bellView.contentDescription = bellView.context.getString(R.string.cd_push_alerts_disabled)
    }

    override fun setData(data: ArticleItemData, isWeatherEnabled: Boolean) {
        // Cancelling first keeps a recycled holder from updating its bell for the item it showed
        // before.
        subscription?.unsubscribe()
        channelId = data.contentData.pushInfo?.channelId
        channelType = data.contentData.pushInfo?.channelType
        val audienceName: String?
        if (channelId == "main-topic") {
            val settings = AppStateManager.getAppData().settings
            audienceName = data.contentData.audienceName ?: settings.getSetting("MAIN_TOPIC_AUDIENCE_NAME") ?: settings.getSetting("name")
        } else if (channelType == ChannelType.WEATHER) {
            audienceName = getWeatherChannel(channelId!!)?.channel?.name
        } else if (channelType == ChannelType.TOPIC) {
            audienceName = getTopicChannel(channelId!!)?.channel?.name
        } else {
            audienceName = null
        }
        // For example, a topic channel with no known channel name falls back to the push source
        // name and then to the article's audience name.
        val actualAudienceName: String? = audienceName ?: data.contentData.pushInfo?.sourceName ?: data.contentData.audienceName

        titleView.bindOrHide(data.contentData.title) {
            text = it
        }
        // The !! throws if the placeholder drawable cannot be loaded.
        val placeholder = ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!
        Picasso.get()
            .load(data.image?.url)
            .fit()
            .centerCrop()
            .placeholder(placeholder)
            .into(imageView)
        // An empty name is hidden, and so is any name for a non-weather row when hasChannels is
        // false.
        val name = actualAudienceName?.takeIf { (hasChannels || channelType == ChannelType.WEATHER) && it.isNotEmpty() }
        if (name != null) {
            topicNameView.text = name.uppercase(Locale.getDefault())
            topicNameView.visibility = View.VISIBLE
        } else {
            topicNameView.text = ""
            topicNameView.visibility = View.GONE
        }
        // The dot separator is shown only next to a visible audience name.
        textSeparatorView.visibility = if (name != null) View.VISIBLE else View.GONE
        // With a publish time at 09:00 today the row shows elapsed time; at 23:00 yesterday it
        // shows the time of day, since both sides are cut to the start of the day in the system
        // zone before comparing.
        timeView.bindOrHide(data.contentData.pubEpoch) { epoch ->
            // Same-day items show elapsed time, older ones the time of day
            val shouldShowTime: Boolean = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS) == ZonedDateTime.ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.systemDefault()).truncatedTo(ChronoUnit.DAYS)
            text = if (shouldShowTime) DateFormatter.formatElapsedTime(resources, epoch) else DateFormatter.getTimeOfDay(epoch)
        }

        val pushModule = ModuleManager.getPushModule()
        // The bell appears only when both app and device support push and the item carries a
        // channel id and type.
        if (pushModule.doesAppSupportPush() && pushModule.doesDeviceSupportPush() && channelId != null && channelType != null) {
            // channelType is a mutable property, so it cannot be smart-cast and needs !! here.
            when (channelType!!) {
                ChannelType.WEATHER -> {
                    if (isWeatherEnabled) {
                        if (isTrackingWeatherChannel(channelId!!)) {
                            showBell()
                            setFollowing(isSubscribedToWeatherChannel(context, channelId!!))
                        } else {
                            hideBell()
                        }
                    } else {
                        hideBell()
                    }
                }
                ChannelType.TOPIC -> {
                    if (isTrackingTopic(channelId!!)) {
                        showBell()
                        setFollowing(isSubscribedToTopic(context, channelId!!))
                    } else {
                        hideBell()
                    }
                }
                else -> hideBell()
            }
        } else {
            hideBell()
        }
        // Only rows with a visible bell listen for push updates; the stream is observed on the
        // main thread because the callback changes views.
        if (bellView.visibility == View.VISIBLE) {
            // Refresh the bell state when a push registration update is requested
            subscription = pushStreamObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateResult: PushManager.UpdateResult ->
                    if (updateResult.state != PushManager.UpdateResult.State.REQUESTING) return@subscribe
                    // The channel fields are read when the update arrives, so they reflect the
                    // latest bind.
                    channelType?.let { type ->
                        channelId?.let { id ->
                            val following = when (type) {
                                ChannelType.TOPIC -> isSubscribedToTopic(context, id)
                                ChannelType.WEATHER -> isSubscribedToWeatherChannel(context, id)
                                else -> false
                            }
                            // Setting isFollowing first makes the following setFollowing call skip
                            // its subscribe branch and only redraw the bell with the new state.
                            isFollowing = following
                            setFollowing(following)
                        }
                    }
                }
        }
    }

    /**
     * haveChannels is passed to every holder it creates as hasChannels.
     */
    class Factory(private val haveChannels: Boolean) : ViewHolderFactory<NotificationListItemViewHolder> {
        override fun getViewHolderType(): Class<NotificationListItemViewHolder> =
            NotificationListItemViewHolder::class.java

        /**
         * The parent is given for layout parameters, but attachToRoot is false because the list
         * attaches the row itself.
         */
        override fun createViewHolder(parent: ViewGroup): NotificationListItemViewHolder =
            NotificationListItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_notification_tease, parent, false),
                haveChannels
            )
    }

}
