/*
 * Declares what a host gives AdView and hears back from it: the configuration, a readiness check
 * and the appearance switches that AdView reads while building and starting. It also declares
 * callbacks for playback progress, clicks, sound, replay, close, visibility and failure.
 */
package com.nordelin.ads;

public interface AdViewListener {

    AdConfiguration getAdConfiguration();

    int getBaseControlSize();

    int getBackgroundColor();

    boolean isReplayButtonEnabled();

    boolean isSoundButtonEnabled();

    boolean isCompletionReplayButtonEnabled();

    boolean isClickActionDisabled();
    boolean isEqualizerHidden();

    boolean isPlaybackFromBeginningOnFullscreen();

    boolean isReady();

    void load();

    void onPlaying();

    void onStart();

    void onCompletion();

    void onClick();

    void onClickThrough();

    void onUnmute();

    void onMute();

    void onClose();

    void onReplay();

    void onThroughSkipOffset();
    void onAdViewVisible();
    void onAdViewInvisible();

    void onFailedToPlayAd(ErrorCode error);
}
