/*
 * Root mode whose bottom activity is the front page, with an optional category screen and, inside
 * it, an optional article screen. It mirrors CategoryRootMode's stack building: content first,
 * then the welcome screen and app-open ad above it, all started together. It is used as a single
 * shared instance.
 */
package com.obdaro.android.mln.application.roots;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.core.app.TaskStackBuilder;

import com.obdaro.android.data.ads.mediation.AdResponse;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.google.common.base.Optional;

public class FrontPageRootMode implements RootMode {
	private static FrontPageRootMode instance;
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	static public FrontPageRootMode getInstance() {
		if (instance == null) {
			instance = new FrontPageRootMode();
		}
		return instance;
	}

	@Override
	public ResolvableMlnUri getDefaultLaunchUri() {
		// This URI has no category, so a root launch opens only the front page plus any welcome or
		// ad screen.
		return new MlnNavUri();
	}

	@Override
	public ResolvableMlnUri launchStackForUri(Context context, ResolvableMlnUri uri) {
		Optional<AdResponse.AppOpen> oAd = Optional.absent();
		launchActivityStack(context, uri, oAd);
		return uri;
	}

	@Override
	public ResolvableMlnUri launchPushActivityStack(Context context, ResolvableMlnUri uri, Optional<AdResponse.AppOpen> oAd) {
		launchActivityStack(context, uri, oAd);
		return uri;
	}

	@Override
	public ResolvableMlnUri launchRootActivityStack(Context context, Optional<AdResponse.AppOpen> oAd) {
		ResolvableMlnUri uri = getDefaultLaunchUri();
		launchActivityStack(context, uri, oAd);
		return uri;
	}

	private void launchActivityStack(Context context, ResolvableMlnUri uri, Optional<AdResponse.AppOpen> oAd) {
		final TaskStackBuilder stack = getLaunchIntentStack(context, uri, oAd);
		stack.startActivities();
	}

	private TaskStackBuilder getLaunchIntentStack(
			Context context, @NonNull ResolvableMlnUri uri, Optional<AdResponse.AppOpen> oAd
	) {
		final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The front page gets no URI extra; the URI only reaches the screens stacked above it.
		final Intent fpIntent = new Intent(context, FrontPageActivity.class);
		stackBuilder.addNextIntent(fpIntent);
		// The article check is nested, so a URI with an article but no category stacks neither
		// screen.
		if (uri.hasCategory()) {
			final Intent catIntent = new Intent(context, ViewCategoryActivity.class);
			catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri);
			stackBuilder.addNextIntent(catIntent);
			if (uri.hasArticle()) {
				final Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
				articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
				stackBuilder.addNextIntent(articleIntent);
			}
		}

		final Optional<Intent> welcomeIntent = RootModes.getWelcomeSplashIntent(
				context, AppStateManager.INSTANCE.getSharedPreferences(context));
		if (welcomeIntent.isPresent()) {
			final Intent welcome = welcomeIntent.get();
			stackBuilder.addNextIntent(welcome);
		}
		if (oAd.isPresent()) {
			final Intent adIntent = new Intent(context, AppOpenAdActivity.class);
			stackBuilder.addNextIntent(adIntent);
		}
		return stackBuilder;
	}

	/**
	 * Each of the seven flags below has the opposite value to the one in CategoryRootMode.
	 */
	@Override
	public boolean hasSubcategorySelectionSlider() {
		return true;
	}

	@Override
	public boolean doesViewingCategoryDisplaysAllSubcategories() {
		return true;
	}

	@Override
	public boolean hasCategoryViewNotifications() {
		return false;
	}

	@Override
	public boolean allowsFrontPageFromCategoryView() {
		return true;
	}

	@Override
	public boolean doesCategoryViewLaunchUserPopups() {
		return false;
	}

	@Override
	public boolean doesOverScrollOpenDrawer() {
		return false;
	}

	@Override
	public boolean shouldFinishOnFailure() {
		return true;
	}
}
