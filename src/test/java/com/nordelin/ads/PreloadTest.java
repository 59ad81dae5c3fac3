/*
 * Checks that PreloadType.ALL downloads the chosen media file into the app's cache directory and
 * points the ad at that copy. The network URL stays on record as well. Later loads, with ALL or
 * with METADATA, reuse the disk copy and do not download again. A download that fails surfaces as
 * CACHE_SERVICE_ERROR.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordelin.ads.vast.VastAd;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PreloadTest extends AdServerTestBase {

    private static final String MEDIA = "http://cdn.ads.example/media/demo-320x180.mp4";

    @Test
    public void preloadAllDownloadsTheMediaAndLaterLoadsUseTheDiskCopy() throws Exception {
        // Known bytes that the server returns for the media URL, so the cached copy can be
        // compared byte for byte.
        byte[] media = "media bytes made by the test".getBytes("UTF-8");
        new File(documents, "media").mkdirs();
        Files.write(new File(documents, "media/demo-320x180.mp4").toPath(), media);

        AdManager adManager = newAdManager("demo");
        adManager.setPreloadType(AdManager.PreloadType.ALL);
        adManager.load();
        runUntilEvent("ready");

        VastAd vastAd = adManager.getAdConfiguration().getVastAd();
        // The network URL stays the original, while getBestMediaFileUrl gives the cached path.
        assertEquals(MEDIA, vastAd.getBestMediaFileNetworkUrl());
        assertTrue(vastAd.getBestMediaFileUrl().startsWith(activity.getCacheDir().getPath()));
        assertArrayEquals(media, Files.readAllBytes(new File(vastAd.getBestMediaFileUrl()).toPath()));
        assertEquals(1, requestCount(MEDIA));

        // Both preload types must reuse the file that the first load cached.
        for (AdManager.PreloadType preloadType : new AdManager.PreloadType[] {AdManager.PreloadType.ALL, AdManager.PreloadType.METADATA}) {
            events.clear();
            AdManager again = newAdManager("demo");
            again.setPreloadType(preloadType);
            again.load();
            runUntilEvent("ready");
            assertEquals(vastAd.getBestMediaFileUrl(), again.getAdConfiguration().getVastAd().getBestMediaFileUrl());
        }
        // Still one media request across all three loads.
        assertEquals(1, requestCount(MEDIA));
    }

    @Test
    public void aFailedDownloadIsACacheServiceError() throws Exception {
        AdManager adManager = newAdManager("demo");
        adManager.setPreloadType(AdManager.PreloadType.ALL);
        adManager.load();
        // Without the media file in the folder, the single download attempt fails.
        runUntilEvent("failed:CACHE_SERVICE_ERROR");
        assertEquals(1, requestCount(MEDIA));
    }
}
