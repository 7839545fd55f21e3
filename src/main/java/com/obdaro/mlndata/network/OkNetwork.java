package com.obdaro.mlndata.network;

import okhttp3.Response;
import rx.Observable;

/** The HTTP client that the data layer reads through. */
public interface OkNetwork {
    /** Emits the response to a GET of the url; a failed request or a non-2xx status is an error. */
    Observable<Response> getUrl(String url);
}
