/*
 * Lists why an ad can fail, each constant carrying a readable message that toString returns in
 * place of the constant's name.
 */
package com.nordelin.ads;

/**
 * Why an ad failed; toString() is the message that Log.e writes.
 */
public enum ErrorCode {
    UNSPECIFIED("Unspecified error."),
    NO_AD("No ad was returned for this request."),
    NETWORK_ERROR("The ad server or the network could not be reached."),
    SERVER_ERROR("The ad server returned a response that could not be used."),
    CACHE_SERVICE_ERROR("The media file could not be stored in the disk cache."),
    HARDWARE_ACCELERATION_DISABLED("Hardware acceleration is disabled for this window.");

    private final String mMessage;

    ErrorCode(String message) {
        mMessage = message;
    }

    /**
     * Returns the message, not the name; callers that want the constant itself use name().
     */
    @Override
    public String toString() {
        return mMessage;
    }
}
