/*
 * Turns a page's parsed signal into one of three open actions, chosen by the second path segment:
 * a media opener built from the query parameters, a weather feature parsed from the whole signal
 * uri, or the weather selector. A missing target, an unknown target or unusable parameters log a
 * warning and give absent. Each subclass then builds its intent from the current subcategory,
 * article and similar articles through getIntent, and handles an intent through handleIntent.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import timber.log.Timber;

/**
 * A page's request to open something: an article's media ({@code /open/media?type=IMAGE&index=0}),
 * a weather feature ({@code /open/weather?channel=ID&type=RADAR}) or the weather location picker
 * ({@code /open/weatherSelector}).
 */
public abstract class OpenSignal {
    static final String TARGET_MEDIA = "media";
    static final String TARGET_WEATHER = "weather";
    static final String TARGET_WEATHER_SELECTOR = "weatherSelector";

    public static Optional<OpenSignal> create(PreSignal preSignal) {
        OpenSignal signal = null;
        Optional<String> target = preSignal.getTarget();
        if (target.isPresent()) {
            if (TARGET_MEDIA.equals(target.get())) {
                signal = createOpenMedia(preSignal);
            } else if (TARGET_WEATHER.equals(target.get())) {
                signal = OpenWeatherFeature.fromUri(preSignal.getSignalUri());
            } else if (TARGET_WEATHER_SELECTOR.equals(target.get())) {
                signal = new OpenWeatherSelectorSignal();
            }
        }
        if (signal == null) {
            Timber.w("Unable to create open signal from %s", preSignal);
        }
        return Optional.fromNullable(signal);
    }

    private static OpenSignal createOpenMedia(PreSignal preSignal) {
        Optional<String> type = preSignal.getParameter("type");
        Optional<String> index = preSignal.getParameter("index");
        if (!type.isPresent()) {
            return null;
        }
        try {
            // The type is upper-cased before valueOf, so "type=image" matches IMAGE. An index that
            // is not given defaults to 0.
            MediaItem.MediaType mediaType = MediaItem.MediaType.valueOf(type.get().toUpperCase());
            return new OpenMedia(mediaType, index.isPresent() ? Integer.parseInt(index.get()) : 0);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public abstract Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article,
                                               ImmutableList<Article> similarArticles);

    public abstract void handleIntent(Context context, Intent intent);
}
