// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

import java.util.List;

public class VideoParameters {
    public VideoParameters(List<String> mimes) {
    }

    private Signals.Placement placement;

    public Signals.Placement getPlacement() {
        return placement;
    }

    public void setPlacement(Signals.Placement placement) {
        this.placement = placement;
    }

    private List<Signals.PlaybackMethod> playbackMethod;

    public List<Signals.PlaybackMethod> getPlaybackMethod() {
        return playbackMethod;
    }

    public void setPlaybackMethod(List<Signals.PlaybackMethod> playbackMethod) {
        this.playbackMethod = playbackMethod;
    }

    private List<Signals.Protocols> protocols;

    public List<Signals.Protocols> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<Signals.Protocols> protocols) {
        this.protocols = protocols;
    }
}
