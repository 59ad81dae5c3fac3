package com.nordelin.ads;

import java.io.Serializable;

/**
 * The placement's settings that come with the ad response.
 */
public class PlacementInfo implements Serializable {

    private boolean soundEnabled;
    /**
     * In milliseconds; -1 or less never shows the close button.
     */
    private int skipOffset;

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }
}
