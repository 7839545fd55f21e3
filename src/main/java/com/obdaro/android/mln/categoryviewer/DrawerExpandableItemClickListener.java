/*
 * Drives a drawer's expandable list of categories and subcategories and registers itself as all
 * four list listeners when constructed. It keeps at most one group expanded and re-applies the
 * checked row whenever groups open or close. It tells the activity which subcategory to show when
 * the user picks a child, or a group whose adapter reports one child or fewer. Selections are
 * stored as packed group/child positions rather than flat positions, because flat positions shift
 * as groups open and close, and are converted back when used. The activity and the list are held
 * weakly.
 */
package com.obdaro.android.mln.categoryviewer;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.obdaro.android.mln.categoryviewer.drawer.DrawerExpandableListAdapter;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class DrawerExpandableItemClickListener implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

    public static final int SCROLL_ANIM_DURATION = 300;

    public final static String TAG = DrawerExpandableItemClickListener.class.getSimpleName();


    /**
     * Group currently open, or -1 for none. Set only by the expand and collapse callbacks, so
     * programmatic expands are tracked too.
     */
    private int mExpandedGroup = -1;
    /**
     * Packed position of the checked row, or -1. refreshCheckedItem re-applies it after the list
     * changes shape.
     */
    private long mSelectedPosition = -1;
    /**
     * Packed position of the row the user last navigated from, or -1. It is read by
     * getLastUserSelection.
     */
    private long mLastUserSelection = -1;
    private final WeakReference<ViewCategoryActivity> wActivity;
    private final WeakReference<ExpandableListView> wList;

    public DrawerExpandableItemClickListener(ViewCategoryActivity parent, ExpandableListView listView) {
        this.wActivity = new WeakReference<>(parent);
        this.wList = new WeakReference<>(listView);
        // Creating the instance is enough to wire it up. It replaces any listeners already set on
        // the list.
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnGroupExpandListener(this);
        listView.setOnGroupCollapseListener(this);

    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ViewCategoryActivity parentActivity = wActivity.get();
        // Kept packed so it still names the same row after groups collapse.
        long packedChild = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);

        if (parentActivity != null) {
            // The checked row is updated only while the activity is alive, but mLastUserSelection
            // below is recorded either way.
            setCheckedItem(packedChild);
            DrawerExpandableListAdapter adapter = (DrawerExpandableListAdapter) parent.getExpandableListAdapter();
            Object selected = adapter.getChild(groupPosition, childPosition);
            Preconditions.checkState(selected instanceof Subcategory, "Drawer expandable list adapter has a chlid element that isn't a subcategory");
            Subcategory category = (Subcategory) selected;

            ResolvableMlnUri selection = new MlnNavUri(category.getParent().getId(),category.getId());
            parentActivity.executeSubcategoryChangeFromDrawer(selection);
            parentActivity.closeDrawer();

        }

        mLastUserSelection = packedChild;
        // Returning true marks the click as consumed.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        long packedParent = ExpandableListView.getPackedPositionForGroup(groupPosition);
        Subcategory selectedSubCat = null;
        // Captured before expandGroup, because the list calls onGroupExpand from expandGroup,
        // which overwrites mExpandedGroup.
        final int previousOpenGroup = mExpandedGroup;


        // Clicking the group that is already open skips this block, so the collapse below just
        // toggles it shut.
        if (groupPosition != previousOpenGroup) {
            final ExpandableListAdapter adapter = parent.getExpandableListAdapter();

            //This element is being selected, expand it or snag its single subcategory to navigate to
            int visibleChildren = adapter.getChildrenCount(groupPosition);

            // For example, a group with 3 children is expanded. A group with 1 child gets its own
            // row checked, and its sole subcategory becomes the navigation target.
            if (visibleChildren > 1) {
                parent.expandGroup(groupPosition);
            } else {
                setCheckedItem(packedParent);
                Category category = (Category) adapter.getGroup(groupPosition);

                selectedSubCat = category.getSubcategories().get(0);
            }
        }

        // Screen y of the clicked row before anything collapses. It is used to keep that row at
        // the same height afterwards.
        int currentOffset = (int) v.getY(); //Get the y of the element the user clicked and remember it


        if (previousOpenGroup != -1) {
            parent.collapseGroup(previousOpenGroup);
        }

        //Because we modify the size of the list we must re-acquire the offset for the new flat view after the selected group has collapsed.
        int finalPosition = parent.getFlatListPosition(packedParent);
        parent.setSelectionFromTop(finalPosition, currentOffset);

        // Set only in the single-child branch, so expanding a group never navigates.
        if (selectedSubCat != null) {
            mLastUserSelection = packedParent;
            ViewCategoryActivity parentActivity = wActivity.get();
            if (parentActivity != null) {
                parentActivity.executeSubcategoryChangeFromDrawer(new MlnNavUri(selectedSubCat.getParent().getId(), selectedSubCat.getId()));
                parentActivity.closeDrawer();
            }
        }

        // Only a newly opened group is scrolled to the top. Toggling the open group shut leaves
        // the scroll where it is.
        if (groupPosition != previousOpenGroup) {
            parent.smoothScrollToPositionFromTop(finalPosition, 0);
        }

        // True stops the list from also toggling the group itself, which would undo the expand or
        // collapse done here.
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        //Here we need to check if we're expanding the item that has previously been marked as checked
        Timber.d("Expanding group " + groupPosition);
        mExpandedGroup = groupPosition;
        refreshCheckedItem();

    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Timber.d("Collapsing group " + groupPosition);
        // Collapsing some other group leaves the tracked expanded group untouched.
        if (groupPosition == mExpandedGroup) {
            Timber.d("The mExpandedList was collapsed, marking that there are no expanded groups now");
            mExpandedGroup = -1;
        }
        refreshCheckedItem();
    }

    /**
     * Re-checks the selected row at its current flat position when it is a group row (child -1) or
     * sits in the expanded group. Otherwise it clears the checked row. For example, with child
     * (2,1) selected, collapsing group 2 unchecks it, and re-expanding group 2 checks it again.
     */
    private void refreshCheckedItem() {
        if (mSelectedPosition != -1) {
            ExpandableListView parent = wList.get();
            if (parent != null) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(mSelectedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(mSelectedPosition);

                if (groupPosition == mExpandedGroup || childPosition == -1) {
                    Timber.d(String.format("Refreshing checked item g,c is %d, %d, flat position is %d, view has %d children", groupPosition, childPosition, parent.getFlatListPosition(mSelectedPosition), parent.getCount()));
                    setCheckedItem(mSelectedPosition);
                } else {
                    // Despite its name, this holds the checked flat position, which is then
                    // unchecked.
                    int count = parent.getCheckedItemPosition();

                    parent.setItemChecked(count, false);
                }
            }
        }
    }

    /**
     * Builds "Category/Subcategory" for the last navigated row. For example, category "News" with
     * the sole subcategory "Local" gives "News/Local". The result is absent when there is no
     * selection or the list is gone. It throws IllegalStateException if the row is a category
     * without exactly one subcategory, or is neither type.
     */
    public Optional<String> getLastUserSelection() {
        Optional<String> result = Optional.absent();
        if (mLastUserSelection != -1) {
            ExpandableListView parent = wList.get();

            if (parent != null) {
                // The flat position depends on which group is expanded right now, hence the
                // conversion at read time.
                int flatPosition = parent.getFlatListPosition(mLastUserSelection);

                Object selection = parent.getItemAtPosition(flatPosition);

                String categoryName = null;
                String subCategoryName = null;
                if (selection instanceof Category) {
                    Category category = (Category) selection;

                    categoryName = category.getName();
                    List<Subcategory> subs = category.getSubcategories();

                    Preconditions.checkState(subs.size() == 1, "Category is the last user selection but there is more than one subcategory");

                    subCategoryName = subs.get(0).getName();
                } else if (selection instanceof Subcategory) {
                   Subcategory subcategory = (Subcategory) selection;

                    subCategoryName = subcategory.getName();
                    categoryName = subcategory.getParent().getName();
                } else {
                    Preconditions.checkState(false, "Element in drawer list is neither a category or subcategory");
                }

                result = Optional.of(categoryName + "/" + subCategoryName);
            }

        }

        return result;
    }

    /**
     * After this, getLastUserSelection returns absent until the next navigation.
     */
    public void clearLastUserSelection() {
        mLastUserSelection = -1;
    }

    /**
     * Checks the row for a packed position and records it. Passing -1 records "none" but does not
     * uncheck anything in the list. The position is recorded even when the list is gone. If the
     * flat position is not below the item count, it throws IllegalStateException before recording.
     */
    public void setCheckedItem(long position) {
        ExpandableListView parent = wList.get();
        if (parent != null) {
            if (position != -1) {
                int flatPosition = parent.getFlatListPosition(position);
                Preconditions.checkState(flatPosition < parent.getCount(), String.format("Attempted to setItemChecked(%d) when Adapter only had %d positions", flatPosition, parent.getCount()));

                parent.setItemChecked(flatPosition, true);

            }

        }
        mSelectedPosition = position;
    }
}
