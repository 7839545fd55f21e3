package com.obdaro.utils.url;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A url whose query can be edited: placeholder values (e.g. {@code lat=_LATITUDE_}) are replaced
 * and parameters added, keeping the order of the parameters.
 */
public class ModifiableURL {
    private final String base;
    private final String fragment;
    private final List<String[]> params = new ArrayList<>();

    /** Null when the string is not an absolute url. */
    public static ModifiableURL parse(String url) {
        return tryParse(url).orNull();
    }

    public static Optional<ModifiableURL> tryParse(String url) {
        if (url == null) {
            return Optional.absent();
        }
        try {
            URI uri = new URI(url);
            if (!uri.isAbsolute() || uri.isOpaque()) {
                return Optional.absent();
            }
        } catch (URISyntaxException e) {
            return Optional.absent();
        }
        return Optional.of(new ModifiableURL(url));
    }

    private ModifiableURL(String url) {
        String rest = url;
        int hash = rest.indexOf('#');
        fragment = hash >= 0 ? rest.substring(hash + 1) : null;
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int question = rest.indexOf('?');
        base = question >= 0 ? rest.substring(0, question) : rest;
        if (question >= 0) {
            for (String pair : rest.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? decode(pair.substring(eq + 1)) : null;
                params.add(new String[]{name, value});
            }
        }
    }

    /** Gives the first parameter whose value is {@code placeholder} the new value. */
    public void replaceFirstMatchingValue(String placeholder, String value) {
        for (String[] param : params) {
            if (placeholder.equals(param[1])) {
                param[1] = value;
                return;
            }
        }
    }

    public void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(base);
        char separator = '?';
        for (String[] param : params) {
            sb.append(separator).append(param[0]);
            if (param[1] != null) {
                sb.append('=').append(encode(param[1]));
            }
            separator = '&';
        }
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
