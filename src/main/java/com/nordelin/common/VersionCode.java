/*
 * Wraps an Android API level so two levels can be compared, for example
 * currentApiLevel().isAtLeast(JELLY_BEAN) on the running device.
 */
package com.nordelin.common;

import android.os.Build;

/**
 * An Android API level.
 */
public class VersionCode {

    public static final VersionCode JELLY_BEAN = new VersionCode(Build.VERSION_CODES.JELLY_BEAN);

    private final int mApiLevel;

    /**
     * Private, so instances come only from the constant and currentApiLevel.
     */
    private VersionCode(int apiLevel) {
        mApiLevel = apiLevel;
    }

    public static VersionCode currentApiLevel() {
        return new VersionCode(Build.VERSION.SDK_INT);
    }

    public boolean isAtLeast(VersionCode other) {
        return mApiLevel >= other.mApiLevel;
    }
}
