/*
 * Reads the content server's three kinds of file through OkNetwork and emits their items one at a
 * time. Settings and category indexes are parsed whole into arrays by OkUtil.responseAsType.
 * Categories then pass through a CategoryConverter, and any that it rejects are dropped. Feeds are
 * parsed by hand, so each Article can be stamped with its feed path, the feed's version and its
 * own JSON.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.impl.CategoryEntry;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * The content server: settings files are JSON arrays of {name, value}, category indexes JSON
 * arrays of categories, and feeds JSON objects {version, articles}; any of them may be gzip files.
 */
public class MlnContentSource implements ContentSource {
    private final OkNetwork network;
    /**
     * The one-argument getCategories uses this converter; the two-argument form uses the one it is
     * given instead.
     */
    private final CategoryConverter converter;

    public MlnContentSource(OkNetwork network, CategoryConverter converter) {
        this.network = network;
        this.converter = converter;
    }

    @Override
    public Observable<AppSetting> getSettings(String url) {
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(AppSetting[].class))
                .flatMap(new Func1<AppSetting[], Observable<AppSetting>>() {
                    @Override
                    public Observable<AppSetting> call(AppSetting[] settings) {
                        // The settings are emitted in the order the file lists them.
                        return Observable.from(settings);
                    }
                });
    }

    @Override
    public Observable<Category> getCategories(String url) {
        return getCategories(url, converter);
    }

    @Override
    public Observable<Category> getCategories(String url, final CategoryConverter converter) {
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(CategoryEntry[].class))
                .flatMap(new Func1<CategoryEntry[], Observable<Category>>() {
                    @Override
                    public Observable<Category> call(CategoryEntry[] entries) {
                        // Survivors are gathered into a list before any is emitted, so the whole
                        // index is converted before the first category goes out, still in index
                        // order.
                        ImmutableList.Builder<Category> categories = ImmutableList.builder();
                        for (CategoryEntry entry : entries) {
                            Optional<Category> converted = converter.convert(entry);
                            if (converted.isPresent()) {
                                categories.add(converted.get());
                            }
                        }
                        return Observable.from(categories.build());
                    }
                });
    }

    @Override
    public Observable<Article> getContent(final String path) {
        return network.getUrl(path).flatMap(new Func1<Response, Observable<Article>>() {
            @Override
            public Observable<Article> call(Response response) {
                // try-with-resources closes the body reader once the feed is fully read into a
                // list. readFeed is therefore eager rather than a lazy stream over the reader.
                try (Reader reader = OkUtil.bodyReader(response)) {
                    // getAsJsonObject throws IllegalStateException when the top level is not an
                    // object. Only IOException is caught here. Other failures escape the flatMap
                    // function, which Rx reports to the subscriber as an error.
                    return Observable.from(readFeed(path, JsonParser.parseReader(reader).getAsJsonObject()));
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    private static List<Article> readFeed(String path, JsonObject feed) {
        // A missing version leaves null on every article. getAsString also reads a numeric
        // version, so 12 becomes "12".
        String version = feed.has("version") ? feed.get("version").getAsString() : null;
        ImmutableList.Builder<Article> articles = ImmutableList.builder();
        // A feed with no articles member gives an empty list, not an error.
        if (feed.has("articles")) {
            for (JsonElement element : feed.getAsJsonArray("articles")) {
                Article article = OkUtil.gson().fromJson(element, Article.class);
                // element.toString() re-serialises the parsed tree, so the stored JSON carries the
                // same content as the feed but may differ from the file in spacing.
                article.setSource(path, version, element.toString());
                articles.add(article);
            }
        }
        return articles.build();
    }
}
