/*
 * Finds which category and subcategory a navigation URI points to and tells the attached view the
 * result, then builds the drawer from the category list. Setting the view, the categories or the
 * navigation target each runs `configureView`, which does nothing visible until both a view and a
 * target exist. `updateTargetUri` stores a target without reconfiguring. Lookup is done with the
 * URI's filters. When the root mode does not finish on failure, a failed lookup falls back to the
 * first category or first subcategory.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class ViewCategoryNavPresenter {

  private WeakReference<CategoryView> viewRef = new WeakReference<>(null);
  private ImmutableList<Category> categories = ImmutableList.of();
  /**
   * Absent until `setNavigation` or `updateTargetUri`; while absent, `configureView` only logs.
   */
  private Optional<ResolvableMlnUri> targetUri = Optional.absent();

  private final RootMode rootMode;

  public ViewCategoryNavPresenter(RootMode rootMode) {
    this.rootMode = rootMode;
  }

  public void attachView(final CategoryView view) {
    viewRef = new WeakReference<>(view);
    configureView();
  }

  public void detachView() {
    // Clears the referent, so later `get` calls return null until `attachView` installs a new
    // reference.
    viewRef.clear();
  }

  public void setCategories(final List<Category> cats) {
    categories = ImmutableList.copyOf(cats);
    configureView();
  }

  public void setNavigation(final ResolvableMlnUri navTarget) {
    targetUri = Optional.fromNullable(navTarget);
    configureView();
  }

  public void updateTargetUri(final ResolvableMlnUri newTargetUri) {
    // Unlike `setNavigation`, this does not reconfigure; the new target takes effect on the next
    // attach or category update.
    this.targetUri = Optional.fromNullable(newTargetUri);
  }

  private void configureView() {
    CategoryView view = viewRef.get();
    // An empty list is refilled from the global app data on every call, even with no view
    // attached, so passing an empty list to `setCategories` restores the app-wide categories.
    if (categories.isEmpty()) {
      categories = ImmutableList.copyOf(AppStateManager.INSTANCE.getAppData().getContent().getCategories());
    }

    if (view == null) {
      Timber.d("configureView called when no view was attached");
    } else if (!targetUri.isPresent()) {
      Timber.d("configureView called with viewAttached but no navigable uri");
    } else {
      final ResolvableMlnUri targetUri = this.targetUri.get();
      Timber.d("configuring view with uri %s", targetUri);

      setViewConfiguration(view, targetUri);
      // The drawer is configured after the category outcome has been reported, and only on this
      // branch, so it is never set up without a target.
      view.configureNavigationForDrawer(categories);
    }
  }

  /**
   * Exactly one view callback runs: category not found, subcategory not found, or a successful
   * configuration.
   */
  private void setViewConfiguration(CategoryView view, ResolvableMlnUri targetUri) {
    Optional<Category> targetCategory = resolveCategory(targetUri);
    Optional<Subcategory> targetSubcat = Optional.absent();

    if (targetCategory.isPresent()) {
      targetSubcat = resolveSubcategory(targetCategory.get(), targetUri);
    }

    // actually update the view
    if (!targetCategory.isPresent()) {
      view.onCategoryNotFound(targetUri);
    } else if (!targetSubcat.isPresent()) {
      view.onSubcategoryNotFound(targetUri);
    } else {
      view.configureForCategory(targetCategory.get(), targetSubcat.get());
    }
  }

  private Optional<Category> resolveCategory(ResolvableMlnUri targetUri) {
    Optional<Category> targetCategory = Iterables.tryFind(
            categories, RxDataUtils.filterAsPredicate(
            targetUri.getCategoryFilter())
    );

    if (!targetCategory.isPresent() && !this.rootMode.shouldFinishOnFailure()) {
      rootMode.getDefaultLaunchUri();
      targetCategory = Iterables.tryFind(
              categories, RxDataUtils.filterAsPredicate(
              targetUri.getCategoryFilter())
      );
    }
    // Final fallback: for example, if no category matches the filter and the mode does not finish
    // on failure, the first category is used. `get(0)` throws when the category list is empty.
    if (!targetCategory.isPresent() && !this.rootMode.shouldFinishOnFailure()) {
      targetCategory = Optional.of(categories.get(0));
    }

    return targetCategory;
  }

  private Optional<Subcategory> resolveSubcategory(Category validCategory, ResolvableMlnUri targetUri) {
    Optional<Subcategory> targetSubcat;
    final ImmutableList<Subcategory> subcategories = ImmutableList.copyOf(validCategory.getSubcategories());

    targetSubcat = Optional.absent();

    // Without a subcategory in the URI, the first subcategory is chosen; with one, only a filter
    // match counts.
    if (targetUri.hasSubcategory()) {
      targetSubcat = Iterables.tryFind(
              subcategories, RxDataUtils.filterAsPredicate(
              targetUri.getSubcategoryFilter())
      );
    } else {
      targetSubcat = Optional.fromNullable(Iterables.getFirst(subcategories, null));
    }

    // In a non-finishing mode, an unmatched subcategory falls back to the first one. A category
    // with no subcategories stays absent, which leads to `onSubcategoryNotFound`.
    if (!targetSubcat.isPresent() && !this.rootMode.shouldFinishOnFailure()) {
      targetSubcat = Optional.<Subcategory>fromNullable(Iterables.getFirst(
                      validCategory.getSubcategories(), null
      ));
    }
    return targetSubcat;
  }

  public interface CategoryView {
    void configureNavigationForDrawer(final List<Category> navPosition);

    void configureForCategory(Category validCategory, Subcategory targetSubcat);

    void onCategoryNotFound(ResolvableMlnUri targetUri);

    void onSubcategoryNotFound(ResolvableMlnUri targetUri);
  }
}
