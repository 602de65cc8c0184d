/*
 * Supplies a monotonic clock in seconds for timing intervals and the wall clock in Unix
 * milliseconds.
 */
package com.garmevel.ezpeaklive.util;

import android.os.SystemClock;

public class TimeUtil {
    public static final long kiOSUnixEpochDelta = 978307200000L;

    public static double elapsedTimeSeconds() {
        // Counts from boot, including time in deep sleep, and dividing by 1e9 turns nanoseconds
        // into seconds.
        return SystemClock.elapsedRealtimeNanos() / 1000000000.0;
    }

    public static long unixEpochTimeMilliseconds() {
        return System.currentTimeMillis();
    }
}
