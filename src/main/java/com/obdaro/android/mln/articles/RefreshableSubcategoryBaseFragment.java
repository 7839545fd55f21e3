/*
 * An abstract fragment that wraps a subclass-supplied RecyclerView in a swipe-to-refresh layout
 * with an empty-state container, and ties the refresh spinner to content update events.
 * onCreateView inflates the shell and the subclass's list into it, lets the subclass configure the
 * list, then starts the spinner. A swipe asks the superclass for a subcategory update. Content
 * updates pass articles to the subclass and, when there are none, show the empty-content message;
 * completion stops the spinner, and an error also shows a connection message.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import androidx.annotation.LayoutRes;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.category.view.fragment.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.EmptyRecyclerViewWatcher;
import com.obdaro.android.mln.views.EmptiableListContainer;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Strings;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class RefreshableSubcategoryBaseFragment<T extends AbsListView> extends SubcategoryContentBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final DateTimeFormatter updateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd hh:mm:ssaa zzz");
    private static final String TAG = RefreshableSubcategoryBaseFragment.class.getSimpleName();

    private SwipeRefreshLayout mRefreshLayout;
    private EmptiableListContainer mEmptyListContainer;
    private RecyclerView mBaseRefreshableView;

    private EmptyRecyclerViewWatcher mEmptyWatcher;

    @LayoutRes
    public abstract int getRefreshableViewLayoutId();

    /**
     * Runs inside onCreateView before the adapter is read, so it must attach the adapter for the
     * empty watcher to receive it.
     */
    public abstract void setupRefreshableView(RecyclerView refreshableView);

    protected RecyclerView getRefreshableView() {
        return mBaseRefreshableView;
    }

    public abstract void updateRefreshableData(List<Article> dbArticles);

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.swipe_refresh_layout, container, false);
        mRefreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.refreshLayout);
        mEmptyListContainer = (EmptiableListContainer) parent.findViewById(R.id.emptyListContainer);
        mEmptyWatcher = new EmptyRecyclerViewWatcher(mEmptyListContainer);
        // Inflated against the refresh layout for its layout params but not attached to it;
        // setContentView places it in the empty container.
        mBaseRefreshableView = (RecyclerView) inflater.inflate(getRefreshableViewLayoutId(), mRefreshLayout, false);
        mEmptyListContainer.setContentView(mBaseRefreshableView);
        // Shows the empty state until data arrives.
        mEmptyListContainer.onEmpty(true);

        mRefreshLayout.setOnRefreshListener(this);
        setupRefreshableView(mBaseRefreshableView);
        // This must come after setupRefreshableView, since the adapter only exists once the
        // subclass has set it.
        mEmptyWatcher.setAdapter(mBaseRefreshableView.getAdapter());
        // The spinner shows at once and is cleared only by onContentUpdateComplete or
        // onContentUpdateError.
        startRefresh();
        return parent;
    }

    public void onRefresh() {
        requestSubcategoryUpdate();
    }

    private void startRefresh() {
        mRefreshLayout.setRefreshing(true);
    }

    private void completeRefresh() {
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onContentUpdated() {
        final List<Article> dbArticles = getContentArticles();
        updateRefreshableData(dbArticles);
        // The message is set only when the list is empty and getEmptyContentMessage returns a
        // non-empty string, so a subclass can return null or empty to keep the current message.
        if (dbArticles.isEmpty()) {
            final String errorMsg = getEmptyContentMessage();
            if (!Strings.isNullOrEmpty(errorMsg)) {
                setStatusMessageTo(errorMsg);
            }
        }
    }

    @Override
    public void onContentUpdateComplete() {
        super.onContentUpdateComplete();
        completeRefresh();
    }

    @Override
    public void onContentUpdateError() {
        completeRefresh();
        String msg = getString(R.string.connection_error_message);
        setStatusMessageTo(msg);
    }

    /**
     * Takes the message text itself and shows it in the empty container.
     */
    protected void setStatusMessageTo(String stringResId) {
        mEmptyListContainer.setMessage(stringResId);
    }

    public String getEmptyContentMessage() {
        return getString(R.string.no_content_available_message);
    }
}
