/*
 * Builds a horizontal weather strip from a caller-chosen current-conditions layout and,
 * optionally, one inflated daily-forecast view per forecast entry. init inflates the current
 * layout as child 0 and looks up its optional text and image views. setWeather then fills the
 * current temperature, location and icon, and today's high and low from the first forecast. When
 * daily display is enabled, it grows or shrinks the trailing children to match the forecast list
 * and binds each one. Every child after index 0 is treated as a daily view, and icons load
 * asynchronously through Picasso.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.data.v1.ForecastTimeSpan;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.Temperature;
import com.obdaro.mlndata.weather.service.data.v1.Timestamp;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WeatherWidget extends LinearLayout {

    /**
     * Fixed in init; when false, daily children are never added.
     */
    private boolean mShowDaily = false;
    private ImageView mCurrentIcon;
    private TextView mCurrentHigh;
    private TextView mCurrentLocation;
    private TextView mTodaysHigh;
    private TextView mTodaysLow;
    private View mCurrentView;


    /**
     * Used from code; unlike the XML constructor, it does not check that the layout id is
     * non-zero.
     */
    public WeatherWidget(Context context, @LayoutRes int currentConditionsViewId, boolean daily) {
        super(context);
        init(context, daily, currentConditionsViewId);
    }

    public WeatherWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout resource and the daily flag are read by styleable index, and the array is
        // recycled before use; a missing layout fails checkState with IllegalStateException.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.WeatherWidget, defStyleAttr, 0);
        int currentLayout = array.getResourceId(0, 0);
        boolean showDaily = array.getBoolean(2, false);
        array.recycle();
        Preconditions.checkState(currentLayout != 0, "Must specify a current conditions layout");

        init(context, showDaily, currentLayout);
    }

    private void init(Context context, boolean showDaily, @LayoutRes int currentLayout) {
        setOrientation(HORIZONTAL);
        mShowDaily = showDaily;
        LayoutInflater inflater = LayoutInflater.from(context);

        // Added first, so it sits at child index 0, which the daily helpers skip.
        mCurrentView = inflater.inflate(currentLayout, this, false);
        addView(mCurrentView);

        // Each lookup returns null if the supplied layout lacks that id; the setters check for
        // null, so a layout may omit any of these views.
        mCurrentIcon = (ImageView) findViewById(R.id.currentIcon);
        mCurrentHigh = (TextView) findViewById(R.id.currentHigh);
        mCurrentLocation = (TextView) findViewById(R.id.currentLocation);
        mTodaysHigh = (TextView) findViewById(R.id.todaysHigh);
        mTodaysLow = (TextView) findViewById(R.id.todaysLow);
    }

    /**
     * The data object and its daily forecast list must be non-null, since both are dereferenced
     * without checks.
     */
    public void setWeather(DailyForecastData weatherLocationData, WeatherService.Units temperatureUnit) {
        setCurrentWeatherData(weatherLocationData, temperatureUnit);
        setUpDailyViews(weatherLocationData.getDailyForecasts(), temperatureUnit);
        requestLayout();
    }

    private void setCurrentWeatherData(DailyForecastData weatherLocationData, WeatherService.Units temperatureUnit) {
        String currentHigh;
        String currentLocation;
        String currentIconUrl;

        // The value is rounded to whole degrees by formatForTemp, so 21.6 becomes "22°".
        currentHigh = formatForTemp(weatherLocationData.getTemperature().tempForUnit(temperatureUnit)) + "°";
        currentLocation = weatherLocationData.getLocation().getName();
        currentIconUrl = weatherLocationData.getConditions().getIcon().getUrl();

        setCurrentTemp(currentHigh);

        // Names longer than ten characters that contain a comma keep only the text before the
        // first comma; "Springfield, IL" (15 characters) becomes "Springfield", while "Rome, IT"
        // (8 characters) is kept whole.
        if (currentLocation != null && currentLocation.length() > 10 && currentLocation.contains(",")) {
            currentLocation = currentLocation.split(",")[0];
        }

        setCurrentLocation(currentLocation);
        setCurrentConditionsIcon(currentIconUrl);
    }


    private void setCurrentConditionsIcon(String currentIconUrl) {
        if (mCurrentIcon != null) {
            // fit() defers the load until the ImageView has been measured, and the image is
            // resized to its bounds.
            Picasso.get()
                    .load(currentIconUrl)
                    .fit()
                    .into(mCurrentIcon);
            mCurrentIcon.setVisibility(VISIBLE);
        }
    }

    private void setCurrentTemp(String currentTemp) {
        if (mCurrentHigh != null) {
            mCurrentHigh.setText(currentTemp);
            mCurrentHigh.setVisibility(VISIBLE);
        }
    }

    private void setCurrentLocation(String currentLocation) {
        if (mCurrentLocation != null) {
            mCurrentLocation.setText(currentLocation);
            mCurrentLocation.setVisibility(VISIBLE);
        }
    }

    private void setUpDailyViews(List<ForecastTimeSpan> dailyForecasts, WeatherService.Units units) {
        // With an empty list, today's high and low views keep whatever an earlier call set.
        if (dailyForecasts.size() > 0) {
            ForecastTimeSpan todaysEntry = Iterables.getFirst(dailyForecasts, null);
            setTodaysDaily(todaysEntry, units);
        }

        if (mShowDaily) {
            // Inflates until counts match; for example, with 2 daily views and 5 forecasts, three
            // are added, and the loop below then trims from the end when there are too many.
            while (getDailyViewCount() < dailyForecasts.size()) {
                View dailyView = LayoutInflater.from(getContext()).inflate(R.layout.weather_widget_daily, this, false);
                addView(dailyView);
            }

            while (getDailyViewCount() > dailyForecasts.size()) {
                removeDailyViewAt(getDailyViewCount() - 1);
            }

            for (int i = 0; i < dailyForecasts.size(); i++) {
                View dailyView = getDailyViewAt(i);

                // These lookups assume the daily layout contains all three ids; the results are
                // not null-checked.
                TextView dayOfWeekTextView = (TextView) dailyView.findViewById(R.id.dayOfWeek);
                TextView dailyHighTextView = (TextView) dailyView.findViewById(R.id.dailyHigh);
                ImageView dailyIconImageView = (ImageView) dailyView.findViewById(R.id.dailyIcon);

                ForecastTimeSpan dailyForecast = dailyForecasts.get(i);
                Timestamp ts = dailyForecast.getTimestamp();
                DateTime dateTime = new DateTime(ts.getEpoch(), DateTimeZone.UTC);

                // The weekday comes from parsing the local-time string, not from the epoch, and is
                // uppercased with Locale.US, giving text such as "MON" in an English default
                // locale.
                String dayOfWeek = DateTime.parse(ts.getTimestampInLocalTimezone()).dayOfWeek()
                        .getAsShortText()
                        .toUpperCase(Locale.US);
                String dailyHigh;
                // Falls back to the low temperature when a day has no high.
                if (dailyForecast.getHighTemperature() != null) {
                    dailyHigh = formatForTemp(dailyForecast.getHighTemperature().tempForUnit(units));
                } else {
                    dailyHigh = formatForTemp(dailyForecast.getLowTemperature().tempForUnit(units));
                }


                String dailyIconUrl = dailyForecast.getConditions().getIcon().getUrl();

                dayOfWeekTextView.setText(dayOfWeek);
                dailyHighTextView.setText(dailyHigh);
                Picasso.get()
                        .load(dailyIconUrl)
                        .fit()
                        .into(dailyIconImageView);
            }
        }
    }

    private void setTodaysDaily(ForecastTimeSpan todaysEntry, WeatherService.Units units) {
        Temperature highTemperature = todaysEntry.getHighTemperature();
        Temperature lowTemp = todaysEntry.getLowTemperature();
        // A missing value hides the view, so text from an earlier forecast is not left showing.
        if (mTodaysHigh != null) {
            if (highTemperature != null) {
                mTodaysHigh.setText(String.format("High: %s°", formatForTemp(highTemperature.tempForUnit(units))));
                mTodaysHigh.setVisibility(VISIBLE);
            } else {
                mTodaysHigh.setVisibility(GONE);
            }
        }

        if (mTodaysLow != null) {
            if (lowTemp != null) {
                mTodaysLow.setText(String.format("Low: %s°", formatForTemp(lowTemp.tempForUnit(units))));
                mTodaysLow.setVisibility(VISIBLE);
            } else {
                mTodaysLow.setVisibility(GONE);
            }
        }
    }

    // The first child is the current conditions view; daily views follow it.
    private int getDailyViewCount() {
        return getChildCount() - 1;
    }

    private View getDailyViewAt(int index) {
        return getChildAt(index + 1);
    }

    private void removeDailyViewAt(int index) {
        // With no daily views this does nothing, so the current-conditions child at index 0 is
        // never removed.
        if (getDailyViewCount() > 0) {
            removeViewAt(index + 1);
        }
    }

    private static String formatForTemp(Double temp) {
        // "%.0f" rounds half up to an integer string, so 21.5 gives "22"; a null value formats as
        // "null".
        return String.format("%.0f", temp);
    }
}
