/*
 * Shows a single ad fullscreen on a black, untitled window. It unpacks the AdConfiguration from
 * its launch Intent and switches on sound. It hands the configuration to a FullscreenManager that
 * relays player events, and tears that manager down when the activity is destroyed.
 */
package com.nordelin.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * フルスクリーン再生用のAndroidアクティビティークラス
 */
public class FullscreenActivity extends Activity {

    private FullscreenManager mFullscreenManager;
    private AdView mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, which is called further down, or
        // the platform throws.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        AdConfiguration adConfiguration = (AdConfiguration) intent.getSerializableExtra(AdManager.AD_CONFIGURATION_KEY);
        // Turns off the ad's own fullscreen switch, since this activity is already fullscreen.
        adConfiguration.getVastAd().setFullscreenEnabled(false);
        adConfiguration.getPlacementInfo().setSoundEnabled(true);
        boolean interstitial = true;
        // With the PLAY_MORE extra, the ad can be skipped at once and shows a close button.
        // Without it, the ad plays as an interstitial with a link text.
        if(intent.getBooleanExtra("PLAY_MORE", false)) {
            adConfiguration.getPlacementInfo().setSkipOffset(0);
            interstitial = false;
        }
        // -1 when the extra is missing.
        long identifier = intent.getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1);

        FrameLayout base = new FrameLayout(this);
        base.setBackgroundColor(Color.BLACK);
        setContentView(base, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mFullscreenManager = new FullscreenManager(this, adConfiguration, identifier, interstitial);

        mPlayer = new AdView(mFullscreenManager, this);
        base.addView(mPlayer);

        if(!interstitial) {
            mPlayer.setCloseButtonHidden(false);
            mPlayer.showCloseButton();
        }
        else {
            mPlayer.setLinkTextHidden(false);
            mPlayer.showLinkText();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and leaves fullscreen before the activity itself is destroyed.
        mFullscreenManager.destroy();
        super.onDestroy();
    }

}
