/*
 * Forwards screen-off and screen-on broadcasts to its AdManager; register must be called with a
 * context before any broadcast arrives, and unregister detaches from that same context.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells an AdManager when the device's screen goes off and on.
 */
public class ScreenStateBroadcastReceiver extends BroadcastReceiver {

    private final AdManager mAdManager;
    /**
     * Kept from register so unregister uses the context it registered with; null while not
     * registered.
     */
    private Context mContext;

    public ScreenStateBroadcastReceiver(AdManager adManager) {
        mAdManager = adManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; the filter built in register admits only these two.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mAdManager.onScreenOff();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            mAdManager.onScreenOn();
        }
    }

    public void register(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(this, filter);
    }

    /**
     * Further calls do nothing.
     */
    public void unregister() {
        // Skips a second call, or a call before register, which Context.unregisterReceiver would
        // reject with an IllegalArgumentException.
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }
}
