/*
 * Binds one story to an article cell: it sets the title text, an optional body, an image loaded
 * through Picasso, and a media-type badge that only video stories show. The owner builds the
 * holder around an inflated cell view. It then calls setStory for each update, or hide when the
 * cell has no story. Because setStory makes the cell visible again, the two calls can alternate on
 * the same reused holder.
 */
package com.obdaro.android.ui.homescreen.views.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obdaro.android.mln.R
import com.obdaro.android.ui.homescreen.model.NewsListData
import com.obdaro.mlndata.content.impl.MediaItem
import com.google.android.material.imageview.ShapeableImageView
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.squareup.picasso.Picasso

/** Finds a child view of the given type, failing with a descriptive message when it is missing. */
private inline fun <reified T : View> View.requireView(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException(
            "Unable to find view with id " + resources.getResourceEntryName(id) +
                " and type " + T::class.java.simpleName
        )

class FeaturedStoriesArticleHolder(val itemView: View) {
    // Each child view is looked up once, at construction. A missing id or a view of the wrong type
    // throws IllegalStateException here, not on the first bind.
    private val titleView: TextView = itemView.requireView(R.id.article_title)
    private val bodyView: TextView = itemView.requireView(R.id.article_body)
    private val imageView: ShapeableImageView = itemView.requireView(R.id.article_image)
    private val mediaTypeImageView: ImageView = itemView.requireView(R.id.article_media_type)
    fun setStory(story: NewsListData.Story) {
        // Undoes any earlier hide() on this holder, so a reused cell reappears.
        itemView.visibility = View.VISIBLE
        titleView.text = story.title
        bodyView.bindOrHide(story.body) { text = it }
        // A video story always shows an image. When imageUrl is null, the default_video_still
        // string resource is loaded instead, and the media-type badge is made visible.
        if (story.mediaType === MediaItem.MediaType.VIDEO) {
            Picasso.get()
                .load(
                    story.imageUrl ?: itemView.context
                        .resources.getString(R.string.default_video_still)
                )
                .centerCrop().fit()
                .placeholder(
                    ContextCompat
                        .getDrawable(itemView.context, R.drawable.image_placeholder)!!
                ).into(imageView)
            imageView.visibility = View.VISIBLE
            mediaTypeImageView.visibility = View.VISIBLE
        } else {
            // A non-video story passes its nullable imageUrl to bindOrHide. The badge is cleared
            // because a reused holder may still show it from an earlier video story.
            imageView.bindOrHide(story.imageUrl) {
                Picasso.get().load(it)
                    .centerCrop().fit()
                    .placeholder(
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.image_placeholder
                        )!!
                    )
                    .into(this)
            }
            mediaTypeImageView.visibility = View.GONE
        }
    }

    fun hide() {
        itemView.visibility = View.GONE
    }
}
