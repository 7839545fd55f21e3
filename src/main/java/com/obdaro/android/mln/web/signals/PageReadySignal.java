package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;

/**
 * The page's note that it has finished its own set-up: {@code /event/ready}.
 */
public class PageReadySignal {
    static final String TARGET_READY = "ready";

    public static Optional<PageReadySignal> create(PreSignal preSignal) {
        Optional<String> target = preSignal.getTarget();
        // Only the target is compared; the action segment is not checked here.
        if (target.isPresent() && TARGET_READY.equals(target.get())) {
            return Optional.of(new PageReadySignal());
        }
        return Optional.absent();
    }
}
