package com.nordelin.common.util;

public class Preconditions {

    /**
     * Checks that answer with a boolean instead of throwing.
     */
    public static class NoThrow {

        public static boolean checkNotNull(Object reference) {
            return reference != null;
        }
    }
}
