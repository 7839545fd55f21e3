package com.obdaro.mlndata.content.warden;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentStructureElement;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.exceptions.InvalidSettingException;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rx.Observable;
import stubs.contentserver.ContentServer;

// RxJava 1 reads android.os.Build when it finds it, which needs Robolectric
@RunWith(RobolectricTestRunner.class)
public class ContentWardenTest {
    /**
     * Static state set once in startServer and shared by the tests of this class.
     */
    private static ContentServer server;
    private static String base;
    private static ContentWarden warden;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(0);
        base = server.baseUrl();
        // ContentWarden reads the property once, when its class is initialized
        System.setProperty("mln.content.server", base);
        warden = load("1316", new CategoryConverter.Builder().filterDead(true).filterEmpty(true)
                .filterDeviceTypes("android").filterUnknown(true).filterUnsupportedRadar(true).build());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("mln.content.server");
    }

    private static ContentWarden load(String appId, CategoryConverter converter) {
        MlnContentSource source = new MlnContentSource(new OkHttpNetworkClient(new OkHttpClient()), converter);
        // single() expects exactly one emitted warden and rethrows a failed load. A checked
        // IOException comes back wrapped in a RuntimeException, and the failure test checks for
        // that.
        return ContentWarden.createForApp(source, appId, ContentWarden.AppType.ANDROID).toBlocking().single();
    }

    private static List<String> ids(List<? extends ContentStructureElement> elements) {
        return elements.stream().map(ContentStructureElement::getId).collect(Collectors.toList());
    }

    private static List<String> guids(List<Article> articles) {
        return articles.stream().map(Article::getGuid).collect(Collectors.toList());
    }

    /**
     * Scans every category and subcategory. An unknown pair fails the test with an AssertionError
     * naming "category/subcategory".
     */
    private static Subcategory subcategory(String categoryId, String subcategoryId) {
        for (Category category : warden.getCategories()) {
            for (Subcategory subcategory : category.getSubcategories()) {
                if (category.getId().equals(categoryId) && subcategory.getId().equals(subcategoryId)) {
                    return subcategory;
                }
            }
        }
        throw new AssertionError(categoryId + "/" + subcategoryId);
    }

    /**
     * Blocks until the Observable completes and gathers every emitted article in order.
     */
    private static List<Article> list(Observable<Article> articles) {
        return articles.toList().toBlocking().single();
    }

    @Test
    public void loadsSettingsAndTheFilteredCategoriesMergedWithTheirImages() {
        assertEquals("Sample News", warden.getSettingForKey("name").get());
        List<Category> categories = warden.getCategories();
        // dropped: elections (not live), ios-extras (ios only), classifieds (unknown type),
        // radar (empty once its radar subcategory is gone)
        assertEquals(asList("news", "weather", "traffic", "video", "community"), ids(categories));
        assertEquals(asList("local", "sports", "business", "breaking", "closings"), ids(categories.get(0).getSubcategories()));
        assertEquals(asList("forecast"), ids(categories.get(1).getSubcategories()));
        assertEquals(asList("events"), ids(categories.get(4).getSubcategories()));

        // The news category and its local subcategory both carry the news image, while sports gets
        // none.
        assertEquals(base + "/1316/png/news.png", categories.get(0).getImageUrl());
        assertEquals(base + "/1316/png/news.png", subcategory("news", "local").getImageUrl());
        assertNull(subcategory("news", "sports").getImageUrl());
    }

    @Test
    public void theDefaultConverterKeepsEverythingAndOnlyLiveCategoriesGetImages() {
        // With the default converter, all nine categories stay. Index 5 is elections, which is not
        // live, so its image stays null.
        List<Category> categories = load("1316", CategoryConverter.DEFAULT_CONVERTER).getCategories();
        assertEquals(asList("news", "weather", "traffic", "video", "community", "elections", "ios-extras", "classifieds", "radar"),
                ids(categories));
        assertNull(categories.get(5).getImageUrl());
    }

    @Test
    public void anUnknownAppOrAMissingContentIndexFailsTheLoad() {
        // For app 404 the load fails with an IOException as the cause. App 1317 loads but has no
        // content index and fails with InvalidSettingException.
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> load("404", CategoryConverter.DEFAULT_CONVERTER));
        assertTrue(unknown.getCause() instanceof IOException);
        assertThrows(InvalidSettingException.class, () -> load("1317", CategoryConverter.DEFAULT_CONVERTER));
    }

    @Test
    public void feedsAreSortedAndCached() {
        Subcategory local = subcategory("news", "local");
        List<Article> read = list(warden.getContent(local, ContentWarden.CachePolicy.SOURCE_ONLY));
        // The expected order is not the guids' numeric order, so it comes from the warden's
        // sorting rather than from the ids.
        assertEquals(asList("local-3", "local-4", "local-1", "local-2"), guids(read));
        assertEquals(base + "/1316/png/news.png", read.get(0).getMedia(MediaItem.MediaType.IMAGE).get(0).getEntry().getUrl());

        // CACHE_ONLY returns what the SOURCE_ONLY read above stored. Business was never read, so
        // its cache is empty.
        assertEquals(read, list(warden.getContent(local, ContentWarden.CachePolicy.CACHE_ONLY)));
        assertTrue(list(warden.getContent(subcategory("news", "business"), ContentWarden.CachePolicy.CACHE_ONLY)).isEmpty());
    }

    @Test
    public void getContentIfNewerEmitsOnlyAChangedSet() {
        Subcategory sports = subcategory("news", "sports");
        List<Article> current = list(warden.getContent(sports));
        // When passed the current set, the call emits nothing. When passed an empty list, it emits
        // every current article in the same order.
        assertTrue(list(warden.getContentIfNewer(sports, current)).isEmpty());
        assertEquals(guids(current), guids(list(warden.getContentIfNewer(sports, ImmutableList.<Article>of()))));
    }

    @Test
    public void settingLookupsWithAMapper() {
        // The mapper turns the stored id text into the Integer 1316.
        assertEquals(Optional.of(1316), warden.getSettingForKey("id", Integer::valueOf));
        assertFalse(warden.getSettingForKey("NO_SUCH_KEY").isPresent());
        // For an absent key the mapper must not run, so it fails the test if called.
        assertFalse(warden.getSettingForKey("NO_SUCH_KEY", value -> {
            throw new AssertionError("mapper called for an absent key");
        }).isPresent());
        // A mapper that returns null gives an absent result, not an Optional holding null.
        assertFalse(warden.getSettingForKey("name", value -> null).isPresent());
    }
}
