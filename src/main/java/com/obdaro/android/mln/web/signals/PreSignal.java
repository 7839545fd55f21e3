package com.obdaro.android.mln.web.signals;

import android.net.Uri;

import com.google.common.base.Optional;

import java.util.List;

/**
 * A url load from a page, read as a possible MLN signal: {@code mlnsignal://local/ACTION[/TARGET][?params]},
 * where ACTION is "open", "nav" or "event". A navigation signal carries its mln:// target in the
 * {@code uri} parameter.
 */
public class PreSignal {
    public static final String SIGNAL_SCHEME = "mlnsignal";
    private static final String PARAM_URI = "uri";

    private final Uri signalUri;

    public static PreSignal create(String url) {
        // A null url gives a signal with no uri, and isMLNSignal is then false.
        return new PreSignal(url == null ? null : Uri.parse(url));
    }

    private PreSignal(Uri signalUri) {
        this.signalUri = signalUri;
    }

    public boolean isMLNSignal() {
        return signalUri != null && SIGNAL_SCHEME.equalsIgnoreCase(signalUri.getScheme());
    }

    /** The first path segment with its slash, e.g. "/open"; absent when the path is empty. */
    public Optional<String> getAction() {
        List<String> segments = getSegments();
        return segments.isEmpty() ? Optional.<String>absent() : Optional.of("/" + segments.get(0));
    }

    /** The second path segment: what an open signal opens ("media", "weather", "weatherSelector"). */
    public Optional<String> getTarget() {
        List<String> segments = getSegments();
        return segments.size() < 2 ? Optional.<String>absent() : Optional.of(segments.get(1));
    }

    /** The uri the signal points at (its {@code uri} parameter). */
    public Optional<Uri> getUri() {
        Optional<String> target = getParameter(PARAM_URI);
        return target.isPresent() ? Optional.of(Uri.parse(target.get())) : Optional.<Uri>absent();
    }

    public Optional<String> getParameter(String name) {
        // Android's getQueryParameter throws on opaque uris such as "mlnsignal:open", so these
        // read as having no parameters.
        if (signalUri == null || signalUri.isOpaque()) {
            return Optional.absent();
        }
        return Optional.fromNullable(signalUri.getQueryParameter(name));
    }

    public Uri getSignalUri() {
        return signalUri;
    }

    private List<String> getSegments() {
        return signalUri.getPathSegments();
    }

    @Override
    public String toString() {
        return String.valueOf(signalUri);
    }
}
