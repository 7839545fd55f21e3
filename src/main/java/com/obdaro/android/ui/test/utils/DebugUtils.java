/*
 * Builds the debug report as a SpannableStringBuilder by appending sections in a fixed order: app
 * ids, phone and layout, debug flag, session, location, push and weather channels. Each section
 * starts with a bold header from appendHeader, and values come from the session, AppStateManager,
 * ModuleManager and the display metrics. The heap report is separate: it reads the runtime and
 * native heap and, once init has stored an application context, the device memory state.
 */
package com.obdaro.android.ui.test.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Debug;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.di.PushModule;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * Builds the styled multi-line text shown by DebugActivity and attached to feedback e-mails, and
 * the heap report added to crash reports.
 */
public class DebugUtils {

    /**
     * "Z" prints an offset such as -0600.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

    /**
     * Null until init is called; holding the application context instead of an activity keeps no
     * activity alive.
     */
    private static Context sAppContext;

    /**
     * Keeps the application context so that later reports, made without one (such as from the
     * crash handler), can read the device's memory state.
     */
    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    /**
     * The Java and native heap use and, after init, the device's memory state; for reporting an
     * OutOfMemoryError.
     */
    public static String getHeapDebugInfo() {
        final Runtime runtime = Runtime.getRuntime();
        // Divisions by this truncate, e.g. 3,500,000 bytes prints as 3 MB.
        final long mb = 1024 * 1024;
        final StringBuilder info = new StringBuilder();
        info.append("Java heap: ")
                .append((runtime.totalMemory() - runtime.freeMemory()) / mb).append(" MB used, ")
                .append(runtime.totalMemory() / mb).append(" MB allocated, ")
                .append(runtime.maxMemory() / mb).append(" MB max\n");
        info.append("Native heap: ")
                .append(Debug.getNativeHeapAllocatedSize() / mb).append(" MB used of ")
                .append(Debug.getNativeHeapSize() / mb).append(" MB\n");

        // The static is read once into a local, so the null check and the later use see the same
        // value.
        final Context context = sAppContext;
        if (context != null) {
            final ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getSystemService may return null, in which case the device section is left out and
            // only the heap lines are returned.
            if (activityManager != null) {
                final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                info.append("Memory class: ").append(activityManager.getMemoryClass()).append(" MB\n");
                info.append("Device memory: ")
                        .append(memoryInfo.availMem / mb).append(" MB available of ")
                        .append(memoryInfo.totalMem / mb).append(" MB")
                        .append(memoryInfo.lowMemory ? " (low)" : "").append('\n');
            }
        }
        return info.toString();
    }

    public static Spannable getDebugTextBlob(Context context) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        setText(context, result);
        return result;
    }

    /**
     * The call order here is the order of the sections in the report.
     */
    private static void setText(Context context, SpannableStringBuilder builder) {
        appendAppIdInformation(context, builder);
        appendAppInformation(context, builder);
        appendDebugState(context, builder);
        appendSessionInformation(context, builder);
        appendLocationInformation(context, builder);
        appendPushInformation(context, builder);
        appendWeatherInformation(context, builder);
    }


    private static void appendAppInformation(Context context, SpannableStringBuilder builder) {
        appendHeader(context, builder, "Phone Information");

        builder.append("Phone: " + Build.MODEL).append('\n');
        builder.append("Android " + Build.VERSION.RELEASE).append('\n');

        appendLayoutStats(context, builder);
    }

    private static void appendAppIdInformation(Context context, SpannableStringBuilder builder) {
        appendHeader(context, builder, "App Information");

        builder.append("App Id: " + AppStateManager.INSTANCE.getAppId());
        if (BuildConfig.TEST_MODE) {
            builder.append(" (TEST APP)");
        }
        builder.append('\n');

        builder.append("App Name: Example Daily")
                .append('\n');
        builder.append("App Version: v4.17.0.6").append('\n');
        builder.append(
                "App Version Code: 4908012").append('\n');

        // With the local values in appendFlavorInfo the line always reads flavor|v-prod|t-no|r-no.
        appendFlavorInfo(builder);
    }

    private static void appendDebugState(Context context, SpannableStringBuilder builder) {
        MLNSession session = MLNSession.getExistingInstance(context);
        // This line has no header of its own, so it follows the flavor line of the app section; %b
        // prints true or false.
        builder.append(String.format("Debug:\t%b", session.inDebugMode())).append('\n');
    }

    private static void appendPushInformation(Context context, SpannableStringBuilder builder) {
        PushModule pushModule = ModuleManager.INSTANCE.getPushModule();

        appendHeader(context, builder, "Push Information");
        builder.append(
                "App Supports Push: " + pushModule.doesAppSupportPush()).append('\n');
        builder.append("Device Supports Push: " + pushModule
                .doesDeviceSupportPush()).append('\n');
        // The token is an Optional, and the fallback text is printed when it is absent.
        builder.append("Push Token:").append('\n').append(pushModule
                .getFcmPushToken().or("No Token Available")).append('\n');
    }

    private static void appendSessionInformation(Context context,
                                                 SpannableStringBuilder builder) {
        MLNSession session = MLNSession.getExistingInstance(context);

        appendHeader(context, builder, "Session Information");
        builder.append("Run Id:").append('\n')
                .append(session.getSessionId()).append('\n');
        builder.append("Session start:").append('\n')
                .append(FORMATTER.format(session.getStartDate())).append('\n');
        builder.append("Session end:").append('\n')
                .append(FORMATTER.format(session.getEndDate())).append('\n');
    }

    private static void appendFlavorInfo(
            SpannableStringBuilder builder) {
        String level = "prod";
        String thirdPartyTools = "noTool";
        String reveal = "noReveal";
        // The tool and reveal parts print "yes" only when the local values equal "tooled" and
        // "reveal".
        builder.append("flavor|v-").append(level).
                append("|t-").append(thirdPartyTools.equals("tooled") ? "yes" : "no")
                .append("|r-").append(reveal.equals("reveal") ? "yes" : "no")
                .append('\n');
    }

    private static void appendLayoutStats(Context context,
                                          SpannableStringBuilder builder) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;
        String dpi = "unknown";

        // Only the exact densities listed get a bucket name, e.g. 2.0 gives xhdpi while 2.625
        // stays "unknown"; these constants are exact in binary, so the float comparisons are
        // exact.
        if (density == 0.75) {
            dpi = "ldpi";
        } else if (density == 1.0) {
            dpi = "mdpi";
        } else if (density == 1.5) {
            dpi = "hdpi";
        } else if (density == 2.0) {
            dpi = "xhdpi";
        } else if (density == 3.0) {
            dpi = "xxhdpi";
        } else if (density == 4.0) {
            dpi = "xxxhdpi";
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        Display windowDisplay = windowManager.getDefaultDisplay();
        Point windowSize = new Point();
        windowDisplay.getSize(windowSize);

        // Width in dp is pixels divided by density and truncated, e.g. 1080 / 2.625 = 411.4,
        // printed as 411.
        builder.append(context.getString(
                R.string.debug_layout_screen_width,
                (int) (metrics.widthPixels / metrics.density)))
                .append('\n');
        builder.append(context.getString(
                R.string.debug_layout_denisty,
                density, dpi)).append('\n');
        // The display size comes from WindowManager's default display, while the width above comes
        // from the resources' display metrics.
        builder.append(context.getString(
                R.string.debug_layout_viewport_size,
                windowSize.x,
                windowSize.y))
                .append('\n');
    }

    private static void appendLocationInformation(Context context,
                                                  SpannableStringBuilder builder) {
        Location loc = AppStateManager.INSTANCE.getDetectedLocation();

        appendHeader(context, builder, "Location Information");

        // With no detected location, the provider reads "default location" and latitude and
        // longitude both print as -999.
        String provider = loc == null ? "default location" : loc.getProvider();
        builder.append(context.getString(
                R.string.debug_location_provider,
                provider))
                .append('\n');
        String lat = loc == null ? "-999" : Double.toString(loc.getLatitude());
        builder.append(context.getString(
                R.string.debug_lat,
                lat)).append('\n');
        String lng = loc == null ? "-999" : Double.toString(loc
                .getLongitude());
        builder
                .append(context.getString(
                        R.string.debug_lng,
                        lng)).append('\n');

    }

    private static void appendHeader(Context context,
                                     SpannableStringBuilder builder, String header) {
        // The bold span covers the leading newline, the header and the trailing newline;
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later at the end from growing the span.
        int start = builder.length();
        builder.append('\n').append(header).append('\n');
        int end = builder.length();
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        builder.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendWeatherInformation(Context context, SpannableStringBuilder builder) {
        appendHeader(context, builder, "Channel Information");
        WeatherModule weatherModule = ModuleManager.INSTANCE.getWeatherModule();
        CurrentWeatherState state = (CurrentWeatherState) weatherModule.getState();

        builder.append("Active WX Channel: ").append("\n\t\t")
                .append(state.getUserActivatedChannelId().or("None")).append('\n');
        builder.append("Default WX Channel: ").append("\n\t\t")
                .append(state.getDefaultChannel().getId()).append('\n');
        // The "None" branch appends no newline; the next appendHeader starts with one, so the
        // following header still begins on its own line.
        if (state.getResolvedLocationChannel().isPresent()) {
            builder.append("Resolved WX Channel: ").append("\n\t\t")
                    .append(state.getResolvedLocationChannel().get().getId()).append('\n');
        } else {
            builder.append("Resolved WX Channel: None");
        }

        appendHeader(context, builder, "Channel Subscriptions");
        PushModule pushModule = ModuleManager.INSTANCE.getPushModule();
        // Each subscription prints as its name, then an indented id with two flags, e.g.
        // "\t\t(ID)=>chanOn|userOff": the first from the channel's push setting, the second from
        // the user's subscription.
        for (var subscription : pushModule.getPushManager().getWeatherManager().getAllSubscriptions()) {
            WeatherContentChannel channel = subscription.getChannel();
            builder.append(channel.getName()).append('\n');
            builder.append("\t\t(").append(channel.getId()).append(")");
            builder.append(channel.isPushEnabled() ? "=>chanOn" : "=>chanOff");
            builder.append(subscription.isSubscribed() ? "|userOn" : "|userOff");
            builder.append('\n');
        }
    }
}
