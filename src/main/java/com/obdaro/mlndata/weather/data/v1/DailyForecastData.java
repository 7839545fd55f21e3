package com.obdaro.mlndata.weather.data.v1;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.data.v1.Conditions;
import com.obdaro.mlndata.weather.service.data.v1.Temperature;

import java.util.List;

/**
 * The current weather of a channel with its daily forecast, the answer of
 * {@link com.obdaro.mlndata.weather.service.WeatherService#getDailyForecast(String)}:
 * {"location": {"id": "...", "name": "..."}, "conditions": {"label": "...", "icon": {"url": "..."}},
 *  "temperature": {"fahrenheitTemp": 71.5, "celsiusTemp": 21.9},
 *  "dailyForecasts": [{@link ForecastTimeSpan}, ...]} (today first).
 */
public class DailyForecastData {
    /**
     * Filled by Gson. A field missing from the answer stays null, and each getter returns it as it
     * is, including dailyForecasts.
     */
    private WeatherContentChannel location;
    private Conditions conditions;
    private Temperature temperature;
    private List<ForecastTimeSpan> dailyForecasts;

    public WeatherContentChannel getLocation() {
        return location;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public List<ForecastTimeSpan> getDailyForecasts() {
        return dailyForecasts;
    }
}
