/*
 * Connects a subcategory's article feed to one FrontPageFeaturedStoriesView cell.
 * getContentRequest hands out the subcategory as the feed request, onNext stores each delivered
 * list, and onCompleted pushes the stored list into the view. getView inflates the view once and
 * registers this object for both whole-cell and per-article clicks. Both clicks build an MlnNavUri
 * from the parent category and subcategory ids and launch it through the current root mode.
 * setSubcategory and onTick use the view without a null check, so getView must have run before
 * either is called.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.android.ui.application.AppStateManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import timber.log.Timber;

public class FrontPageFeaturedStoriesItem implements ContentAwareController.Item, View.OnClickListener, FrontPageFeaturedStoriesView.OnArticleClickListener {
  public static final String TAG = FrontPageFeaturedStoriesItem.class.getSimpleName();

  private Subcategory mSubcategory;
  private FrontPageFeaturedStoriesView mView;

  /**
   * Starts empty so a view inflated before any content arrives gets an empty list rather than
   * null.
   */
  private ImmutableList<Article> mArticleList = ImmutableList.of();

  public void setSubcategory(Subcategory subcategory) {
    mSubcategory = subcategory;
    // Drops the previous subcategory's articles so they are not shown under the new title until
    // the new feed completes.
    mArticleList = ImmutableList.of();
    mView.setSubcategory(mSubcategory);
    mView.setArticles(mArticleList);
  }

  public View getView(final Context context) {
    if (mView == null) {
      mView = (FrontPageFeaturedStoriesView) LayoutInflater.from(context).inflate(R.layout.article_item_cell, null, false);
      mView.setSubcategory(mSubcategory);
      mView.setArticles(mArticleList);
      mView.setOnClickListener(this);
      mView.setArticleClickListener(this);
    }
    return mView;
  }

  @Override
  public FeedPathProvider getContentRequest() {
    // Throws IllegalStateException if setSubcategory has not been called yet.
    Preconditions.checkState(mSubcategory != null, "Unable to return request, subcategory has not been set yet");
    return mSubcategory;
  }

  @Override
  public void onTick() {
    // trigger image update
    mView.refreshImage();
  }

  private void launchUri(Context context, ResolvableMlnUri uri) {
    RootMode mode = AppStateManager.INSTANCE.getRootMode();
    mode.launchStackForUri(context, uri);
  }

  @Override
  public void onArticleClick(View view, Article article) {
    Category category = mSubcategory.getParent();
    // The article's guid is added as a third segment, targeting the article rather than the
    // subcategory.
    ResolvableMlnUri uri = new MlnNavUri(category.getId(), mSubcategory.getId(), article.getGuid());
    launchUri(view.getContext(), uri);
  }

  @Override
  public void onClick(View v) {
    Category category = mSubcategory.getParent();
    Context context = v.getContext();
    // The category-open event is recorded before navigation starts.
    MLNSession session = MLNSession.getExistingInstance(context);
    Event event = session.getEventFactory().createCategoryOpenEvent(category);
    session.recordEvent(event);

    ResolvableMlnUri uri = new MlnNavUri(category.getId(), mSubcategory.getId());
    launchUri(v.getContext(), uri);

  }

  @Override
  public void onNext(List<Article> articles) {
    // Only stores the list; the view is updated in onCompleted, so when several lists arrive only
    // the last one is shown.
    mArticleList = ImmutableList.copyOf(articles);
  }

  @Override
  public void onCompleted() {
    // Results that complete before inflation stay in mArticleList, and getView applies them when
    // it creates the view.
    if (mView != null) {
      mView.setArticles(mArticleList);
    }
  }

  @Override
  public void onError(Throwable e) {
    Timber.e(e, "Failed to get content for "+mSubcategory);
  }
}
