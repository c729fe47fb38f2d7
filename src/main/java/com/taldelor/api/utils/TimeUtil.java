/*
 * Wall-clock time source for the SDK, in epoch milliseconds.
 */
package com.taldelor.api.utils;

public final class TimeUtil {
    private TimeUtil() {
    }

    /** Milliseconds since the epoch. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
