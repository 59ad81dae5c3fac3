/*
 * Drives the demo ad inline inside a FrameLayout and checks it through AdView's children, picked
 * out by index. Before each test the ad is loaded to ready and shown, but not yet played. Each
 * test then either waits for a listener event or watches a view's state while the looper clock
 * advances in 50 ms steps. Tracking beacons are confirmed through the server's request log. The
 * tests cover the equalizer animation thread, leaving and re-entering the screen, the sound,
 * replay and close buttons, the screen on and off broadcasts, and destroy.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.nordelin.ads.vast.VastEventState;
import com.nordelin.common.SpriteImageView;
import com.nordelin.common.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class InlinePlaybackTest extends AdServerTestBase {

    // AdView's children, in the order it adds them.
    private static final int CLOSE = 4, REPLAY = 5, SOUND_OFF = 6, SOUND_ON = 7;
    /**
     * Looper time added per polling round; it lets the playback position and timed callbacks move
     * forward.
     */
    private static final Duration STEP = Duration.ofMillis(50);

    private AdManager adManager;
    private FrameLayout container;

    @Before
    public void showReadyAd() throws Exception {
        // An 8000 ms medium matches the demo ad's eight-second duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        adManager = newAdManager("demo");
        adManager.load();
        runUntilEvent("ready");
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // The AdView is added on a later looper pass, so adView() is only valid after the looper
        // has run.
        adManager.showAd(container);
    }

    private AdView adView() {
        return (AdView) container.getChildAt(0);
    }

    @Test
    public void playsToCompletionAndTracksTheVideo() throws Exception {
        runUntilEvent("completion");
        // Each beacon only has to be requested at least once, in any order.
        for (String beacon : Arrays.asList("impression", "creativeView", "start", "firstQuartile", "midpoint",
                "thirdQuartile", "complete", "inview", "mute")) {
            runUntil(() -> requested("/track/" + beacon), Duration.ZERO);
        }
        // AdView may tell of playing more than once, as it asks the player to play before it is prepared.
        assertEquals(Arrays.asList("ready", "mute", "playing", "start", "completion"),
                new ArrayList<>(new LinkedHashSet<>(events)));
        // The replay button appears once playback completes.
        assertEquals(View.VISIBLE, adView().getChildAt(REPLAY).getVisibility());
        assertEquals(View.VISIBLE, adView().getChildAt(3).getVisibility());
        assertEquals(View.VISIBLE, adView().getChildAt(2).getVisibility());
    }

    @Test
    public void theEqualizerPlaysWithTheVideoUnlessHidden() throws Exception {
        // showAd builds the AdView when the main looper next runs.
        adManager.setEqualizerHidden(false);
        runUntilEvent("playing");
        // Child 8 is the equalizer.
        View equalizer = adView().getChildAt(8);
        assertTrue(equalizer instanceof SpriteImageView);
        assertEquals(View.VISIBLE, equalizer.getVisibility());
        runUntilEvent("completion");
        assertEquals(View.INVISIBLE, equalizer.getVisibility());
        // The equalizer's sprite image is fetched from the server.
        assertTrue(requested("/equalizer.png"));
        // Hidden and shown again before its pass ends, the first thread stops and the second goes on.
        SpriteImageView sprite = (SpriteImageView) equalizer;
        // Threads alive before show, so the SpriteThread that show starts can be picked out as the
        // new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        sprite.show();
        Thread first = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof SpriteImageView.SpriteThread && !before.contains(thread))
                .findFirst().get();
        // TIMED_WAITING means the thread is in the middle of a pass; the hide and show then happen
        // while it is still running.
        runUntil(() -> first.getState() == Thread.State.TIMED_WAITING, Duration.ZERO);
        sprite.hide();
        sprite.show();
        // Waits at most 5 s for the first thread to end.
        first.join(5000);
        assertFalse(first.isAlive());
        // Stops the second thread so that it does not outlive the test.
        sprite.hide();
    }

    @Test
    public void anAdViewInflatedFromALayoutDoesNothingWhenShown() {
        // The two-argument constructor is the one layout inflation uses; attaching such a view
        // builds no children.
        AdView inflated = new AdView(activity, null);
        container.addView(inflated);
        assertEquals(0, inflated.getChildCount());
    }

    @Test
    public void leavingTheScreenPausesAndComingBackResumes() throws Exception {
        runUntilEvent("start");
        // 2000 px moves the view off the screen, which makes the ad pause.
        adView().setTranslationY(2000);
        runUntil(() -> !((VideoView) adView().getChildAt(0)).isPlaying(), STEP);
        adView().setTranslationY(0);
        runUntil(() -> ((VideoView) adView().getChildAt(0)).isPlaying(), STEP);
        for (String beacon : Arrays.asList("outview", "pause", "resume")) {
            runUntil(() -> requested("/track/" + beacon), Duration.ZERO);
        }
        // Two inview requests: one at first display and one on coming back.
        assertEquals(2, requestCount("/track/inview"));
    }

    @Test
    public void soundButtonsUnmuteAndMute() throws Exception {
        runUntilEvent("playing");
        // The ad starts muted, so only the button that turns sound on is shown.
        assertEquals(View.VISIBLE, adView().getChildAt(SOUND_ON).getVisibility());
        adView().getChildAt(SOUND_ON).performClick();
        // Turning sound on swaps the buttons.
        assertEquals(View.VISIBLE, adView().getChildAt(SOUND_OFF).getVisibility());
        adView().getChildAt(SOUND_OFF).performClick();
        // The last two events come from the two clicks, in click order.
        assertEquals(Arrays.asList("unmute", "mute"), events.subList(events.size() - 2, events.size()));
        runUntil(() -> requested("/track/unmute"), Duration.ZERO);
    }

    @Test
    public void replayRewindsAndPlaysAgain() throws Exception {
        runUntilEvent("completion");
        adView().getChildAt(REPLAY).performClick();
        assertEquals(View.INVISIBLE, adView().getChildAt(REPLAY).getVisibility());
        assertTrue(((VideoView) adView().getChildAt(0)).isPlaying());
        // Replay resets the tracking state to IMPRESSION, so the progress beacons can fire again.
        assertEquals(VastEventState.IMPRESSION, adManager.getAdConfiguration().getVastAd().getVastEventState());
        assertEquals("replay", events.get(events.size() - 1));
        runUntil(() -> requested("/track/rewind"), Duration.ZERO);
    }

    @Test
    public void closeButtonShowsAfterTheSkipOffsetAndClosesTheAd() throws Exception {
        runUntilEvent("playing");
        assertEquals(View.INVISIBLE, adView().getChildAt(CLOSE).getVisibility());
        // Polls with STEP so the clock passes the demo's 2000 ms skip offset.
        runUntil(() -> adView().getChildAt(CLOSE).getVisibility() == View.VISIBLE, STEP);
        assertTrue(adManager.getAdConfiguration().getVastAd().wasThroughSkipOffset());
        adView().getChildAt(CLOSE).performClick();
        assertEquals("close", events.get(events.size() - 1));
        assertEquals(0, container.getChildCount());
        // Closing also drops the ad configuration, so the manager must load again before it can
        // show an ad.
        assertNull(adManager.getAdConfiguration());
    }

    @Test
    public void screenOffResetsTheAdAndScreenOnPlaysItAgain() throws Exception {
        runUntilEvent("playing");
        // The broadcast reaches the manager's screen receiver registered on this activity.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runUntil(() -> !adManager.isReady(), Duration.ZERO);
        assertFalse(((VideoView) adView().getChildAt(0)).isPlaying());

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A second playing event shows that playback started again after screen on.
        runUntil(() -> Collections.frequency(events, "playing") >= 2, STEP);
        assertTrue(adManager.isReady());
    }

    @Test
    public void destroyDetachesTheViewAndStopsListeningToTheScreen() throws Exception {
        runUntilEvent("playing");
        adManager.destroy();
        assertEquals(0, container.getChildCount());
        // Ad requests so far, counted by the endpoint name in the request URL.
        int adRequests = requestCount("vast.xml.php");
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives a background request time to reach the server before the counts are compared.
        Thread.sleep(300);
        assertEquals(adRequests, requestCount("vast.xml.php"));
    }
}
