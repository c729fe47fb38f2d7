/*
 * Null-tolerant string checks and UTF-8 conversions between strings and bytes: isEmpty treats null
 * and "" alike, and escapeNull turns null into "".
 */
package com.taldelor.api.utils;

import java.nio.charset.StandardCharsets;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String escapeNull(String s) {
        return s == null ? "" : s;
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
