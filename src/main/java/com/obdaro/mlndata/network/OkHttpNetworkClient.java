/*
 * Adapts an OkHttpClient to OkNetwork. Each getUrl call builds a plain GET and runs it
 * synchronously inside a deferred Observable, and a non-2xx answer becomes an error.
 */
package com.obdaro.mlndata.network;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;

/** An {@link OkNetwork} on an OkHttp client. */
public class OkHttpNetworkClient implements OkNetwork {
    private final OkHttpClient client;

    public OkHttpNetworkClient(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Observable<Response> getUrl(final String url) {
        // fromCallable runs the blocking call only when something subscribes, on the subscriber's
        // thread, and runs it again for each new subscriber.
        return Observable.fromCallable(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                if (!response.isSuccessful()) {
                    // The refused response is never handed on, so it is closed here.
                    response.close();
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                return response;
            }
        });
    }
}
