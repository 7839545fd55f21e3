package com.obdaro.android.mln.session.doapp.analytics;

import com.obdaro.android.mln.session.AdMetricCounter;
import com.obdaro.android.mln.session.MLNMetricCounter;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.generic.CategoryOpenEvent;
import com.obdaro.android.mln.session.events.internal.BannerAdRotationEvent;
import com.obdaro.android.mln.session.events.view.ArticleViewEvent;
import com.obdaro.android.mln.session.events.view.SubcategoryViewEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the articles, categories, subcategories and banner ad rotations of one session. Events
 * may arrive from any thread.
 */
public class CounterRecorder extends BaseEventRecorder implements MLNMetricCounter, AdMetricCounter {

    private final AtomicInteger mArticlesViewed = new AtomicInteger();
    private final AtomicInteger mCategoriesVisited = new AtomicInteger();
    private final AtomicInteger mSubcategoriesVisited = new AtomicInteger();
    private final AtomicInteger mBannerAdRotations = new AtomicInteger();

    public CounterRecorder() {
        super();
    }

    @Override
    public void onEvent(final Event event) {
        if (event instanceof ArticleViewEvent) {
            mArticlesViewed.incrementAndGet();
        } else if (event instanceof CategoryOpenEvent) {
            mCategoriesVisited.incrementAndGet();
        } else if (event instanceof SubcategoryViewEvent) {
            mSubcategoriesVisited.incrementAndGet();
        } else if (event instanceof BannerAdRotationEvent) {
            mBannerAdRotations.incrementAndGet();
        }
    }

    @Override
    public int getArticlesViewed() {
        return mArticlesViewed.get();
    }

    @Override
    public int getBannerAdRotations() {
        return mBannerAdRotations.get();
    }

    @Override
    public int getCategoriesVisited() {
        return mCategoriesVisited.get();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mSubcategoriesVisited.get();
    }
}
