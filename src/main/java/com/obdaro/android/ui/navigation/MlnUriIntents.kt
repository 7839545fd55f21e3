package com.obdaro.android.ui.navigation

import android.content.Context
import android.content.Intent
import com.obdaro.android.mln.articles.ArticleViewBaseActivity
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.mln.frontpage.FrontPageActivity
import com.obdaro.android.ui.application.AppStateManager

/** Builds and starts the screens that app links lead to. */
object MlnUriIntents {
    /**
     * The screen that shows the URI: the reader for its article, else the category viewer, else
     * (no category) the root mode's first screen.
     */
    @JvmStatic
    fun forUri(context: Context, uri: ResolvableMlnUri, clearTop: Boolean): Intent {
        val target = if (uri.hasCategory()) uri else AppStateManager.rootMode.defaultLaunchUri
        val intent = when {
            !target.hasCategory() -> Intent(context, FrontPageActivity::class.java)
            target.hasArticle() -> Intent(context, ViewArticleStreamSetActivity::class.java)
                .putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, target)
            else -> Intent(context, ViewCategoryActivity::class.java)
                .putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, target)
        }
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return intent
    }

    /** Starts the intents as one back stack, the last on top. */
    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        context.startActivities(intents.toTypedArray())
    }
}
