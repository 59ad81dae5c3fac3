/*
 * Checks offset parsing: clock times and percentages are recognised by Strings, and VastAd turns a
 * skip offset into milliseconds against the ad's duration.
 */
package com.nordelin.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordelin.common.util.Strings;

import org.junit.Test;

public class VastOffsetTest {

    @Test
    public void timeOffsetsAreReadInMilliseconds() {
        assertTrue(Strings.isAbsoluteTracker("00:00:05"));
        assertTrue(Strings.isAbsoluteTracker("01:02:03.500"));
        assertFalse(Strings.isAbsoluteTracker("5"));
        assertTrue(Strings.isPercentageTracker("25%"));
        assertFalse(Strings.isPercentageTracker("25"));
        // (1 * 60 + 2) * 60 + 3.5 = 3723.5 s, which is 3723500 ms.
        assertEquals(3723500, Strings.parseAbsoluteOffset("01:02:03.500"));
    }

    @Test
    public void theSkipOffsetIsATimeOrAShareOfTheDurationElseZero() {
        VastAd vastAd = new VastAd();
        vastAd.setDurationString("00:00:08");
        vastAd.setSkipOffsetString("00:00:03");
        assertEquals(3000, vastAd.getSkipOffset());
        vastAd.setSkipOffsetString("25%");
        // 25% of the 8000 ms duration is 2000.
        assertEquals(2000, vastAd.getSkipOffset());
        vastAd.setSkipOffsetString("soon");
        // A value in neither form falls back to 0.
        assertEquals(0, vastAd.getSkipOffset());
    }
}
