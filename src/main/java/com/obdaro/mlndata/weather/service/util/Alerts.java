package com.obdaro.mlndata.weather.service.util;

import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity;

import org.threeten.bp.ZonedDateTime;

import rx.functions.Func1;
import rx.functions.Func2;

/** Filters and reducers for weather alerts. */
public enum Alerts {
    /**
     * No constants: the enum only holds static helpers.
     */
    ;

    /** Keeps alerts that expire after the given time; an alert without an expiry is kept. */
    public static Func1<Alert, Boolean> filterExpiredAlerts(final ZonedDateTime now) {
        return new Func1<Alert, Boolean>() {
            @Override
            public Boolean call(Alert alert) {
                Long expires = alert.getExpires() == null ? null : alert.getExpires().getEpoch();
                // Strictly after: an alert expiring in the same second as now is dropped. The
                // fraction of now's second is discarded.
                return expires == null || expires > now.toEpochSecond();
            }
        };
    }

    /** Keeps alerts at least as severe as the minimum; an alert without a severity counts as UNKNOWN. */
    public static Func1<Alert, Boolean> filterMinimumSeverity(final AlertSeverity minimum) {
        return new Func1<Alert, Boolean>() {
            @Override
            public Boolean call(Alert alert) {
                // With a minimum of MODERATE, MODERATE, SEVERE and EXTREME pass. This relies on
                // the declaration order of AlertSeverity.
                return severity(alert).compareTo(minimum) >= 0;
            }
        };
    }

    /** The more severe of two alerts; the first one on a tie. */
    public static final Func2<Alert, Alert, Alert> GET_MOST_IMPORTANT = new Func2<Alert, Alert, Alert>() {
        @Override
        public Alert call(Alert first, Alert second) {
            // A tie keeps the first, so in a reduce the earliest of the most severe alerts wins.
            return severity(second).compareTo(severity(first)) > 0 ? second : first;
        }
    };

    private static AlertSeverity severity(Alert alert) {
        return alert.getSeverity() == null ? AlertSeverity.UNKNOWN : alert.getSeverity();
    }
}
