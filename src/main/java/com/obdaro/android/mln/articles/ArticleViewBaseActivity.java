/*
 * An abstract activity that works out which subcategory to show, loads that subcategory's
 * articles, and then hands control to the subclass. On re-creation it finds the subcategory from
 * category and subcategory ids saved in the instance state. On a fresh start it resolves a
 * navigation target carried in the launching intent. If neither resolves, the activity finishes.
 * Articles are fetched through the content retriever, filtered with
 * Articles.filterDisplayEndingBefore at the creation time, sorted, and delivered on the main
 * thread into contentList before onContentAvailable runs; a fetch error finishes the activity. It
 * also records article-view and share events in the session.
 */
package com.obdaro.android.mln.articles;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.utils.articles.FeedPathProviders;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.impl.Shareable;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.ContentUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class ArticleViewBaseActivity extends AdExpirableActivity {

    public static final String TAG = ArticleViewBaseActivity.class.getSimpleName();

    /**
     * Intent extra key for a serializable ResolvableMlnUri; a fresh start without it throws from
     * checkNotNull in onCreate.
     */
    public static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";

    /**
     * Keys for the ids written in onSaveInstanceState; on restore both must be present, or
     * checkNotNull throws.
     */
    private static final String SS_CAT_ID_KEY = TAG + ".SS_CAT_ID_KEY";
    private static final String SS_SUBCAT_ID_KEY = TAG + ".SS_SUBCAT_ID_KEY";

    private Category               category;
    private Subcategory            subcategory;
    /**
     * Starts empty so getArticles works before content arrives; onNext replaces it with an
     * immutable copy.
     */
    private List<Article>          contentList = Collections.emptyList();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The id getters dereference category and subcategory directly, so saving relies on
        // onCreate having resolved a subcategory.
        outState.putString(SS_CAT_ID_KEY, getCategoryId());
        outState.putString(SS_SUBCAT_ID_KEY, getSubcategoryId());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing, all setup is skipped, leaving category and
        // subcategory null.
        if (!isFinishing()) {
            final ContentRetriever contentRetriever = AppStateManager.INSTANCE.getAppData().getContent();
            FluentIterable<Category> catChain = FluentIterable.from(contentRetriever.getCategories());
            Optional<Subcategory> subCatOpt;
            if (savedInstanceState != null) {
                String category = Preconditions.checkNotNull(savedInstanceState.getString(SS_CAT_ID_KEY));
                String subcategory = Preconditions.checkNotNull(savedInstanceState.getString(SS_SUBCAT_ID_KEY));
                // Flattens each category's matches for the saved ids into one sequence and takes
                // the first; the result is absent if no category yields a match.
                subCatOpt = catChain.transformAndConcat(ContentUtils.getSubcategoryItr(category, subcategory))
                        .first();
            } else {
                Intent sourceIntent = getIntent();
                ResolvableMlnUri target = Preconditions.checkNotNull(
                        (ResolvableMlnUri) sourceIntent.getSerializableExtra(EXTRA_TARGET_URI));

                subCatOpt = ResolvableMlnUris.resolveUri(target, contentRetriever.getCategories());
            }

            // An unresolvable target ends the activity instead of showing an empty screen.
            if (!subCatOpt.isPresent()) {
                finish();
            } else {
                subcategory = subCatOpt.get();
                // The category is taken from the subcategory's parent, so the two always agree.
                category = subcategory.getParent();
                FeedPathProvider pathProvider = FeedPathProviders.augment(subcategory);
                // Captured once, so every article is filtered against the same instant.
                DateTime currentTime = DateTime.now();
                Observable<List<Article>> contentGetProgress =
                        contentRetriever.getContent(pathProvider)
                                        .filter(Articles.filterDisplayEndingBefore(currentTime))
                                        .toSortedList();

                // Delivery on the main thread means contentList is written, and the subclass
                // callback runs, on the UI thread.
                Subscription feedWork = contentGetProgress.observeOn(AndroidSchedulers.mainThread())
                                                          .subscribe(new Subscriber<List<Article>>() {
                                                              @Override
                                                              public void onCompleted() {
                                                                  onContentAvailable();
                                                              }

                                                              @Override
                                                              public void onError(Throwable e) {
                                                                  Timber.w(e, "Failed to get content for Subcategory " + subcategory);
                                                                  finish();
                                                              }

                                                              @Override
                                                              public void onNext(List<Article> articles) {
                                                                  // Stored before onCompleted calls
                                                                  // onContentAvailable, so the subclass sees the
                                                                  // loaded list there.
                                                                  contentList = ImmutableList.copyOf(articles);
                                                              }
                                                          });
                addLifecycleSubscription(feedWork);
            }
        }
    }

    /**
     * Invoked on the main thread after a successful load; getArticles returns the loaded articles
     * from this point on.
     */
    protected abstract void onContentAvailable();

    @Nullable
    @Override
    public String getCategoryName() {
        String catName = null;
        if (category != null) {
            catName = category.getName();
        }
        return catName;
    }

    @Nullable
    @Override
    public String getSubcategoryName() {
        String catName = null;
        if (subcategory != null) {
            catName = subcategory.getName();
        }
        return catName;
    }

    @Override
    public String getCategoryId() {
        return category.getId();
    }

    @Override
    public String getSubcategoryId() {
        return subcategory.getId();
    }

    /**
     * Records an article-view event tagged with the current category and subcategory.
     */
    public void fireArticleMetric(Article a) {
        MLNSession s = getSession();
        Event e = s.getEventFactory().createArticleViewEvent(getCategory(), getSubcategory(), a);
        s.recordEvent(e);
    }

    public Intent getShareIntent(Shareable item) {
        MLNSession s = getSession();
        // The share event is recorded when the intent is built, before the user picks a target or
        // cancels the chooser.
        Event e = s.getEventFactory().createContentShareEvent(item.getShareLink());
        s.recordEvent(e);
        // Fills the share_article_body format with the title first and the link second.
        String postBody = getString(R.string.share_article_body,
                                    item.getShareTitle(),
                                    item.getShareLink());

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, postBody);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getShareTitle());
        shareIntent.putExtra(Intent.EXTRA_TITLE, item.getShareTitle());
        // Wraps the send intent in a system chooser titled with the share string.
        return Intent.createChooser(shareIntent, getResources().getString(R.string.share));
    }

    protected Category getCategory() {
        return category;
    }

    protected Subcategory getSubcategory() {
        return subcategory;
    }

    protected List<Article> getArticles() {
        // Returns a fresh immutable copy, so callers cannot change the stored list.
        return ImmutableList.copyOf(contentList);
    }
}
