/*
 * Turns a Sentry DSN into a fixed submit URL and auth template at construction, then posts each
 * event file asynchronously with OkHttp. The constructor rejects a DSN that does not parse or
 * whose path is not exactly one segment. submit copies the base request, adds encoding and a
 * freshly timestamped X-Sentry-Auth header, and enqueues the call. EventCallback reports back to
 * the submitter only on a successful response, and only while that listener is still reachable.
 */
package com.obdaro.sentry.service;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Manages the transport details for sending Sentry events
 */
public class SentryNetwork implements EventSubmitter {
    private static final String CLIENT_NAME = "darkwing/0.1";
    private static final int SENTRY_VERSION = 7;

    private final OkHttpClient network;
    private final String authHeader;
    private final Request baseRequest;


    public SentryNetwork(OkHttpClient network, String dsn) {
        this.network = network;


        HttpUrl dsnUrl = HttpUrl.parse(dsn);
        // HttpUrl.parse returns null for text it cannot parse; checkArgument then throws
        // IllegalArgumentException, as it also does when the path has zero or several segments.
        Preconditions.checkArgument(dsnUrl != null && dsnUrl.pathSize() == 1, "Invalid DSN " + dsn);

        // base template for building an x-sentry-auth header value
        authHeader = "Sentry sentry_version=" + SENTRY_VERSION + ","
                + "sentry_timestamp=%s,"
                + "sentry_key=" + dsnUrl.username() + ","
                + "sentry_secret=" + dsnUrl.password();

        // The single DSN path segment becomes the middle of api/<segment>/store/; the empty final
        // segment produces the trailing slash.
        HttpUrl submitUrl = new HttpUrl.Builder()
                .scheme(dsnUrl.scheme())
                .host(dsnUrl.host())
                .port(dsnUrl.port())
                .addPathSegment("api")
                .addPathSegment(dsnUrl.pathSegments().get(0))
                .addPathSegment("store")
                .addPathSegment("")
                .build();

        baseRequest = new Request.Builder()
                .addHeader("User-Agent", CLIENT_NAME)
                .url(submitUrl)
                .build();
    }


    @Override
    public void submit(Data data, SubmitCallback listener) {
        // newBuilder copies the base request, so the shared User-Agent and URL are reused and the
        // per-request headers are added only to the copy.
        Request request = baseRequest.newBuilder()
                .addHeader("Content-encoding", data.encoding())
                .addHeader("X-Sentry-Auth", makeAuthHeader())
                .post(RequestBody.create(data.type(), data.file()))
                .build();
        Call call = network.newCall(request);
        // enqueue returns at once; the result arrives later on an OkHttp thread through
        // EventCallback.
        call.enqueue(new EventCallback(data, listener));
    }

    /**
     * @return the value of the X-Sentry-Auth Header.
     */
    private String makeAuthHeader() {
        // Milliseconds are truncated to whole seconds, for example 1500000999 ms gives "1500000",
        // which fills the %s slot in the template.
        String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        // The timestamp is in seconds since the epoch.
        return String.format(authHeader, timestamp);
    }

    /**
     * Uses a weak reference so we don't leak
     */
    private static class EventCallback implements Callback {
        private final Data data;
        /**
         * Only a weak reference is held, so a pending call does not keep the submitter alive; once
         * it has been collected, results are ignored.
         */
        private final WeakReference<SubmitCallback> listenerRef;

        public EventCallback(Data data, SubmitCallback listener) {
            this.data = data;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // do nothing since it should stay in storage
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            SubmitCallback listener = listenerRef.get();
            if (listener != null) {
                // A non-2xx response calls nothing, the same as a transport failure.
                if (response.isSuccessful()) {
                    listener.onSubmitted(data);
                }
            }
            // The body is closed on every response, whether or not a listener was told, so the
            // connection is released.
            response.body().close();
        }
    }
}
