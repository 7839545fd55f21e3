/*
 * Gathers the string keys for app settings as constants, so callers name a setting by constant
 * rather than by a typed literal. Most values repeat the constant's name in upper case. A few use
 * different, lower-case strings, and since keys compare as exact strings, case matters. The enum
 * declares no values and acts only as a holder; Key is a bodiless annotation type declared inside
 * it.
 */
package com.obdaro.mlndata.content.utility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An enum with no constants can't be instantiated or subclassed, and its members are reached as
 * AppSettings.NAME.
 */
public enum AppSettings
{
    /**
     * The lone semicolon ends the empty constant list, which Java requires before any other
     * member.
     */
    ;
    /**
     * Each constant here is a static final String set from a literal, so it is a compile-time
     * constant. The compiler copies its value into every class that uses it, and a changed value
     * reaches those classes only once they are recompiled.
     */
    public static final String WAP_THEME = "WAP_THEME";
    public static final String WAP_ID = "WAP_ID";
    public static final String WAP_ENABLED = "WAP_ENABLED";
    public static final String DFP_PREROLL_TAG = "DFP_PREROLL_TAG";
    public static final String CHANNEL_CONFIG = "CHANNEL_CONFIG";
    public static final String COMPANY_ID = "COMPANY_ID";
    public static final String ARTICLE_TEMPLATE_URL = "ARTICLE_TEMPLATE_URL";
    /**
     * Deprecation only raises warnings where the constant is used. The value still names the same
     * key, so reads through it still match.
     */
    @Deprecated
    public static final String ARTICLE_BASE_URL = "ARTICLE_BASE_URL";
    public static final String SUPPORT_WEBSITE = "SUPPORT_WEBSITE";
    public static final String SUPPORT_EMAIL = "SUPPORT_EMAIL";
    public static final String MLN_PRIVACY_POLICY = "MLN_PRIVACY_POLICY";
    public static final String ANDROID_PUSH_PROJECT_ID = "ANDROID_PUSH_PROJECT_ID";
    public static final String PUSH_REGISTRATION_ENABLED = "PUSH_REGISTRATION_ENABLED";
    public static final String PUSH_REGISTRATION_URL = "PUSH_REGISTRATION_URL";
    public static final String PUSH_CONTENT_URL = "PUSH_CONTENT_URL";
    public static final String HIDE_DOAPP_BRANDING = "HIDE_DOAPP_BRANDING";
    public static final String AMAZON_PACKAGE_ID = "AMAZON_PACKAGE_ID";
    public static final String GOOGLE_PLAY_PACKAGE_ID = "GOOGLE_PLAY_PACKAGE_ID";
    public static final String APPLE_IDENTIFIER = "APPLE_IDENTIFIER";
    /**
     * Deprecated. SPLASH_IMAGE_HIRES below is a separate key with its own string, not an alias of
     * this one.
     */
    @Deprecated
    public static final String SPLASH_IMAGE = "SPLASH_IMAGE";
    public static final String SPLASH_IMAGE_HIRES = "SPLASH_IMAGE_HIRES";
    public static final String DEFAULT_CHANNELS = "DEFAULT_CHANNELS";
    public static final String FACEBOOK_PLACEMENT_ID = "FACEBOOK_PLACEMENT_ID";
    /**
     * The value keeps the lower-case x exactly; a key spelled with an upper-case X would be a
     * different string.
     */
    public static final String ICON_1024x1024 = "ICON_1024x1024";
    public static final String ITUNES_BUNDLE_ID = "ITUNES_BUNDLE_ID";
    public static final String INTERSTITIAL_MEDIATION_ID_IPHONE = "INTERSTITIAL_MEDIATION_ID_IPHONE";
    public static final String INTERSTITIAL_MEDIATION_ID_ANDROID = "INTERSTITIAL_MEDIATION_ID_ANDROID";
    public static final String INTERSTITIAL_MEDIATION_ID_IPAD = "INTERSTITIAL_MEDIATION_ID_IPAD";
    public static final String LEADERBOARD_MEDIATION_ID_IOS = "LEADERBOARD_MEDIATION_ID_IOS";
    public static final String BANNER_MEDIATION_ID_IOS = "BANNER_MEDIATION_ID_IOS";
    public static final String BANNER_MEDIATION_ID_ANDROID = "BANNER_MEDIATION_ID_ANDROID";
    public static final String BACKFILL_ROTATION_LENGTH = "BACKFILL_ROTATION_LENGTH";
    public static final String MRECTANGLE_MEDIATION_ID_IOS = "MRECTANGLE_MEDIATION_ID_IOS";
    public static final String GOOGLE_ANALYTICS_WAP = "GOOGLE_ANALYTICS_WAP";
    public static final String GOOGLE_ANALYTICS_NATIVE_PARTNER = "GOOGLE_ANALYTICS_NATIVE_PARTNER";
    public static final String GOOGLE_ANALYTICS_NATIVE_ADMIN = "GOOGLE_ANALYTICS_NATIVE_ADMIN";
    public static final String COMSCORE_CLIENT_ID = "COMSCORE_CLIENT_ID";
    public static final String COMSCORE_PUB_SEC = "COMSCORE_PUB_SEC";
    public static final String QUANTCAST_ID = "QUANTCAST_ID";
    public static final String QUANTCAST_WEB_ID = "QUANTCAST_WEB_ID";
    public static final String OMNITURE_ID = "OMNITURE_ID";
    public static final String INTERSTITIAL_POLICY = "INTERSTITIAL_POLICY";
    public static final String INTERSTITIAL_POLICY_VALUE = "INTERSTITIAL_POLICY_VALUE";
    public static final String DFP_AD_UNIT_ID = "DFP_AD_UNIT_ID";
    public static final String MLN_TERMS = "MLN_TERMS";
    public static final String MLN_TRAFFIC_URL = "MLN_TRAFFIC_URL";
    public static final String SHOW_APP_RATING = "SHOW_APP_RATING";
    public static final String MLN_SHARE_URL = "MLN_SHARE_URL";
    public static final String MLN_AD_ROTATION_LENGTH = "MLN_AD_ROTATION_LENGTH";
    public static final String MLN_AD_DEFAULT_IMAGE_FRONT_PAGE = "MLN_AD_DEFAULT_IMAGE_FRONT_PAGE";
    public static final String MLN_AD_DEFAULT_IMAGE_MEDIUM_RECTANGLE = "MLN_AD_DEFAULT_IMAGE_MEDIUM_RECTANGLE";
    public static final String MLN_AD_DEFAULT_IMAGE_LEADERBOARD = "MLN_AD_DEFAULT_IMAGE_LEADERBOARD";
    public static final String MLN_IMAGE_CACHE_IN_MINUTES = "MLN_IMAGE_CACHE_IN_MINUTES";
    public static final String FRONT_PAGE_STYLE = "FRONT_PAGE_STYLE";
    public static final String UGC_TITLE = "UGC_TITLE";
    public static final String PUSH_REGISTER_MIN_DATE_SEC = "PUSH_REGISTER_MIN_DATE_SEC";
    public static final String ADVANCED_WEATHER_SERVICE = "ADVANCED_WEATHER_SERVICE";
    public static final String WEATHER_CONFIG_OBJECT = "WEATHER_CONFIG_OBJECT";
    public static final String MLN_OPEN_TO_CAT = "MLN_OPEN_TO_CAT";
    /**
     * Deprecated. SENTRY_V2_DSN further down holds a different string, so the two constants never
     * read the same setting.
     */
    @Deprecated
    public static final String SENTRY_DSN = "SENTRY_DSN";
    public static final String DMA = "DMA";
    public static final String ENABLE_MLN_METRICS = "ENABLE_MLN_METRICS";
    public static final String DEFAULT_LATITUDE = "DEFAULT_LATITUDE";
    public static final String DEFAULT_LONGITUDE = "DEFAULT_LONGITUDE";
    public static final String DEFAULT_ZIPCODE = "DEFAULT_ZIPCODE";
    /**
     * Same mixed-case pattern as ICON_1024x1024: the lower-case x is part of the key.
     */
    public static final String AD_WHIRL_ID_300x250 = "AD_WHIRL_ID_300x250";
    /**
     * Here the values stop matching the names. APP_ID, APP_NAME_KEY and APP_TYPE_ID read the
     * lower-case keys id, name and do_app_app_type_id, so only the value, never the constant's
     * name, decides which setting is read.
     */
    public static final String APP_ID = "id";
    public static final String APP_NAME_KEY = "name";
    public static final String APP_TYPE_ID = "do_app_app_type_id";
    public static final String APP_UPDATE_URL = "APP_UPDATE_URL";
    public static final String UGC_WEBSERVICE_URL = "UGC_WEBSERVICE_URL";
    /**
     * The trailing _4 is part of the key string itself, as in the next three constants.
     */
    public static final String MLN_ADAGOGO_URL_4 = "MLN_ADAGOGO_URL_4";
    public static final String MLN_METRICS_WEBSERVICE_URL_4 = "MLN_METRICS_WEBSERVICE_URL_4";
    public static final String AD_METRICS_WEBSERVICE_URL_4 = "AD_METRICS_WEBSERVICE_URL_4";
    public static final String RN_METRICS_WEBSERVICE_URL_4 = "RN_METRICS_WEBSERVICE_URL_4";
    public static final String FULL_SITE_URL = "FULL_SITE_URL";
    public static final String REVEAL_API_KEY = "REVEAL_API_KEY";
    public static final String SENTRY_V2_DSN = "SENTRY_V2_DSN";
    public static final String DEBUG = "DEBUG";
    public static final String TABLET_LOGO = "TABLET_LOGO";
    public static final String YOUTUBE_LANDING_PAGE = "YOUTUBE_LANDING_PAGE";
    public static final String AMAZON_APPLICATION_ID = "AMAZON_APPLICATION_ID";
    /**
     * Another lower-case key: the constant is named LINK_ID_KEY but the value is linkid.
     */
    public static final String LINK_ID_KEY = "linkid";
    public static final String OMNITURE_SERVER = "OMNITURE_SERVER";
    public static final String WEATHER_WIDGET_URL = "WEATHER_WIDGET_URL";
    public static final String WEATHER_RADAR_ANIMATED_URL = "WEATHER_RADAR_ANIMATED_URL";
    public static final String WEATHER_RADAR_STATIC_URL = "WEATHER_RADAR_STATIC_URL";
    public static final String WAP_CUSTOM_DOMAINS = "WAP_CUSTOM_DOMAINS";
    public static final String ARTICLE_STREAM_BACKFILL_LIMIT = "ARTICLE_STREAM_BACKFILL_LIMIT";
    /**
     * Deprecated. The other ARTICLE_STREAM_ constants nearby are distinct strings, not aliases of
     * it.
     */
    @Deprecated
    public static final String ARTICLE_STREAM_BASE_URL = "ARTICLE_STREAM_BASE_URL";
    public static final String ARTICLE_STREAM_ADAGOGO_LIMIT = "ARTICLE_STREAM_ADAGOGO_LIMIT";
    public static final String ARTICLE_HTML_TEMPLATE_URL = "ARTICLE_HTML_TEMPLATE_URL";
    public static final String ARTICLE_STREAM_HTML_TEMPLATE_URL = "ARTICLE_STREAM_HTML_TEMPLATE_URL";
    public static final String MLN_ANDROID_LOG_URL = "MLN_ANDROID_LOG_URL";
    /**
     * GENERATED and MODIFIED use lower-case values, like the id and name keys above.
     */
    public static final String GENERATED = "generated";
    public static final String MODIFIED = "modified";
    public static final String IMAGE_INDEX_URL = "IMAGE_INDEX_URL";
    public static final String CONTENT_FEEDS_INDEX_URL = "CONTENT_FEEDS_INDEX_URL";
    public static final String ARTICLE_STREAM_INMOBI_KEY = "ARTICLE_STREAM_INMOBI_KEY";
    /**
     * PAYWALL_CONFIG and PAYWALL_CONFIG_OBJECT differ only by the _OBJECT suffix and are separate
     * keys. Referring to the constants avoids mixing them up through a hand-typed string.
     */
    public static final String PAYWALL_CONFIG = "PAYWALL_CONFIG";
    public static final String PAYWALL_TEXT_CONFIG_OBJECT = "PAYWALL_TEXT_CONFIG_OBJECT";
    public static final String PAYWALL_CONFIG_OBJECT = "PAYWALL_CONFIG_OBJECT";
    public static final String ENABLE_FOOTER_BACKFILL = "ENABLE_FOOTER_BACKFILL";
    public static final String DEFAULT_AD_CLICK_URL = "DEFAULT_AD_CLICK_URL";
    public static final String MLN_AD_CLICK_URL = "MLN_AD_CLICK_URL";
    public static final String MLN_AD_REMINDER_URL = "MLN_AD_REMINDER_URL";
    public static final String MLN_AD_IMPRESSION_SERVICE_4 = "MLN_AD_IMPRESSION_SERVICE_4";
    public static final String MLN_AD_INQUIRY_PHONE = "MLN_AD_INQUIRY_PHONE";
    public static final String MLN_AD_INQUIRY_EMAIL = "MLN_AD_INQUIRY_EMAIL";
    public static final String AWS_GATEWAY_API_KEY = "AWS_GATEWAY_API_KEY";
    /**
     * The name and value differ: AD_FILL_OPTION reads the lower-case key ad_option_id.
     */
    public static final String AD_FILL_OPTION = "ad_option_id";
    public static final String DFP_ONLY = "DFP_ONLY";
    public static final String HIDE_WEATHER_WIDGET = "HIDE_WEATHER_WIDGET";
    public static final String ABOUT_IMAGE = "ABOUT_IMAGE";
    public static final String BING_KEY = "BING_KEY";
    public static final String BODY_JS_TAG = "BODY_JS_TAG";
    public static final String OPEN_MENU = "OPEN_MENU";
    public static final String MLN_UGC_IMAGE = "MLN_UGC_IMAGE";
    public static final String ADOBE_METRICS_CONFIG = "ADOBE_METRICS_CONFIG";
    public static final String PUSH_CHANNEL_REGISTRATION_HOST = "PUSH_CHANNEL_REGISTRATION_HOST";
    public static final String WEATHER_URL = "WEATHER_URL";
    public static final String WEATHER_RADAR_URL = "WEATHER_RADAR_URL";
    /** The severe-weather map image of the radar (an address with its query, to which the map bounds are added). */
    public static final String WEATHER_RADAR_SEVERE_URL = "WEATHER_RADAR_SEVERE_URL";

    public static final String ADHOC_PROVISIONING_ID = "ADHOC_PROVISIONING_ID";
    public static final String DIST_PROVISIONING_ID = "DIST_PROVISIONING_ID";
    /**
     * Each value must stay distinct from every other, since two constants sharing a string would
     * read the same setting.
     */
    public static final String ADAGOGO_CTA_MAP = "ADAGOGO_CTA_MAP";

    @Retention(RetentionPolicy.CLASS )
    public @interface Key {

    }

}
