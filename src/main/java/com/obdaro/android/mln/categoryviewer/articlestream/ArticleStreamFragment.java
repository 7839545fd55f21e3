/*
 * A refreshable subcategory page that lists its articles in a RecyclerView through an
 * ArticleStreamAdapter. setupRefreshableView fills the adapter with getContentArticles when the
 * view is built, and updateRefreshableData replaces the list whenever the base class delivers new
 * articles. A tapped article opens ViewArticleStreamSetActivity for a result, addressed by
 * category id, subcategory id and the article's guid.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.ArticleStreamAdapter;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.SubcategoryType;

import java.util.List;

/**
 * The page of an article-stream subcategory: its articles as a pull-to-refresh list; a tap opens
 * the article reader on that article.
 */
public class ArticleStreamFragment extends RefreshableSubcategoryBaseFragment<AbsListView>
        implements ArticleStreamAdapter.OnArticleClickListener {

    /**
     * Null until setupRefreshableView runs, so updateRefreshableData drops any data that arrives
     * before then.
     */
    private ArticleStreamAdapter adapter;

    /**
     * The ids travel in the arguments, so a fragment rebuilt by the system from its arguments
     * still finds its subcategory.
     */
    public static ArticleStreamFragment newInstance(String catId, String subcatId) {
        ArticleStreamFragment fragment = new ArticleStreamFragment();
        fragment.setArguments(createArguments(catId, subcatId));
        return fragment;
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.categoryviewer_article_stream_list;
    }

    @Override
    public void setupRefreshableView(RecyclerView refreshableView) {
        refreshableView.setLayoutManager(new LinearLayoutManager(refreshableView.getContext()));
        adapter = new ArticleStreamAdapter(this);
        // Seeded with the articles already available, so the list is filled before the next
        // refresh arrives.
        adapter.swapArticles(getContentArticles());
        refreshableView.setAdapter(adapter);
    }

    @Override
    public void updateRefreshableData(List<Article> dbArticles) {
        if (adapter != null) {
            adapter.swapArticles(dbArticles);
        }
    }

    @Override
    protected SubcategoryType getSubcatType() {
        // Reports ARTICLE_STREAM even for pages the pager adapter creates for ARTICLE and PUSH
        // subcategories.
        return SubcategoryType.ARTICLE_STREAM;
    }

    @Override
    public void onArticleClicked(Article article) {
        // A tap that arrives after the fragment has left its activity is ignored.
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ViewArticleStreamSetActivity.class);
            intent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI,
                    new MlnNavUri(getCategoryId(), getSubcategoryId(), article.getGuid()));
            // Started from the activity, not the fragment, so the result for
            // REQUEST_ARTICLE_VIEWED is delivered to the activity's onActivityResult.
            activity.startActivityForResult(intent, ViewCategoryActivity.REQUEST_ARTICLE_VIEWED);
        }
    }
}
