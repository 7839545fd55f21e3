package com.obdaro.mlndata.weather.service.data.v1;

/**
 * A weather alert of a channel: {"title": "...", "severity": "MODERATE", "expires": {"epoch": 1700000000}}.
 */
public class Alert {
    private String title;
    /**
     * Gson turns a severity name it does not know into null; Alerts counts null as UNKNOWN.
     */
    private AlertSeverity severity;
    private Timestamp expires;

    public String getTitle() {
        return title;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public Timestamp getExpires() {
        return expires;
    }
}
