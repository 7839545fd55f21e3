/*
 * Adapts a Verve AdView to MoPub's custom-event banner contract. loadBanner checks the server
 * extras, maps the requested width and height to one of three AdSize constants, wires this object
 * in as the view's ad, leave-application and activity-lifecycle listener, and starts an ad
 * request. The Verve callbacks then become MoPub loaded, failed or leave-application events
 * through the stored banner listener. onInvalidate cancels the request and clears every reference,
 * and each callback checks those references for null, so events arriving after invalidation are
 * dropped.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdSize;
import com.vervewireless.advert.AdView;
import com.vervewireless.advert.Category;
import com.vervewireless.advert.OnLeaveApplicationListener;
import com.vervewireless.advert.internal.ah;
import com.vervewireless.advert.internal.u;
import com.vervewireless.advert.mediation.VerveActivityListener;
import com.vervewireless.advert.mediation.VerveAdHandler;
import com.vervewireless.advert.mediation.VerveExtras;

import java.util.Map;

/**
 * Adapters show Banner and Interstitial ads from additional ad networks via mediation.
 */
public class VerveBanner extends CustomEventBanner implements AdListener, OnLeaveApplicationListener, VerveActivityListener {

	// server extras keys
	private static final String AD_KEYWORD = "ad_keyword";

	/**
	 * Both values must parse as integers and, taken together, equal the width and height of a
	 * supported AdSize.
	 */
	private static final String AD_WIDTH = "ad_width";
	private static final String AD_HEIGHT = "ad_height";


	// listener allowing us to notify MoPub of desired events
	private CustomEventBannerListener bannerListener;

	/**
	 * This is the loading Context cast to VerveAdHandler; it forwards activity resume and pause to
	 * this adapter until onInvalidate unregisters it.
	 */
	private VerveAdHandler adHandler;

	// verve AdView
	private AdView adView;

	/**
	 * Loads the Verve banner ad
     */
	@Override
	protected void loadBanner(Context layout, CustomEventBannerListener customEventBannerListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		final Map<String, String> params = ah.a(serverExtras);

		// If the Context is not a VerveAdHandler, the || short-circuits and the params are not
		// validated. Failure is reported through the passed-in listener because no field has been
		// set yet.
		if(!isAdHandler(layout) || !validateParams(params)) {
			customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}

		final String adKeyword = params.get(AD_KEYWORD);
		// validateParams has already rejected missing or non-integer sizes, so these parseInt
		// calls do not throw.
		final int w = Integer.parseInt(params.get(AD_WIDTH));
		final int h = Integer.parseInt(params.get(AD_HEIGHT));

        AdSize adSize;
		// Width and height must match one constant exactly. A pair that matches none, such as 0x0
		// or a swapped height and width, falls through to the failure branch.
		if ((w == AdSize.BANNER.getWidth()) && (h == AdSize.BANNER.getHeight())) {
            adSize = AdSize.BANNER;
		} else if ((w == AdSize.TABLET_BANNER.getWidth()) && (h == AdSize.TABLET_BANNER.getHeight())) {
            adSize = AdSize.TABLET_BANNER;
		} else if ((w == AdSize.TABLET_RECTANGLE.getWidth()) && (h == AdSize.TABLET_RECTANGLE.getHeight())) {
            adSize = AdSize.TABLET_RECTANGLE;
		} else {
			u.a("MoPub mediation: unsupported size " + w + "x" + h);
			customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}

		// The fields are assigned only once every check has passed, so a rejected load leaves no
		// listener or view for later callbacks to use.
		bannerListener = customEventBannerListener;

		adHandler = (VerveAdHandler) layout;
		// Registering here makes onResume and onPause reach the AdView created below.
		adHandler.setVerveActivityListener(this);

		adView = new AdView(layout);
		adView.setAdKeyword(adKeyword);
		adView.setAdSize(adSize);
		adView.setAdListener(this);
		adView.setOnLeaveAppListener(this);


		// The extras may come from the caller's local extras and carry the request settings;
		// otherwise defaults are used.
		final VerveExtras verveExtras = createExtras(localExtras);

		adView.requestAd(verveExtras.createAdRequest());
	}

	private boolean isAdHandler(Context context) {
		boolean isAdHandler = context instanceof VerveAdHandler;
		if (!isAdHandler) {
			u.c("VerveAdHandler must be implemented !!!");
		}
		return isAdHandler;
	}

	/**
	 * Each of the three checks runs even after an earlier one fails, so every problem gets its own
	 * message; the result is false if any check failed.
	 */
	private boolean validateParams (Map<String, String> params) {
		boolean valid =  true;
		if (!params.containsKey(AD_WIDTH)) {
			valid = false;
			u.c("VerveBanner - ad_width parameter is missing !");	
		} else {		
			try {			
				Integer.parseInt(params.get(AD_WIDTH));
			} catch (NumberFormatException e) {
				u.c("VerveBanner - ad_width is not an integer !");	
				valid = false;
			}
		}

		if (!params.containsKey(AD_HEIGHT)) {
			valid = false;
			u.c("VerveBanner - ad_height parameter is missing !");	
		} else {		
			try {
				Integer.parseInt(params.get(AD_HEIGHT));
			} catch (NumberFormatException e) {
				u.c("VerveBanner - ad_height is not an integer !");	
				valid = false;
			}
		}

		if (!params.containsKey(AD_KEYWORD)) {
			valid = false;
			u.c("VerveBanner - ad_keyword parameter is missing !");
		} else if (TextUtils.isEmpty(params.get(AD_KEYWORD))) {
			valid = false;
			u.c("VerveBanner - ad_keyword is empty !");
		}

		return valid;
	}

	private VerveExtras createExtras(Map<String, Object> localExtras){
		VerveExtras extras;
		Object obj = localExtras.get("Verve Ad Network");
		// The cast object is the caller's own instance, so the category default set below changes
		// that object in localExtras.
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

	// Activity lifecycle methods
	@Override
	public void onResume() {
		// adView is null before loadBanner succeeds and after onInvalidate, so lifecycle calls in
		// those states do nothing.
		if (adView != null) {
			adView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.onPause();
		}
	}

	@Override
	protected void onInvalidate() {
		u.a("MoPub mediation: destroy banner");
		if (adView != null) {
			// The request is cancelled and the listener detached before the view is dropped, so a
			// late response cannot call back into this adapter.
			adView.cancelAdRequest();
			adView.setAdListener(null);
			adView = null;
		}
		if (adHandler != null) {
			adHandler.setVerveActivityListener(null);
			adHandler = null;
		}
		bannerListener = null;
	}

	// AdListener
	@Override
	public void onAdLoaded(AdResponse ad) {
		// Requiring adView as well keeps a load that finishes after invalidation from handing a
		// null view to MoPub.
		if (bannerListener != null && adView != null) {
			u.a("MoPub mediation: ad loaded");
			bannerListener.onBannerLoaded(adView);
		}
	}

	@Override
	public void onNoAdReturned(AdResponse response) {
		if (bannerListener != null) {
			u.a("MoPub mediation: no ad returned");
			// An empty response is reported as no fill, while onAdError below maps every AdError
			// to NETWORK_INVALID_STATE.
			bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	public void onAdPageFinished() {
		// do nothing
	}

	@Override
	public void onAdError(AdError errorCode) {
		if (bannerListener != null) {
			u.a("MoPub mediation: ad error");
			bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
		}
	}

	// OnLeaveApplicationListener
	@Override
	public void onLeaveApplication() {
		if (bannerListener != null) {
			u.a("MoPub mediation: banner - onLeaveApplication()");
			bannerListener.onLeaveApplication();
		}
	}

}
