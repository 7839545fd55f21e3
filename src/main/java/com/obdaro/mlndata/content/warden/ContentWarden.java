package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.exceptions.InvalidSettingException;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * This class retrieves and manages the content + settings for an MLN app and all associated data.
 * Objects of this class are _expensive_ to construct, so all interaction with this class should be
 * done in a thread-safe manner and cached where possible.  The creation of objects of this class
 * is asynchronous and should be retrieved through {@link #createObservableForApp(String, ContentSource)}
 */
public class ContentWarden implements ContentRetriever, SettingRetriever {
    private static final boolean DEBUG = false;

    /** After the content server's address, which the system property mln.content.server can set. */
    private static final String SETTINGS_URL_FMT = "%s/%s/4000/%s/settings.gz";
    private final List<Category> categories;
    private final Map<String, String> settingsByKey;
    private final ContentSource source;
    private Map<String, Set<Article>> articlesByPathProviderHash = Maps.newConcurrentMap();

    /**
     * This filter is static and stateful. It remembers every guid it has passed across all uses,
     * so each guid gets through only once for the life of the process. The lookup is linear in the
     * number of guids seen.
     */
    private static Func1<Article, Boolean> FILTER_DUPLICATE_GUIDS = new Func1<Article, Boolean>() {
        private List<String> ids = Lists.newArrayList();
        @Override
        public Boolean call(Article article) {
            //give me all the articles I don't already have
            Boolean value;
            if (!ids.contains(article.getGuid())) {
                ids.add(article.getGuid());
                value = true;
            } else {
                value = false;
            }
            return value;
        }
    };

    /**
     * Content-index order is kept. A live category with an image-index category of the same id is
     * merged with it. A category that is not live, or has no match, is added unchanged.
     */
    private static Func2<List<Category>, List<Category>, List<Category>> ZIP_CATEGORIES = new Func2<List<Category>, List<Category>, List<Category>>() {
        @Override
        public List<Category> call(List<Category> contentGzCategories, List<Category> imageGzCatagories) {
            ImmutableList.Builder<Category> categoryBuilder = ImmutableList.builder();
            for (Category contentCategory : contentGzCategories) {
                Optional<Category> imageCategory = Optional.absent();
                if (contentCategory.isLive()) { // only look for it if the category is deemed live
                    //find category with same id in "images"
                    imageCategory = Iterables.tryFind(imageGzCatagories, RxDataUtils.filterAsPredicate(Categories.getIdFilter(contentCategory.getId())));
                }
                if (imageCategory.isPresent()){
                    categoryBuilder.add(new BaseCategory(
                            contentCategory,
                            imageCategory.get()
                    ));
                } else {
                    categoryBuilder.add(contentCategory);
                }
            }
            return categoryBuilder.build();
        }
    };

    /**
     * Construction performs blocking reads. Settings must be read first because the two index urls
     * come from them. InvalidSettingException is thrown if either url is missing or empty.
     */
    private ContentWarden(@NotNull String settingsUrl, @NotNull ContentSource source) {
        this.source = Preconditions.checkNotNull(source);
        settingsByKey = readAndSetAppSettings(settingsUrl);
        String categoryGz = getSettingForKey("CONTENT_FEEDS_INDEX_URL").orNull();
        String imagesGz = getSettingForKey("IMAGE_INDEX_URL").orNull();

        if (Strings.isNullOrEmpty(categoryGz) || Strings.isNullOrEmpty(imagesGz)) {
            throw new InvalidSettingException("Content and image index files must be valid urls");
        }
        categories = readAndMergeNavigation(categoryGz, imagesGz);
    }

    /**
     * Creates a new ContentWarden instance from the settings of an app.
     * @param appId the identifier for the app for the settings file
     * @param source the source for data retrieval
     * @return the created instance
     * @throws InvalidSettingException if required settings are not available
     */
    public static ContentWarden createForApp(@NotNull final String appId, @NotNull ContentSource source) {
        return createForApp(appId, source, AppType.ANDROID);
    }

    private static ContentWarden createForApp(String appId, ContentSource source, AppType appType) {
        String settingsUrl = String.format(SETTINGS_URL_FMT,
                System.getProperty("mln.content.server", "https://settings.example"), appId, appType.path);
        return createForUrl(settingsUrl, source);
    }

    /**
     * Retrieves an observable for a new ContentWarden instance of an app of the given type.
     * @return an Observable that creates the instance on the io scheduler when subscribed
     */
    public static Observable<ContentWarden> createForApp(@NotNull final MlnContentSource source,
                                                         @NotNull final String appId,
                                                         @NotNull final AppType appType) {
        return Observable.defer(new Func0<Observable<ContentWarden>>() {
            @Override
            public Observable<ContentWarden> call() {
                return Observable.just(ContentWarden.createForApp(appId, source, appType));
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    public static ContentWarden createForUrl(@NotNull final String settingsUrl, @NotNull ContentSource source) {
        return new ContentWarden(settingsUrl, source);
    }

    /**
     * Retrieves an observable for a new ContentWarden instance.
     * @param appId the identifier for the app for the settings file
     * @param source the source for data retrieval
     * @return an Observable that creates the instance on the io scheduler when subscribed
     * @throws InvalidSettingException (through Observable.onError) if required settings are not available
     */
    static Observable<ContentWarden> createObservableForApp(@NotNull final String appId, @NotNull final ContentSource source) {
        // Defer delays construction until subscription, so it runs on the io scheduler. Exceptions
        // thrown there reach the subscriber through onError.
        return Observable.defer(new Func0<Observable<ContentWarden>>() {
            @Override
            public Observable<ContentWarden> call() {
                return Observable.just(ContentWarden.createForApp(appId, source));
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

    private List<Category> readAndMergeNavigation(String categoryGz, String imagesGz) {
        //consume category/sort information
        Observable<List<Category>> contentGzCats = source.getCategories(categoryGz).toList();
        // the image index is read with the default category converter
        Observable<List<Category>> imagesGzCats = source.getCategories(imagesGz, CategoryConverter.DEFAULT_CONVERTER).toList();
        // Zip pairs the single list from each index. This blocks until both have been read.
        return contentGzCats.zipWith(
                imagesGzCats,
                ZIP_CATEGORIES
        ).toBlocking().first();
    }

    private Map<String, String> readAndSetAppSettings(String settingsUrl) {
        // Settings with a null or empty name or value are dropped. A duplicate name makes the
        // ImmutableMap build throw.
        List<AppSetting> settings = source.getSettings(settingsUrl).toList().toBlocking().first();
        ImmutableMap.Builder<String,String> settingBuilder = ImmutableMap.builder();
        for (AppSetting setting : settings) {
            if (!Strings.isNullOrEmpty(setting.getName()) && !Strings.isNullOrEmpty(setting.getValue())) {
                settingBuilder.put(setting.getName(), setting.getValue());
            }
        }
        return settingBuilder.build();
    }

    public Map<String, String> exportSettings() {
        return ImmutableMap.copyOf(settingsByKey);
    }

    @Override
    public Optional<String> getSettingForKey(@AppSettings.Key String key) {
        return Optional.fromNullable(
                settingsByKey.get(key)
        );
    }

    @Override
    public <T> Optional<T> getSettingForKey(@AppSettings.Key String key, Func1<String, T> mapper) {
        Optional<T> result = Optional.absent();
        String source = settingsByKey.get(key);
        // The mapper is not called for an absent key. A null result from the mapper gives an
        // absent Optional.
        if (source != null) {
            result = Optional.fromNullable(
                    mapper.call(source)
            );
        }
        return result;
    }

    @Override
    public List<Category> getCategories() {
        return ImmutableList.copyOf(categories);
    }

    @Override
    public Observable<Article> getContent(FeedPathProvider provider) {
        return getContent(provider, CachePolicy.SOURCE_ONLY);
    }

    @Override
    public Observable<Article> getContent(FeedPathProvider provider, CachePolicy policy) {
        // The cache is keyed by the provider's hash string, so providers that return the same
        // string share one cache entry.
        final String key = provider.getHashCodeForSet();
        Set<Article> cacheValue = null;
        if (policy != CachePolicy.SOURCE_ONLY) {
            //CACHE_ONLY and CACHE_FIRST can query the cache
            cacheValue = articlesByPathProviderHash.get(key);
        }
        final boolean cacheHit = cacheValue != null;
        Observable<Article> resultObservable;
        if (policy == CachePolicy.SOURCE_ONLY || (
                policy == CachePolicy.CACHE_FIRST && !cacheHit
        )) {
            //we haven't been told not to hit the source and we should
            final List<Article> feedArticles = Lists.newArrayList();
            // Articles from every path are merged into a TreeSet. Ordering and removal of
            // duplicates follow Article's own ordering. The set is then cached and its articles
            // re-emitted. An empty source still caches an empty set, which later counts as a cache
            // hit.
            resultObservable = retrieveContentForPathProvider(provider)
                    .reduce(
                            Sets.<Article>newTreeSet(),
                            new Func2<Set<Article>, Article, Set<Article>>() {
                                @Override
                                public Set<Article> call(Set<Article> aggregator, Article article) {
                                    aggregator.add(article);
                                    return aggregator;
                                }
                            })
                    .doOnNext(new Action1<Set<Article>>() {
                        @Override
                        public void call(Set<Article> articles) {
                            articlesByPathProviderHash.put(
                                    key, articles
                            );
                        }
                    })
                    .flatMap(new Func1<Set<Article>, Observable<Article>>() {
                        @Override
                        public Observable<Article> call(Set<Article> articles) {
                            return Observable.from(articles);
                        }
                    });
        } else if (cacheHit && (policy == CachePolicy.CACHE_ONLY || policy == CachePolicy.CACHE_FIRST )) {
            resultObservable = Observable.from(cacheValue);
        } else {
            // With CACHE_ONLY, a cache miss completes empty rather than with an error.
            resultObservable = Observable.empty();
        }

        return resultObservable;
    }

    @Override
    public Observable<Article> getContentIfNewer(FeedPathProvider provider, final Iterable<Article> articles) {
        // This always fetches from the source, which refreshes the cache as a side effect. Nothing
        // is emitted when the fetched set's checksum equals the existing one.
        final String existingVersion = Articles.calculateVersionChecksum(articles);
        return getContent(provider, CachePolicy.SOURCE_ONLY).toList().flatMap(new Func1<List<Article>, Observable<Article>>() {
            @Override
            public Observable<Article> call(List<Article> articles) {
                Observable<Article> result;
                String updateVersion = Articles.calculateVersionChecksum(articles);
                if(Objects.equal(existingVersion, updateVersion)) {
                    result = Observable.empty();
                } else {
                    result = Observable.from(articles);
                }
                return result;
            }
        });
    }

    private Observable<Article> retrieveContentForPathProvider(FeedPathProvider provider) {
        // flatMap may interleave articles from different paths. Callers of getContent still see
        // sorted output because the articles pass through the TreeSet.
        return Observable.from(provider.get()).flatMap(MAP_PATH_TO_ARTICLES(source));
    }

    private static Func1<String, Observable<Article>> MAP_PATH_TO_ARTICLES(final ContentSource source) {
        return new Func1<String, Observable<Article>>() {
            @Override
            public Observable<Article> call(String s) {
                return source.getContent(s);
            }
        };
    }

    /** The kind of app whose settings are read. */
    public enum AppType {
        ANDROID("android");

        private final String path;

        AppType(String path) {
            this.path = path;
        }
    }

    public static enum CachePolicy {
        /**Always retrieve articles from the source*/
        SOURCE_ONLY,
        /**Immediately retrieve articles out of the cache, if not available retrieve from source*/
        CACHE_FIRST,
        /**Only retrieve articles from the cache*/
        CACHE_ONLY
    }
}
