/*
 * Lets code outside a fullscreen activity tell that activity to finish. It does this through local
 * broadcasts tagged with an identifier. broadcastAction sends an action with the identifier as an
 * extra. Each receiver, once registered, acts only on intents whose identifier equals its own, and
 * passes ACTION_FINISH on to its FullscreenManager. register must come before any broadcast can
 * arrive, and unregister releases the receiver.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class FullscreenActivityBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_FINISH = "com.nordelin.action.activity.finish";

    private final FullscreenManager mFullscreenManager;
    private final long mBroadcastIdentifier;
    /**
     * One filter shared by all instances. getIntentFilter creates it once, so the assignment in
     * the constructor stores the same object each time after the first.
     */
    private static IntentFilter sIntentFilter;
    private Context mContext;

    public FullscreenActivityBroadcastReceiver(final FullscreenManager fullscreenManager, final long broadcastIdentifier) {
        mFullscreenManager = fullscreenManager;
        mBroadcastIdentifier = broadcastIdentifier;
        sIntentFilter = getIntentFilter();
    }

    /**
     * Sent only within this app's process through LocalBroadcastManager. The identifier extra
     * selects which receiver reacts.
     */
    static void broadcastAction(final Context context, final long broadcastIdentifier, final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static IntentFilter getIntentFilter() {
        if (sIntentFilter == null) {
            sIntentFilter = new IntentFilter();
            sIntentFilter.addAction(ACTION_FINISH);
        }
        return sIntentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (mFullscreenManager == null) {
            return;
        }

        // A missing extra reads as -1. Identifiers made by FullscreenManager are always positive,
        // so such an intent never matches.
        long receivedIdentifier = intent.getLongExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, -1);

        if (mBroadcastIdentifier != receivedIdentifier) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_FINISH.equals(action)) {
            mFullscreenManager.finish();
        }
    }

    public void register(Context context) {
        mContext = context;
        // Registers on the application context, the same one unregister later uses, so the pair
        // matches even if the context passed in is an Activity.
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(this, sIntentFilter);
    }

    public void unregister() {
        // Clearing mContext makes a second call do nothing.
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(this);
            mContext = null;
        }
    }

}
