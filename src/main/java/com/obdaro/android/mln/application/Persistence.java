/*
 * Stores and reads the app's small per-install state in a SharedPreferences instance that each
 * caller passes in: push registration and opt-in, onboarding flags, location settings, tutorial
 * flags, unread push titles, debug overrides, and analytics sampling and tracking IDs. Every
 * method is static and keeps no state of its own apart from the key strings, which the static
 * initializer at the bottom builds from TAG when the class loads. Every writer uses apply(), which
 * updates the in-memory preferences at once and writes to disk in the background, so a read
 * straight after a write sees the new value. Several getters create and persist a random value on
 * their first call, so later calls return that same value.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.data.push.data.PushType;
import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.threeten.bp.Instant;

import timber.log.Timber;

public class Persistence {
    /**
     * Prefix for every key assigned in the static block; renaming it would leave all values
     * already stored under the old keys unreachable.
     */
    public static final String TAG;

    // persist any unread push messages
    public static final String LAST_HANDLED_PUSH_UUID;
    /**
     * Format string with one %s slot that is filled with the PushType's string form, so each push
     * type gets its own key holding a JSON array of titles.
     */
    public static final String UNREAD_PUSH_KEY_FORMAT;
    public static final String LAST_PUSH_SOUND;

    // the persistence prefix + the name of the variable name is the key in the shared pref file
    public static final String STABLE_SEGMENTATION_ID;
    public static final String APP_OPEN_COUNT;
    public static final String APP_REVIEW_REQUEST_TIME;
    public static final String ARTICLE_FONT_SIZE_INDEX;
    public static final String GCM_PUSH_REG_ID;
    public static final String GCM_PUSH_REG_TIME;
    public static final String USER_PUSH_OPTED_IN;
    public static final String HAS_ONBOARDED;
    public static final String HAS_ONBOARDED_CHANNELS;
    public static final String LOCATION_PERMISSION_REQUESTED;
    public static String SHOW_LOCATION_TUTORIAL;
    public static String LAST_LAUNCH_CODE;

    // user id info
    public static final String USER_ID;

    // settings things
    public static final String USE_DEVICE_LOCATION;
    public static final String SETTING_OVERRIDE_PC;
    public static final String SETTING_WEATHER_UNITS;

    // article subcategory viewing enhancements to visited
    public static final String SUBCATEGORY_LAST_ACCESSED;
    public static final String LAST_PUSH_OPENED;
    public static final String USER_PROMPTED_FOR_WEATHER_PUSH;
    public static final String DEFERRED_UNREGISTER_PUSH;
    public static final String SHOULD_UNREGISTER_OLD_GCM_TOKEN;
    public static final String DEFERRED_REGISTER_PUSH;
    public static String SHOW_WEATHER_TUTORIAL;
    public static String SHOULD_SHOW_HOME_SCREEN_SCROLLER;
    public static String SCROLLER_LIST;
    private static String DEBUG_COLOR_OVERRIDE;
    private static String DEBUG_TINT_OVERRIDE;
    private static String DEBUG_HIDDEN_CONTENT_OVERRIDE;
    private static String DEBUG_WEATHER_BANNER_OVERRIDE;
    /**
     * Key for the 0 to 99 sampling value that getUserSamplingValue creates once;
     * getAnalyticTrackingUUID declares a local variable with this same name, which hides the field
     * there.
     */
    private static String ANALYTIC_SAMPLE_VALUE_KEY;
    private static String HAS_SHOWN_CCPA;

    /**
     * -1 marks the key as absent, so the first call draws a value in 0..99, stores it, and returns
     * it; each later call reads back that same stored number.
     */
    public static int getStableSegmentationId(SharedPreferences preferences) {
        int segmentationId = preferences.getInt(STABLE_SEGMENTATION_ID, -1);
        if (segmentationId < 0) {
            segmentationId = new Random().nextInt(100);
            preferences.edit().putInt(STABLE_SEGMENTATION_ID, segmentationId).apply();
        }
        return segmentationId;
    }

    public static int getAppOpenCount(SharedPreferences preferences) {
        return preferences.getInt(APP_OPEN_COUNT, 0);
    }

    public static long getAppReviewRequestTime(final SharedPreferences preferences) {
        return preferences.getLong(APP_REVIEW_REQUEST_TIME, 0);
    }

    public static void setAppReviewRequestTime(
            final SharedPreferences preferences, long newValue) {
        preferences.edit().putLong(APP_REVIEW_REQUEST_TIME, newValue).apply();
    }

    /**
     * Read then write: with no stored count, getAppOpenCount returns 0 and this stores 1; a stored
     * 4 becomes 5.
     */
    public static void incrementAppOpenCount(final SharedPreferences preferences) {
        int currentCount = getAppOpenCount(preferences);
        preferences.edit().putInt(APP_OPEN_COUNT, currentCount + 1).apply();
    }

    public static int getArticleFontSizeIndex(SharedPreferences preferences) {
        return preferences.getInt(ARTICLE_FONT_SIZE_INDEX, 0);
    }

    public static void setArticleFontSizeIndex(final SharedPreferences preferences, int index) {
        preferences.edit().putInt(ARTICLE_FONT_SIZE_INDEX, index).apply();
    }

    public static String getPushRegistrationId(final SharedPreferences preferences) {
        return preferences.getString(GCM_PUSH_REG_ID, null);
    }

    /**
     * Returns -1 when no registration has been stored or after clearPushRegistration removed it.
     */
    public static long getPushRegisgtrationTime(final SharedPreferences preferences) {
        return preferences.getLong(GCM_PUSH_REG_TIME, -1);
    }

    public static void setPushRegistration(final SharedPreferences preferences
            , String regId
            , long now) {
        // Id and time go through one editor, so both values are applied together and never stored
        // one without the other.
        preferences.edit().putString(GCM_PUSH_REG_ID, regId).putLong(GCM_PUSH_REG_TIME, now).apply();
    }

    public static void clearPushRegistration(final SharedPreferences preferences) {
        // Removes both keys in one edit, so the getters fall back to null for the id and -1 for
        // the time.
        preferences.edit().remove(GCM_PUSH_REG_ID).remove(GCM_PUSH_REG_TIME).apply();
    }

    public static int getUserOptInStatus(final SharedPreferences preferences) {
        // A missing key also reads as 3; together with the switch below, the only values a caller
        // can ever get back are 1, 2 and 3.
        int flags = preferences.getInt(USER_PUSH_OPTED_IN, 3);
        switch (flags) {
            case 1:
            case 2:
                return flags;
            case 0:
            default:
                // any other stored value falls back to 3
                return 3;
        }
    }

    public static void setUserOptInStatus(final SharedPreferences preferences, int status) {
        preferences.edit().putInt(USER_PUSH_OPTED_IN, status).apply();
    }

    // For ONBOARDED functions, two distinct questions are answered
    // 1) Has the user completed push setup
    // 2) Has the user completed push setup with supported channels
    public static Boolean hasUserOnboarded(final SharedPreferences preferences) {
        return preferences.getBoolean(HAS_ONBOARDED, false);
    }

    public static void setUserHasOnboarded(final SharedPreferences preferences, Boolean onboarded) {
        preferences.edit().putBoolean(HAS_ONBOARDED, onboarded).apply();
    }

    public static Boolean hasUserOnboardedWithChannels(final SharedPreferences preferences) {
        return preferences.getBoolean(HAS_ONBOARDED_CHANNELS, false);
    }

    public static void setUserHasOnboardedWithChannels(final SharedPreferences preferences, Boolean onboardedWithChannels) {
        preferences.edit().putBoolean(HAS_ONBOARDED_CHANNELS, onboardedWithChannels).apply();
    }

    public static void clearHasOnboardedPush(final SharedPreferences preferences) {
        // Two separate apply() calls, one per flag; both keys end up holding false rather than
        // being removed.
        setUserHasOnboarded(preferences, false);
        setUserHasOnboardedWithChannels(preferences, false);
    }

    // end push onboarding set/get

    public static boolean getLocationPermissionRequested(final SharedPreferences preferences) {
        return preferences.getBoolean(LOCATION_PERMISSION_REQUESTED, false);
    }

    /**
     * Takes no value, so through this class the flag can only be set to true.
     */
    public static void setLocationPermissionRequested(final SharedPreferences preferences) {
        preferences.edit().putBoolean(LOCATION_PERMISSION_REQUESTED, true).apply();
    }

    // This is our persistent ID for the user.
    public static String getUserId(final SharedPreferences preferences) {
        return preferences.getString(USER_ID, null);
    }

    public static void setUserId(final SharedPreferences preferences, String userId) {
        preferences.edit().putString(USER_ID, userId).apply();
    }

    // /Settings/Location/Use Device Location
    public static boolean shouldUseDeviceLocation(final SharedPreferences preferences) {
        // Defaults to true, so device location is used until the user turns it off.
        return preferences.getBoolean(USE_DEVICE_LOCATION, true);
    }

    public static void setUseDeviceLocation(final SharedPreferences preferences, boolean useDevice) {
        preferences.edit().putBoolean(USE_DEVICE_LOCATION, useDevice).apply();
    }

    // /Settings/Location/Override Location
    public static Optional<String> getOverridePostalCode(final SharedPreferences preferences) {
        // An absent key becomes Optional.absent() instead of null.
        return Optional.fromNullable(preferences.getString(SETTING_OVERRIDE_PC, null));
    }

    public static void setContentLastAccessed(SharedPreferences preferences
            , String variableType
            , Instant lastAccess) {
        // The key is the format with the type filled in; for variableType "sports" it is TAG + "
        // .last-accessed-sports", space included, and getContentLastAccessed must build it the
        // same way to find the value.
        String preferenceVariableKey = String.format(SUBCATEGORY_LAST_ACCESSED, variableType);
        preferences.edit().putLong(preferenceVariableKey, lastAccess.toEpochMilli()).apply();
    }

    public static void clearContentLastAccessed(SharedPreferences preferences) {
        // removes every last-accessed key, whatever its suffix
        SharedPreferences.Editor e = preferences.edit();
        // getAll() gives a snapshot of every entry, so the loop can scan it while the removals
        // collect in the editor and are applied once at the end.
        Map<String, ?> allPrefs = preferences.getAll();
        // Filling the slot with "" leaves just the shared prefix, TAG + " .last-accessed-", which
        // every key written by setContentLastAccessed starts with.
        String keyWithoutData = String.format(SUBCATEGORY_LAST_ACCESSED, "");
        for (String key : allPrefs.keySet()) {
            if (key.startsWith(keyWithoutData)) {
                e.remove(key);
            }
        }
        e.apply();
    }

    public static Instant getContentLastAccessed(SharedPreferences preferences, String variableType) {
        String preferenceVariableKey = String.format(SUBCATEGORY_LAST_ACCESSED, variableType);
        // With nothing stored the result is the epoch instant (millis 0), which sorts before any
        // real access time.
        return Instant.ofEpochMilli(preferences.getLong(preferenceVariableKey, 0));
    }

    public static void setLastPushOpened(SharedPreferences preferences
            , Instant lastOpen) {
        preferences.edit().putLong(LAST_PUSH_OPENED, lastOpen.toEpochMilli()).apply();
    }

    public static Instant getLastPushOpened(SharedPreferences preferences) {
        return Instant.ofEpochMilli(preferences.getLong(LAST_PUSH_OPENED, 0));
    }

    // if the user has been prompted to enable weather push yet
    public static boolean wasUserPromptedForWeather(SharedPreferences preferences) {
        return preferences.getBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, false);
    }

    public static void setUserPromptedForWeather(SharedPreferences preferences, boolean prompted) {
        preferences.edit().putBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, prompted).apply();
    }

    public static Set<String> getDeferredUnregisterRequests(SharedPreferences preferences) {
        // Android's contract says the set returned by getStringSet must not be changed, so the
        // request methods below build a new set instead of adding to this one.
        return preferences.getStringSet(DEFERRED_UNREGISTER_PUSH, Collections.emptySet());
    }

    public static void requestDeferredUnregister(SharedPreferences preferences, String newDeferredUnregister) {
        Set<String> currentRequests = getDeferredUnregisterRequests(preferences);
        // Merges the stored requests with the new one; a value that is already present is kept
        // only once, so {"a"} plus "a" stays {"a"} and {"a"} plus "b" becomes {"a","b"}.
        Set<String> newRequests = ImmutableSet.<String>builder()
                .addAll(currentRequests)
                .add(newDeferredUnregister)
                .build();

        preferences.edit().putStringSet(DEFERRED_UNREGISTER_PUSH, newRequests).apply();
    }

    public static void clearDeferredUnregisterRequests(SharedPreferences prefs) {
        // Stores an empty set rather than removing the key; the getter returns an empty set either
        // way.
        prefs.edit().putStringSet(DEFERRED_UNREGISTER_PUSH, Collections.emptySet()).apply();
    }

    public static void requestUnregisterOldGCMToken(SharedPreferences prefs) {
        prefs.edit().putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, true).apply();
    }

    public static boolean shouldUnregisterOldGCMToken(SharedPreferences prefs) {
        // Defaults to true, so the flag reads as set until clearUnregisterOldGCMToken stores
        // false.
        return prefs.getBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, true);
    }

    public static void clearUnregisterOldGCMToken(SharedPreferences prefs) {
        prefs.edit().putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, false).apply();
    }

    public static Set<String> getDeferredRegistrationRequests(SharedPreferences prefs) {
        return prefs.getStringSet(DEFERRED_REGISTER_PUSH, Collections.emptySet());
    }

    public static void requestDeferredRegister(SharedPreferences prefs, String deferredRegistration) {
        Set<String> currentRequests = getDeferredRegistrationRequests(prefs);
        // Same copy-and-merge as requestDeferredUnregister, leaving the set that getStringSet
        // returned untouched.
        Set<String> newReqeusts = ImmutableSet.<String>builder().addAll(currentRequests).add(deferredRegistration).build();

        prefs.edit().putStringSet(DEFERRED_REGISTER_PUSH, newReqeusts).apply();

    }

    public static void clearDeferredRegisterRequests(SharedPreferences prefs) {
        prefs.edit().putStringSet(DEFERRED_REGISTER_PUSH, Collections.emptySet()).apply();
    }

    public static String getLastHandledPushUuid(SharedPreferences prefs) {
        return prefs.getString(LAST_HANDLED_PUSH_UUID, null);
    }

    public static void setLastHandledPushUuid(SharedPreferences prefs, String uuid) {
        prefs.edit().putString(LAST_HANDLED_PUSH_UUID, uuid).apply();
    }

    public static List<String> getUnreadPushTitles(SharedPreferences prefs, PushType pushType) {
        // The key is the format filled with pushType.toString(); setUnreadPushTitles and
        // clearUnreadPushTitles must produce the identical string to reach the same entry.
        String preferenceVariable = String.format(UNREAD_PUSH_KEY_FORMAT, pushType.toString());
        final String extractedFromPrefs = prefs.getString(preferenceVariable, null);
        final ImmutableList<String> defaultToEmpty = ImmutableList.of();
        // A missing key and an empty stored string both give the empty immutable list, so callers
        // never receive null.
        if (Strings.isNullOrEmpty(extractedFromPrefs)) {
            return defaultToEmpty;
        } else {
            // Parses the stored JSON array into a String[] and wraps it as an immutable list, so
            // callers cannot change it in place.
            return ImmutableList.copyOf(DataUtils.gson().fromJson(extractedFromPrefs, String[].class));
        }
    }

    public static void setUnreadPushTitles(SharedPreferences prefs, PushType pushType, List<String> unreadTitles) {
        String preferenceVariable = String.format(UNREAD_PUSH_KEY_FORMAT, pushType.toString());
        // Gson writes the list as a JSON array, e.g. ["A","B"], the form the getter parses back.
        String unreadTitlesAsJson = DataUtils.gson().toJson(unreadTitles);
        prefs.edit().putString(preferenceVariable, unreadTitlesAsJson).apply();
    }

    public static void clearUnreadPushTitles(SharedPreferences prefs, PushType... pushTypes) {
        SharedPreferences.Editor editor = prefs.edit();
        for (PushType pushType : pushTypes) {
            // %s formats the PushType through its toString(), giving the same key as the getter;
            // calling this with no types applies an empty edit and changes nothing.
            String preferenceVariable = String.format(UNREAD_PUSH_KEY_FORMAT, pushType);
            editor.remove(preferenceVariable);
        }
        editor.apply();

    }

    public static void removeUnreadPushTitle(SharedPreferences prefs, PushType pushType, String titleToRemove) {
        // The list from getUnreadPushTitles is immutable, so it is copied into an ArrayList before
        // anything is removed.
        List<String> titlesToChange = new ArrayList<>(getUnreadPushTitles(prefs, pushType));
        // indexOf matches with equals() and finds only the first match, so ["A","B","A"] with "A"
        // becomes ["B","A"], one title per call.
        int indexToRemove = titlesToChange.indexOf(titleToRemove);
        if (indexToRemove > -1) {
            titlesToChange.remove(indexToRemove);
            // Writes the whole shortened list back as JSON; when the title is not found nothing is
            // written and only the log line records it.
            setUnreadPushTitles(prefs, pushType, titlesToChange);
            Timber.d("Removed title from unread pushes, new total is %s", titlesToChange.size());
        } else {
            Timber.i("Failed to find unread push title with type=%s and title=%s", pushType, titleToRemove);
        }
    }

    public static Instant getLastPushSound(final SharedPreferences prefs) {
        // With nothing stored this gives the epoch instant, earlier than any real sound time.
        return Instant.ofEpochMilli(prefs.getLong(LAST_PUSH_SOUND, 0));
    }

    public static void setLastPushSound(final SharedPreferences prefs, Instant lastPushSound) {
        prefs.edit().putLong(LAST_PUSH_SOUND, lastPushSound.toEpochMilli()).apply();
    }

    public static Boolean shouldShowWeatherTutorial(final SharedPreferences prefs) {
        // Defaults to true, so the tutorial shows until a false has been stored.
        return prefs.getBoolean(SHOW_WEATHER_TUTORIAL, true);
    }

    public static void setShowWeatherTutorial(final SharedPreferences prefs, Boolean showTutorial) {
        prefs.edit().putBoolean(SHOW_WEATHER_TUTORIAL, showTutorial).apply();
    }

    public static Boolean shouldShowLocationTutorial(final SharedPreferences prefs) {
        return prefs.getBoolean(SHOW_LOCATION_TUTORIAL, true);
    }

    public static void setShowLocationTutorial(final SharedPreferences prefs, Boolean showTutorial) {
        prefs.edit().putBoolean(SHOW_LOCATION_TUTORIAL, showTutorial).apply();
    }

    public static String getLastLaunchCode(final SharedPreferences prefs) {
        return prefs.getString(LAST_LAUNCH_CODE, "");
    }

    public static void setLastLaunchCode(final SharedPreferences prefs, String lastLaunchCode) {
        prefs.edit().putString(LAST_LAUNCH_CODE, lastLaunchCode).apply();
    }

    public static void setShouldShowHomeScreenScroller(final SharedPreferences prefs, Boolean showScroller) {
        prefs.edit().putBoolean(SHOULD_SHOW_HOME_SCREEN_SCROLLER, showScroller).apply();
    }

    public static Boolean getShouldShowHomeScreenScroller(final SharedPreferences prefs) {
        // Defaults to true when nothing has been stored.
        return prefs.getBoolean(SHOULD_SHOW_HOME_SCREEN_SCROLLER, true);
    }

    public static void setTopicList(final SharedPreferences prefs, Set<String> topicList) {
        prefs.edit().putStringSet(SCROLLER_LIST, topicList).apply();
    }

    public static Set<String> getOldTopicList(SharedPreferences prefs) {
        // Returns an empty set when no list has been stored, never null.
        return prefs.getStringSet(SCROLLER_LIST, Collections.emptySet());
    }

    @Nullable
    public static String getDebugColorOverride(SharedPreferences prefs) {
        return prefs.getString(DEBUG_COLOR_OVERRIDE, null);
    }

    public static void setDebugColorOverride(SharedPreferences prefs, @Nullable String debugColorOverrideValue) {
        prefs.edit().putString(DEBUG_COLOR_OVERRIDE, debugColorOverrideValue).apply();
    }

    @Nullable
    public static Boolean getDebugTintOverride(SharedPreferences prefs) {
        // Three states: null when the key is absent, otherwise the stored boolean; contains() is
        // what separates "never set" from a stored false.
        return prefs.contains(DEBUG_TINT_OVERRIDE) ? prefs.getBoolean(DEBUG_TINT_OVERRIDE, false) : null;
    }

    public static void setDebugTintOverride(SharedPreferences prefs, @Nullable Boolean debugTintOverrideValue) {
        // Passing null removes the key, which brings the getter back to returning null, instead of
        // storing any boolean.
        if (debugTintOverrideValue == null) {
            clearDebugTintOverride(prefs);
        } else {
            prefs.edit().putBoolean(DEBUG_TINT_OVERRIDE, debugTintOverrideValue).apply();
        }
    }

    private static void clearDebugTintOverride(SharedPreferences prefs) {
        prefs.edit().remove(DEBUG_TINT_OVERRIDE).apply();
    }

    @Nullable
    public static Boolean getDebugWeatherBannerOverride(SharedPreferences prefs) {
        // Same three-state read as the tint override: null unless a value has been stored.
        return prefs.contains(DEBUG_WEATHER_BANNER_OVERRIDE) ? prefs.getBoolean(DEBUG_WEATHER_BANNER_OVERRIDE, true) : null;
    }

    public static void setDebugWeatherBannerOverride(SharedPreferences prefs, @Nullable Boolean override) {
        // Null clears the key so that getDebugWeatherBannerOverride returns null again.
        if (override == null) {
            clearDebugWeatherBannerOverride(prefs);
        } else {
            prefs.edit().putBoolean(DEBUG_WEATHER_BANNER_OVERRIDE, override).apply();
        }
    }

    private static void clearDebugWeatherBannerOverride(SharedPreferences prefs) {
        prefs.edit().remove(DEBUG_WEATHER_BANNER_OVERRIDE).apply();
    }

    public static boolean shouldShowHiddenContent(SharedPreferences prefs) {
        // Defaults to false, so hidden content stays hidden unless this flag was set.
        return prefs.getBoolean(DEBUG_HIDDEN_CONTENT_OVERRIDE, false);
    }

    public static void setShowHiddenContent(SharedPreferences prefs, boolean shouldShow) {
        prefs.edit().putBoolean(DEBUG_HIDDEN_CONTENT_OVERRIDE, shouldShow).apply();
    }

    public static int getUserSamplingValue(SharedPreferences preferences) {
        if (!preferences.contains(ANALYTIC_SAMPLE_VALUE_KEY)) {
            // Kotlin's nextInt(0, 100) excludes the upper bound, so the stored value lies in 0..99
            // and is created only once per install.
            preferences.edit().putInt(ANALYTIC_SAMPLE_VALUE_KEY, kotlin.random.Random.Default.nextInt(0, 100)).apply();
        }
        // The key was written just above if it was missing, and apply() has already updated the
        // in-memory value, so this read returns the stored number.
        return preferences.getInt(ANALYTIC_SAMPLE_VALUE_KEY, 99);
    }

    public static boolean hasShownCcpa(SharedPreferences prefs) {
        return prefs.getBoolean(HAS_SHOWN_CCPA, false);
    }

    public static void setHasShownCcpa(SharedPreferences prefs, boolean showCcpa) {
        prefs.edit().putBoolean(HAS_SHOWN_CCPA, showCcpa).apply();
    }

    public static void clearHasShownCcpa(SharedPreferences prefs) {
        setHasShownCcpa(prefs, false);
    }

    public static boolean getCcpaCanTrack(SharedPreferences prefs, Context context) {
        // The key comes from a string resource, so it does not carry the TAG prefix that the other
        // keys have.
        String ccpaKey = context.getString(R.string.PREFS_CCPA_CAN_TRACK);
        if (!prefs.contains(ccpaKey)) {
            // A missing key is stored as true before the read, so tracking is allowed until
            // setCcpaCanTrack stores false, and after the first call the key is always present.
            prefs.edit().putBoolean(ccpaKey, true).apply();
        }

        return prefs.getBoolean(ccpaKey, true);
    }

    public static void setCcpaCanTrack(SharedPreferences prefs, Context context, boolean canTrack) {
        String ccpaKey = context.getString(R.string.PREFS_CCPA_CAN_TRACK);
        prefs.edit().putBoolean(ccpaKey, canTrack).apply();
    }

    public static String getAnalyticTrackingUUID(SharedPreferences preferences) {
        // The key is this literal string with no TAG prefix, and it differs from the static field
        // of the same name, so the sampling value and this UUID live under separate keys.
        String ANALYTIC_SAMPLE_VALUE_KEY = "ANALYTIC_TRACKING_UUID";
        if (!preferences.contains(ANALYTIC_SAMPLE_VALUE_KEY)) {
            // A random UUID is stored on the first call only; later calls return that same string,
            // so it stays stable for the install.
            preferences.edit().putString(ANALYTIC_SAMPLE_VALUE_KEY, UUID.randomUUID().toString()).apply();
        }
        // Since the key was just written if it was missing, the literal fallback is not what a
        // first call returns; it returns the new UUID.
        return preferences.getString(ANALYTIC_SAMPLE_VALUE_KEY, "naviga_default_android_user");
    }

    static {
        // setup class based variable computation.
        TAG = "Persistence";

        // The final fields are declared without initializers, so each must be assigned exactly
        // once in this block; class loading runs it before any static method reads a key.
        STABLE_SEGMENTATION_ID = TAG + ".STABLE_SEGMENTATION_ID";
        APP_OPEN_COUNT = TAG + ".APP_OPEN_COUNT";
        APP_REVIEW_REQUEST_TIME = TAG + ".APP_REVIEW_REQUEST_TIME";
        ARTICLE_FONT_SIZE_INDEX = TAG + ".ARTICLE_FONT_SIZE_INDEX";
        GCM_PUSH_REG_ID = TAG + ".GCM_PUSH_REG_ID";
        GCM_PUSH_REG_TIME = TAG + ".GCM_PUSH_REG_TIME";
        USER_PUSH_OPTED_IN = TAG + ".USER_PUSH_OPTED_IN";
        HAS_ONBOARDED = TAG + ".HAS_ONBOARDED";
        HAS_ONBOARDED_CHANNELS = TAG + ".HAS_ONBOARDED_CHANNELS";
        LOCATION_PERMISSION_REQUESTED = TAG + ".LOCATION_PERMISSION_REQUESTED";
        USER_ID = TAG + ".USER_ID";

        // settings things
        USE_DEVICE_LOCATION = TAG + ".USE_DEVICE_LOCATION";
        SETTING_OVERRIDE_PC = TAG + ".SETTING_OVERRIDE_PC";
        // The stored key ends in ".WEATHER_UNITS", not the field's full name, so anything reading
        // it must use this field rather than rebuild the string.
        SETTING_WEATHER_UNITS = TAG + ".WEATHER_UNITS";

        // article subcategory viewing enhancements to visited
        SUBCATEGORY_LAST_ACCESSED = TAG + " .last-accessed-%s";
        LAST_PUSH_OPENED = TAG + ".LAST_PUSH_OPENED";
        USER_PROMPTED_FOR_WEATHER_PUSH = TAG + ".USER_PROMPTED_FOR_WEATHER_PUSH";
        DEFERRED_UNREGISTER_PUSH = TAG + ".DEFERRED_UNREGISTER_PUSH";
        SHOULD_UNREGISTER_OLD_GCM_TOKEN = TAG + ".SHOULD_UNREGISTER_OLD_GCM_TOKEN";
        DEFERRED_REGISTER_PUSH = TAG + ".DEFERRED_REGISTER_PUSH";
        LAST_HANDLED_PUSH_UUID = TAG + ".LAST_HANDLED_PUSH_UUID";
        // Each key string must stay exactly as written, because values already saved on devices
        // can only be found under these same strings.
        UNREAD_PUSH_KEY_FORMAT = TAG + ".UNREAD_PUSH_TYPE-%s";
        LAST_PUSH_SOUND = TAG + ".LAST_PUSH_SOUND";
        SHOW_WEATHER_TUTORIAL = TAG + ".SHOW_WEATHER_TUTORIAL";
        SHOW_LOCATION_TUTORIAL = TAG + ".SHOW_LOCATION_TUTORIAL";
        LAST_LAUNCH_CODE = TAG + ".LAST_LAUNCH_CODE";
        // This and the keys below join TAG with no dot, e.g.
        // "PersistenceSHOULD_SHOW_HOME_SCREEN_SCROLLER"; stored values sit under these exact
        // strings, so adding a dot would lose them.
        SHOULD_SHOW_HOME_SCREEN_SCROLLER = TAG + "SHOULD_SHOW_HOME_SCREEN_SCROLLER";
        SCROLLER_LIST = TAG + ".SCROLLER_LIST";
        DEBUG_COLOR_OVERRIDE = TAG + "DEBUG_COLOR_OVERRIDE";
        DEBUG_TINT_OVERRIDE = TAG + "DEBUG_TINT_OVERRIDE";
        DEBUG_HIDDEN_CONTENT_OVERRIDE = TAG + "DEBUG_HIDDEN_CONTENT_OVERRIDE";
        DEBUG_WEATHER_BANNER_OVERRIDE = TAG + "DEBUG_WEATHER_BANNER_OVERRIDE";
        ANALYTIC_SAMPLE_VALUE_KEY = TAG + "ANALYTIC_SAMPLE_VALUE_KEY";
        HAS_SHOWN_CCPA = TAG + "HAS_SHOWN_CCPA";
    }
}
