package com.obdaro.android.mln.content.navigation;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import java.io.Serializable;

import rx.functions.Func1;

/**
 * Actions that this URI could perform
 */
public interface ResolvableMlnUri extends Serializable {
    boolean hasCategory();

    boolean hasSubcategory();

    boolean hasArticle();

    Func1<Category, Boolean> getCategoryFilter();

    Func1<Subcategory, Boolean> getSubcategoryFilter();

    Func1<Article, Boolean> getArticleFilter();
}
