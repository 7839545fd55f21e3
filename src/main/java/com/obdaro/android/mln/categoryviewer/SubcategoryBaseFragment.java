/*
 * Base for category-viewer pages keyed by a category id and a subcategory id stored in the
 * fragment arguments. Subclasses report their subcategory type. getSubcategory looks the pair up
 * in the app's current content on every call, so its result follows content changes rather than
 * being cached.
 */
package com.obdaro.android.mln.categoryviewer;

import androidx.fragment.app.Fragment;
import android.os.Bundle;

import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;

/**
 * A page of the category viewer's pager: the subcategory it shows is named by the category and
 * subcategory ids in its arguments.
 */
public abstract class SubcategoryBaseFragment extends Fragment {
    private static final String ARG_CATEGORY_ID = "CATEGORY_ID";
    private static final String ARG_SUBCATEGORY_ID = "SUBCATEGORY_ID";

    /**
     * Build a page's arguments with this. getCategoryId and getSubcategoryId read them back and
     * expect them to be set.
     */
    public static Bundle createArguments(String catId, String subcatId) {
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, catId);
        args.putString(ARG_SUBCATEGORY_ID, subcatId);
        return args;
    }

    protected abstract SubcategoryType getSubcatType();

    public String getCategoryId() {
        return getArguments().getString(ARG_CATEGORY_ID);
    }

    public String getSubcategoryId() {
        return getArguments().getString(ARG_SUBCATEGORY_ID);
    }

    /** The subcategory in the current content; absent when the content no longer has it. */
    protected Optional<Subcategory> getSubcategory() {
        final String subcatId = getSubcategoryId();
        // Keeps the categories whose id matches the category id, flattens them to their
        // subcategories, and takes the first whose id equals subcatId. For example, a category
        // holding subcategories "a" and "b", with subcatId "b", yields "b". An unknown id at
        // either level yields absent.
        return FluentIterable.from(AppStateManager.INSTANCE.getAppData().getContent().getCategories())
                .filter(RxDataUtils.filterAsPredicate(Categories.getIdFilter(getCategoryId())))
                .transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(new com.google.common.base.Predicate<Subcategory>() {
                    @Override
                    public boolean apply(Subcategory input) {
                        return input.getId().equals(subcatId);
                    }
                });
    }
}
