/*
 * Keeps a set of content-aware items fed with articles and ticks them on a fixed timer while the
 * controller is active. setActive subscribes every item to its content request and starts a
 * self-reposting tick on the main looper; setIncative cancels both. Active and inactive calls must
 * alternate. Items added while active are subscribed at once; otherwise they wait for the next
 * setActive.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.util.Articles;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ContentAwareController implements Runnable {
    public static final String TAG = ContentAwareController.class.getSimpleName();

    /**
     * Milliseconds between ticks, so each item's onTick runs about every four seconds while
     * active.
     */
    private static final int TICK_DELAY = 4000;

    /**
     * Bound to the main looper, so run and every item's onTick happen on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private WeakReference<Context> wContext = new WeakReference<Context>(null);

    private boolean isActive = false;
    private ContentRetriever contentRetriever = null;
    private CompositeSubscription contentSubscriptions = null;

    private List<Item> items = new ArrayList<>();

    public void addItem(final Item item) {
        items.add(item);
        if (isActive) {
            Subscription itemSubscription = requestContentUpdate(item);
            contentSubscriptions.add(itemSubscription);
        }
    }

    public void setActive(final ContentRetriever retriever) {
        // A second setActive without setIncative in between throws IllegalStateException.
        Preconditions.checkState(!isActive, "Unable to set active " + TAG + "as active again");
        isActive = true;
        contentRetriever = retriever;
        contentSubscriptions = new CompositeSubscription();
        for(Item item : items){
            contentSubscriptions.add(requestContentUpdate(item));
        }
        mHandler.postDelayed(this, TICK_DELAY);
    }

    public void setIncative() {
        isActive = false;
        contentRetriever = null;
        // Clearing the composite unsubscribes every pending content request; the item list itself
        // is kept.
        contentSubscriptions.clear();
        contentSubscriptions = null;
        mHandler.removeCallbacks(this);
    }

    private Subscription requestContentUpdate(final Item item) {
        final DateTime now = DateTime.now();
        // Each item receives its articles once, as one sorted list, on the main thread: only
        // articles with image media are kept, and the display-ending filter is applied at the
        // request time.
        return contentRetriever
                .<Article>getContent(item.getContentRequest())
                .filter(Articles.withMediaTypes(MediaItem.MediaType.IMAGE))
                .filter(Articles.filterDisplayEndingBefore(now))
                .toSortedList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item);
    }

    @Override
    public void run() {
        for (Item item : items) {
            item.onTick();
        }
        // run reposts itself, so the ticking goes on until setIncative removes the callback.
        mHandler.postDelayed(this, TICK_DELAY);
    }

    public static interface Item extends Observer<List<Article>> {
        FeedPathProvider getContentRequest();

        void onTick();
    }
}
