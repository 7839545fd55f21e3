package com.obdaro.mlndata.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/** The HTTP client that the data layer reads through. */
public interface OkNetwork {
    /** The body of each response as text. */
    Observable.Transformer<Response, String> AS_STRING = new Observable.Transformer<Response, String>() {
        @Override
        public Observable<String> call(Observable<Response> responses) {
            return responses.map(new Func1<Response, String>() {
                @Override
                public String call(Response response) {
                    try {
                        // string() reads the whole body and closes it. The checked IOException is
                        // wrapped so map can throw it; the subscriber gets it as an error.
                        return response.body().string();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    };

    /** The body of each response as a stream, for callers that parse it themselves. */
    Observable.Transformer<Response, InputStream> AS_INPUT_STREAM = new Observable.Transformer<Response, InputStream>() {
        @Override
        public Observable<InputStream> call(Observable<Response> responses) {
            return responses.map(new Func1<Response, InputStream>() {
                @Override
                public InputStream call(Response response) {
                    // The stream is not closed here; whoever reads it must close it, or the
                    // connection is held.
                    return response.body().byteStream();
                }
            });
        }
    };

    /** The body of each response as a character stream (the response's charset). */
    Observable.Transformer<Response, Reader> AS_READER = new Observable.Transformer<Response, Reader>() {
        @Override
        public Observable<Reader> call(Observable<Response> responses) {
            return responses.map(new Func1<Response, Reader>() {
                @Override
                public Reader call(Response response) {
                    // The charset comes from the Content-Type header, defaulting to UTF-8. As with
                    // the stream, the reader must close it.
                    return response.body().charStream();
                }
            });
        }
    };

    /** Emits the response to a GET of the url; a failed request or a non-2xx status is an error. */
    Observable<Response> getUrl(String url);
}
