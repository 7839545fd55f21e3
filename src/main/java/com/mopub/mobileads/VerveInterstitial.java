/*
 * Adapts a Verve InterstitialAd to MoPub's custom-event interstitial contract. loadInterstitial
 * checks the keyword, picks a tablet or phone fullscreen size, registers this object for ad, MRAID
 * and leave-application callbacks, and requests an ad. Verve readiness, failure, MRAID close and
 * leave-application events become MoPub loaded, failed, dismissed and leave-application calls.
 * showInterstitial displays only an ad that reports itself ready. onInvalidate cleans up the ad
 * and clears the listener, so later callbacks are dropped.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.vervewireless.advert.Category;
import com.vervewireless.advert.FullscreenAdSize;
import com.vervewireless.advert.InterstitialAd;
import com.vervewireless.advert.InterstitialAdListener;
import com.vervewireless.advert.MRAIDListener;
import com.vervewireless.advert.MRAIDState;
import com.vervewireless.advert.OnLeaveApplicationListener;
import com.vervewireless.advert.internal.ah;
import com.vervewireless.advert.internal.u;
import com.vervewireless.advert.mediation.VerveExtras;

import java.util.Map;

/**
 * Adapters show Banner and Interstitial ads from additional ad networks via mediation.
 */
public class VerveInterstitial extends CustomEventInterstitial implements InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

	// server extras key
	private static final String AD_KEYWORD = "ad_keyword";

	// listener allowing us to notify MoPub of desired events
	private CustomEventInterstitialListener interstitialListener;

	private InterstitialAd interstitialAd;

	@Override
	protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		final Map<String, String> params = ah.a(serverExtras);

		// Only the keyword is checked; unlike the banner, no size comes from the server, because
		// the size follows the device.
		if(!validateParams(params)) {
			customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}

		final String adKeyword = params.get(AD_KEYWORD);

		// pick the tablet or phone fullscreen size depending on the device
		final FullscreenAdSize adSize = ah.d(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

		// The listener is stored only after validation, so a rejected load leaves nothing for
		// later callbacks to use.
		interstitialListener = customEventInterstitialListener;

		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdKeyword(adKeyword);
		interstitialAd.setInterstitialAdSize(adSize);
		interstitialAd.setInterstitialAdListener(this);
		interstitialAd.setMraidListener(this);
		interstitialAd.setOnLeaveAppListener(this);

		// Extras found in localExtras under the network key are reused, with a category default
		// applied; otherwise a fresh instance is created.
		final VerveExtras verveExtras = createExtras(localExtras);

		interstitialAd.requestAd(verveExtras.createAdRequest());
	}

	private boolean validateParams (Map<String, String> params) {
		boolean valid =  true;

		if (!params.containsKey(AD_KEYWORD)) {
			valid = false;
			u.c("VerveInterstitial - ad_keyword parameter is missing !");
		} else if (TextUtils.isEmpty(params.get(AD_KEYWORD))) {
			valid = false;
			u.c("VerveInterstitial - ad_keyword is empty !");
		}

		return valid;
	}

	private VerveExtras createExtras(Map<String, Object> localExtras){
		VerveExtras extras;
		Object obj = localExtras.get("Verve Ad Network");
		if (obj != null && obj instanceof VerveExtras) {
			extras = (VerveExtras) obj;
		} else {
			extras = new VerveExtras();
		}
		if (extras.getCategory() == null) {
			// default to the unknown category when none is set
			extras.setCategory(Category.UNKNOWN);
		}
		return extras;
	}

	@Override
	protected void showInterstitial() {
		// If no ad is ready, nothing is displayed and onInterstitialShown is not sent, so MoPub
		// hears no outcome from this call.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			if (interstitialListener != null) {
				interstitialListener.onInterstitialShown();
			}
		}
	}

	@Override
	protected void onInvalidate() {
		u.a("MoPub mediation: destroy interstitial ad");
		if (interstitialAd != null) {
			// cleanUp runs before the reference is dropped, and the null check makes a repeated
			// onInvalidate do nothing.
			interstitialAd.cleanUp();
			interstitialAd = null;
		}
		interstitialListener = null;
	}

	// InterstitialAdListener
	@Override
	public void onAdReady() {
		if (interstitialListener != null) {
			u.a("MoPub mediation: ad ready");
			interstitialListener.onInterstitialLoaded();
		}
	}

	@Override
	public void onAdFailed() {
		if (interstitialListener != null) {
			u.a("MoPub mediation: ad failed");
			// Every Verve failure is reported as NETWORK_NO_FILL, whatever its cause.
			interstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	// MRAIDListener
	@Override
	public void onStateChange(MRAIDState mraidState) {
		// do nothing
	}

	@Override
	public void onClose(MRAIDState mraidState) {
		// MRAID close is taken as the user dismissing the interstitial; the MRAID state passed in
		// is not inspected.
		if (interstitialListener != null) {
			u.a("MoPub mediation: interstitial onInterstitialDismissed()");
			interstitialListener.onInterstitialDismissed();
		}
	}

	// OnLeaveApplicationListener
	@Override
	public void onLeaveApplication() {
		if (interstitialListener != null) {
			u.a("MoPub mediation: interstitial onLeaveApplication()");
			interstitialListener.onLeaveApplication();
		}
	}
}
