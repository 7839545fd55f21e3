package com.obdaro.android.ui.navigation

import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.articles.ArticleViewBaseActivity
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.mln.frontpage.FrontPageActivity

/** Builds and starts the screens that app links lead to. */
object MlnUriIntents {
    /** Starts the intents as one back stack, the last on top. */
    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        context.startActivities(intents.toTypedArray())
    }

    /**
     * The screen that the uri leads to: its article in the reader, its category in the category
     * viewer, or else the front page. With clearTop, the screen replaces those above its own kind.
     */
    @JvmStatic
    fun forUri(context: Context, uri: ResolvableMlnUri, clearTop: Boolean): Intent {
        val intent = when {
            uri.hasArticle() -> Intent(context, ViewArticleStreamSetActivity::class.java)
                .putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri)
            uri.hasCategory() -> Intent(context, ViewCategoryActivity::class.java)
                .putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri)
            else -> Intent(context, FrontPageActivity::class.java)
        }
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return intent
    }
}
