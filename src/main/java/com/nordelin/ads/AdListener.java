/*
 * Callbacks that report each stage of a video ad's lifecycle, from readiness through playback,
 * user actions and failure.
 */
package com.nordelin.ads;

public interface AdListener {

    void onReadyToPlayAd();

    void onPlayingAd();

    void onCompletionAd();

    void onClickAd();

    void onUnmuteAd();

    void onMuteAd();

    void onCloseAd();

    void onReplayAd();

    void onFailedToPlayAd(ErrorCode error);

    void onStartAd();
}
