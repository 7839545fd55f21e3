package com.obdaro.android.ui.category.view.fragment;

import android.os.Bundle;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.Articles;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * A page that shows the articles of its subcategory's feeds. The feeds are read when the page is
 * shown and again on {@link #requestSubcategoryUpdate()}; the articles still on display, in
 * feed order, are then given by {@link #getContentArticles()}.
 */
public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {

    /**
     * Starts empty, so getContentArticles never returns null before the first read finishes.
     */
    private List<Article> contentArticles = ImmutableList.of();
    /**
     * Holds only the latest read, so one unsubscribe stops whatever is running.
     */
    private Subscription updateSubscription;

    /** The first read starts once the page's views exist, since the callbacks update them. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestSubcategoryUpdate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (updateSubscription != null) {
            // No further read results are wanted once the views they would update are gone.
            updateSubscription.unsubscribe();
        }
    }

    /** The arguments of the page of the subcategory that the uri names; null when the content has none. */
    public static Bundle createArguments(ResolvableMlnUri uri) {
        Optional<Subcategory> subcategory = ResolvableMlnUris.resolveUri(uri,
                AppStateManager.INSTANCE.getAppData().getContent().getCategories());
        // Null when the uri names no subcategory in the current content.
        return subcategory.isPresent()
                ? createArguments(subcategory.get().getParent().getId(), subcategory.get().getId())
                : null;
    }

    public List<Article> getContentArticles() {
        return contentArticles;
    }

    /** Reads the subcategory's feeds again; a read already running is dropped. */
    public void requestSubcategoryUpdate() {
        if (updateSubscription != null) {
            updateSubscription.unsubscribe();
        }
        final Optional<Subcategory> subcategory = getSubcategory();
        if (!subcategory.isPresent()) {
            Timber.w("No subcategory %s/%s in the content", getCategoryId(), getSubcategoryId());
            // Reported at once, with no read started.
            onContentUpdateError();
            return;
        }
        // DateTime.now() is taken once, when the chain is built, and not per article.
        updateSubscription = AppStateManager.INSTANCE.getAppData().getContent()
                .getContent(subcategory.get())
                .filter(Articles.filterDisplayEndingBefore(DateTime.now()))
                .toSortedList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        // A copy, so a caller's list can't change under it.
                        contentArticles = ImmutableList.copyOf(articles);
                        // The list is updated even when the view is gone; only the view callback
                        // is skipped.
                        if (getView() != null) {
                            onContentUpdated();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.w(throwable, "Unable to read the feeds of %s", getSubcategoryId());
                        if (getView() != null) {
                            onContentUpdateError();
                        }
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        if (getView() != null) {
                            onContentUpdateComplete();
                        }
                    }
                });
    }

    public abstract void onContentUpdated();

    /**
     * Does nothing by default; subclasses override it when they need to act after the last update.
     */
    public void onContentUpdateComplete() {
    }

    public abstract void onContentUpdateError();
}
