/*
 * Stand-in for the Baron Services VelocityWeather SDK's APIClient
 * (com.baronservices.velocityweather.Core.APIClient), which no package registry serves. Only the
 * members the app calls: the shared instance, setKeyAndSecret(...) and signUrl(...). Requests to
 * the VelocityWeather API carry the access key in their path and are signed with the secret key:
 * signUrl adds the request time "ts" (seconds) and "sig", the URL-safe Base64 HMAC-SHA1 of
 * "key:ts" under the secret.
 */
package com.baronservices.velocityweather.Core;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class APIClient {
    private static final APIClient INSTANCE = new APIClient();

    private String key;
    private String secret;

    public static APIClient getInstance() {
        return INSTANCE;
    }

    public synchronized void setKeyAndSecret(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    /** The url with "ts" and "sig" added; unchanged while no keys are set. */
    public synchronized String signUrl(String url) {
        if (key == null || secret == null) {
            return url;
        }
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        try {
            Charset utf8 = Charset.forName("UTF-8");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(utf8), "HmacSHA1"));
            byte[] digest = mac.doFinal((key + ":" + ts).getBytes(utf8));
            String sig = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
            return url + (url.contains("?") ? "&" : "?") + "sig=" + sig + "&ts=" + ts;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to sign request", e);
        }
    }
}
