/*
 * Loads the article template and wraps each template it emits in a loading result whose applier
 * primes the loading activity with it. A bad URL found while building the template request is
 * passed on as an observable error instead of being thrown to the caller.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.android.ui.splash.view.AppLoadingActivity;
import com.obdaro.android.domain.loading.LoadingResult.Applier;
import com.obdaro.android.ui.article.utils.ArticleTemplate;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;

import java.net.MalformedURLException;

import rx.Observable;
import rx.functions.Func1;


public class ArticleTemplateLoader implements Func1<ArticleTemplate, LoadingResult> {
  public static final String TAG = ArticleTemplateLoader.class.getSimpleName();
  private final long startMs;

  public static Observable<LoadingResult> loadArticle(OkNetwork network,
                                                      SettingRetriever settings) {
    // The start time is taken when loadArticle is called, not when the template observable is
    // subscribed, so the measured time includes any wait before subscription.
    final long startMs = ElapsedTime.getTime();
    Observable<LoadingResult> resultObservable;
    try {
      resultObservable = ArticleTemplate.createInstance(network, settings)
                                        .map(new ArticleTemplateLoader(startMs));
    } catch (MalformedURLException e) {
      // Returning an error observable lets the subscriber handle a malformed URL the same way as
      // any other loading failure.
      resultObservable = Observable.error(e);
    }
    return resultObservable;
  }

  private ArticleTemplateLoader(long startMs) {
    this.startMs = startMs;
  }

  @Override
  public LoadingResult call(final ArticleTemplate articleTemplate) {
    // Each emitted template produces its own result sharing the same start time.
    return new LoadingResult(TAG, startMs, new Applier() {
      @Override
      public void applyLoadingResult(AppLoadingActivity activity) {
        activity.primeArticleTemplate(articleTemplate);
      }
    });
  }
}
