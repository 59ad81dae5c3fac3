/*
 * Connects one fullscreen ad activity to the rest of the SDK. As the player's listener, it
 * supplies fixed fullscreen settings and turns playback events into local broadcasts. It addresses
 * those broadcasts with the ad-manager identifier received from the Intent. The constructor also
 * registers a FullscreenActivityBroadcastReceiver under a second, persisted identifier, so a
 * finish broadcast can close the activity from elsewhere. destroy must be called, as
 * FullscreenActivity does in onDestroy, to unregister that receiver and leave fullscreen.
 */
package com.nordelin.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AndroidRuntimeException;

import com.nordelin.common.Log;

import java.util.Random;

/**
 * フルスクリーン再生のリスナークラス
 */
public class FullscreenManager implements AdViewListener {

    private FullscreenActivity mActivity;
    private AdConfiguration mAdConfiguration;
    /**
     * Two separate identifiers. The first comes from the launch Intent and tags outgoing events
     * for the ad manager. The second is generated here and tags incoming finish requests for this
     * activity.
     */
    private long mAdManagerBroadcastIdentifier;
    private long mAdActivityBroadcastIdentifier;
    private FullscreenActivityBroadcastReceiver mFullscreenActivityBroadcastReceiver;
    private boolean mIsInterstitial;

    public FullscreenManager(FullscreenActivity activity, AdConfiguration adConfiguration, long identifier, boolean isInterstitial) {
        mActivity = activity;
        mAdConfiguration = adConfiguration;
        mAdManagerBroadcastIdentifier = identifier;
        mIsInterstitial = isInterstitial;
        registerBroadcastReceiver();
    }

    @Override
    public AdConfiguration getAdConfiguration() {
        return mAdConfiguration;
    }

    @Override
    public int getBaseControlSize() {
        return Const.FULLSCREEN_CONTROL_SIZE;
    }

    @Override
    public int getBackgroundColor() {
        // Black at alpha 75 out of 255, about 29% opaque.
        return Color.argb(75, 0, 0, 0);
    }

    @Override
    public boolean isReplayButtonEnabled() {
        return true;
    }

    @Override
    public boolean isSoundButtonEnabled() {
        return true;
    }

    @Override
    public boolean isCompletionReplayButtonEnabled() {
        return false;
    }

    @Override
    public boolean isClickActionDisabled() {
        return false;
    }

    @Override
    public boolean isEqualizerHidden() {
        return false;
    }

    @Override
    public boolean isPlaybackFromBeginningOnFullscreen() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void load() {
        // The fullscreen path always receives an already loaded configuration, so isReady is
        // always true and load always throws.
        throw new AndroidRuntimeException("this method is deprecated.");
    }

    @Override
    public void onPlaying() {
        Log.d(toString() + ": onPlaying");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_PLAYING);
    }

    @Override
    public void onStart() {
        Log.d(toString() + ": onStart");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_START);
     }

    @Override
    public void onCompletion() {
        Log.d(toString() + ": onCompletion");
        // In the non-interstitial mode chosen by the PLAY_MORE extra, reaching the end opens the
        // click-through on its own, before the completion broadcast goes out.
        if(!mIsInterstitial) {
            mAdConfiguration.getVastAd().clickThrough(mActivity);
        }
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_COMPLETION);
    }

    @Override
    public void onClick() {
        Log.d(toString() + ": onClick");
    }

    @Override
    public void onClickThrough() {
        Log.d(toString() + ": onClickThrough");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLICK);
        mAdConfiguration.getVastAd().clickThrough(mActivity);
    }

    @Override
    public void onThroughSkipOffset() {
    }

    @Override
    public void onUnmute() {
        Log.d(toString() + ": onUnmute");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_UNMUTE);
    }

    @Override
    public void onMute() {
        Log.d(toString() + ": onMute");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_MUTE);
    }

    @Override
    public void onClose() {
        Log.d(toString() + ": onClose");
        // When auto-redirect is on, closing also opens the click-through before the activity
        // finishes.
        if(mAdConfiguration.getVastAd().isAutoRedirectEnabled()) {
            mAdConfiguration.getVastAd().clickThrough(mActivity);
        }
        finish();
    }

    @Override
    public void onReplay() {
        Log.d(toString() + ": onReplay");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_REPLAY);
    }

    @Override
    public void onFailedToPlayAd(ErrorCode error) {
        Log.d(toString() + ": onFailedToPlayAd");
        // Tells the ad manager about the failure first, then closes the activity, since there is
        // nothing to show.
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_FAILED_TO_PLAY);
        finish();
    }

    @Override
    public void onAdViewVisible() {
        Log.d(toString() + ": onAdViewVisible");
    }

    @Override
    public void onAdViewInvisible() {
        Log.d(toString() + ": onAdViewInvisible");
        // The ad manager receives ACTION_CLOSE when the view becomes invisible, not when onClose
        // runs.
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLOSE);
    }

    public void finish() {
        if(mActivity != null) {
            mActivity.finish();
        }
    }

    public void destroy() {
        mAdConfiguration.getVastAd().exitFullscreen();
        unregisterBroadcastReceiver();
    }

    /**
     * Returns the value stored under identifierKey, or on first use draws a random positive long
     * and stores it. For example, a first run might store 8215, and every later call with the same
     * key returns 8215 until the preferences are cleared.
     */
    private Long generateIdentifier(String identifierKey) {
        SharedPreferences pref = mActivity.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Long broadcastIdentifier = pref.getLong(identifierKey, -1);

        // The loop rejects zero and negative values, so the -1 "not stored" default can never be
        // saved by mistake. It also keeps generated identifiers apart from the -1 that receivers
        // read when an extra is missing.
        if (broadcastIdentifier == -1) {
            Random rand = new Random();
            do {
                broadcastIdentifier = rand.nextLong();
            } while (broadcastIdentifier <= 0);

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, broadcastIdentifier);
            editor.apply();
        }

        return broadcastIdentifier;
    }

    private void registerBroadcastReceiver() {
        // Runs from the constructor, so the receiver is listening as soon as the manager exists.
        mAdActivityBroadcastIdentifier = generateIdentifier(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY);

        mFullscreenActivityBroadcastReceiver = new FullscreenActivityBroadcastReceiver(this, mAdActivityBroadcastIdentifier);
        mFullscreenActivityBroadcastReceiver.register(mActivity);
    }

    private void unregisterBroadcastReceiver() {
        if (mFullscreenActivityBroadcastReceiver != null) {
            mFullscreenActivityBroadcastReceiver.unregister();
        }
    }

}
