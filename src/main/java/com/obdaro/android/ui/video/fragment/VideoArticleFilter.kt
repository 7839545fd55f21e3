/*
 * Stateless predicate that keeps an article exactly when hasVideoMedia() returns true, passable
 * directly wherever an (Article) -> Boolean is expected.
 */
package com.obdaro.android.ui.video.fragment

import com.obdaro.mlndata.content.Article

internal object VideoArticleFilter : (Article) -> Boolean {
    override fun invoke(article: Article): Boolean = article.hasVideoMedia()
}
