/*
 * Hosts an inline ad: onCreate builds an AdManager for the pub id from the intent, makes itself
 * the listener and starts loading, and once the ad is ready it is shown in the activity's
 * FrameLayout. Each listener event is printed, and completion or failure sets done, which a caller
 * can poll.
 */
package com.nordelin.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.nordelin.ads.AdListener;
import com.nordelin.ads.AdManager;
import com.nordelin.ads.ErrorCode;

/**
 * A publisher's screen: it loads an ad and shows it inline once it is ready, printing each event.
 */
public class PublisherActivity extends Activity implements AdListener {

    /**
     * Intent extra key for the pub id; when the extra is absent, onCreate falls back to "demo".
     */
    public static final String EXTRA_PUB_ID = "pub-id";

    private AdManager mAdManager;
    private FrameLayout mAdContainer;
    /**
     * Set on completion or on failure and never cleared; public so a caller outside the activity
     * can poll it.
     */
    public boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdContainer = new FrameLayout(this);
        // The container becomes the content view and later receives the ad in onReadyToPlayAd.
        setContentView(mAdContainer);

        String pubId = getIntent().getStringExtra(EXTRA_PUB_ID);
        mAdManager = new AdManager(this, pubId != null ? pubId : "demo");
        // The listener is set before load, so events raised by the load reach this activity.
        mAdManager.setAdListener(this);
        mAdManager.load();
    }

    @Override
    protected void onDestroy() {
        // Releases the AdManager before the activity itself is torn down.
        mAdManager.destroy();
        super.onDestroy();
    }

    private void print(String event) {
        System.out.println("[publisher] " + event);
    }

    @Override public void onReadyToPlayAd() {
        print("ready to play");
        // Shown inline in the container as soon as it is ready.
        mAdManager.showAd(mAdContainer);
    }
    @Override public void onPlayingAd() { print("playing"); }
    @Override public void onStartAd() { print("start"); }
    @Override public void onCompletionAd() {
        print("completion");
        done = true;
    }
    @Override public void onClickAd() { print("click"); }
    @Override public void onMuteAd() { print("mute"); }
    @Override public void onUnmuteAd() { print("unmute"); }
    @Override public void onReplayAd() { print("replay"); }
    @Override public void onCloseAd() { print("close"); }
    /**
     * Failure also sets done, so a polling caller stops either way; name() gives the constant and
     * the concatenated error gives its message.
     */
    @Override public void onFailedToPlayAd(ErrorCode error) {
        print("failed: " + error.name() + " (" + error + ")");
        done = true;
    }
}
