/*
 * Relays ad playback events to one AdManager through the app-local broadcast bus. broadcastAction
 * tags each intent with a long identifier. Each receiver keeps its own identifier and passes only
 * matching intents to the AdManager callback for that action. The action filter is one static
 * instance, built lazily and shared by all receivers. A receiver must be registered with a context
 * before it gets events, and a close event unregisters it.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.common.Log;

public class AdManagerBroadcastReceiver extends BroadcastReceiver {
    private final AdManager mAdManager;
    /**
     * Compared with the identifier extra of each incoming intent, so only intents carrying the
     * same value reach mAdManager.
     */
    private final long mBroadcastIdentifier;
    /**
     * Set by register and cleared by unregister, so a non-null value marks a live registration.
     */
    private Context mContext;
    public static final String ACTION_READY_TO_PLAY = "com.nordelin.action.readytoplay";
    public static final String ACTION_PLAYING = "com.nordelin.action.playing";
    public static final String ACTION_START = "com.nordelin.action.start";
    public static final String ACTION_COMPLETION = "com.nordelin.action.completion";
    public static final String ACTION_CLICK = "com.nordelin.action.click";
    public static final String ACTION_CLICK_THROUGH = "com.nordelin.action.clickthrough";
    public static final String ACTION_UNMUTE = "com.nordelin.action.unmute";
    public static final String ACTION_MUTE = "com.nordelin.action.mute";
    public static final String ACTION_CLOSE = "com.nordelin.action.close";
    public static final String ACTION_REPLAY = "com.nordelin.action.replay";
    public static final String ACTION_FAILED_TO_PLAY = "com.nordelin.action.failedtoplay";
    public static final String ACTION_FINISH = "com.nordelin.action.finish";
    private static IntentFilter sIntentFilter;

    public AdManagerBroadcastReceiver(AdManager adManager, long broadcastIdentifier) {
        mAdManager = adManager;
        mBroadcastIdentifier = broadcastIdentifier;
        // Builds the shared filter on the first construction, so register has a non-null filter to
        // pass.
        sIntentFilter = getIntentFilter();
    }

    static void broadcastAction(final Context context, final long broadcastIdentifier, final String action) {
        final Intent intent = new Intent(action);
        // The identifier lets receivers for several ads share one action set: a receiver built
        // with 42 handles a broadcast sent with 42 and drops one sent with 7.
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);

        // Uses the application context, so the sender reaches the same local bus instance whatever
        // context the caller passes.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static IntentFilter getIntentFilter() {
        // After the first call builds the filter, later calls return that same instance.
        if(sIntentFilter == null)
        {
            sIntentFilter = new IntentFilter();
            sIntentFilter.addAction(ACTION_READY_TO_PLAY);
            sIntentFilter.addAction(ACTION_PLAYING);
            sIntentFilter.addAction(ACTION_START);
            sIntentFilter.addAction(ACTION_COMPLETION);
            sIntentFilter.addAction(ACTION_CLICK);
            sIntentFilter.addAction(ACTION_CLICK_THROUGH);
            sIntentFilter.addAction(ACTION_UNMUTE);
            sIntentFilter.addAction(ACTION_MUTE);
            sIntentFilter.addAction(ACTION_CLOSE);
            sIntentFilter.addAction(ACTION_REPLAY);
            sIntentFilter.addAction(ACTION_FAILED_TO_PLAY);
            sIntentFilter.addAction(ACTION_FINISH);
        }

        return sIntentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("[AdManagerBroadcastReceiver] onReceive");
        if(mAdManager == null)
            return;

        // A missing extra reads as -1, so such an intent matches only a receiver whose identifier
        // is -1.
        final long receivedIdentifier = intent.getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1L);
        if(mBroadcastIdentifier != receivedIdentifier)
            return;

        final String action = intent.getAction();

        if (ACTION_READY_TO_PLAY.equals(action)) {
            mAdManager.onReadyToPlayAd();
        } else if (ACTION_PLAYING.equals(action)) {
            mAdManager.onPlaying();
        } else if (ACTION_START.equals(action)) {
            mAdManager.onStart();
        } else if (ACTION_COMPLETION.equals(action)) {
            mAdManager.onCompletion();
        } else if (ACTION_CLICK.equals(action)) {
            mAdManager.onClick();
        } else if (ACTION_CLICK_THROUGH.equals(action)) {
            mAdManager.onClickThrough();
        } else if (ACTION_MUTE.equals(action)) {
            mAdManager.onMute();
        } else if (ACTION_UNMUTE.equals(action)) {
            mAdManager.onUnmute();
        } else if (ACTION_CLOSE.equals(action)) {
            // The ad callback runs first, then the receiver detaches itself so no more events
            // arrive for this ad.
            mAdManager.onClose();
            unregister();
        } else if (ACTION_REPLAY.equals(action)) {
            mAdManager.onReplay();
        } else if (ACTION_FAILED_TO_PLAY.equals(action)) {
            // The broadcast carries no error detail, so a generic code is passed on.
            mAdManager.onFailedToPlayAd(ErrorCode.UNSPECIFIED);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            mAdManager.onScreenOff();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            mAdManager.onScreenOn();
        }
    }

    public void register(final Context context) {
        // Kept so unregister can reach the same application-context bus later.
        mContext = context;
        try {
            LocalBroadcastManager
                    .getInstance(mContext.getApplicationContext())
                    .registerReceiver(this, sIntentFilter);
        } catch (Exception e) {
            // Registration failures are logged instead of thrown, and the receiver then gets no
            // events.
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
    }

    public void unregister() {
        // Makes unregister do nothing when the receiver was never registered or is already
        // unregistered, so both the close branch and an outside caller can call it.
        if(mContext != null) {
            try {
                LocalBroadcastManager
                        .getInstance(mContext.getApplicationContext())
                        .unregisterReceiver(this);
            } catch (Exception e) {
                // Failures while unregistering are ignored.
            }
            mContext = null;
        }
    }
}
