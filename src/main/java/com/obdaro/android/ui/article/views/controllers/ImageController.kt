/*
 * Binds an image article: it shows a photo-count label when there are several images, loads the
 * first image with Picasso, and makes a tap open either a gallery or a single-image viewer.
 * galleryListener and isCardMode are the shared state. bind installs the gallery handler on the
 * image only when the view is not in card mode, and setCardMode swaps the image's handler between
 * the footer listener and the stored gallery listener. unbind clears both the image handler and
 * the stored listener, so leaving card mode after unbind leaves the image with no click handler.
 */
package com.obdaro.android.ui.article.views.controllers

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obdaro.android.mln.R
import com.obdaro.android.ui.article.views.viewholders.HybridArticleViewHolder
import com.obdaro.android.ui.gallery.views.GalleryActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.squareup.picasso.Picasso

class ImageController(nativeView: View) : NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {
    private val imageView: ImageView = nativeView.findViewById<View>(R.id.image_view) as? ImageView
            ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.image_view)} and type ImageView")
    private val galleryText: TextView = nativeView.findViewById<View>(R.id.gallery_text) as? TextView
            ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.gallery_text)} and type TextView")
    private val galleryIconView: ImageView = nativeView.findViewById<View>(R.id.gallery_icon) as? ImageView
            ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.gallery_icon)} and type ImageView")
    /**
     * Kept as a field so setCardMode can put it back when card mode ends. It is null before the
     * first bind and after unbind.
     */
    private var galleryListener: View.OnClickListener? = null

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        // A snapshot list that the click handler captures; its size decides both the label and
        // where a tap leads.
        val imageSet = article.getMedia(MediaType.IMAGE).toList()

        // The label shows only for two or more images; with 0 or 1 it is hidden, though its text
        // is still set.
        showGallery(imageSet.size > 1, imageSet.size)

        // Captured by the handler; it stays null when there is no first image entry, and the event
        // then uses "unknown".
        var imageUrl: String? = null
        imageSet.firstOrNull()?.entry?.let { firstItem ->
            imageUrl = firstItem.url
            Picasso.get()
                .load(firstItem.url)
                .fit()
                .centerCrop()
                .placeholder(ContextCompat.getDrawable(nativeView.context, R.drawable.image_placeholder)!!)
                .into(imageView)
        }

        galleryListener = View.OnClickListener {
            val context = nativeView.context
            // The title falls back to the image URL, then to "unknown"; the URL argument falls
            // back to "unknown".
            recordMediaViewEvent(subcategory.parent, subcategory, article.title ?: imageUrl ?: "unknown", imageUrl
                    ?: "unknown", MediaType.IMAGE)
            // Two or more images open GalleryActivity. One image, or none, opens the single image
            // viewer.
            val intent = if (imageSet.size > 1) {
                GalleryActivity.newIntent(context, article.clickAction.getContentUri(), false)
            } else {
                MlnUriIntents.forImageViewer(context, article.clickAction.getContentUri())
            }

            context.startActivity(intent)
        }
        // In card mode the footer listener set through setCardMode stays on the image, so bind
        // does not replace it.
        if (!isCardMode) {
            imageView.setOnClickListener(galleryListener)
        }
        configureTitle(titleView, article.title)
    }

    override fun unbind() {
        super.unbind()
        // Clears whichever handler the image holds, gallery or footer.
        imageView.setOnClickListener(null)
        galleryListener = null
    }

    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // Nothing changes when the mode is already the requested one.
        if (shouldBeCard == this.isCardMode) return
        if (shouldBeCard) {
            // In card mode the padding view shows, and both the image and the whole view send taps
            // to the footer listener.
            cardModePaddingView.visibility = View.VISIBLE
            imageView.setOnClickListener(footerListener)
            nativeView.setOnClickListener(footerListener)
        } else if (!shouldBeCard) {
            // Leaving card mode hides the padding, removes the root's handler and puts the gallery
            // listener back on the image.
            cardModePaddingView.visibility = View.GONE
            nativeView.setOnClickListener(null)
            imageView.setOnClickListener(galleryListener)
        }
        // Updated last; the next bind reads it to decide whether to install the gallery listener.
        isCardMode = shouldBeCard
    }

    private fun showGallery(shouldShow: Boolean, size: Int) {
        val visibility = if (shouldShow) View.VISIBLE else View.GONE
        // The plural form is chosen by size, and size is passed as the format argument, e.g. 3
        // selects the "other" form with "3".
        val galleryTitle = nativeView.context.resources.getQuantityString(R.plurals.gallery_header_photo, size, size.toString())
        galleryText.text = galleryTitle
        galleryText.visibility = visibility
        galleryIconView.visibility = visibility
    }

    /**
     * Card progress is ignored; the image does not react to it.
     */
    override fun onCardProgress(percentCard: Float) {
    }
}
