package com.obdaro.android.mln.session;

/**
 * Counts of the content viewed during a session.
 */
public interface MLNMetricCounter {

    int getArticlesViewed();

    int getCategoriesVisited();

    int getSubcategoriesVisited();
}
