/*
 * Root mode whose bottom activity is the category view for one fixed category id. Every launch
 * method builds the same kind of back stack with getLaunchIntentStack and starts it, differing
 * only in the URI and the optional app-open ad. The flag methods set how the category view behaves
 * when it is the root.
 */
package com.obdaro.android.mln.application.roots;

import android.content.Context;
import android.content.Intent;
import androidx.core.app.TaskStackBuilder;

import com.obdaro.android.data.ads.mediation.AdResponse;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.google.common.base.Optional;

public class CategoryRootMode implements RootMode {

	/**
	 * Used both as the default launch URI and as the target of launchRootActivityStack.
	 */
	private final String mRootCategoryId;

	public CategoryRootMode(String rootCategoryId) {
		mRootCategoryId = rootCategoryId;
	}

	@Override
	public ResolvableMlnUri getDefaultLaunchUri() {
		return new MlnNavUri(mRootCategoryId);
	}

	@Override
	public ResolvableMlnUri launchStackForUri(Context context, ResolvableMlnUri uri) {
		// A plain URI launch never shows the app-open ad.
		Optional<AdResponse.AppOpen> oAd = Optional.absent();
		launchActivityStack(context, uri, oAd);
		// Returns the URI it launched, like the other launch methods.
		return uri;
	}

	@Override
	public ResolvableMlnUri launchRootActivityStack(Context context, Optional<AdResponse.AppOpen> oAd) {
		ResolvableMlnUri uri = new MlnNavUri(mRootCategoryId);
		launchActivityStack(context, uri, oAd);
		return uri;
	}

	@Override
	public ResolvableMlnUri launchPushActivityStack(Context context, ResolvableMlnUri uri, Optional<AdResponse.AppOpen> oAd) {
		launchActivityStack(context, uri, oAd);
		return uri;
	}

	private void launchActivityStack(Context context, ResolvableMlnUri uri, Optional<AdResponse.AppOpen> oAd) {
		TaskStackBuilder stack = getLaunchIntentStack(context, uri, oAd);
		stack.startActivities();
	}

	private TaskStackBuilder getLaunchIntentStack(
			Context context, ResolvableMlnUri uri, Optional<AdResponse.AppOpen> oAd
	) {
		// Intents are added bottom to top. startActivities puts the last one added on screen, so
		// the order is ad, welcome, article, then category as the user presses back.
		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		final Intent catIntent = new Intent(context, ViewCategoryActivity.class);
		// The category view receives the whole URI, including any article part.
		catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri);
		stackBuilder.addNextIntent(catIntent);
		// The article screen is stacked only when the URI names an article.
		if (uri.hasArticle()) {
			final Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
			articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
			stackBuilder.addNextIntent(articleIntent);
		}
		// The welcome screen sits above the content, so it is seen before it.
		final Optional<Intent> welcomeIntent = RootModes.getWelcomeSplashIntent(
				context, AppStateManager.INSTANCE.getSharedPreferences(context));
		if (welcomeIntent.isPresent()) {
			final Intent welcome = welcomeIntent.get();
			stackBuilder.addNextIntent(welcome);
		}
		if (oAd.isPresent()) {
			// Only the presence of the ad is used; the ad response itself is not put on the
			// intent.
			final Intent adIntent = new Intent(context, AppOpenAdActivity.class);
			stackBuilder.addNextIntent(adIntent);
		}
		return stackBuilder;
	}

	/**
	 * Each of the seven flags below has the opposite value to the one in FrontPageRootMode.
	 */
	@Override
	public boolean hasSubcategorySelectionSlider() {
		return false;
	}

	@Override
	public boolean doesViewingCategoryDisplaysAllSubcategories() {
		return false;
	}

	@Override
	public boolean hasCategoryViewNotifications() {
		return true;
	}

	@Override
	public boolean allowsFrontPageFromCategoryView() {
		return false;
	}

	@Override
	public boolean doesCategoryViewLaunchUserPopups() {
		return true;
	}

	@Override
	public boolean doesOverScrollOpenDrawer() {
		return true;
	}

	@Override
	public boolean shouldFinishOnFailure() {
		return false;
	}
}
