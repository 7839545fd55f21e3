package com.obdaro.android.mln.articles.web;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.article.utils.ArticleTemplate;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

import timber.log.Timber;

/**
 * One page of the article reader: the app's article template filled with one article, in a web
 * view. The page is keyed by the article's GUID (argument "ARTICLE_ID"), registers with the
 * {@link ArticlePageManager} that hosts it and gets its article from the content the manager
 * gives it. When the page becomes the visible one it records the article view and asks the
 * host's {@link PaywallChecker} about the article. The page's signals open the article's media
 * (the gallery) and navigate to mln:// links.
 */
public class WebViewArticlePageFragment extends Fragment implements ArticlePage, SignalReceiver {

    /** Decides whether the reader may see an article, and stops them if not. */
    public interface PaywallChecker {
        /**
         * The item id passed here is the article's GUID.
         */
        void checkPaywall(String itemId);
    }

    public static final String ARG_ARTICLE_ID = "ARTICLE_ID";

    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "utf-8";

    private WebView mWebView = null;
    private Subcategory mSubcategory = null;
    private Article mArticle = null;
    /**
     * True from the recorded view until the page is hidden; keeps onShownToUser to one run per
     * showing, although setContent calls it on every update.
     */
    private boolean mShownToUser = false;

    /**
     * Null when the fragment has no arguments.
     */
    public String getArticleId() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_ARTICLE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.articles_web_view_page, container, false);
        mWebView = (WebView) result.findViewById(R.id.articleWebView);
        WebSettings settings = mWebView.getSettings();
        // Both are off by default in a WebView, and the article template relies on them.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        ExtensibleWebClient client = new ExtensibleWebClient();
        client.addExtension(new FacebookAuthExtension(this));
        client.addExtension(new MLNSignalExtension(this));
        mWebView.setWebViewClient(client);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering hands the page the content that is already loaded.
        Activity activity = getActivity();
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).registerArticlePage(this);
        }
    }

    /**
     * Unregistered before the web view is destroyed so the manager stops pushing content into this
     * page.
     */
    @Override
    public void onDestroyView() {
        Activity activity = getActivity();
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).unregisterArticlePage(this);
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    /**
     * Becoming visible before the content arrives does nothing yet; setContent calls onShownToUser
     * again once the article is found.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onShownToUser();
        } else {
            mShownToUser = false;
        }
    }

    /** Records the view and checks the paywall once each time the page becomes visible. */
    private void onShownToUser() {
        // The visibility check is needed because setContent calls this whether or not the page is
        // on screen.
        if (!mShownToUser && mArticle != null && getUserVisibleHint()) {
            mShownToUser = true;
            Activity activity = getActivity();
            if (activity instanceof ArticleViewBaseActivity) {
                ((ArticleViewBaseActivity) activity).fireArticleMetric(mArticle);
            }
            if (activity instanceof PaywallChecker) {
                ((PaywallChecker) activity).checkPaywall(mArticle.getGuid());
            }
        }
    }

    @Override
    public boolean shouldOverrideBackPressed() {
        boolean handled = false;
        // Only the visible page goes back in its own history.
        if (getUserVisibleHint() && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }
        return handled;
    }

    /**
     * The first article with this page's GUID is taken. When none matches, the page keeps the
     * article it already had.
     */
    @Override
    public void setContent(Subcategory subcategory, List<Article> articles) {
        String articleId = getArticleId();
        Article found = null;
        for (Article article : articles) {
            if (Objects.equal(articleId, article.getGuid())) {
                found = article;
                break;
            }
        }
        if (found == null) {
            Timber.w("Article %s is not in the content of %s", articleId, subcategory);
            return;
        }
        // Compared by reference: the same objects skip the reload and keep the page's scroll and
        // history, while new objects reload even if equal.
        boolean changed = found != mArticle || subcategory != mSubcategory;
        mSubcategory = subcategory;
        mArticle = found;
        if (changed) {
            loadContent();
        }
        onShownToUser();
    }

    /** The template reads the saved text size when it loads, so the page is loaded again. */
    @Override
    public void setFontSizeIndex(int fontSizeIndex) {
        loadContent();
    }

    @Override
    public void reloadContent() {
        loadContent();
    }

    /**
     * Does nothing until the view, article, subcategory and activity all exist. Registration
     * happens in onActivityCreated, after onCreateView, so content normally arrives once the web
     * view exists.
     */
    private void loadContent() {
        ArticleTemplate template = AppStateManager.INSTANCE.getArticleTemplate();
        Activity activity = getActivity();
        if (mWebView == null || mArticle == null || mSubcategory == null || activity == null) {
            return;
        }
        if (template == null) {
            Timber.w("No article template to show article %s", mArticle.getGuid());
            return;
        }
        String html = template.getDisplayableContent(mSubcategory, mArticle, activity);
        // The subcategory's template base url lets relative links in the template resolve.
        mWebView.loadDataWithBaseURL(template.getTemplateBaseUrlForSubcategory(mSubcategory),
                                     html, MIME_TYPE, ENCODING, null);
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(signal.getIntent(activity));
        }
    }

    @Override
    public void onOpenSignal(OpenSignal signal) {
        Activity activity = getActivity();
        if (activity != null && mArticle != null) {
            // An empty article list is given, so what opens knows only this article.
            Optional<Intent> oIntent = signal.getIntent(activity, mSubcategory, mArticle, ImmutableList.<Article>of());
            if (oIntent.isPresent()) {
                signal.handleIntent(activity, oIntent.get());
            }
        }
    }

    /**
     * Ready and app-event signals are not used by this page.
     */
    @Override
    public void onReadySignal() {
    }

    @Override
    public void onAppEventSignal(AppEventSignal signal) {
    }
}
