package com.obdaro.android.mln.articles.web;

/** The screen that article pages register with to receive content and display options. */
public interface ArticlePageManager {

    /**
     * Registering may hand the page the content that is already loaded.
     */
    void registerArticlePage(ArticlePage articlePage);

    /**
     * Pages unregister when their view is destroyed, so the manager must not reach them after
     * this.
     */
    void unregisterArticlePage(ArticlePage articlePage);
}
