/*
 * Builds the HTML for an article by downloading two page templates, one for article-stream
 * subcategories and one for all others, and splicing a script blob into the chosen one.
 * createInstance reads both template URLs from settings, derives a base URL from each, and zips
 * the two downloads into one instance that emits after both strings arrive. getDisplayableContent
 * picks the template by subcategory type, then gathers the font size, debug flag, app id, link id,
 * ad fill option and ad request parameters. It formats them as JavaScript variable assignments and
 * substitutes them for the insertion marker. getTemplateBaseUrlForSubcategory gives the base URL
 * derived from the same template.
 */
package com.obdaro.android.ui.article.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import rx.Observable;
import rx.functions.Func2;

import timber.log.Timber;

public class ArticleTemplate {
    public static final String TAG = ArticleTemplate.class.getSimpleName();
    /**
     * String.replace substitutes every occurrence of this marker, and a template without it is
     * returned unchanged.
     */
    private static final String ARTICLE_INSERTION_TAG = "<!--MLN_ARTICLE-->";
    /**
     * Produces three JavaScript statements, application, ad_options and article, and each %s
     * receives JSON text.
     */
    private static final String ARTICLE_INSERTION_FMT = "var application=%s;\n var ad_options=%s;\n var article=%s;\n";
    /**
     * The font index and debug values are left unquoted so they read as a number and a boolean,
     * while supportsNativeAudio is quoted and so reads as the string "true".
     */
    private static final String APP_VALUE_FMT="{\"currentFontIndex\":%s, \"debug\":%s, \"appVersion\":\"%s\", \"appID\":\"%s\", \"linkID\":\"%s\", \"appName\":\"%s\", \"supportsNativeAudio\":\"%s\"}";
    /**
     * %b writes a bare true or false, and advice is inserted as a raw JSON object.
     */
    private static final String AD_VALUE_FMT="{\"ad_option\":\"%s\", \"enable_footer_backfill\":%b, \"dfp_ad_unit\":\"%s\", \"advice\":%s}";

    private final String articleStreamTemplateContent;
    private final String articleStreamTemplateBaseUrl;
    private final String articleTemplateContent;
    private final String articleTemplateBaseUrl;

    private static final String SUPPORTS_NATIVE_AUDIO = "true";

    /**
     * findBaseUrlForTemplate runs before any Observable is returned, so a malformed template URL
     * throws MalformedURLException from this call itself.
     */
    public static Observable<ArticleTemplate> createInstance(OkNetwork okNetwork,
                                                            SettingRetriever settingRetriever) throws MalformedURLException {
        final String articleTemplateUrl = settingRetriever.getSettingForKey("ARTICLE_HTML_TEMPLATE_URL").get();
        final String articleStreamTemplateUrl = settingRetriever.getSettingForKey("ARTICLE_STREAM_HTML_TEMPLATE_URL").get();
        final String baseUrl = findBaseUrlForTemplate(articleTemplateUrl);
        final String streamBaseUrl = findBaseUrlForTemplate(articleStreamTemplateUrl);
        final Observable<String> articleObs =  okNetwork.getUrl(articleTemplateUrl).compose(OkNetwork.AS_STRING);
        final Observable<String> streamObs = okNetwork.getUrl(articleStreamTemplateUrl).compose(OkNetwork.AS_STRING);

        // zip emits a single instance once both downloads have emitted, and an error from either
        // one errors the combined Observable.
        return Observable.zip(articleObs, streamObs, new Func2<String, String, ArticleTemplate>() {
            @Override
            public ArticleTemplate call(final String articleTemplateContent, final String articleStreamTemplateContent) {
                return new ArticleTemplate(baseUrl, articleTemplateContent, streamBaseUrl, articleStreamTemplateContent);
            }
        });
    }

    private ArticleTemplate(final String articleTemplateBaseUrl, final String articleTemplateContent, final String articleStreamTemplateBaseUrl, final String articleStreamTemplateContent) {

        this.articleStreamTemplateContent = articleStreamTemplateContent;
        this.articleStreamTemplateBaseUrl = articleStreamTemplateBaseUrl;
        this.articleTemplateContent = articleTemplateContent;
        this.articleTemplateBaseUrl = articleTemplateBaseUrl;
    }

    /**
     * ARTICLE_STREAM subcategories get the stream base URL and every other type gets the article
     * one, which matches the choice made in getTemplateForSubcategory.
     */
    public String getTemplateBaseUrlForSubcategory(final Subcategory subcategory) {
        String result = articleTemplateBaseUrl;
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            result = articleStreamTemplateBaseUrl;
        }
        return result;

    }

    private String getTemplateForSubcategory(final Subcategory subcategory) {
        String result = articleTemplateContent;
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            result = articleStreamTemplateContent;
        }
        return result;
    }

    public String getDisplayableContent(final Subcategory subcategory, final Article article, final Context context) {
        Preconditions.checkNotNull(article);
        Preconditions.checkNotNull(subcategory);
        Preconditions.checkNotNull(context);
        String hostTemplate = getTemplateForSubcategory(subcategory);
        final SharedPreferences sharedPreferences = AppStateManager.INSTANCE.getSharedPreferences(context);

        final SettingRetriever settingRetriever = AppStateManager.INSTANCE.getAppData().getSettings();

        final int currentFontIndex = Persistence.getArticleFontSizeIndex(sharedPreferences);

        final String linkid = settingRetriever.getSettingForKey("linkid").get();

        // The fill option is chosen from both the stored preferences and the server settings.
        final AdNetworkFillOption adoption = AdNetworkFillOption.getFillOption(sharedPreferences, settingRetriever);

        // If the setting is missing, footer backfill is off.
        final boolean ENABLE_FOOTER_BACKFILL = settingRetriever.getSettingForKey("ENABLE_FOOTER_BACKFILL", RxDataUtils.STRING_AS_BOOLEAN).or(false);

        final boolean isDebug = BuildConfig.TEST_MODE;
        // The ad unit stays empty unless the fill option is DFP_ONLY, and then it falls back to
        // "Unknown" when the setting is absent.
        String dfp_ad_unit = "";
        if (adoption.equals(AdNetworkFillOption.DFP_ONLY)) {
            dfp_ad_unit = settingRetriever.getSettingForKey("DFP_AD_UNIT_ID").or("Unknown");
        }

        // A context that is not an AdAdvisor leaves this map empty, and the empty map serializes
        // as {}.
        Map<String, String> adRequestParams = ImmutableMap.of();
        if (context instanceof AdAdvisor) {
            adRequestParams = ((AdAdvisor) context).getAdRequestParams();
            // Only catName and subcatName are sanitized, each written back under the same key, and
            // missing or empty values are left as they are.
            String adCat = adRequestParams.get("catName");
            if (!Strings.isNullOrEmpty(adCat)) {
                String sanitizedAdCat = GoogleAdRequestUtils.sanitize(adCat);
                adRequestParams.put("catName", sanitizedAdCat);
            }

            String adSubCat = adRequestParams.get("subcatName");
            if (!Strings.isNullOrEmpty(adSubCat)) {
                String sanitizedAdSubCat = GoogleAdRequestUtils.sanitize(adSubCat);
                adRequestParams.put("subcatName", sanitizedAdSubCat);
            }
        }
        // Gson turns the map into a JSON object, for example {"catName":"x"}.
        String adviceJson = RxDataUtils.gson().toJson(adRequestParams);
        // For example, a font index of 2 and debug set to false give "currentFontIndex":2,
        // "debug":false.
        final String appConfigValue = String.format(APP_VALUE_FMT, Integer.toString(currentFontIndex), Boolean.toString(isDebug), "v4.17.0.6", AppStateManager.INSTANCE.getAppId(), linkid, "Sample News", SUPPORTS_NATIVE_AUDIO);
        final String adConfigValue = String.format(AD_VALUE_FMT, adoption.getValue(), ENABLE_FOOTER_BACKFILL, dfp_ad_unit, adviceJson);
        final String articleJson = article.getRawJson();
        final String articleBlob = String.format(ARTICLE_INSERTION_FMT, appConfigValue, adConfigValue, articleJson);
        // checkNotNull fails here if the template content for this subcategory is null.
        String result = Preconditions.checkNotNull(hostTemplate).replace(ARTICLE_INSERTION_TAG, articleBlob);
        Timber.d("Adding the following to the article: " + articleBlob);
        return result;
    }

    /**
     * Returns "" for a null or empty URL, or for any failure while parsing, instead of throwing.
     */
    private String getBaseUrlForTemplateUrl(final String articleTemplateUrl) {
        String result = "";
        if (!Strings.isNullOrEmpty(articleTemplateUrl)) {    //parse it for the base url
            try {
                result = findBaseUrlForTemplate(articleTemplateUrl);
            } catch (Exception e) {
                //nothing to do here..
            }
        }
        return result;
    }

    private static String findBaseUrlForTemplate(final String articleTemplateUrl) throws MalformedURLException {
        URL url = new URL(articleTemplateUrl);
        String asPath = url.getFile().substring(0, url.getFile().lastIndexOf('/'));
        // getPort returns -1 when the URL names no port, so the port part is omitted.
        String port = url.getPort() == -1 ? "" : ":" + url.getPort();
        return url.getProtocol() + "://" + url.getHost() + port + asPath + "/";
    }
}
