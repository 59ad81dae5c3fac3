package com.nordelin.ads.vast;

/**
 * A VAST tracking event; toString() is the name used in the document's Tracking elements, and so
 * the key of VastAd's tracking events.
 */
public enum VastTrackingEvent {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    REWIND("rewind"),
    RESUME("resume"),
    FULLSCREEN("fullscreen"),
    EXIT_FULLSCREEN("exitFullscreen"),
    EXPAND("expand"),
    COLLAPSE("collapse"),
    ACCEPT_INVITATION_LINEAR("acceptInvitationLinear"),
    CLOSE_LINEAR("closeLinear"),
    SKIP("skip"),
    PROGRESS("progress"),
    EXT_INVIEW(VastExtensionKey.INVIEW),
    EXT_OUTVIEW(VastExtensionKey.OUTVIEW);

    private final String mName;

    VastTrackingEvent(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
