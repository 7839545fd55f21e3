/*
 * Feeds an expandable list with categories as groups and their subcategories as children, read
 * from an immutable snapshot that swapCategories replaces wholesale. A category with a single
 * subcategory reports no children, so it renders as a plain row, shows no expand indicator and has
 * no child positions. Group and child ids come from name hash codes and are declared stable. The
 * two lookup methods map a clicked Category or Subcategory back to its list position, returning
 * INVALID_POSITION when it is absent.
 */
package com.obdaro.android.mln.categoryviewer.drawer;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

public class DrawerExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = DrawerExpandableListAdapter.class.getSimpleName();
    public static final int INVALID_POSITION = -1;
    /**
     * Appended to the displayed name of any category or subcategory whose isLive() is false.
     */
    public static final String ITEM_NOT_LIVE_MARKER = "*";

    /**
     * Starts empty, so the adapter reports zero groups until the first swap.
     */
    private List<Category> mCategories = ImmutableList.of();
    
    public void swapCategories(List<Category> categories) {
        // Guava's copyOf takes a snapshot, so later edits to the caller's list don't reach the
        // adapter; it throws NullPointerException for a null list or a null element.
        mCategories = ImmutableList.copyOf(categories);
        // Makes the attached list rebind every row from the new snapshot.
        notifyDataSetChanged();
    }
    

    @Override
    public int getGroupCount() {
        return mCategories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Categories with only one subcategory report no children
        Category category = (Category) getGroup(groupPosition);
        List<Subcategory> subcategories = category.getSubcategories();
        int size = subcategories.size();
        // For example, 1 subcategory gives 0 and 3 give 3, so the result is either 0 or greater
        // than 1.
        return size > 1 ? size : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCategories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Category category = (Category) getGroup(groupPosition);
        return category.getSubcategories().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        Category category = (Category) getGroup(groupPosition);
        // Two categories with the same name get the same id, because the id is just the name's
        // hash code.
        return category.getName().hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Subcategory subcategory = (Subcategory) getChild(groupPosition, childPosition);
        return subcategory.getName().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflate the category's view if it isn't cached
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.drawer_category_item, parent, false);
        }

        TextView catView = (TextView) view.findViewById(R.id.categoryTitle);

        float rotationAngle;
        Resources res = view.getResources();
        // Expanded groups get a 0 degree indicator and the selected background color. Collapsed
        // ones get a 90 degree indicator and the selector drawable.
        if (isExpanded) {
            rotationAngle = 0.0f;
            // Set a special background if the category is expanded
            view.setBackgroundColor(res.getColor(R.color.drawer_category_selected_background));
        } else {
            rotationAngle = 90.0f;
            view.setBackgroundResource(R.drawable.drawer_category_background_selector);
        }

        // getChildrenCount returns only 0 or more than 1, so this check is true exactly when the
        // category has at least two subcategories.
        ImageView groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
        // Only display the expand/collapse indicator if the category has more than one
        // subcategory
        if (getChildrenCount(groupPosition) > 1) {
            groupIndicator.setVisibility(View.VISIBLE);
            groupIndicator.setRotation(rotationAngle);
        } else {
            groupIndicator.setVisibility(View.GONE);
        }

        Category category = (Category) getGroup(groupPosition);

        String catName = category.getName();
        if (!category.isLive()) {
            catName += ITEM_NOT_LIVE_MARKER;
        }
        // The marker is added before uppercasing. For example, a non-live "news" shows as "NEWS*".
        catView.setText(catName.toUpperCase());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflate the subcategory's view if it isn't cached
        FrameLayout view = (FrameLayout)convertView;
        if (view == null) {
            view = (FrameLayout) LayoutInflater.from(parent.getContext())
                                               .inflate(R.layout.drawer_subcategory_item, parent, false);
        }

        TextView subCatText = (TextView) view.findViewById(R.id.subcategoryTitle);

        Category category = (Category) getGroup(groupPosition);
        Subcategory subcat = category.getSubcategories().get(childPosition);

        String subCatName = subcat.getName();
        if (!subcat.isLive()) {
            subCatName += ITEM_NOT_LIVE_MARKER;
        }
        // Unlike category titles, subcategory names keep their original case.
        subCatText.setText(subCatName);

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public int getCategoryPosition(@Nonnull Category clicked) {
        for (int i = 0; i < mCategories.size(); i++) {
            // Uses equals and returns the first match, so the result is the lowest index among
            // equal categories.
            if (clicked.equals(mCategories.get(i))) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    public int getSubCategoryPosition(int categoryPosition, @Nonnull Subcategory clicked) {
        Category category = (Category) getGroup(categoryPosition);
        List<Subcategory> subCats = category.getSubcategories();
        // The bound is the reported child count, not the list size. A category with exactly one
        // subcategory therefore reports 0, and the search always returns INVALID_POSITION.
        int size = getChildrenCount(categoryPosition);

        // Short circuits once the subCat is found
        for (int i = 0; i < size; ++i) {
            if (clicked.equals(subCats.get(i))) {
                return i;
            }
        }

        return INVALID_POSITION;
    }
}
