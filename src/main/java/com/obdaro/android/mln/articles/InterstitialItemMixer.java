/*
 * Keeps a mixed list of content items and interstitial ads for a pager, and supplies the pager
 * with fragments, ids and positions. The mix starts as a copy of the base items. requestAds
 * submits an ad request on the shared executor; when an ad arrives, onAdsReceived stores it as the
 * on-deck ad and notifies the callback. placeOnDeckAd inserts that ad right after the active
 * position. When getItem binds a fragment for that same ad, the on-deck slot is cleared. swapItems
 * replaces both lists and re-announces any pending on-deck ad from the executor. Context and
 * callback are held weakly, so requests and notifications stop once they are collected.
 */
package com.obdaro.android.mln.articles;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallable;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallback;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import timber.log.Timber;

public class InterstitialItemMixer<T> implements AdAdvisor, AdagogoRequestCallback {

    /**
     * Notified through onMixUpdated whenever prepAd stores a pending ad.
     */
    public static interface MixUpdateCallback {
        void beforeMixUpdate();

        void onMixUpdated();
    }

    private static final String TAG = InterstitialItemMixer.class.getSimpleName();

    private static final String ARG_CAT_ID = TAG + ".ARG_CAT_ID";
    private static final String ARG_SUBCAT_ID = TAG + ".ARG_SUBCAT_ID";
    private static final String ARG_ON_DECK_ID = TAG + ".ARG_ON_DECK_ID";

    private static final String ITEM_SEPERATOR = ", ";
    /**
     * Markers for the dumpDisplayables log: an ad prints as A, an article as R(guid), a media item
     * as I.
     */
    private static final char AD_PLACE = 'A';
    private static final String ARTICLE_PLACE = "R(%s)";

    private final String mSubcatName;
    private final String mCatName;
    private final String mSubcatId;
    private final String mCatId;

    /**
     * Weak references, so this mixer does not keep a destroyed context or callback alive.
     */
    private WeakReference<Context> wContext;
    private WeakReference<MixUpdateCallback> wCallback;

    /**
     * An ad that has been received but not yet committed; null when none is pending.
     */
    private AdagogoAd mOnDeckAd = null;
    private int mActivePosition = 0;

    /**
     * mBaseItems is an immutable snapshot of the caller's items, used for base counts and
     * positions; mItemAdMix is mutable and grows as ads are inserted.
     */
    private List<T> mBaseItems = null;
    private List<Object> mItemAdMix = null;
    /**
     * The article binder receives a plain Object; a ClassCastException it throws is rethrown in
     * getItem as a RuntimeException naming the item's class.
     */
    private Function<Object,Fragment> mArticleFragmentBinder = null;
    private Function<AdagogoAd, Fragment> mAdFragmentBinder = null;

    public InterstitialItemMixer(Context context,
                                  String categoryId,
                                  String categoryName,
                                  String subcategoryId,
                                  String subcategoryName,
                                  List<T> items,
                                  MixUpdateCallback callback,
                                  Function<Object, Fragment> articleFragmentBinder,
                                  Function<AdagogoAd, Fragment> adFragmentBinder) {

        this.mCatId = categoryId;
        this.mCatName = categoryName;
        this.mSubcatId = subcategoryId;
        this.mSubcatName = subcategoryName;

        register(context, callback);
        mBaseItems = ImmutableList.copyOf(items);
        mItemAdMix = new ArrayList<>(items);
        mArticleFragmentBinder = articleFragmentBinder;
        mAdFragmentBinder = adFragmentBinder;
    }

    public void commitAdToPosition(AdagogoAd ad, int position) {
        // Clears the pending slot only when this ad equals the pending one; a different ad leaves
        // the pending ad in place.
        if (ad.equals(mOnDeckAd)) {
            mOnDeckAd = null;
        }
    }

    /**
     * Logs one line for the whole list, with an asterisk after the active index: an article at 0
     * and an ad at 1 with position 1 active gives |0:R(guid), 1*:A, |. Any other type prints
     * nothing after the colon.
     */
    void dumpDisplayables(List<Object> objects) {
        StringBuffer sb = new StringBuffer();
        sb.append('|');
        for (int i = 0; i < objects.size(); i++) {
            sb.append(i);
            if (i == getActivtePosition()) {
                sb.append('*');
            }
            sb.append(':');
            Object o = objects.get(i);
            if (o instanceof AdagogoAd) {
                sb.append(AD_PLACE);
            } else if (o instanceof Article) {
                String id = ((Article) o).getGuid();
                sb.append(String.format(ARTICLE_PLACE, id));
            } else if (o instanceof MediaItem) {
                sb.append('I');
            }
            sb.append(ITEM_SEPERATOR);
        }
        sb.append('|');
        Timber.d(sb.toString());
    }

    public int getActivtePosition() {
        return mActivePosition;
    }

    @Override
    public final Map<String, String> getAdRequestParams() {
        // ImmutableMap.Builder rejects null keys and values, so a null id or name throws
        // NullPointerException here.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("catId", mCatId);
        builder.put("catName", mCatName);
        builder.put("feedId", mSubcatId);
        builder.put("subcatName", mSubcatName);
        return builder.build();
    }

    public int getBaseItemCount() {
        return mBaseItems.size();
    }

    public int getBaseItemPosition(T item) {
        // Position in the list without ads, or -1 if absent; once ads are inserted it differs from
        // the pager position.
        return mBaseItems.indexOf(item);
    }

    @Override
    public final String getContentTag() {
        return "default";
    }

    public int getCount() {
        return mItemAdMix.size();
    }

    public Fragment getItem(int position) {
        Fragment result;
        // The position indexes the mixed list, so it counts inserted ads.
        final Object o = mItemAdMix.get(position);
        if (o instanceof AdagogoAd) {
            AdagogoAd ad = (AdagogoAd)o;
            commitAdToPosition(ad, position);
            result = mAdFragmentBinder.apply(ad);
        } else {
            try {
                result = mArticleFragmentBinder.apply(o);
            } catch (ClassCastException e) {
                throw new RuntimeException("Cannot create fragment for item of type: " + o.getClass());
            }
        }
        return result;
    }

    public long getItemId(int position) {
        final Object o = mItemAdMix.get(position);
        long result;
        // Integers use their own value, media items their order, and everything else, including
        // ads and articles, its hashCode, so ids are only as stable as those hash codes.
        if (o instanceof Integer) {
            result = ((Integer)o).intValue();
        } else if (o instanceof MediaItem) {
            result = ((MediaItem)o).getOrder();
        } else {
            result = o.hashCode();
        }
        return result;
    }

    public int getItemPosition(Object object) {
        // Looks items up with equals in the current mix, so items dropped by swapItems are
        // reported as not found.
        int result = mItemAdMix.indexOf(object);
        if (result == -1) {
            // -2 is the pager's "position none" value
            result = -2;
        }
        return result;
    }

    @Override
    public Location getLocation() {
        return AppStateManager.INSTANCE.getDetectedLocation();
    }

    /**
     * When called from swapItems this runs on an executor thread, so onMixUpdated may arrive off
     * the main thread.
     */
    private void prepAd(AdagogoAd ad) {
        this.mOnDeckAd = ad;
        MixUpdateCallback callback = wCallback.get();
        if (callback != null) {
            callback.onMixUpdated();
        }
    }

    @Override
    public void onAdsReceived(final AdagogoAd ad) {
        prepAd(ad);
    }

    /**
     * Nothing changes here; any earlier pending ad stays on deck.
     */
    @Override
    public void onNoAdsReceived() {

    }

    public void placeOnDeckAd() {
        int curPos = getActivtePosition();
        // Inserts after the active item and shifts the later items up by one: with position 2
        // active in a five-item mix, the ad lands at 3 and the old item 3 moves to 4. The on-deck
        // slot is cleared later, in getItem.
        mItemAdMix.add(curPos+1, mOnDeckAd);
    }

    public void register(Context context,
                          MixUpdateCallback callback) {
        this.wContext = new WeakReference<>(context);
        this.wCallback = new WeakReference<>(callback);
    }

    public void requestAds() {
        Context context = wContext.get();
        if (context != null) {
            // This mixer is passed in both the AdAdvisor role and the AdagogoRequestCallback role
            // it implements.
            AdagogoRequestCallable callable =
                    new AdagogoRequestCallable(context, this,
                                               AdagogoAdType.MOBILE_INTERSTITIAL,
                                               this);
            ExecutorService execServ = AppStateManager.INSTANCE.getExecutorService();
            execServ.submit(callable);
            Timber.d("Submitted interstitial ad request!");
        }
    }

    /**
     * Writes the ids and the pending ad into the given bundle, creating one when it is null; the
     * active position and the mix are not written.
     */
    public Bundle saveInstanceState(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(ARG_CAT_ID, mCatId);
        bundle.putString(ARG_SUBCAT_ID, mSubcatId);
        bundle.putSerializable(ARG_ON_DECK_ID, mOnDeckAd);
        return bundle;
    }

    public void setActivtePosition(int position) {
        // checkPositionIndex accepts a value equal to the size, so a four-item mix accepts 0
        // through 4.
        Preconditions.checkPositionIndex(position, mItemAdMix.size(),
                                     "ItemAdMix position outside of bounds: "
                                             + position + " of " + mItemAdMix.size());
        this.mActivePosition = position;
        dumpDisplayables(mItemAdMix);
    }

    public void swapItems(List<T> items) {
        // Any ads already inserted are dropped with the old mix; a pending ad is re-announced so
        // the callback can place it again.
        mBaseItems = ImmutableList.copyOf(items);
        mItemAdMix = new ArrayList<>(items);
        final Context context = wContext.get();
        if ((mOnDeckAd != null) && (context != null)) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    prepAd(mOnDeckAd);
                }
            };
            ExecutorService execServ = AppStateManager.INSTANCE.getExecutorService();
            execServ.submit(r);
        }
    }
}
