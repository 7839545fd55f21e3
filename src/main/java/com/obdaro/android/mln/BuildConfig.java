package com.obdaro.android.mln;

/** Build flags that Gradle generated for the app; the plain Maven build keeps them here. */
public final class BuildConfig {
    public static final boolean TEST_MODE = false;
    public static final boolean TOOLED_MODE = false;
    public static final boolean USE_FIREBASE = false;
    public static final boolean HAS_CUSTOM_PUSH_SOUND = false;
    public static final boolean APP_TINT_INVERTED = false;
    public static final double DEFAULT_LATITUDE = 0.0;
    public static final double DEFAULT_LONGITUDE = 0.0;
}
