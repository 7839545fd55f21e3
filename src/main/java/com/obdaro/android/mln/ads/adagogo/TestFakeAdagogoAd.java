/*
 * Supplies a canned HTML ad and a fake request task so the ad display path can run without a
 * server. The task waits five seconds in the background and returns nothing, then on completion
 * hands a newly built TestFakeAdagogoAd to its callback. The ad's creative puts the given density,
 * width and height into a viewport meta tag around a fixed image link.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

@Deprecated
public class TestFakeAdagogoAd extends HTMLAdagogoAd {

    private static final long serialVersionUID = 1L;

    /**
     * The head is built from the arguments: "device-dpi", "600", "500" give
     * "target-densitydpi=device-dpi, width=600, height=500".
     */
    public static HTMLAdCreative createTestCreative(String density, String width, String height, String initialScale, int position) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>adagogo</title><!--MLN_AD-HEAD--><link rel=\"stylesheet\" href=\"http://static.adserver.example/css/ads/deviceassets/htmladwrapper_v2.min.css\"><!--MLN_AD-HEAD--></head><body> <div style=\"position: absolute; top: 0; left 0; color: red; z-index: 100\"> Width: <span id=\"width\"></span> Height: <span id=\"height\"></span> </div><!--MLN_AD-BODY--></body></html>";

        String head = "<meta name=\"viewport\" content=\"target-densitydpi=" + density + ", width=" + width + ", height=" + height + "\" />";

        String body = "<a href=\"mln://ad/1234\"><img style=\"width: 600px; height: 500px;\" src=\"http://staticdev.adserver.example/ads/1048/20007267_15513_600x500_1361911102_converted.jpg\"></a>";
        return HTMLAdCreative.create(html, head, body, position);
    }

    public TestFakeAdagogoAd(String density, String width, String height, String initialScale, int position) {


        // The ad has id "1234" and exactly one WEB call to action.
        super("1234", "sample", AdagogoAdType.MOBILE_FRONT_BOX, "20", ImmutableList.of(CallToActionDefinition
                .create("test", "test", AdagogoCallToActionType.WEB, "http://www.cnn.com", "none")
        ), "0", "0", true, createTestCreative(density, width, height, initialScale, position));
    }

    @Override
    public HTMLAdCreative getCreative() {
        return super.getCreative();
    }

    public static class TestFakeAdagogoAsyncRequest extends AdagogoRequestAsyncTask {
        /**
         * Kept here so onPostExecute can hand the fake ad to the caller's callback.
         */
        private AdagogoRequestCallback mCallback;

        public TestFakeAdagogoAsyncRequest(Context context, AdAdvisor adAdvisor, AdagogoAdType adagogoAdType, AdagogoRequestCallback callback) {
            super(context, adAdvisor, adagogoAdType, callback);
            this.mCallback = callback;
        }

        @Override
        protected Optional<AdagogoAd> doInBackground(Void... params) {
            try {
                // Delays completion by five seconds; an interrupt ends the wait early and is
                // ignored.
                Thread.sleep(5000);
            } catch (Exception ignored) {
            }
            // The absent result is never read, because onPostExecute always delivers a fresh fake
            // ad.
            return Optional.absent();
        }

        @Override
        protected void onPostExecute(Optional<AdagogoAd> adagogoAd) {
            // Uses a 600x500 viewport at device-dpi, matching the 600x500 image in the body.
            AdagogoAd tAd = new TestFakeAdagogoAd("device-dpi", "600", "500", "1.0", 3);
            mCallback.onAdsReceived(tAd);

        }
    }
}
