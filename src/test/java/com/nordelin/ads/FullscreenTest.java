/*
 * Checks how taps and interstitials take the demo ad into a FullscreenActivity and back out. The
 * tests use copies of the demo document in which one extension element is switched to true. Each
 * test loads a copy and waits for ready. It then either taps the inline video once the skip offset
 * has passed, or shows the ad as an interstitial. The test starts the recorded intent itself,
 * because Robolectric only records the activities that the code starts. Listener events and
 * tracker requests are then checked through the base class.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class FullscreenTest extends AdServerTestBase {

    private static final String LANDING = "http://www.advertiser.example/landing";

    @Before
    public void decodeAnyMedia() {
        // Every data source reports an 8000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    /** The demo ad with one of its extensions switched on. */
    private AdManager loadDemoWith(String extension) throws Exception {
        // Reads the copy of demo.xml that startServer placed in the temporary folder.
        String demo = new String(Files.readAllBytes(new File(documents, "demo.xml").toPath()), "UTF-8");
        writeDocument("demo-" + extension + ".xml", demo.replace(
                "<Extension type=\"" + extension + "\">false", "<Extension type=\"" + extension + "\">true"));
        // Pub id demo-<extension> makes the server return the document just written; for example,
        // "loop" serves demo-loop.xml.
        AdManager adManager = newAdManager("demo-" + extension);
        adManager.load();
        runUntilEvent("ready");
        return adManager;
    }

    /** Taps the inline ad once it has played past its skip offset. */
    private void tapAfterTheSkipOffset(AdManager adManager) throws Exception {
        // The container becomes the activity's content, so the AdView is attached to a visible
        // window.
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        adManager.showAd(container);
        // Waits for the skip offset to pass, then clicks the AdView's first child, the video.
        runUntil(() -> adManager.getAdConfiguration().getVastAd().wasThroughSkipOffset(), Duration.ofMillis(50));
        ((AdView) container.getChildAt(0)).getChildAt(0).performClick();
    }

    private FullscreenActivity startFullscreen(Intent intent) {
        return show(Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get());
    }

    private static AdView adViewOf(FullscreenActivity fullscreen) {
        // The content view's first child is a base layout that holds the AdView as its first
        // child.
        ViewGroup base = (ViewGroup) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
        return (AdView) base.getChildAt(0);
    }

    @Test
    public void aTapOpensTheClickThroughAndFiresTheClickTrackers() throws Exception {
        tapAfterTheSkipOffset(loadDemoWith("loop"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(LANDING, intent.getDataString());
        // The click is reported to the listener synchronously, so it is already the last event.
        assertEquals("click", events.get(events.size() - 1));
        // The click tracker goes out in the background, so the test only waits for it and does not
        // advance the clock.
        runUntil(() -> requested("/track/click"), Duration.ZERO);
    }

    @Test
    public void aTapOnAFullscreenAdOpensItFullscreen() throws Exception {
        tapAfterTheSkipOffset(loadDemoWith("fullscreen"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // The fullscreen intent carries PLAY_MORE set to true.
        assertTrue(intent.getBooleanExtra("PLAY_MORE", false));
        runUntil(() -> requested("/track/fullscreen"), Duration.ZERO);

        FullscreenActivity fullscreen = startFullscreen(intent);
        runUntil(() -> events.contains("start"), Duration.ofMillis(50));
        // Child 4 is the close button in AdView's child order, and it is visible once fullscreen
        // playback has started.
        assertEquals(View.VISIBLE, adViewOf(fullscreen).getChildAt(4).getVisibility());
    }

    @Test
    public void anInterstitialPlaysFullscreenAndItsEventsReachTheListener() throws Exception {
        AdManager adManager = loadDemoWith("autoredirect");
        adManager.showInterstitial(activity);
        FullscreenActivity fullscreen = startFullscreen(shadowOf(activity).getNextStartedActivity());

        runUntil(() -> events.contains("completion"), Duration.ofMillis(50));
        // playing is reported before start.
        assertTrue(events.indexOf("playing") < events.indexOf("start"));
        // Clicking the close button after completion should close the activity and also open the
        // landing page.
        adViewOf(fullscreen).getChildAt(4).performClick();
        // Runs the work posted by the click before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("close", events.get(events.size() - 1));
        assertTrue(fullscreen.isFinishing());
        assertEquals(LANDING, shadowOf(fullscreen).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishInterstitialFinishesTheActivity() throws Exception {
        AdManager adManager = loadDemoWith("loop");
        adManager.showInterstitial(activity);
        FullscreenActivity fullscreen = startFullscreen(shadowOf(activity).getNextStartedActivity());

        // finishInterstitial is checked from outside the FullscreenActivity; the posted finish
        // runs on the next idle.
        adManager.finishInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fullscreen.isFinishing());
    }
}
