package com.obdaro.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A pager adapter of framework fragments, like a fragment state pager adapter, whose pages are
 * kept and restored by item id instead of by position. Items may then move, be inserted or be
 * removed: a page that moved keeps its fragment (subclasses say where it went in
 * {@link #getItemPosition(Object)}), and a page that was removed and comes back gets its saved
 * state. Subclasses call {@link #init()} at the end of their constructor, once getCount and
 * getItemId can answer.
 */
public abstract class ReorderableFragmentStatePagerAdapter extends PagerAdapter {

    /**
     * restoreState reads every key starting with FRAGMENT_KEY_PREFIX as a fragment id, so these
     * keys must not start with it.
     */
    private static final String STATE_IDS = "ids";
    private static final String STATE_STATES = "states";
    /**
     * A live fragment is saved under "f" followed by its item id, for example "f42".
     */
    private static final String FRAGMENT_KEY_PREFIX = "f";

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    /**
     * The state of pages that were destroyed, by item id, given back if the page returns at any
     * position.
     */
    private final LongSparseArray<Fragment.SavedState> mSavedState = new LongSparseArray<>();
    /**
     * The fragments now instantiated, by item id. A page that moved is found here and reused.
     */
    private final LongSparseArray<Fragment> mFragments = new LongSparseArray<>();
    private Fragment mCurrentPrimaryItem = null;

    /** The item id of each position, as of the last init or data change. */
    private long[] mItemIds = new long[0];

    public ReorderableFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** Records the items' ids; subclasses call it once their items are in place. */
    protected void init() {
        recordItemIds();
    }

    /**
     * Takes a snapshot of the ids, so instantiateItem maps positions as of the last data change
     * the pager was told of.
     */
    private void recordItemIds() {
        int count = getCount();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = getItemId(i);
        }
        mItemIds = ids;
    }

    /** Makes the fragment of the item at the position. */
    public abstract Fragment getItem(int position);

    /** A stable id for the item at the position; the position itself unless overridden. */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Recorded before super, which has the pager ask for positions and pages of the new data.
        recordItemIds();
        super.notifyDataSetChanged();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Pages are added to the container by its id, so a container without one cannot hold them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A position past the snapshot, where the count grew without a notify, asks for the id
        // now.
        final long id = position < mItemIds.length ? mItemIds[position] : getItemId(position);
        Fragment existing = mFragments.get(id);
        // The page already has a fragment, after a move or a restore, and it is returned as it is.
        if (existing != null) {
            return existing;
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        Fragment.SavedState savedState = mSavedState.get(id);
        if (savedState != null) {
            // A page that was removed and came back starts from its saved state.
            fragment.setInitialSavedState(savedState);
        }
        // Hidden until setPrimaryItem selects it.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Found by the fragment, not the position: after a change the position may be stale.
        int index = mFragments.indexOfValue(fragment);
        if (index >= 0) {
            long id = mFragments.keyAt(index);
            // Only an added fragment has instance state to save.
            if (fragment.isAdded()) {
                mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
            }
            mFragments.removeAt(index);
        }
        // Removed even when not tracked, so the transaction still drops it.
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The flags flip only when the page changes, once for each fragment.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allowing state loss keeps a pager update after the activity saved its state from
            // throwing.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Runs now, so the fragments' views exist when the pager calls isViewFromObject.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Saved states go into two parallel arrays, matched by index.
        long[] ids = new long[mSavedState.size()];
        Fragment.SavedState[] states = new Fragment.SavedState[mSavedState.size()];
        for (int i = 0; i < mSavedState.size(); i++) {
            ids[i] = mSavedState.keyAt(i);
            states[i] = mSavedState.valueAt(i);
        }
        state.putLongArray(STATE_IDS, ids);
        state.putParcelableArray(STATE_STATES, states);
        // Live fragments are saved by reference through the manager, under "f" plus their id.
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.valueAt(i);
            if (f != null && f.isAdded()) {
                mFragmentManager.putFragment(state, FRAGMENT_KEY_PREFIX + mFragments.keyAt(i), f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        // The class loader is needed to unparcel Fragment.SavedState.
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        long[] ids = bundle.getLongArray(STATE_IDS);
        Parcelable[] states = bundle.getParcelableArray(STATE_STATES);
        if (ids != null && states != null) {
            // Stops at the shorter array if the two lengths differ.
            for (int i = 0; i < ids.length && i < states.length; i++) {
                mSavedState.put(ids[i], (Fragment.SavedState) states[i]);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith(FRAGMENT_KEY_PREFIX)) {
                long id = Long.parseLong(key.substring(FRAGMENT_KEY_PREFIX.length()));
                Fragment f = mFragmentManager.getFragment(bundle, key);
                if (f != null) {
                    // The menu stays off until setPrimaryItem picks the current page.
                    f.setMenuVisibility(false);
                    mFragments.put(id, f);
                }
            }
        }
    }
}
