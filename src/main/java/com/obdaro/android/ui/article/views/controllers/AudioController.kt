/*
 * Binds an audio article to a native card that shows an image, a play button and a title. The
 * three views are looked up once in the constructor, and a tinted speaker icon is built once and
 * reused on every bind. Each bind points both play views at one click handler, which records a
 * media-view event and starts playback through AudioService. The same bind also loads the first
 * image and puts the icon in front of the title. unbind removes the click handlers, and
 * onCardProgress passes the card's progress on to the crop image view.
 */
package com.obdaro.android.ui.article.views.controllers

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.article.views.viewholders.HybridArticleViewHolder
import com.obdaro.android.ui.components.CropImageView
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide

class AudioController(nativeView: View) : NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {
    /**
     * A missing view or a view of the wrong type stops construction with an IllegalStateException
     * that names the resource entry.
     */
    private val imageView: CropImageView = nativeView.findViewById<View>(R.id.image_view) as? CropImageView
        ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.image_view)} and type CropImageView")
    private val playIcon: ImageView = (nativeView.findViewById<View>(R.id.audio_play_icon) as? ImageView
        ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_play_icon)} and type ImageView"))
        .apply {
            // The theme tint is read once, when the controller is created, and is not applied
            // again on later binds.
            setColorFilter(AppStateManager.appThemeTinter.tintFilter())
        }
    private val playBackground: ImageView = nativeView.findViewById<View>(R.id.audio_background) as? ImageView
        ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_background)} and type ImageView")

    /**
     * Property initializers run in declaration order, so the icon is built once per controller
     * after the views are found.
     */
    private val icon: SpannableString = getIcon()

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        // The handler captures this bind's article and subcategory. An event is recorded only when
        // there is an audio URL, and the title falls back to that URL. Whether playback starts
        // depends only on the content URI's articleFilter, so a URL alone does not prevent the
        // toast.
        val audioListener: View.OnClickListener = View.OnClickListener { _ ->
            val audioUrl = article.getMedia(MediaType.AUDIO).firstOrNull()?.entry?.url
            audioUrl?.let {
                val title = article.title ?: it
                recordMediaViewEvent(subcategory.parent, subcategory, title, it, MediaType.AUDIO)
            }
            val uri = article.clickAction.contentUri
            if (uri.articleFilter != null) {
                AudioService.Control.startAudio(nativeView.context, uri)
            } else {
                Toast.makeText(nativeView.context, "Unable to get audio source.", Toast.LENGTH_SHORT).show()
            }
        }
        // Both views share one handler, so tapping either one behaves the same.
        playIcon.setOnClickListener(audioListener)
        playBackground.setOnClickListener(audioListener)

        // Only the first image media entry is used.
        imageView.bindOrHide(article.getMedia(MediaType.IMAGE).firstOrNull()?.entry?.url) {
            loadImage(it, 1f, Gravity.CENTER)
        }


        // The title starts with the icon span and a space; when the drawable could not be loaded,
        // the icon is empty and only the space remains.
        configureTitle(titleView, SpannableStringBuilder().append(icon).append(" "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // Clearing the handlers drops their references to the article from the last bind.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

    private fun getIcon():SpannableString {
        // The drawable may be null, so each use below is null-safe.
        val volumeUp = AppThemeTinter.getDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp, AppStateManager.appThemeTinter.color)
        // Setting the bounds to the intrinsic size makes the ImageSpan draw the icon at its
        // natural size.
        volumeUp?.setBounds(0, 0, volumeUp.intrinsicWidth, volumeUp.intrinsicHeight)

        // The span replaces the single placeholder space (0 to 1); EXCLUSIVE_EXCLUSIVE stops text
        // added at either edge from taking on the span. With no drawable the result is an empty
        // string.
        return volumeUp?.let {
            SpannableString(" ").apply {
                setSpan(ImageSpan(volumeUp), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } ?: SpannableString("")

    }

    /**
     * Card progress is passed straight to the crop image view's preview percentage.
     */
    override fun onCardProgress(percentCard: Float) {
        imageView.setPreviewPercent(percentCard)
    }


}
