/*
 * Turns a page's event signal into an analytics event. The category and action are required, and
 * the label is optional.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;

/**
 * An analytics event sent by a page: {@code /event?category=C&action=A[&label=L]}.
 */
public class AppEventSignal {
    private final String eventCategory;
    private final String eventAction;
    /**
     * Null when the signal has no label parameter.
     */
    private final String eventLabel;

    /** Absent unless the signal names both a category and an action. */
    public static Optional<AppEventSignal> create(PreSignal preSignal) {
        // Parameters are read from the PreSignal's query.
        Optional<String> category = preSignal.getParameter("category");
        Optional<String> action = preSignal.getParameter("action");
        // With either required parameter missing, no event is made. For
        // "/event?category=video&action=play", the event has no label.
        if (category.isPresent() && action.isPresent()) {
            return Optional.of(new AppEventSignal(category.get(), action.get(),
                    preSignal.getParameter("label").orNull()));
        }
        return Optional.absent();
    }

    public AppEventSignal(String eventCategory, String eventAction, String eventLabel) {
        this.eventCategory = eventCategory;
        this.eventAction = eventAction;
        this.eventLabel = eventLabel;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public String getEventAction() {
        return eventAction;
    }

    public String getEventLabel() {
        return eventLabel;
    }
}
