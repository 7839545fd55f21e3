/*
 * Article cards for a stream list, in four layouts (full, condensed, video and audio) that Factory
 * picks from a condensed flag and a media type. A presenter drives each holder through the
 * ArticleItemPresenter.View methods to set the title, description, footer, image, media type and
 * video URL. Taps go back to the presenter (navigate, share, launch…), and the presenter answers
 * through navigate, share and the onLaunch methods, which start activities or the audio service.
 * Where a media tap leads depends on flags read from AppStateManager settings. The Video holder
 * plays a muted ten-second preview on an ExoPlayer that is handed in by setPlayer and taken back
 * by relinquishPlayer, and detach cancels any pending video-type lookup.
 */
package com.obdaro.android.ui.article.views.viewholders

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

import com.obdaro.android.data.article.ArticleImageData
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.article.viewmodel.ArticleItemPresenter
import com.obdaro.android.ui.gallery.views.GalleryActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.PlayerScrollListener
import com.obdaro.android.ui.video.activities.VideoStreamActivity
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.mlndata.content.util.StringUtils
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.squareup.picasso.Picasso

import rx.Subscription

import timber.log.Timber

import kotlin.math.roundToInt

/**
 * Base holder that binds the shared card views; subclasses add image and media handling and
 * override the empty hooks at the bottom.
 */
sealed class ArticleItemViewHolder(itemView: View) : PresentableViewHolder<ArticleItemPresenter.View, ArticleItemPresenter>(itemView),
  ArticleItemPresenter.View, StreamTintHook.Tintable {


  private val cardView: CardView = itemView.findView(R.id.root_card)
  private val titleView: TextView = itemView.findView(R.id.title)
  private val descriptionView: TextView = itemView.findView(R.id.description)
  private val footerView: View = itemView.findView(R.id.article_card_footer)
  private val footerText: TextView = itemView.findView(R.id.article_card_footer_text)
  private val footerShareButton: ImageView = itemView.findView(R.id.article_card_footer_share_button)
  /**
   * Pending video-type lookup, kept so detach and the Video holder can cancel it before a reused
   * holder is bound again.
   */
  protected var mediaTypeSubscription: Subscription? = null

  init {
    // Default card tap; setMediaClick and Full.setMediaType may replace this listener on itemView
    // later in a bind.
    itemView.setOnClickListener { presenter?.navigate() }
    footerShareButton.setOnClickListener { presenter?.share() }
  }

  override fun setTitle(title: String?) {
    titleView.bindOrHide(title) { text = it }
  }

  /**
   * The base layout ignores duration; only Audio turns it into a minutes prefix.
   */
  override fun setDescription(description: String?, duration: Int?) {
    descriptionView.bindOrHide(description) { text = it }
  }

  override fun setFooter(pubEpoch: Long?, shareable: Boolean) {
    val footer = pubEpoch?.let { DateFormatter.formatElapsedTime(context.resources, it) }

    // The footer shows when there is date text or a share button, so a null pubEpoch with
    // shareable false hides the whole footer.
    footerView.isVisible = footer?.isNotBlank() == true || shareable
    footerText.text = footer
    footerShareButton.isVisible = shareable
  }

  /**
   * Cancels the pending lookup; Video extends this, while Audio overrides it to clear its own
   * click listeners instead.
   */
  override fun detach() {
    mediaTypeSubscription?.unsubscribe()
    mediaTypeSubscription = null
  }

  override fun share(data: Shareable.Share) {
    val shareIntent = MlnUriIntents.shareIntent(context, data)
    context.startActivity(shareIntent)
  }

  override fun navigate(clickAction: ClickAction, fallbackUrl: String?, shouldAutoPlay: Boolean) {
    val intent = MlnUriIntents.forScreen(
      context,
      clickAction.screenType,
      clickAction.contentUri,
      fallbackUrl,
      shouldAutoPlay
    )
    context.startActivity(intent)
  }

  override fun onLaunchAudio(uri: ResolvableMlnUri) {
    AudioService.Control.startAudio(context, uri)
  }

  override fun onLaunchVideoStream(uri: ResolvableMlnUri) {
    val intent = VideoStreamActivity.newIntent(context, uri, true)
    context.startActivity(intent)
  }

  override fun onLaunchImageStream(uri: ResolvableMlnUri) {
    val intent = GalleryActivity.newIntent(context, uri, false)
    context.startActivity(intent)
  }

  /**
   * Routes a tap on a media view from setting flags. A missing setting gives null, and comparing
   * with true turns that into false.
   */
  protected fun setMediaClick(view: View, type: MediaType) {
    val settings = AppStateManager.getAppData().settings

    val clickListener: View.OnClickListener? = when (type) {
      MediaType.IMAGE -> {
        // With GALLERY_TEASE_INTENT set the image opens the gallery screen; otherwise it opens the
        // article like the card tap.
        val intentToGalleryScreen: Boolean = settings.getSetting("GALLERY_TEASE_INTENT") { StringUtils.testIntegerTruth(it) } == true
        if (intentToGalleryScreen) {
          View.OnClickListener { presenter?.launchImageStream() }
        } else {
          View.OnClickListener { presenter?.navigate() }
        }
      }
      MediaType.VIDEO -> {
        val intentToVideoScreen = settings.getSetting("VIDEO_TEASE_INTENT") { StringUtils.testIntegerTruth(it) } == true

        val disableClickToPlay = settings.getSetting("DISABLE_TEASE_CLICK_TO_PLAY") { StringUtils.testIntegerTruth(it) } == true
        val autoPlay = ExoUtils.getAutoPlay(view.context)
        // Autoplay is passed on only when click-to-play is allowed and the device autoplay setting
        // is on; for example, autoPlay true but DISABLE_TEASE_CLICK_TO_PLAY set gives false.
        val shouldAutoPlay = !disableClickToPlay && autoPlay
        if (intentToVideoScreen) {
          View.OnClickListener { presenter?.launchVideoStream() }
        } else {
          View.OnClickListener { presenter?.navigate(shouldAutoPlay) }
        }
      }
      // No listener is built here, so an AUDIO call would put a null listener on the view and
      // clear any earlier one.
      MediaType.AUDIO -> null // Nothing. Handle individually.

    }

    val enableDualClick = settings.getSetting("DUAL_TEASE_ACTION_ENABLED") { StringUtils.testIntegerTruth(it) } == true
    // Without dual tease action a video listener goes on the whole card and replaces the navigate
    // listener set in init; in all other cases only the given view gets it.
    if (type == MediaType.VIDEO && !enableDualClick) {
      itemView.setOnClickListener(clickListener)
    } else {
      view.setOnClickListener(clickListener)
    }
  }

  /**
   * Empty hooks for layouts that have no style, tint or video; Video overrides setVideoUrl and
   * Audio overrides setTint again.
   */
  override fun setStyle(style: Article.Style) {}

  override fun setTint(tint: Int) {}

  override fun setVideoUrl(videoUrl: String?) {}

  /**
   * Standard card with a cropped image and, for multi-photo galleries, a photo-count badge.
   */
  class Full(itemView: View) : ArticleItemViewHolder(itemView) {
    private val imageView: ImageView = itemView.findView(R.id.image_view)
    private val mediaTypeIcon: ImageView = itemView.findView(R.id.media_type_icon)
    private val mediaTypeText: TextView = itemView.findView(R.id.media_type_text)

    /**
     * The image is fitted and center-cropped into the view, with a placeholder until it loads; the
     * !! throws if the placeholder drawable cannot be resolved.
     */
    override fun setImage(imageData: ArticleImageData?) {
      imageView.bindOrHide(imageData) { image ->
        Picasso.get()
          .load(image.url)
          .fit()
          .centerCrop()
          .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
          .into(this)
      }
    }

    /**
     * Only an IMAGE item with more than one image gets the gallery badge, its count text and the
     * gallery tap on the whole card. For example, imageCount 3 shows the plural photo string for
     * 3, while imageCount 1 falls to the else branch.
     */
    override fun setMediaType(type: MediaType, imageCount: Int, duration: Int?) {
      var mediaText: String? = null
      val typeIcon = when {
        type == MediaType.IMAGE && imageCount > 1 -> {
          mediaText = context.resources.getQuantityString(R.plurals.gallery_header_photo, imageCount, imageCount.toString())
          setMediaClick(itemView, MediaType.IMAGE)

          context.findDrawable(R.drawable.ic_photo_library_white_24dp)
        }
        else -> {
          // This resets the card tap to navigate, so a reused holder does not keep a gallery
          // listener from an earlier bind.
          itemView.setOnClickListener { presenter?.navigate() }
          null
        }
      }

      mediaTypeIcon.bindOrHide(typeIcon) { setImageDrawable(it) }
      mediaTypeText.bindOrHide(mediaText) { text = it }
    }
  }

  /**
   * Compact card in which only the image itself can open a gallery.
   */
  class Condensed(itemView: View) : ArticleItemViewHolder(itemView) {
    private val imageView: ImageView = itemView.findView(R.id.image_view)
    private val mediaTypeIcon: ImageView = itemView.findView(R.id.media_type_icon)

    override fun setImage(imageData: ArticleImageData?) {
      imageView.bindOrHide(imageData) { image ->
        Picasso.get()
          .load(image.url)
          .fit()
          .centerCrop()
          .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
          .into(this)
      }
    }

    /**
     * A gallery puts the tap on the image view, leaving the card tap to navigate. Otherwise the
     * image listener is removed and the view made non-clickable, so taps fall through to the card.
     */
    override fun setMediaType(type: MediaType, imageCount: Int, duration: Int?) {
      val icon: Drawable? = when {
        type == MediaType.IMAGE && imageCount > 1 -> {
          setMediaClick(imageView, MediaType.IMAGE)
          context.findDrawable(R.drawable.ic_photo_library_white_24dp) }
        else -> {
          imageView.setOnClickListener(null)
          imageView.isClickable = false
          null
        }
      }

      mediaTypeIcon.bindOrHide(icon) { setImageDrawable(it) }

    }
  }



  /**
   * Card that previews video inline on a player lent by the scroll listener and falls back to a
   * still image.
   */
  class Video(itemView: View) : ArticleItemViewHolder(itemView), PlayerScrollListener.PlayableTease {
    private val dimmerView: View = itemView.findView(R.id.dimmer_view)
    private val textureView: TextureView = itemView.findView(R.id.texture_surface)
    private val imageView: ImageView = itemView.findView(R.id.image_view)

    /**
     * Null until setPlayer lends a player, and cleared again by relinquishPlayer.
     */
    private var player: ExoPlayer? = null
    /**
     * Built only after the URL's media type has been looked up.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null

    override fun setMediaType(type: MediaType, imageCount: Int, duration: Int?) {
      // No-op. We handle this differently within view holder
    }

    override fun setImage(imageData: ArticleImageData?) {
      // Without image data the default video still resource is loaded as the image URL.
      val imageUrl: String = imageData?.url ?: imageView.context.getString(R.string.default_video_still)
      // This clears the dimmed state left by an ended preview, so a rebound holder can take a
      // player again in setPlayer.
      dimmerView.isVisible = false
      imageView.isVisible = true
      Picasso.get()
          .load(imageUrl)
          .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
          .into(imageView)

      setMediaClick(imageView, MediaType.VIDEO)
    }

    override fun setVideoUrl(videoUrl: String?) {
      // When tease autoplay is off nothing is looked up, and the card stays a still image with a
      // tap handler.
      if (shouldPlayTease().not()) { return }

      //Type of video is unknown at this point.
      //Resolve the type then make a MediaSource object for it.
      mediaTypeSubscription?.unsubscribe()
      // A null URL leaves the earlier lookup cancelled and starts nothing.
      if (videoUrl != null) {
        mediaTypeSubscription = ExoUtils.resolveMediaType(videoUrl)
                .subscribe({ type ->
                  mediaSourceObject = ExoUtils.getMediaSourceObject(context, videoUrl, type)
                  playMedia(mediaSourceObject?.mediaSource)
                }, { error ->
                  Timber.w(error, "Error getting video type for $videoUrl. Not playing media")
                })
      }
    }
    /** Hands the current player to the media source object and plays the given source. */
    private fun playMedia(mediaSource: MediaSource?) {
      // If no player has been lent yet, play returns at once and setPlayer later starts this
      // source.
      mediaSourceObject?.setPlayer(player)
      play(player, mediaSource)
      // Once playback is attempted the video surface takes the same tap routing as the still
      // image.
      setMediaClick(textureView, MediaType.VIDEO)
    }

    /**
     * The base call cancels the lookup; releasing the player afterwards stops the preview before
     * the holder is reused.
     */
    override fun detach() {
      super.detach()

      relinquishPlayer()
      mediaSourceObject = null
    }

    private fun play(player: ExoPlayer?, mediaSource: MediaSource?) {
      // All three must hold: autoplay is allowed, a player has been lent, and the source has been
      // built, since the lookup and setPlayer can finish in either order.
      if (!shouldPlayTease() || player == null || mediaSource == null) {
        return
      }
      // The player is muted and starts as soon as it is prepared; the listener shows the first
      // frame and schedules the end of the preview.
      player.setVideoTextureView(textureView)

      player.addListener(videoListener)
      player.volume = 0f
      player.prepare(mediaSource)
      player.playWhenReady = true
    }

    override fun getView(): View = itemView

    /**
     * A visible dimmer means endPreview has run, so the preview is not restarted until setImage
     * hides the dimmer on a new bind.
     */
    override fun setPlayer(player: ExoPlayer) {
      if (dimmerView.isVisible) {
        return
      }
      //Only take the player while the preview has not ended
      this.player = player
      // If the lookup has not finished, the source is null, play does nothing, and playMedia uses
      // this player later.
      mediaSourceObject?.setPlayer(player)
      play(player, mediaSourceObject?.mediaSource)
    }

    /**
     * Order matters: the pending end-of-preview callback is dropped first so it cannot run after
     * release, then the lookup is cancelled, the source released, and the player stopped and
     * unhooked before the still image is shown again.
     */
    override fun relinquishPlayer() {
      itemView.removeCallbacks(endPreview)
      mediaTypeSubscription?.unsubscribe()
      mediaTypeSubscription = null
      mediaSourceObject?.release()
      player?.let {
        it.stop()
        it.removeListener(videoListener)
      }
      imageView.isVisible = true
      player = null
    }

    /**
     * Tease playback needs the device autoplay setting on, DISABLE_TEASE_AUTOPLAY unset, and a
     * hosting PlayerActivity whose autoPlay is true; for example, any context that is not a
     * PlayerActivity gives false.
     */
    private fun shouldPlayTease(): Boolean {
      val settings = AppStateManager.getAppData().settings
      val disableTeaseAutoPlay = settings.getSetting("DISABLE_TEASE_AUTOPLAY") { StringUtils.testIntegerTruth(it) } ?: false
      val autoPlay = ExoUtils.getAutoPlay(context)

      val activityAutoPlay: Boolean = context.let { context ->
        if (context is PlayerActivity) {
          context.autoPlay
        } else {
          false
        }
      }

      return when {
        autoPlay.not() -> false
        disableTeaseAutoPlay -> false
        activityAutoPlay.not() -> false
        else -> true
      }
    }

    private val videoListener = object : Player.Listener {
      override fun onRenderedFirstFrame() {
        // The still image is hidden only once a frame is on screen, so there is no blank gap while
        // the video buffers.
        imageView.isVisible = false

        itemView.postDelayed(endPreview, 10 * 1_000L) //End the preview after 10s
      }

      override fun onVideoSizeChanged(videoSize: VideoSize) {
      }

    }

    /**
     * If the player is still held when the timer fires, the preview is stopped and the card is
     * dimmed; the dimmer then blocks setPlayer.
     */
    private val endPreview = Runnable {
      if (player != null) {
        relinquishPlayer()
        imageView.isVisible = true
        dimmerView.isVisible = true
      }
    }
  }

  /**
   * Audio card whose play button and image start the audio service, with a speaker icon before the
   * title.
   */
  class Audio(itemView: View) : ArticleItemViewHolder(itemView) {
    private val imageView: ImageView = itemView.findView(R.id.image_view)
    /**
     * These reference the same ids as the base class fields, which are private and cannot be
     * reached here.
     */
    private val titleView: TextView = itemView.findView(R.id.title)
    private val descriptionView: TextView = itemView.findView(R.id.description)
    private val audioPlayFrame: FrameLayout = itemView.findView(R.id.audio_play_frame)
    private val audioPlayBackground: ImageView = itemView.findView(R.id.audio_play_background)
    private val audioPlayIcon: ImageView = itemView.findView(R.id.audio_play_icon)
    /**
     * The layout's own params are kept so setImage can restore them after a large-tease bind.
     */
    private val defaultBgParams = audioPlayBackground.layoutParams
    private val defaultIconParams = audioPlayIcon.layoutParams

    /**
     * Property initializers run in order, and getIcon uses audioPlayIcon, so this must stay below
     * that field.
     */
    private val icon = getIcon()
    /**
     * getDimension returns pixels as a float, and toInt truncates it.
     */
    private val newBgDims = context.resources.getDimension(R.dimen.large_audio_tease_background).toInt()
    private val newIconDims = context.resources.getDimension(R.dimen.large_audio_tease_icon).toInt()

    private var mediaType: MediaType? = null

    /**
     * Tints a speaker drawable with the primary color, gives it its natural bounds so ImageSpan
     * can draw it, and tints the play icon with the same color.
     */
    private fun getIcon(): SpannableString {
      val color = ContextCompat.getColor(context, R.color.colorPrimary)
      val icon = CustomColorManager.getDrawable(context, R.drawable.ic_volume_up_white_18dp, color)
      icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)

      audioPlayIcon.colorFilter = CustomColorManager.tintFilter(color)
      //A single space carries the icon as an image span.
      return SpannableString(" ").apply {
        setSpan(ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    }

    /**
     * The play frame is made visible and both it and the image launch audio, which restores the
     * listeners that detach removes.
     */
    override fun setMediaType(type: MediaType, imageCount: Int, duration: Int?) {
      mediaType = type
      audioPlayFrame.isVisible = true
      audioPlayFrame.setOnClickListener{ presenter?.launchAudio() }
      imageView.setOnClickListener{ presenter?.launchAudio() }
    }

    override fun setImage(imageData: ArticleImageData?) {
      imageView.bindOrHide(imageData, true) { image ->
        Picasso.get()
          .load(image.url)
          .fit()
          .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
          .centerCrop()
          .into(this)
      }

      // With no image the play background and icon grow to the large tease sizes and the icon is
      // centred. The layout params are restored when a later bind has an image, so a reused
      // holder returns to the normal size.
      if (imageData?.url == null) {
        // Large Audio Tease
        audioPlayBackground.layoutParams = (FrameLayout.LayoutParams(newBgDims, newBgDims))
        val iconParams = FrameLayout.LayoutParams(newIconDims, newIconDims)
        iconParams.gravity = Gravity.CENTER
        audioPlayIcon.layoutParams = iconParams
      } else {
        audioPlayBackground.layoutParams = defaultBgParams
        audioPlayIcon.layoutParams = defaultIconParams
      }
    }

    /**
     * The title starts with the tinted speaker span followed by two spaces.
     */
    override fun setTitle(title: String?) {
      titleView.bindOrHide(title) {
        text = SpannableStringBuilder()
          .append(icon)
          .append("  ") // give a little space between icon and title
          .append(it)

      }
    }

    override fun setDescription(description: String?, duration: Int?) {
      descriptionView.bindOrHide(description) {
        text = StringBuilder().apply {
          if (duration != null && duration > 0) {
            // The duration is treated as seconds and rounded to whole minutes; for example, 150
            // gives 2.5, which rounds to "3 min - ", and 89 gives "1 min - ".
            append("${(duration.toFloat() / 60).roundToInt()} min - " )
          }
          append(it)
        }
      }
    }

    /**
     * The click listeners are cleared here, and setMediaType sets them again on the next bind.
     */
    override fun detach() {
      audioPlayFrame.setOnClickListener(null)
      imageView.setOnClickListener(null)
    }

    /**
     * The primary-color tint from getIcon is kept rather than replaced by a stream tint.
     */
    override fun setTint(tint: Int) {}
  }


  /**
   * A single factory builds holders for one configuration; the audio and video media types take
   * precedence over the condensed flag.
   */
  class Factory(private val condensed: Boolean, private val mediaType: MediaType): ViewHolderFactory<ArticleItemViewHolder> {

    override fun getViewHolderType(): Class<ArticleItemViewHolder> {
      // Every subtype reports the base class as its view holder type.
      return ArticleItemViewHolder::class.java
    }

    override fun createViewHolder(parent: ViewGroup): ArticleItemViewHolder {
      val inflater = LayoutInflater.from(parent.context)

      return when {
        mediaType == MediaType.AUDIO -> {
          val resId = R.layout.view_article_audio
          ArticleItemViewHolder.Audio(inflater.inflate(resId, parent, false))
        }
        mediaType == MediaType.VIDEO -> {
          val resId = R.layout.view_article_video
          ArticleItemViewHolder.Video(inflater.inflate(resId, parent, false))
        }
        condensed -> {
          val resId = R.layout.view_article_compact
          ArticleItemViewHolder.Condensed(inflater.inflate(resId, parent, false))
        }
        else -> {
          val resId = R.layout.view_article_full
          ArticleItemViewHolder.Full(inflater.inflate(resId, parent, false))
        }
      }
    }
  }



  /**
   * Image ratio limits of about 0.64 and 1.33.
   */
  companion object {
    private const val MIN_IMAGE_RATIO = 7f / 11f
    private const val MAX_IMAGE_RATIO = 4f / 3f
  }

}
