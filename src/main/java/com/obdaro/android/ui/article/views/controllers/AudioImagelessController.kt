/*
 * Binds an audio article to a native view that has play controls and a title but no image. The
 * play icon and its background are found once at construction, and a tinted speaker icon span is
 * built once. On each bind both play views get one click handler, which records a media-view event
 * and starts playback through AudioService, and the title is shown with the icon in front. unbind
 * removes the handlers so the views stop pointing at the last article.
 */
package com.obdaro.android.ui.article.views.controllers

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.AUDIO

class AudioImagelessController(nativeView: View) : NativeController(nativeView) {
    /**
     * Construction fails with an IllegalStateException naming the resource when a view is missing
     * or is not an ImageView.
     */
    private val playIcon: ImageView = (nativeView.findViewById<View>(R.id.audio_play_icon) as? ImageView
            ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_play_icon)} and type ImageView"))
    private val playBackground: ImageView = nativeView.findViewById<View>(R.id.audio_background) as? ImageView
            ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_background)} and type ImageView")

    /**
     * Built once, after the view fields because initializers run in order, and reused on every
     * bind.
     */
    private val icon: SpannableString = getIcon()

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        // The event is recorded only if an audio URL exists. Playback depends on the content URI's
        // articleFilter alone, and without it the handler shows a toast.
        val audioListener: (View) -> Unit = { _ ->
            article.getMedia(AUDIO).firstOrNull()?.entry?.url?.let {
                recordMediaViewEvent(subcategory.parent, subcategory, article.title ?: it, it, AUDIO)
            }
            val uri = article.clickAction.contentUri
            if (uri.articleFilter != null) {
                AudioService.Control.startAudio(nativeView.context, uri)
            } else {
                Toast.makeText(nativeView.context, "Unable to get audio source.", Toast.LENGTH_SHORT).show()
            }
        }
        // Both views share the handler, so either one can start playback.
        playIcon.setOnClickListener(audioListener)
        playBackground.setOnClickListener(audioListener)

        // The icon and a space go in front of the article title.
        configureTitle(titleView, SpannableStringBuilder().append(icon).append(" "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // Removes the handlers that captured the previous article.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

    private fun getIcon():SpannableString {
        // This drawable is used without a null check, unlike the optional one in AudioController.
        val volumeUp = CustomColorManager.getTintedDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp)
        // Intrinsic bounds make the ImageSpan draw at the drawable's natural size. The span then
        // covers just the one-character placeholder.
        volumeUp.setBounds(0, 0, volumeUp.intrinsicWidth, volumeUp.intrinsicHeight)

        return SpannableString(" ").apply {
            setSpan(ImageSpan(volumeUp), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
