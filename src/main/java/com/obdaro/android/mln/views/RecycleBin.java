/*
 * Pools views of one type for reuse, tied to a single owning Context identified by its hashCode.
 * registerNewView records a fresh view as active; when the view's context differs from the current
 * owner, it first clears both collections and adopts that context. recycleView moves a view from
 * the active list to the unused queue, and getRecycledView hands one back out and marks it active
 * again. Active views are held weakly so dropped views can be collected, while queued views are
 * held strongly until reused or the owner changes. Requests and recycles from another context are
 * only logged and ignored, so a view from the caller's context must be registered before pooling
 * takes effect.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.view.View;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import timber.log.Timber;

public class RecycleBin<T extends View> {
    private static final String TAG = "RecycleBin";
    /**
     * Entries whose referent has been collected are pruned by clean and by recycleView.
     */
    private List<WeakReference<T>> sActiveRefs = new ArrayList<>();
    private Queue<T> sUnusedRefs = new LinkedList<>();
    /**
     * Zero until the first registerNewView adopts an owner.
     */
    private long mOwningContextHash = 0;

    /**
     * Drops cleared weak references from the active list and any null entries from the queue; only
     * dumpViewList calls it.
     */
    private void clean() {
        Iterator<WeakReference<T>> activeItr = sActiveRefs.iterator();
        while (activeItr.hasNext()) {
            WeakReference<T> ref = activeItr.next();
            T v = ref.get();
            if (v == null) {
                activeItr.remove();
            }
        }
        Iterator<T> unusedItr = sUnusedRefs.iterator();
        while (unusedItr.hasNext()) {
            T v = unusedItr.next();
            if (v == null) {
                unusedItr.remove();
            }
        }
    }

    public void dumpViewList() {
        clean();
        List<String> views = Lists.newArrayList();
        Timber.d("Owned by context:" + mOwningContextHash);
        for (WeakReference<T> ref : sActiveRefs) {
            views.add((ref.get() == null) ? "null" : ref.get().toString());
        }
        Timber.d("Active views:" + Arrays.toString(views.toArray()));
        views.clear();
        for (T ref : sUnusedRefs) {
            views.add((ref == null) ? "null" : ref.toString());
        }
        Timber.d("Recycled views:" + Arrays.toString(views.toArray()));
    }

    public T getRecycledView(final Context context) {
        T result = null;
        long requestContextHash = context.hashCode();
        if (mOwningContextHash == requestContextHash) {
            boolean stop = false;
            // Polls until a non-null view turns up or the queue runs out, discarding null entries
            // on the way; for example, a queue of [null, A] yields A and leaves the queue empty.
            while (!sUnusedRefs.isEmpty() && !stop) {
                T v = sUnusedRefs.poll();
                if (v != null) {
                    result = v;
                    stop = true;
                }
            }
            if (result != null) {
                // Tracked as active again so a later recycleView can find and remove this entry.
                sActiveRefs.add(new WeakReference<>(result));
                Timber.d("getRecycledView using scrap: " + result);
            } else {
                Timber.d("getRecycledView no usuable scrap");
            }
        } else {
            Timber.d("getRecycledView could not get recycled view because of wrong context: owner:" + mOwningContextHash
                    + " requester's:" + requestContextHash);
        }
        return result;
    }

    public void recycleView(T view) {
        long contextOwningViewHash = view.getContext().hashCode();
        if (mOwningContextHash == contextOwningViewHash) {
            // Removes this view's entry and any cleared references in one pass; the view is queued
            // even if it was not in the active list, and recycling it twice queues it twice.
            Iterator<WeakReference<T>> itr = sActiveRefs.iterator();
            while (itr.hasNext()) {
                WeakReference<T> ref = itr.next();
                T v = ref.get();
                if (v == null || view == v) {
                    itr.remove();
                }
            }
            Timber.d("onDestroyView scrapping: " + view);
            sUnusedRefs.add(view);
        } else {
            Timber.d("onDestroyView could not recycle view because of wrong context: owner:" + mOwningContextHash
                    + " view's:" + contextOwningViewHash);
        }
    }

    public void registerNewView(T view) {
        long contextOwningViewHash = view.getContext().hashCode();
        if (contextOwningViewHash != mOwningContextHash) {
            Timber.d("registerNewView changing ownership: current owner:" + mOwningContextHash + " new owner:" +
                    contextOwningViewHash);
            // Changing owner drops every pooled view, so views built for an earlier context are
            // never handed out for the new one.
            sActiveRefs.clear();
            sUnusedRefs.clear();
            mOwningContextHash = contextOwningViewHash;
        }
        // There is no duplicate check, so registering the same view again adds a second weak
        // entry.
        sActiveRefs.add(new WeakReference<>(view));
        Timber.d("registerNewView registering: " + view);
    }
}
