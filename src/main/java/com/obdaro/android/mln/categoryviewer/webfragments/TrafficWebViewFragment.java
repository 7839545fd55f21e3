/*
 * Traffic-map subcategory built on the base WebView fragment. Its target URL is read from app
 * settings and goes through placeholder substitution, since its type is TRAFFIC. A custom page
 * client pushes the detected location into the page after each load, and a custom chrome client
 * grants geolocation only to the target's own origin and shows JavaScript alerts as native
 * dialogs.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.mlndata.content.SubcategoryType;

import java.lang.ref.WeakReference;

public class TrafficWebViewFragment extends SubcategoryBaseWebViewFragment {

    public TrafficWebViewFragment() {
    }

    private class TrafficWebViewClient extends FirstPageFinishWebClient {
        public TrafficWebViewClient(FirstPageCallback listener) {
            // Passes the listener and a fixed mode value to the base client.
            super(listener, 2);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, not only the first one.
            Location location = AppStateManager.INSTANCE.getDetectedLocation();
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            // Coordinates outside latitude -86 to 85 or longitude -180 to 180 are not sent to the
            // page.
            if (lat >= -86 && lng >= -180 && lat <= 85 && lng <= 180) {
                // For example, 40.5 and -74.25 produce "javascript:(function()
                // {useAppLocation(40.5, -74.25);})()". The page must define useAppLocation.
                String js = "javascript:(function() {useAppLocation(" + lat + ", " + lng + ");})()";
                view.loadUrl(js);
            }
        }
    }

    private class TrafficChromeWebViewClient extends WebChromeClient {
        WeakReference<Context> wContext = null;
        public TrafficChromeWebViewClient(Context context) {
            wContext = new WeakReference<>(context);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The grant is not retained, so WebView asks again on later requests.
            callback.invoke(origin, isTrafficOrigin(origin), false);
        }

        private boolean isTrafficOrigin(String origin) {
            String target = getTargetUrl();
            if (null == origin || null == target) {
                return false;
            }
            Uri originUri = Uri.parse(origin);
            Uri targetUri = Uri.parse(target);
            String scheme = originUri.getScheme();
            String host = originUri.getHost();
            // Scheme, host and port must all match, with case ignored for scheme and host. An
            // origin with an explicit port 443 against a target URL with no port compares 443 with
            // -1 and is denied.
            return null != scheme && scheme.equalsIgnoreCase(targetUri.getScheme())
                    && null != host && host.equalsIgnoreCase(targetUri.getHost())
                    && originUri.getPort() == targetUri.getPort();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // If the context has been collected, false is returned and WebView handles the alert
            // itself. Otherwise the result is confirmed as soon as the dialog is shown, without
            // waiting for the user.
            boolean handled = false;
            Context context = wContext.get();
            if (null != context) {
                AlertDialog.Builder alertBldr = new AlertDialog.Builder(context);
                alertBldr.setMessage(message);
                alertBldr.setTitle(R.string.alert);
                alertBldr.show();
                result.confirm();
                handled = true;
            }
            return handled;
        }

    }

    public static TrafficWebViewFragment newInstance(String catId, String subcatId) {
        TrafficWebViewFragment f = new TrafficWebViewFragment();
        Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTargetUrl() {
        // Returns null when the setting is missing. The base fragment then has no URL to load, and
        // isTrafficOrigin denies every origin.
        return AppStateManager.INSTANCE.getAppData().getSettings().getSettingForKey("MLN_TRAFFIC_URL").orNull();
    }

    @Override
    protected WebChromeClient getWebChromeClient(Context context) {
        return new TrafficChromeWebViewClient(context);
    }

    @Override
    protected FirstPageFinishWebClient getWebViewClient(FirstPageFinishWebClient.FirstPageCallback listener) {
        return new TrafficWebViewClient(listener);
    }

    @Override
    protected void onWebViewCreated(WebView view) {
        super.onWebViewCreated(view);
        // Applied after the base settings, so values here take precedence. Enabling geolocation
        // works together with the chrome client's prompt handler.
        WebSettings webSettings = view.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        // TRAFFIC makes the base fragment run placeholder substitution on the settings URL.
        return SubcategoryType.TRAFFIC;
    }
}
