/*
 * Checks how AdManager.load turns served VAST documents into an ad configuration or a failure
 * code. It covers a full inline ad and a wrapper that leads to it, an empty document, a wrapper
 * whose target is missing, unparsable documents, documents with no media, and a window without
 * hardware acceleration. Each failure is observed as the "failed:" event that RecordingListener
 * records. Request URLs in the server log show the parameters and macro substitution the SDK
 * applied.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastExtensionKey;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

public class LoadAdTest extends AdServerTestBase {

    @Test
    public void loadsAnInlineAdAndBecomesReady() throws Exception {
        AdManager adManager = newAdManager("demo");
        // The argument is sent as the exid parameter.
        adManager.load("ex-1");
        runUntilEvent("ready");

        assertTrue(requested("/v2/vast.xml.php?s=demo&ty="));
        assertTrue(requested("&exid=ex-1"));
        VastAd vastAd = adManager.getAdConfiguration().getVastAd();
        assertEquals(Arrays.asList("3.0", "demo-ad", "Stand-in ad server", "Demo ad", "An inline ad of eight seconds",
                        "Advertiser Example", "demo-creative", "http://www.advertiser.example/landing", "Learn more",
                        "http://cdn.ads.example/creative/endcredit.png"),
                Arrays.asList(vastAd.getVastVersion(), vastAd.getAdId(), vastAd.getAdSystem(), vastAd.getAdTitle(),
                        vastAd.getDescription(), vastAd.getAdvertiser(), vastAd.getCreativeId(), vastAd.getClickThrough(),
                        vastAd.getLinkText(), vastAd.getEndCreditImageUrl()));
        assertEquals(8000, vastAd.getDuration());
        assertEquals(2000, vastAd.getSkipOffset());
        // 15 Tracking events and the in-view and out-view beacons.
        assertEquals(17, vastAd.getTrackingEvents().size());
        assertEquals("http://track.ads.example/track/inview",
                vastAd.getTrackingEvents().get(VastExtensionKey.INVIEW).get(0).toString());
        assertEquals(3, vastAd.getMediaFiles().size());
        // The 320x180 mp4 fits the 470x320 dp screen best; the webm of that size is not playable.
        assertEquals("http://cdn.ads.example/media/demo-320x180.mp4", vastAd.getBestMediaFileUrl());
        // The demo document's placement has sound off and skip offset 0.
        assertFalse(adManager.getAdConfiguration().getPlacementInfo().isSoundEnabled());
        assertEquals(0, adManager.getAdConfiguration().getPlacementInfo().getSkipOffset());
        // progress() fires the progress beacon directly; closeLinear must stay unsent.
        vastAd.progress();
        runUntil(() -> requested("/track/progress"), Duration.ZERO);
        assertFalse(requested("/track/closeLinear"));
    }

    @Test
    public void followsAWrapperAndJoinsItsTracking() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.nonLocalizedLabel = "Tom & Jerry #1";
        AdManager adManager = newAdManager("wrapper");
        adManager.load();
        runUntilEvent("ready");

        assertTrue(requested("http://ads.example/demo.xml?user="));
        // Both macros in the wrapper's ad tag URI are replaced before the request.
        assertFalse(requested("[user_id]") || requested("[CACHEBUSTING]"));
        // Spaces become +, & becomes %26 and # becomes %23.
        assertTrue(requested("&app=Tom+%26+Jerry+%231"));
        VastAd vastAd = adManager.getAdConfiguration().getVastAd();
        assertEquals("demo-ad", vastAd.getAdId());
        // Each list holds one entry from the wrapper and one from the inline ad.
        assertEquals(2, vastAd.getImpressions().size());
        assertEquals(2, vastAd.getTrackingEvents().get("start").size());
        assertEquals(2, vastAd.getClickTrackings().size());
        assertEquals(2, vastAd.getErrors().size());
        // The placement comes with the outermost document.
        assertTrue(adManager.getAdConfiguration().getPlacementInfo().isSoundEnabled());
        // The wrapper's placement has sound on and skip offset -1.
        assertEquals(-1, adManager.getAdConfiguration().getPlacementInfo().getSkipOffset());
    }

    @Test
    public void anEmptyDocumentIsNoAd() throws Exception {
        // The server has no nobody.xml and returns a VAST element with no ad.
        newAdManager("nobody").load();
        runUntilEvent("failed:NO_AD");
    }

    @Test
    public void aWrapperWhoseTargetIsMissingIsANetworkError() throws Exception {
        writeDocument("lost.xml", "<VAST version=\"3.0\"><Ad><Wrapper>"
                + "<VASTAdTagURI>http://ads.example/missing.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
        newAdManager("lost").load();
        runUntilEvent("failed:NETWORK_ERROR");
    }

    @Test
    public void documentsThatDoNotParseOrHaveNoMediaAreServerErrors() throws Exception {
        writeDocument("broken.xml", "<VAST version=\"3.0\"><Ad><InLine>");
        newAdManager("broken").load();
        runUntilEvent("failed:SERVER_ERROR");

        // Cleared so the second wait cannot match the first failure.
        events.clear();
        writeDocument("nomedia.xml", "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<Duration>00:00:05</Duration></Linear></Creative></Creatives></InLine></Ad></VAST>");
        newAdManager("nomedia").load();
        runUntilEvent("failed:SERVER_ERROR");
    }

    @Test
    public void aWindowWithoutHardwareAccelerationFailsAtOnce() throws Exception {
        // The flags stay at zero, so FLAG_HARDWARE_ACCELERATED is not set for activities built
        // from this record.
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = Activity.class.getName();
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager adManager = new AdManager(plain, "demo");
        adManager.setAdListener(new RecordingListener());
        adManager.load();
        runUntilEvent("failed:HARDWARE_ACCELERATION_DISABLED");
        // The check runs before any network request is made.
        assertTrue(server.requests().isEmpty());
    }
}
