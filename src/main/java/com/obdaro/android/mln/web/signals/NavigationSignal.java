/*
 * Turns a web pre-signal's uri into a navigation intent when that uri parses as a resolvable mln
 * uri. create returns absent when the pre-signal has no uri or the parse fails, so any
 * NavigationSignal it returns holds a parsed uri. getIntent then builds the intent from that uri.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.ui.navigation.MlnUriIntents;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris;
import com.google.common.base.Optional;

/**
 * Wraps a parsed mln:// uri so a web signal can be turned into a navigation intent.
 */
public class NavigationSignal {
	private final ResolvableMlnUri uri;

	public static Optional<NavigationSignal> create(final PreSignal preSignal) {

		Optional<NavigationSignal> signal = Optional.absent();

		Optional<Uri> uri = preSignal.getUri();

		if (uri.isPresent()) {

			// The Android Uri is turned back into its string form because the mln parser takes a
			// string.
			String uriString = uri.get().toString();

			Optional<ResolvableMlnUri> mlnUri = ResolvableMlnUris.tryParseUri(uriString);

			if (mlnUri.isPresent()) {
				signal = Optional.of(new NavigationSignal(mlnUri.get()));
			}
		}

		return signal;
	}

	public NavigationSignal(final ResolvableMlnUri uri) {
		this.uri = uri;
	}

	public Intent getIntent(Context context) {
		return MlnUriIntents.forUri(context, uri, false);
	}
}
