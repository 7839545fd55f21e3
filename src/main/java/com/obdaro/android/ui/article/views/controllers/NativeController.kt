/*
 * Binds an article's byline and HTML body into an inflated article layout and keeps its text sizes
 * and card-mode state in step with later calls. Required views are looked up once at construction,
 * and their inflated text sizes are kept so font zoom is always applied from that base. Subclasses
 * extend bind, setActive and unbind, and can reuse the title and media-event helpers. Card mode is
 * tracked in a flag so that only real changes touch visibility and the click listener.
 */
package com.obdaro.android.ui.article.views.controllers

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.obdaro.android.data.analytics.model.impl.ViewContentEventData
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

open class NativeController(protected val nativeView: View) {
    /**
     * Each lookup fails fast with IllegalStateException naming the resource entry if the view is
     * missing or, for the first three, not a TextView.
     */
    protected val titleView: TextView = nativeView.findViewById<View>(R.id.title_view) as? TextView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.title_view)} and type TextView")
    protected val bylineView: TextView = nativeView.findViewById<View>(R.id.byline_view) as? TextView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.byline_view)} and type TextView")
    protected val nativeContentView: TextView = nativeView.findViewById<View>(R.id.native_view) as? TextView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.native_view)} and type TextView")
    protected val cardModePaddingView: View = nativeView.findViewById<View>(R.id.card_mode_padding) ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.card_mode_padding)} and type View")

    // Text sizes as inflated; the font zoom is added on top of these.
    private val baseTitleSize: Float = titleView.textSize
    private val baseBylineSize: Float = bylineView.textSize
    val baseNativeSize: Float = nativeContentView.textSize

    protected var isCardMode = false

    /**
     * Only the byline and body are set here; the title and the subcategory are left to subclasses.
     */
    open fun bind(article: Article, subcategory: Subcategory) {
        configureByline(bylineView, article.author, article.pubEpoch)
        nativeContentView.bindOrHide(article.nativeContent) { data ->
            @Suppress("DEPRECATION")
            text = Html.fromHtml(data)
            // Lets the links parsed from the HTML body respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(ContextCompat.getColor(nativeView.context, R.color.colorArticleTextLink))
        }
    }

    @Suppress("UNUSED_PARAMETER")
    open fun setActive(shouldBeActive: Boolean) {}

    open fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // Acts only when the mode changes, so a new footerListener passed while already in card
        // mode is ignored.
        if (shouldBeCard != isCardMode) {
            if (shouldBeCard) {
                cardModePaddingView.visibility = View.VISIBLE
                nativeView.setOnClickListener(footerListener)
            } else if (shouldBeCard == false) {
                cardModePaddingView.visibility = View.GONE
                nativeView.setOnClickListener(null)
            }
            isCardMode = shouldBeCard
        }
    }

    open fun unbind() {}

    /**
     * Adds the root's top within its parent to the title's bottom within its own parent; both are
     * layout positions, so this is meaningful only after a layout pass.
     */
    fun getPeekHeight(): Int {
        return nativeView.top + titleView.bottom
    }

    /**
     * Sizes are base plus zoom in pixels, so calls don't accumulate: with a 48px base, zoom 6
     * gives 54px each time and zoom 0 restores 48px.
     */
    fun setFontZoom(zoomSize: Float) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTitleSize + zoomSize))
        bylineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseBylineSize + zoomSize))
        nativeContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseNativeSize + zoomSize))
    }

    protected fun recordMediaViewEvent(cat: Category, subcat: Subcategory, title: String, mediaUrl: String,  type: MediaItem.MediaType) {
        val existingInstance = MLNSession.getExistingInstance(nativeView.context)
        // The media view is recorded both through the session's event factory and through
        // TrackEventUseCase below.
        existingInstance.recordEvent(existingInstance.eventFactory.createMediaViewEvent(cat.getName(), subcat.getName(), title, mediaUrl, type))

        TrackEventUseCase().invoke(
                CustomEventDataMapper.mapMediaOpenEvent(
                        mediaUrl,
                        title,
                        cat.getName(),
                        subcat.getName(),
                        ViewContentEventData.Type.fromMediaType(type)
                )
        )
    }

    protected fun configureTitle(titleView: TextView, title: String?) {
        titleView.bindOrHide(title) { data -> text = data }
    }

    /**
     * append changes iconSpan in place, so each call needs its own builder or titles pile up in
     * it.
     */
    protected fun configureTitle(titleView: TextView, iconSpan: SpannableStringBuilder, title: String?) {
        titleView.bindOrHide(title) { data ->
            text = iconSpan.append(data)
        }
    }

    private fun configureByline(bylineView: TextView, author: String?, date: Long?) {
        val authorName: String = if (author == null) { "" } else { author }
        var separator = ""
        // A null or zero timestamp counts as having no date.
        val pubTime: String = if (date == null || date == 0L) {
            ""
        } else {
            // Formats the epoch milliseconds in the device's default zone as month name, day,
            // year, then 12-hour time.
            DateTimeFormatter.ofPattern("MMMM d, yyyy 'at' h:mm a")
                .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneOffset.systemDefault()))
        }
        // With neither author nor date the byline is hidden and nothing is set.
        if (authorName.isEmpty() && pubTime.isEmpty()) {
            bylineView.visibility = View.GONE
            return
        }

        // The separator appears only when both parts are present.
        if (authorName.isNotEmpty() && pubTime.isNotEmpty()) separator = " ${nativeView.context.getString(R.string.dot_thing)} "

        val colorInt = ContextCompat.getColor(nativeView.context, R.color.colorPrimary)
        // The mask drops the alpha byte, so a color of 0xFF1E88E5 becomes "#1E88E5" for the font
        // tag.
        val htmlText = "<font color=\"${String.format("#%06X", 0xFFFFFF and colorInt)}\"><strong> $authorName </strong> </font> <b> $separator </b>$pubTime"

        bylineView.setText(HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY))
    }
}
