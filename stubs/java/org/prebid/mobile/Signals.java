// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

public final class Signals {
    public static final class Api {
        public static final Api MRAID_2 = new Api();
        public static final Api OMID_1 = new Api();
    }

    public static final class Placement {
        public static final Placement InStream = new Placement();
    }

    public static final class PlaybackMethod {
        public static final PlaybackMethod AutoPlaySoundOn = new PlaybackMethod();
    }

    public static final class Protocols {
        public static final Protocols VAST_2_0 = new Protocols();
    }
}
