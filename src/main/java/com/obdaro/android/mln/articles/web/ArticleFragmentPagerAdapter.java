/*
 * Supplies a pager with article pages and ad pages interleaved, while InterstitialItemMixer owns
 * the ordering, the count, the item ids and the creation of fragments. The constructor turns the
 * articles into a list of GUIDs and hands the mixer two binders: one builds an article web page
 * from a GUID, the other builds an ad page from an ad. When the mixer reports a change, the
 * adapter places the pending ad and refreshes itself through a Handler. Ads are first requested
 * two seconds after the starting position becomes the primary page, and from then on each new
 * primary page is passed to the mixer as the active position.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

import timber.log.Timber;

public class ArticleFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter implements InterstitialItemMixer.MixUpdateCallback {
    private InterstitialItemMixer<String> mMix;
    private Handler mHandler;
    private int mStartPosition;
    private boolean mDoneGettingToStartPos = false;

    private static final String TAG = ArticleFragmentPagerAdapter.class.getSimpleName();

    public ArticleFragmentPagerAdapter(final FragmentManager fm,
                                       final Context context,
                                       final Category nullableCitySection,
                                       final Subcategory nullableSubcatSection,
                                       final List<Article> articleList,
                                       final int startingPosition) {
        super(fm);
        // Pages are keyed by article GUID strings, so the same strings identify article pages in
        // getItemPosition later.
        List<String> ids = getGuidsForArticleList(articleList);
        // The mixer passes an article item here, and the cast assumes that item is one of the GUID
        // strings given in ids.
        Function<Object, Fragment> articleFragmentBinder = new Function<Object, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable Object input) {
                WebViewArticlePageFragment newPage = new WebViewArticlePageFragment();
                Bundle args = new Bundle();
                // The GUID goes in the arguments bundle, which the fragment keeps when it is
                // recreated from saved state.
                args.putString("ARTICLE_ID", (String)input);
                newPage.setArguments(args);
                return newPage;
            }
        };

        Function<AdagogoAd, Fragment> adFragmentBinder = new Function<AdagogoAd, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable AdagogoAd input) {
                return InterstitialAdFragment.newInstance(input);
            }
        };
        mMix = new InterstitialItemMixer<String>(
                context,
                nullableCitySection.getId(),
                nullableCitySection.getName(),
                nullableSubcatSection.getId(),
                nullableSubcatSection.getName(),
                ids,
                this,
                articleFragmentBinder,
                adFragmentBinder);
        // The Handler binds to the looper of the thread that builds the adapter, and onMixUpdated
        // posts its work through it.
        mHandler = new Handler();
        mStartPosition = startingPosition;
        super.init();
    }

    private List<String> getGuidsForArticleList(List<Article> articleList) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for(Article a : articleList) {
            builder.add(a.getGuid());
        }
        return builder.build();
    }

    /**
     * No work is needed before a mix change, because the refresh happens in onMixUpdated.
     */
    @Override
    public void beforeMixUpdate() {

    }

    @Override
    public int getCount() {
        int result =  mMix.getCount();
        return result;
    }

    @Override
    public Fragment getItem(int i) {

        return mMix.getItem(i);
    }

    @Override
    public long getItemId(int position) {

        return mMix.getItemId(position);
    }

    /**
     * Maps a live fragment back to its current index so notifyDataSetChanged can keep or move it.
     * Article pages are looked up by GUID and ad pages by their ad object, and any other object
     * stays POSITION_NONE, which makes the pager drop it.
     */
    @Override
    public int getItemPosition(Object object) {
        int result =  POSITION_NONE;
        if (object instanceof WebViewArticlePageFragment) {
            WebViewArticlePageFragment asWebPage = (WebViewArticlePageFragment)object;
            String id = asWebPage.getArticleId();

            result=  mMix.getItemPosition(id);
        }
        else if (object instanceof  InterstitialAdFragment) {
            InterstitialAdFragment adPage = (InterstitialAdFragment)object;

            result = mMix.getItemPosition(adPage.getAd());
        }
        return result;
    }

    @Override
    public void onMixUpdated() {
        // Posting puts the ad placement and the refresh on the Handler's thread, whatever thread
        // the mixer calls back from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The pending ad is placed before notifyDataSetChanged, so the refresh already
                // counts it.
                mMix.placeOnDeckAd();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Until the pager first makes the starting index primary, primary calls for other indexes
        // are ignored. For example, with a startingPosition of 5, calls for 0 pass through
        // untouched.
        if (!mDoneGettingToStartPos) {
            if (position == mStartPosition) {
                Timber.d("Reached starting position: " + position);
                mDoneGettingToStartPos = true;
                mMix.setActivtePosition(position);
                // The flag set above stops this branch from running again, so ads are requested
                // only once, 2000 ms after the start page is reached.
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMix.requestAds();
                    }
                }, 2000);
            }
        }
        else if (position != mMix.getActivtePosition()) {
            Timber.d("setPrimaryItem: pos= "+ position);
            mMix.setActivtePosition(position);
        }
    }

    /**
     * After the swap, pages that already exist find their new index through getItemPosition, using
     * their GUID.
     */
    public void swapArticles(List<Article> articleList) {
        mMix.swapItems(getGuidsForArticleList(articleList));
        notifyDataSetChanged();
    }

}
