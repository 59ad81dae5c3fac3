/*
 * Recognises and parses the two VAST offset forms: a clock time such as "01:02:03.500", or a
 * percentage such as "25%". Both matchers trim the input first, so surrounding whitespace is
 * allowed.
 */
package com.nordelin.common.util;

import java.util.regex.Pattern;

public class Strings {

    /**
     * Exactly two digits per field; the fraction, when present, must have three digits.
     */
    private static final Pattern ABSOLUTE_TRACKER = Pattern.compile("\\d{2}:\\d{2}:\\d{2}(\\.\\d{3})?");
    /**
     * One to three digits before the sign, so "1000%" and "25" do not match.
     */
    private static final Pattern PERCENTAGE_TRACKER = Pattern.compile("\\d{1,3}%");

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * A VAST time offset: HH:MM:SS or HH:MM:SS.mmm.
     */
    public static boolean isAbsoluteTracker(String offset) {
        return offset != null && ABSOLUTE_TRACKER.matcher(offset.trim()).matches();
    }

    /**
     * A VAST percentage offset, such as "25%".
     */
    public static boolean isPercentageTracker(String offset) {
        return offset != null && PERCENTAGE_TRACKER.matcher(offset.trim()).matches();
    }

    /**
     * HH:MM:SS or HH:MM:SS.mmm in milliseconds; throws on any other form.
     */
    public static int parseAbsoluteOffset(String offset) {
        // A null, a percentage or a malformed string is rejected here, before any splitting.
        if (!isAbsoluteTracker(offset)) {
            throw new NumberFormatException("Not a VAST time offset: " + offset);
        }
        String[] parts = offset.trim().split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        // Seconds are parsed as a double so that the fractional part survives.
        double seconds = Double.parseDouble(parts[2]);
        // Example: "01:02:03.500" gives ((1 * 60 + 2) * 60 + 3.5) * 1000 = 3723500.
        return (int) Math.round(((hours * 60 + minutes) * 60 + seconds) * 1000);
    }
}
