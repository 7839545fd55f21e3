/*
 * Base fragment that shows one subcategory's page in a WebView. onCreateView inflates the layout,
 * configures the view through onWebViewCreated, and installs the page client, a JavaScript bridge
 * and a chrome client. It then turns the subclass's getTargetUrl into mTargetUrl. For non-web-view
 * subcategory types, that step substitutes location, postal code, units and session id into the
 * URL. The page loads right away if the fragment is visible, otherwise on the first later
 * setUserVisibleHint(true). Lifecycle hooks pause and destroy the WebView, and the callbacks
 * handle page-loaded analytics, file picking and open signals.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.browser.UploadHandler;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import timber.log.Timber;

@SuppressLint("SetJavaScriptEnabled")
public abstract class SubcategoryBaseWebViewFragment
    extends SubcategoryBaseFragment
    implements FirstPageFinishWebClient.FirstPageCallback, DefaultChromeClient.WebChromeDefaultSupportCallback, SignalReceiver {

    /**
     * Set only in onCreateView when a container is supplied; it stays null otherwise, and every
     * later use depends on that.
     */
    private           WebView  mWebView        = null;
    private           View     mLoadingSpinner = null;
    /**
     * Computed once per onCreateView, then compared against the WebView's current URL so the page
     * isn't reloaded needlessly.
     */
    private           String   mTargetUrl      = null;
    /**
     * Created together with the page client and exposed to page JavaScript under
     * DOAPP_INTERNAL_KEY.
     */
    private InternalJSInterface mJsInterface   = null;

    protected InternalJSInterface getJavascriptInterface() {
        return mJsInterface;
    }

    private String convertToTargetUrl(Context context, String url) {
        String targetUrl = null;
        // A null URL skips substitution and the image checks and returns null, but zoom controls
        // are still enabled below. mWebView must already exist.
        if (null != url) {
            // WEB_VIEW URLs are loaded exactly as given. Every other type gets placeholder
            // substitution using the current session id.
            if (SubcategoryType.WEB_VIEW.equals(getSubcatType())) {
                targetUrl = url;
            } else {
                MLNSession session = MLNSession.getExistingInstance(context);
                String runId = session.getSessionId();
                SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(context);
                targetUrl = getUrlWithReplacements(prefs, url, runId);
            }
            // Only the suffix is checked. For example, ".../map.png?x=1" counts as a page, not an
            // image.
            if (!(targetUrl.endsWith("gif") ||
                    targetUrl.endsWith("jpg") ||
                    targetUrl.endsWith("png"))) {
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
            } else {
                // Light grey background behind images
                mWebView.setBackgroundColor(0xFFE9E9E9);
            }
        }
        // Runs for every URL, images and pages alike.
        mWebView.getSettings().setBuiltInZoomControls(true);
        return targetUrl;
    }

    protected abstract String getTargetUrl();

    private String getUrlWithReplacements(
            SharedPreferences prefs,
            String url,
            String runId
    ) {
        // If the URL can't be parsed, no substitution happens and the original string is returned
        // unchanged.
        Optional<ModifiableURL> oUrl = ModifiableURL.tryParse(url);
        if (oUrl.isPresent()) {
            final ModifiableURL mUrl = oUrl.get();
            // Three cases are handled in order: device coordinates, then an override postal code,
            // then sentinel values. For example, a fix at 40.5, -74.25 turns the value _LATITUDE_
            // into "40.5" and _LONGITUDE_ into "-74.25" through Double.toString.
            Location location = AppStateManager.INSTANCE.getDetectedLocation();
            // Without a location fix the page is treated as if device location were off.
            if (Persistence.shouldUseDeviceLocation(prefs) && location != null) {
                mUrl.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
                mUrl.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
            } else {
                Optional<String> overrideZip = Persistence.getOverridePostalCode(prefs);
                if (overrideZip.isPresent()) {
                    mUrl.replaceFirstMatchingValue("_POSTAL_CODE_", overrideZip.get());
                } else {
                    // With neither a location nor an override, both coordinates become "-999" and
                    // the postal code value is set to another placeholder token.
                    mUrl.replaceFirstMatchingValue("_LATITUDE_", "-999");
                    mUrl.replaceFirstMatchingValue("_LONGITUDE_", "-999");
                    mUrl.replaceFirstMatchingValue("_POSTAL_CODE_", "_DEFAULT_POSTAL_CODE_");
                }
            }
            final WeatherService.Units units =  ModuleManager.INSTANCE.getWeatherModule().getState().getTemperatureUnit();
            // A units parameter is added on every parse: "us" for IMPERIAL, "metric" for any other
            // unit.
            mUrl.addParam("units", units.equals(WeatherService.Units.IMPERIAL) ? "us" : "metric");
            // A null session id leaves _RUN_ID_ in the URL as is.
            if (null != runId) {
                mUrl.replaceFirstMatchingValue("_RUN_ID_", runId);
            }

            url = mUrl.toString();
        }
        return url;
    }
    private String defaultPostalCode;
    private String mWeatherPostalCode;


protected WebChromeClient getWebChromeClient(Context context) {
        return new DefaultChromeClient(this);
    }

    /**
     * The argument is unused, and this fragment is passed as the callback. Subclasses may return
     * their own client.
     */
    protected FirstPageFinishWebClient getWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback) {
        return new FirstPageFinishWebClient(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here stops page activity while the fragment is off screen. The WebView itself is
        // destroyed only in onDestroy.
        stopWebView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void stopWebView() {
        if (null != mWebView) {
            Timber.d("Calling onPause on internal webview: " + this);
            // Pause the WebView reflectively and cycle the timers to stop media playback
            try {
                // WebView.onPause and onResume are looked up by name at run time, and any failure
                // is swallowed. pauseTimers and resumeTimers act on all WebViews in the process,
                // so they are called as a pair.
                final Class<?> webKitClass =  WebView.class;
                final Method pauseMethod = webKitClass.getMethod("onPause");
                pauseMethod.invoke(mWebView);

                mWebView.pauseTimers();
                mWebView.resumeTimers();

                final Method resumeMethod = webKitClass.getMethod("onResume");
                resumeMethod.invoke(mWebView);
            } catch (Exception e) {
                // Failure here is ignored
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // With no container the fragment has no view, and none of its fields are initialized.
        if (null == container) {
            v = null;
        } else {
            v = inflater.inflate(R.layout.web_view_fragment, container, false);
            mWebView = (WebView) v.findViewById(R.id.webView);
            mLoadingSpinner = v.findViewById(R.id.loadingSpinner);

            Context context = container.getContext();
            // Runs before the clients are set and the URL is built, so subclass settings are in
            // place before the first load.
            onWebViewCreated(mWebView);
            final FirstPageFinishWebClient client = getWebViewClient(this);
            client.addExtension(new MLNSignalExtension(this));
            if (null != client) {
                // The bridge holds the same client that receives navigation callbacks, so page
                // scripts can change that client's load mode.
                mJsInterface = new InternalJSInterface(client);
                mWebView.addJavascriptInterface(mJsInterface, DOAPP_INTERNAL_KEY);
                mWebView.setWebViewClient(client);
            }

            WebChromeClient chrome = getWebChromeClient(getActivity());
            if (null != chrome) {
                mWebView.setWebChromeClient(chrome);
            }
            String url = getTargetUrl();

            // Needs mWebView to be set, because the conversion also adjusts WebView settings.
            mTargetUrl = convertToTargetUrl(context, url);

            Timber.d("Using URL: " + mTargetUrl);
            // A fragment that isn't yet visible defers loading until setUserVisibleHint(true).
            if (getUserVisibleHint()) {
                triggerUrlLoad();
            }
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mWebView) {
            mWebView.destroy();
        }
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
        // The spinner-to-page swap happens on the first load only; later loads find the WebView
        // already visible.
        if (mWebView.getVisibility() == View.GONE) {
            mLoadingSpinner.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }

        final Context context = view.getContext();
        final MLNSession session = MLNSession.getExistingInstance(context);
        // One page-viewed event is recorded on every load reported to this callback, tagged with
        // that URL.
        Event event = session.getEventFactory().createWebPageViewedEvent(url);
        session.recordEvent(event);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Placeholder entry so the saved state is never empty
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    protected void onWebViewCreated(WebView view) {
        // Configures mWebView rather than the argument; in onCreateView both are the same
        // instance.
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Application cache
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(CacheUtils.getCacheDir(mWebView.getContext(), "webview").getAbsolutePath());
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Take focus on touch so page elements receive input
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Returning false lets the WebView still handle the touch; the listener only makes sure it
        // has focus on press and release.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView, when no WebView exists yet; that case is skipped and
        // onCreateView does the load.
        if (isVisibleToUser && null != mWebView) {
            triggerUrlLoad();
        }
    }

    private void triggerUrlLoad() {
        String existingUrl = mWebView.getUrl();
        // Objects.equal is null-safe, so a null target with no current URL causes no load.
        // Becoming visible again on the same page doesn't reload it.
        if (!Objects.equal(existingUrl, mTargetUrl)) {
            mWebView.loadUrl(mTargetUrl);
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Returns null, so no custom poster bitmap or progress view is supplied.
        return null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public void onHideCustomView() {

    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

    }

    private UploadHandler mPendingUpload;
    @Override
    public void onPickFileRequested(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Only one upload can be pending. A second request while one is open is dropped, and its
        // callback gets no answer.
        if (null == mPendingUpload) {
            mPendingUpload = new UploadHandler(this);
            mPendingUpload.openFileChooser(uploadMsg, acceptType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The upload handler's request code marks a file-picker result, which clears the pending
        // upload so a new pick can start.
        if(requestCode == UploadHandler.FILE_SELECTED) {
            // Chose a file from the file picker.
            if (null != mPendingUpload) {
                mPendingUpload.onResult(resultCode, data);
            }
            mPendingUpload = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {
    }

    @Override
    public void onOpenSignal(OpenSignal signal) {
        Context context = getActivity();
        // Does nothing when the fragment isn't attached to an activity.
        if (null != context) {
            // Builds an intent from the signal and hands it back to the signal only if one was
            // produced.
            Optional<Intent> oIntent = signal.getIntent(context, null, null, null);
            if (oIntent.isPresent()) {
                signal.handleIntent(context, oIntent.get());
            }
        }
    }

    @Override
    public void onReadySignal() {

    }

    @Override
    public void onAppEventSignal(AppEventSignal signal) {
    }

    private static final String DOAPP_INTERNAL_KEY = "obdaro_internal";
    private static final String DOAPP_INFO_KEY     = "obdaro_info";

    /**
     * Methods called from page JavaScript; each sets a fixed load mode on the client.
     */
    public static class InternalJSInterface {
        /**
         * A weak reference, so the bridge doesn't keep the page client alive; once it is
         * collected, every call is a no-op.
         */
        private final WeakReference<FirstPageFinishWebClient> wClient;
        public InternalJSInterface(FirstPageFinishWebClient client) {
            wClient = new WeakReference<>(client);
        }

        @JavascriptInterface
        public void forceExternalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (null != client) {
                client.setLoadMode(1);
            }
        }

        @JavascriptInterface
        public void forceInternalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (null != client) {
                client.setLoadMode(2);
            }
        }

        @JavascriptInterface
        public void forceNormalLoad() {
            FirstPageFinishWebClient client = wClient.get();
            if (null != client) {
                client.setLoadMode(0);
            }
        }
    }
}
