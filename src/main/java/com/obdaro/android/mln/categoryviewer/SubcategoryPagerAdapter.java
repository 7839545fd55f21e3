/*
 * Feeds the pager one fragment per subcategory, with the fragment class chosen in getItem from the
 * subcategory type. instantiateItem and destroyItem queue add and remove operations on one shared
 * transaction, and finishUpdate commits it and executes it at once. A list indexed by position
 * caches the live fragments, holding null where a page was destroyed or not yet made.
 * setPrimaryItem moves menu visibility and the user-visible hint to the page on screen and tells
 * the activity which fragment that is.
 */
package com.obdaro.android.mln.categoryviewer;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.obdaro.android.mln.app.fragment.WeatherRadarFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.TrafficWebViewFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.ui.category.view.fragment.LiveVideoFragment;
import com.obdaro.android.ui.weather.view.fragments.WeatherForecastFragment;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the category viewer, one per subcategory, by type: article streams (also push and
 * single-article subcategories), web pages, the traffic page, the live video page and the weather
 * radar; any other type shows the subcategory's page url. Pages away from the current one are
 * removed, as a state pager does,
 * and the page on screen is the one marked visible and reported to the activity.
 */
public class SubcategoryPagerAdapter extends PagerAdapter {

    /**
     * Held weakly so the adapter does not keep the activity alive. Once the activity has been
     * collected, page changes are no longer reported.
     */
    private final WeakReference<ViewCategoryActivity> wActivity;
    private final FragmentManager fragmentManager;
    private final String categoryId;
    private final List<Subcategory> subcategories;

    /**
     * Indexed by pager position. A slot is null before its page is created and after it is
     * destroyed.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Opened lazily by instantiateItem or destroyItem and shared by every change until
     * finishUpdate commits it, so each pager update becomes a single transaction.
     */
    private FragmentTransaction currentTransaction = null;
    /**
     * The fragment currently marked visible, or null before the first setPrimaryItem and after
     * that page is destroyed.
     */
    private Fragment currentPrimaryItem = null;

    public SubcategoryPagerAdapter(ViewCategoryActivity activity, FragmentManager fragmentManager,
                                   String categoryId, List<Subcategory> subcategories) {
        this.wActivity = new WeakReference<>(activity);
        this.fragmentManager = fragmentManager;
        this.categoryId = categoryId;
        // Copied into an immutable list, so later changes to the caller's list cannot shift pages.
        // The copy rejects null elements.
        this.subcategories = ImmutableList.copyOf(subcategories);
    }

    public Subcategory getSubcategory(int position) {
        return subcategories.get(position);
    }

    public SubcategoryType getSubcategoryType(int position) {
        return getSubcategory(position).getSubcategoryType();
    }

    @Override
    public int getCount() {
        return subcategories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getSubcategory(position).getName();
    }

    private Fragment getItem(int position) {
        final Subcategory subcategory = getSubcategory(position);
        final String subcatId = subcategory.getId();
        switch (subcategory.getSubcategoryType()) {
            case ARTICLE_STREAM:
            case ARTICLE:
            case PUSH:
                return ArticleStreamFragment.newInstance(categoryId, subcatId);
            case TRAFFIC:
                return TrafficWebViewFragment.newInstance(categoryId, subcatId);
            case VIDEO:
                return LiveVideoFragment.newInstance(new MlnNavUri(categoryId, subcatId), subcategory.getUrl(),
                        subcategory.getImageUrl(), subcategory.getPushInfo(), subcategory.getName());
            case RADAR:
                // Radar and forecast pages get an absent argument and take nothing from the
                // subcategory.
                return WeatherRadarFragment.newInstance(Optional.<String>absent());
            case WEATHER:
                return WeatherForecastFragment.newInstance(Optional.<String>absent());
            case WEB_VIEW:
            // WEB_VIEW and every type not listed above get a web page of the subcategory's url.
            default:
                return WebViewFragment.newInstance(categoryId, subcatId, subcategory.getUrl());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment still cached for this position is returned as is and not added again.
        if (fragments.size() > position) {
            Fragment existing = fragments.get(position);
            if (existing != null) {
                return existing;
            }
        }
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        // Pads the list with nulls up to the position. Instantiating position 3 in an empty list
        // first creates slots 0 to 3, then fills slot 3.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden, and only the page later passed to setPrimaryItem is made
        // visible.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // The add is only queued. The fragment gets its view after finishUpdate commits and
        // executes the transaction.
        currentTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Clears the slot when the list reaches that far, so the next instantiateItem for this
        // position builds a fresh fragment.
        if (fragments.size() > position) {
            fragments.set(position, null);
        }
        currentTransaction.remove(fragment);
        // A destroyed primary page is forgotten, so the next setPrimaryItem does not try to hide
        // it.
        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Repeated calls with the same page change nothing and do not notify the activity again.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
            // The activity, if still alive, learns the new visible page. A null fragment is passed
            // on as is.
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null) {
                activity.setVisibleFragment(fragment);
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss lets a page change that arrives after the activity saved its
            // state go through instead of throwing. Such a change is not part of the saved state.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            // Executes the commit right away, so the added fragments have their views before the
            // pager matches pages through isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by identity against the fragment's root view. A fragment whose view has not been
        // created matches no view.
        return ((Fragment) object).getView() == view;
    }
}
