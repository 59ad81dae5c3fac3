package com.nordelin.ads.vast;

/**
 * How far the ad's playback has been tracked; VastAd.compareStateNext relies on this order.
 */
public enum VastEventState {
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE
}
