/*
 * Turns URLs that PreSignal recognises as MLN signals into calls on a SignalReceiver. The actions
 * "/open", "/nav" and "/event" each go to a send method, which builds the typed signal and calls
 * the receiver only if building succeeds. A matching action returns HANDLED even when the typed
 * signal cannot be built. An unknown action, a signal with no action, a URL that is not a signal,
 * or a collected receiver all return CONTINUE, leaving the URL to later extensions or the default.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;

import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PageReadySignal;
import com.obdaro.android.mln.web.signals.PreSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

import timber.log.Timber;

/**
 * Intercepts MLN signals and forwards them to a {@link SignalReceiver}.
 */
public class MLNSignalExtension implements WebViewExtension{

    /**
     * Matched by exact string equality against the action that PreSignal extracts.
     */
    public static final String EVENT_PATH = "/event";
    public static final String NAVIGATION_PATH = "/nav";
    public static final String OPEN_PATH = "/open";

    private static final String TAG = MLNSignalExtension.class.getSimpleName();
    /**
     * Weak, so once the receiver is collected this extension stops claiming any URL.
     */
    private WeakReference<SignalReceiver> wReceiver = new WeakReference<>(null);

    public MLNSignalExtension(SignalReceiver receiver) {
        wReceiver = new WeakReference<>(receiver);
    }

    @Override
    @Nonnull
    public ProcessingStatus processUrlLoad(WebView view, String url) {
        ProcessingStatus result = ProcessingStatus.CONTINUE;

        // Read once into a local, so the receiver cannot vanish partway through dispatch.
        SignalReceiver receiver = wReceiver.get();
        if (receiver != null) {
            PreSignal preSignal = PreSignal.create(url);
            if (preSignal.isMLNSignal()) {
                Optional<String> action = preSignal.getAction();
                if (action.isPresent()) {
                    String actualAction = action.get();
                    if (OPEN_PATH.equals(actualAction)) {
                        // HANDLED is set before sending, so the URL is claimed even if
                        // OpenSignal.create yields absent and nothing is delivered.
                        result = ProcessingStatus.HANDLED;
                        sendOpenSignal(preSignal, receiver);
                    } else if (NAVIGATION_PATH.equals(actualAction)) {
                        result = ProcessingStatus.HANDLED;
                        sendNavigationSignal(preSignal, receiver);
                    } else if (EVENT_PATH.equals(actualAction)) {
                        result = ProcessingStatus.HANDLED;
                        sendEventSignal(preSignal, receiver);
                    } else {
                        // An unrecognised action is logged and result stays CONTINUE.
                        Timber.d("Unknown mln signal: " + preSignal.getAction());
                    }
                } else {
                    Timber.d("Unknown signal without action");
                }
            }
        }
        return result;
    }

    /**
     * An event URL is tried first as an app event. Only if that fails is it tried as page-ready.
     * If both fail, nothing is sent.
     */
    public void sendEventSignal(PreSignal preSignal, SignalReceiver receiver) {
        Optional<AppEventSignal> possibleAppEventSignal = AppEventSignal.create(preSignal);
        if (possibleAppEventSignal.isPresent()) {
            receiver.onAppEventSignal(possibleAppEventSignal.get());
        } else {
            Optional<PageReadySignal> pageReadySignal = PageReadySignal.create(preSignal);
            if (pageReadySignal.isPresent()){
                receiver.onReadySignal();
            }
        }
    }

    /**
     * Nothing is sent when the navigation signal cannot be built.
     */
    public void sendNavigationSignal(PreSignal preSignal, SignalReceiver receiver) {
        Optional<NavigationSignal> possibleNaviSignal = NavigationSignal.create(preSignal);
        if (possibleNaviSignal.isPresent()) {
            receiver.onNavigationSignal(possibleNaviSignal.get());
        }
    }

    /**
     * Nothing is sent when the open signal cannot be built.
     */
    public void sendOpenSignal(PreSignal preSignal, SignalReceiver receiver) {
        Optional<OpenSignal> possibleOpenSignal = OpenSignal.create(preSignal);
        if (possibleOpenSignal.isPresent()) {
            receiver.onOpenSignal(possibleOpenSignal.get());
        }
    }
}
