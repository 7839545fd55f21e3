package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;

import org.threeten.bp.Instant;

/**
 * An event named by its category, action and label, such as the app events that article pages
 * signal.
 */
public class GenericRecordableEvent extends Event {
    private final String mCategory;
    private final String mAction;
    private final String mLabel;

    private GenericRecordableEvent(final Instant timestamp, final String category, final String action, final String label) {
        super(timestamp);
        mCategory = category;
        mAction = action;
        mLabel = label;
    }

    public static Event create(final Instant timestamp, final String category, final String action, final String label) {
        return new GenericRecordableEvent(timestamp, category, action, label);
    }

    @Override
    protected String describe() {
        return "category=" + mCategory + ", action=" + mAction + ", label=" + mLabel;
    }
}
