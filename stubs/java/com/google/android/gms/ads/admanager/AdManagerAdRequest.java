// Stand-in for the Google Mobile Ads SDK's Ad Manager request
// (com.google.android.gms.ads.admanager.AdManagerAdRequest), which no Maven Central package in the
// build provides. Only the members the app calls: the request's custom targeting (kept), its
// extras and content url (dropped).
package com.google.android.gms.ads.admanager;

import android.os.Bundle;


public final class AdManagerAdRequest {
    private final Bundle customTargeting;

    private AdManagerAdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        /** Several values of one key are sent joined by commas. */
        public Builder addCustomTargeting(String key, java.util.List<String> values) {
            StringBuilder joined = new StringBuilder();
            for (String value : values) {
                if (joined.length() > 0) joined.append(',');
                joined.append(value);
            }
            customTargeting.putString(key, joined.toString());
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(new Bundle(customTargeting));
        }
    }
}
