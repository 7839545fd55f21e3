/*
 * Backs a SubcategoryListView with one tile per subcategory, reusing recycled tiles and
 * highlighting the tile at the list's selected position. A null list reports zero items, but
 * getItem, getItemId, getSubcategoryId and getView read the list directly.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.obdaro.mlndata.content.Subcategory;

import java.util.List;

import timber.log.Timber;

public class SubcategoryAdapter extends BaseAdapter {
    private static final String TAG = SubcategoryAdapter.class.getSimpleName();

    /**
     * Holds the caller's list itself, so later changes to it appear on the next getView.
     */
    private List<Subcategory> mSubcateogryList;

    public SubcategoryAdapter(List<Subcategory> subcategories) {
        mSubcateogryList = subcategories;
    }

    @Override
    public int getCount() {
        return mSubcateogryList != null ? mSubcateogryList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mSubcateogryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the subcategory's hashCode. Because hasStableIds is true, the list tracks rows
        // by these ids, so the hash of a subcategory must not change while it is shown.
        Subcategory sc = mSubcateogryList.get(position);
		return sc.hashCode();
    }
	
	public String getSubcategoryId(int position){
		Subcategory sc = mSubcateogryList.get(position);
		return sc.getId();
	}

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SubcategoryTile subcategoryTile;
        Context context = parent.getContext();

        // Only a recycled SubcategoryTile is reused. Layout params are set only on a new tile, so
        // a recycled tile keeps its earlier size.
        if (convertView instanceof SubcategoryTile) {
            Timber.d("getView: " + position + " is not null, recycling");
            subcategoryTile = (SubcategoryTile) convertView;
        } else {
            Timber.d("getView: " + position + " is null, creating new tile!");
            subcategoryTile = new SubcategoryTile(context);

            // Converts 150 x 125 dp to pixels. For example, a density of 2.0 gives 300 x 250 px.
            final float scale = context.getResources().getDisplayMetrics().density;
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams((int) (150 * scale), (int) (125 * scale));
            subcategoryTile.setLayoutParams(layoutParams);
        }

        // Assumes the parent is a SubcategoryListView. Any other parent throws ClassCastException.
        SubcategoryListView slv = (SubcategoryListView)parent;
        boolean isSelected = false;
        // Only the tile at the list's current selected position is marked selected.
        if (slv.getSelectedItemPosition() == position){
            isSelected = true;
        }
        subcategoryTile.setSubcategoryData(mSubcateogryList.get(position), isSelected);
        return subcategoryTile;
    }
}
