package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordelin.ads.vast.VastAd;

import org.junit.Test;

public class LoadAdTest extends AdServerTestBase {

    @Test
    public void loadsAnInlineAdAndBecomesReady() throws Exception {
        AdManager adManager = newAdManager("demo");
        adManager.load();
        runUntilEvent("ready");

        assertTrue(requested("/v2/vast.xml.php?s=demo&ty="));
        VastAd vastAd = adManager.getAdConfiguration().getVastAd();
        assertEquals("demo-ad", vastAd.getAdId());
        assertEquals("http://cdn.ads.example/media/demo-320x180.mp4", vastAd.getBestMediaFileUrl());
    }
}
