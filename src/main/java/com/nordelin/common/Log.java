/*
 * Wraps android.util.Log under one fixed tag, passing a message through only when the process-wide
 * level set by setLevel allows it; until setLevel is called nothing is logged.
 */
package com.nordelin.common;

import com.nordelin.ads.ErrorCode;

/**
 * Logging utility
 */
public class Log {
    private static final String LOGTAG = "NordeLin";

    /**
     * Declaration order is the threshold scale: a setting enables each call whose level is
     * declared at or before it, so DEBUG enables d, w and e, while ERROR enables only e.
     */
    public enum Level {
        SILENT,
        ERROR,
        WARNING,
        DEBUG
    }
    private static Level sLevel = Level.SILENT;

    public static void setLevel(Level level) {
        sLevel = level;
    }

    public static int d(String msg) {
        return d(msg, null);
    }

    public static int d(String msg, Throwable tr) {
        // A result above -1 means the current level is DEBUG or later; a suppressed call returns
        // -1 instead of the platform's result.
        if (sLevel.compareTo(Level.DEBUG) > -1) {
            return android.util.Log.d(LOGTAG, msg, tr);
        }
        return -1;
    }

    public static int w(String msg) {
        return w(msg, null);
    }

    public static int w(String msg, Throwable tr) {
        if (sLevel.compareTo(Level.WARNING) > -1) {
            return android.util.Log.w(LOGTAG, msg, tr);
        }
        return -1;
    }
    
    public static int e(ErrorCode err) {
    	return e(err, null);
    }

    public static int e(ErrorCode err, Throwable tr) {
        if (sLevel.compareTo(Level.ERROR) > -1) {
            return android.util.Log.e(LOGTAG, err.toString(), tr);
        }
        return -1;
    }


}
