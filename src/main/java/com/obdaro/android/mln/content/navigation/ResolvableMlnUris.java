package com.obdaro.android.mln.content.navigation;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.Observable;

public enum ResolvableMlnUris {
    ;

    public static final String URI_SCHEME = "mln";

    public static ResolvableMlnUri parseUri(String uriString) {
        // Path elements are computed before the scheme check, so a URI whose path is empty or null
        // throws from getPathElements before the scheme message is reached.
        final URI uri = URI.create(uriString);
        final ImmutableList<String> pathElements = getPathElements(uri);

        ResolvableMlnUri result;

        final String action = Iterables.get(pathElements, 0, null);

        if (!URI_SCHEME.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Uri must use " + URI_SCHEME
                    + ":// scheme " + uriString);
        }

        if (action == null) {
            throw new IllegalArgumentException("Uri must specify an action (" + URI_SCHEME
                    + "://local/ACTION) " + uriString);
        }

        // Dispatch is on the first path segment; both parsers receive the full string and re-split
        // the path themselves.
        if ("nav".equals(action)) {
            result = MlnNavUri.parseUri(uriString);
        } else if (MlnJumpUri.ACTION.equals(action)) {
            result = MlnJumpUri.parseUri(uriString);
        } else {
            throw new IllegalArgumentException(String.format("%s is not a valid action (uri is %s)",
                    action, uriString));
        }

        return result;
    }

    /**
     * Catches every Throwable, including the IllegalArgumentException from parseUri and errors
     * from URI.create or getPathElements, so any unparseable string gives Optional.absent().
     */
    public static Optional<ResolvableMlnUri> tryParseUri(String uriString) {
        Optional<ResolvableMlnUri> result = Optional.absent();
        try {
            result = Optional.of(parseUri(uriString));
        } catch (Throwable ignored) {
        }
        return result;
    }

    public static ImmutableList<String> getPathElements(URI uri) {
        // Drops the leading "/" and splits on "/", e.g. "/jump/subcategoryType/wx/" gives [jump,
        // subcategoryType, wx], because split discards trailing empty strings; an empty path makes
        // substring throw.
        return ImmutableList.copyOf(uri.getPath().substring(1).split("/"));
    }


    /**
     * take(1) ends the stream after the first subcategory that passes both filters, so at most one
     * is emitted even when several categories match.
     */
    public static Observable.Transformer<Category, Subcategory> getSubcategory(
            final ResolvableMlnUri uri) {
        return new Observable.Transformer<Category, Subcategory>() {
            @Override
            public Observable<Subcategory> call(Observable<Category> categoryObservable) {
                return categoryObservable
                        .filter(uri.getCategoryFilter())
                        .flatMap(Categories.TO_SUBCATEGORIES)
                        .filter(uri.getSubcategoryFilter())
                        .take(1);
            }
        };
    }

    /**
     * The synchronous counterpart of the transformer: the first passing subcategory in category
     * order, or absent when none passes.
     */
    public static Optional<Subcategory> resolveUri(final ResolvableMlnUri uri,
                                                   Iterable<Category> categories) {
        return FluentIterable.from(categories)
                .filter(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()))
                .transformAndConcat(Categories.TO_SUBCATS)
                .filter(RxDataUtils.filterAsPredicate(uri.getSubcategoryFilter()))
                .first();
    }

    /** The subcategory that the uri names in the content: none or one. */
    public static Iterable<Subcategory> getSubcategory(ContentRetriever content, ResolvableMlnUri uri) {
        return resolveUri(uri, content.getCategories()).asSet();
    }

    /** The categories of the content that the uri's category filter takes. */
    public static Iterable<Category> getCategory(ContentRetriever content, ResolvableMlnUri uri) {
        return FluentIterable.from(content.getCategories())
                .filter(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
    }

    /** The articles of the uri's subcategory that its article filter takes. */
    public static Observable<Article> getArticle(ContentRetriever content, ResolvableMlnUri uri) {
        return Observable.from(getSubcategory(content, uri))
                .concatMap(content::getContent)
                .filter(uri.getArticleFilter());
    }
}
