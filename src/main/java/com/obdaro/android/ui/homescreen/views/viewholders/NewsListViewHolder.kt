/*
 * Renders a home screen tile of news stories: an optional hero header, a section title, a
 * show-more link and a vertical list of article cells. The presenter pushes data in through
 * setSectionName, setHeader and setStories, and navigation comes back through openCategory and
 * openArticle. Taps on the header frame, the show-more link or any article cell all reach onClick,
 * which maps the tapped view to a presenter call. Article cells are FeaturedStoriesArticleHolder
 * instances kept in articles, in the same order as the stories they show.
 */
package com.obdaro.android.ui.homescreen.views.viewholders

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.homescreen.model.NewsListData
import com.obdaro.android.ui.homescreen.viewmodel.NewsListPresenter
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.mlndata.content.util.StringUtils
import com.google.android.material.imageview.ShapeableImageView
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.squareup.picasso.Picasso

/** Finds a child view of the given type, failing with a descriptive message when it is missing. */
private inline fun <reified T : View> View.requireView(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException(
            "Unable to find view with id " + resources.getResourceEntryName(id) +
                " and type " + T::class.java.simpleName
        )

/**
 * When hasHero is false, setHeader hides the header whatever header data arrives.
 */
class NewsListViewHolder(itemView: View, private val hasHero: Boolean) :
    PresentableViewHolder<NewsListPresenter.View, NewsListPresenter>(itemView),
    NewsListPresenter.View, OnClickListener {

    // Every holder this factory creates gets the same hasHero value, so all of them either allow
    // or suppress the hero header.
    class Factory(
        private val hasHero: Boolean
    ) : ViewHolderFactory<NewsListViewHolder> {
        override fun createViewHolder(parent: ViewGroup): NewsListViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.featured_list_card, parent, false)
            return NewsListViewHolder(view, hasHero = hasHero)
        }

        override fun getViewHolderType(): Class<NewsListViewHolder> {
            return NewsListViewHolder::class.java
        }
    }

    private val headerImageFrame: FrameLayout = itemView.requireView(R.id.header_image_frame)
    private val headerImage: ShapeableImageView =
        itemView.requireView(R.id.card_featured_list_header_image)
    private val headerMediaTypeImage: ImageView = itemView.requireView(R.id.header_media_type)
    private val headerBody: TextView = itemView.requireView(R.id.card_featured_list_image_title)
    private val tileTitle: TextView = itemView.requireView(coil.base.R.id.title)
    private val showMore: TextView = itemView.requireView(R.id.featured_list_card_show_more)
    // setStories replaces this list as a whole. Index i holds the cell bound to storyList[i], and
    // onClick relies on that order.
    private var articles: List<FeaturedStoriesArticleHolder> = emptyList()
    private val articleList: ViewGroup = itemView.requireView(R.id.article_list)

    // This holder is the one click listener for the header, the show-more link and every article
    // cell.
    init {
        headerImageFrame.setOnClickListener(this)
        showMore.setOnClickListener(this)
    }

    override fun setSectionName(name: String?, overrideName: String?) {
        // overrideName wins whenever it is non-null, even if it is empty. name is used only when
        // overrideName is null.
        val title = overrideName ?: name
        tileTitle.text = title
    }

    override fun setHeader(header: NewsListData.Header) {
        // The header is hidden when hasHero is false, or when there is no background URL and the
        // media is not video. A video header without a URL still shows, using the default still.
        if ((header.backgroundUrl == null && header.mediaType != MediaItem.MediaType.VIDEO)
            || !hasHero
        ) {
            headerImageFrame.visibility = View.GONE
            headerImage.visibility = View.GONE
            headerMediaTypeImage.visibility = View.GONE
            headerBody.visibility = View.GONE
        } else {
            headerBody.bindOrHide(header.bodyText) { text = it }
            headerImageFrame.contentDescription = header.bodyText.toString()
            headerMediaTypeImage.visibility =
                if (header.mediaType === MediaItem.MediaType.VIDEO) View.VISIBLE else View.GONE
            // The fallback to default_video_still only matters for a video header, since a
            // non-video header with a null URL never reaches this branch.
            headerImage.bindOrHide(
                header.backgroundUrl ?: headerImage.context.resources
                    .getString(R.string.default_video_still)
            ) {
                Picasso
                    .get()
                    .load(it)
                    .centerCrop()
                    .placeholder(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.image_placeholder
                        )!!
                    ).fit()
                    .into(headerImage)
            }
        }
    }

    override fun setStories(storyList: List<NewsListData.Story>, articleCount: Int) {
        // Either an empty story list or a zero articleCount hides the whole article list.
        if (storyList.isEmpty() || articleCount == 0) {
            articleList.visibility = View.GONE
        } else {
            articleList.visibility = View.VISIBLE
            // For example, articleCount 3 with 5 stories gives 3 cells, and articleCount 4 with 2
            // stories gives 2 cells.
            val itemCount = minOf(articleCount, storyList.size)
            // Cells are rebuilt only when the count changes; every update binds its stories.
            if (articles.size != itemCount) {
                // Old cells are dropped before new ones are inflated, so afterwards the list holds
                // exactly itemCount children, matching articles.
                articleList.removeAllViews()
                val viewHolderBuilder = ImmutableList.Builder<FeaturedStoriesArticleHolder>()
                val layoutInflater = LayoutInflater.from(
                    itemView
                        .context
                )
                for (i in 0 until itemCount) {
                    val view = layoutInflater.inflate(
                        R.layout.featured_list_article_cell,
                        articleList, false
                    )
                    articleList.addView(view)
                    val viewHolder = FeaturedStoriesArticleHolder(view)
                    // Each cell's root view shares this listener. onClick finds the cell's index
                    // by comparing views, not ids.
                    viewHolder.itemView
                        .setOnClickListener(this)
                    viewHolderBuilder.add(viewHolder)
                }
                articles = viewHolderBuilder.build()
            }
            for (i in 0 until itemCount) {
                articles[i]
                    .setStory(storyList[i])
            }
            for (i in storyList.size until articles.size) {
                articles[i]
                    .hide()
            }
        }
    }

    override fun openCategory(category: Category, targetUri: ResolvableMlnUri) {
        val context = itemView.context
        // Two analytics records are made before navigating: the session's category-open event, and
        // a tracked category-selected event carrying the category name.
        val session = MLNSession.getExistingInstance(context)
        val analyticsEvent = session.eventFactory
            .createCategoryOpenEvent(category)
        session.recordEvent(analyticsEvent)

        TrackEventUseCase().invoke(
            CustomEventDataMapper.mapCategorySelectedEvent(category.name)
        )

        val categoryIntent: Intent = MlnUriIntents.forCategory(context, targetUri)
        context.startActivity(categoryIntent)
    }

    override fun openArticle(targetUri: ResolvableMlnUri) {
        val context = itemView.context

        val subcategoryIntent: Intent = MlnUriIntents.forSubcategory(context, targetUri)

        // Without an articleFilter, only the subcategory screen is launched. With one, an article
        // intent is launched together with the subcategory intent.
        if (targetUri.articleFilter == null) {
            MlnUriIntents.launchIntents(context, subcategoryIntent)
        } else {
            // The setting's raw value is tested as an integer truth value. If getSetting yields
            // null, the setting counts as false and does not disable auto-play.
            val disableArticleAutoPlay = AppStateManager.appData.settings
                .getSetting("DISABLE_TEASE_CLICK_TO_PLAY") {
                    StringUtils.testIntegerTruth(
                        it
                    )
                } ?: false
            // The article auto-plays only when ExoUtils.getAutoPlay(context) is true and the
            // setting is not on.
            MlnUriIntents.launchIntents(
                context, subcategoryIntent,
                MlnUriIntents.forArticle(
                    context, targetUri, ExoUtils.getAutoPlay(context)
                            && !disableArticleAutoPlay
                )
            )
        }
    }

    override fun onClick(v: View) {
        // Clicks that arrive while no presenter is attached are ignored.
        val presenter = presenter ?: return

        // The header frame and the show-more link are matched by id. Any other clicked view is
        // searched for among the article cells.
        when (v.id) {
            headerImageFrame.id -> presenter.openHeader()
            showMore.id -> presenter.openTile()
            else -> {
                for (i in articles.indices) {
                    // The matched index is the cell's position, which is also the story's index in
                    // the last list passed to setStories. The loop returns on the first match.
                    if (articles[i].itemView == v) {
                        val articleId = i
                        presenter.openArticle(articleId)
                        return
                    }
                }
            }
        }
    }
}
