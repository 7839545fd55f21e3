/*
 * Defines how the app's activity stack is rooted: the default URI, launch methods that build and
 * start a back stack, and flags for category-view behaviour.
 */
package com.obdaro.android.mln.application.roots;

import android.content.Context;

import com.obdaro.android.data.ads.mediation.AdResponse;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.google.common.base.Optional;

public interface RootMode {

	/**
	 * The URI a root launch navigates to when no other target is given.
	 */
	ResolvableMlnUri getDefaultLaunchUri();
	/**
	 * In both implementations shown, each launch method starts its stack and returns the URI it
	 * navigated to.
	 */
	ResolvableMlnUri launchStackForUri(Context context, ResolvableMlnUri uri);
	ResolvableMlnUri launchRootActivityStack(Context context, Optional<AdResponse.AppOpen> oAd);
	ResolvableMlnUri launchPushActivityStack(Context context, ResolvableMlnUri uri, Optional<AdResponse.AppOpen> oAd);

	/**
	 * Each implementation shown returns a constant for every one of these flags.
	 */
	boolean hasSubcategorySelectionSlider();
	boolean doesViewingCategoryDisplaysAllSubcategories();
	boolean hasCategoryViewNotifications();
	boolean allowsFrontPageFromCategoryView();
	boolean doesCategoryViewLaunchUserPopups();
	boolean doesOverScrollOpenDrawer();
	boolean shouldFinishOnFailure();
}
