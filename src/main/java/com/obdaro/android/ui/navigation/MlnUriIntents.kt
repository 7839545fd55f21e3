package com.obdaro.android.ui.navigation

import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.articles.ArticleViewBaseActivity
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.mln.frontpage.FrontPageActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.content.impl.Shareable

/** Builds and starts the screens that app links lead to. */
object MlnUriIntents {
    /**
     * The screen that shows the URI: the reader for its article, else the category viewer, else
     * (no category) the root mode's first screen.
     */
    /** The chooser that sends the share's title and link as text. */
    @JvmStatic
    fun shareIntent(context: Context, share: Shareable.Share): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, share.title)
            .putExtra(Intent.EXTRA_TEXT, share.link), null
    )

    /**
     * A URI without a category is replaced by the root mode's default launch URI. If that URI has
     * no category either, the front page opens with no target extra.
     */
    @JvmStatic
    fun forUri(context: Context, uri: ResolvableMlnUri, clearTop: Boolean): Intent {
        val target = if (uri.hasCategory()) uri else AppStateManager.rootMode.defaultLaunchUri
        val intent = when {
            !target.hasCategory() -> Intent(context, FrontPageActivity::class.java)
            // An article is checked only once a category is known, so an article URI always
            // carries its category to the reader.
            target.hasArticle() -> Intent(context, ViewArticleStreamSetActivity::class.java)
                .putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, target)
            else -> Intent(context, ViewCategoryActivity::class.java)
                .putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, target)
        }
        // With clearTop, an existing instance of the chosen screen is brought forward and the
        // activities above it are finished.
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return intent
    }

    /** Starts the intents as one back stack, the last on top. */
    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        // The first intent is the bottom of the new stack, and only the last one is shown.
        context.startActivities(intents.toTypedArray())
    }

    /** Starts the intents as one back stack, the last on top. */
    @JvmStatic
    fun launchIntents(context: Context, vararg intents: Intent) = launchIntents(context, intents.toList())

    /** The category viewer, open at the URI's category. */
    @JvmStatic
    fun forCategory(context: Context, uri: ResolvableMlnUri): Intent =
        Intent(context, ViewCategoryActivity::class.java).putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri)

    /** The category viewer, open at the URI's subcategory page. */
    @JvmStatic
    fun forSubcategory(context: Context, uri: ResolvableMlnUri): Intent = forCategory(context, uri)

    /**
     * The reader, open at the URI's article. [autoPlay] rides along as [EXTRA_AUTO_PLAY]; the
     * reader's web template plays its video on the reader's own tap.
     */
    @JvmStatic
    fun forArticle(context: Context, uri: ResolvableMlnUri, autoPlay: Boolean): Intent =
        Intent(context, ViewArticleStreamSetActivity::class.java)
            .putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri)
            .putExtra(EXTRA_AUTO_PLAY, autoPlay)

    /**
     * The key is prefixed with the class name so it cannot clash with other extras. The reader
     * must read it through this constant.
     */
    const val EXTRA_AUTO_PLAY = "MlnUriIntents.EXTRA_AUTO_PLAY"
}
