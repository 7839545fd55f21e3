/*
 * Decodes HTTP bodies into Gson-mapped objects. responseAsType maps each emitted Response through
 * bodyReader, which unpacks gzip by its magic bytes and reads the text as UTF-8, whatever charset
 * the response declares. mapJsonFromString parses text that is already in hand. Both default to
 * one shared Gson instance.
 */
package com.obdaro.mlndata.network.util;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/** Reads response bodies, plain or gzip files, as JSON. */
public enum OkUtil {
    /**
     * The enum has no constants, so it only holds static helpers and can never be instantiated.
     */
    ;

    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }

    /** Maps a setting's JSON text to the type with the shared Gson; malformed JSON throws. */
    public static <T> Func1<String, T> mapJsonFromString(final Class<T> type) {
        return new Func1<String, T>() {
            @Override
            public T call(String json) {
                return GSON.fromJson(json, type);
            }
        };
    }

    public static <T> Observable.Transformer<Response, T> responseAsType(Class<T> type) {
        return responseAsType(GSON, type);
    }

    public static <T> Observable.Transformer<Response, T> responseAsType(final Gson gson, final Class<T> type) {
        return new Observable.Transformer<Response, T>() {
            @Override
            public Observable<T> call(Observable<Response> responses) {
                return responses.map(new Func1<Response, T>() {
                    @Override
                    public T call(Response response) {
                        // Closing the reader closes the body stream, so the response is released
                        // whether parsing succeeds or throws. A Gson parse error is unchecked and
                        // reaches the subscriber as onError.
                        try (Reader reader = bodyReader(response)) {
                            return gson.fromJson(reader, type);
                        } catch (IOException e) {
                            // A map function cannot throw a checked exception, so the read failure
                            // is wrapped and arrives as onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        };
    }

    /** The body as text; a gzip file (a .gz the server sends as it is) is unpacked. */
    public static Reader bodyReader(Response response) throws IOException {
        InputStream in = new BufferedInputStream(response.body().byteStream());
        // The buffer keeps the first two bytes so that reset can rewind after peeking at them;
        // 0x1f 0x8b is the gzip header. An empty body reads -1 and is treated as plain text.
        in.mark(2);
        int first = in.read();
        int second = in.read();
        in.reset();
        if (first == 0x1f && second == 0x8b) {
            in = new GZIPInputStream(in);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
