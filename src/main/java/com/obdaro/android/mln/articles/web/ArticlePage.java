package com.obdaro.android.mln.articles.web;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;

import java.util.List;

/**
 * A page of the article reader that registers with its {@link ArticlePageManager} and is given
 * the subcategory's articles, the text size and reloads.
 */
public interface ArticlePage {

    /** True when the page used the back press itself (e.g. to go back in its own history). */
    boolean shouldOverrideBackPressed();

    /**
     * Called with all of the subcategory's articles; a page picks its own article out of the list.
     */
    void setContent(Subcategory subcategory, List<Article> articles);

    /**
     * Called when the reader's text size changes.
     */
    void setFontSizeIndex(int fontSizeIndex);

    /**
     * Asks the page to draw its current content again.
     */
    void reloadContent();
}
