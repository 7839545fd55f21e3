package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * The weather widget was tapped.
 */
public class WeatherWidgetClickEvent extends Event {
    public WeatherWidgetClickEvent(final Instant timestamp) {
        super(timestamp);
    }
}
