package com.nordelin.ads;

import com.nordelin.ads.vast.VastAd;

import java.io.Serializable;

/**
 * A loaded ad and its placement, as handed to an AdView or to FullscreenActivity.
 */
public class AdConfiguration implements Serializable {

    private final VastAd vastAd;
    private final PlacementInfo placementInfo;

    public AdConfiguration(VastAd vastAd, PlacementInfo placementInfo) {
        this.vastAd = vastAd;
        this.placementInfo = placementInfo;
    }

    public VastAd getVastAd() {
        return vastAd;
    }

    public PlacementInfo getPlacementInfo() {
        return placementInfo;
    }
}
