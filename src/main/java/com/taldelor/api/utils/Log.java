/*
 * Sends every SDK log line to android.util.Log under one shared tag, with the caller's tag put in
 * front of the message text; f logs at info level, the same as i. codeToString turns a result code
 * into readable text for log lines, and any code it does not list comes back as a label with the
 * number itself.
 */
package com.taldelor.api.utils;

/**
 * The SDK's log, over android.util.Log; f is the message log.
 */
public final class Log {
    private static final String TAG = "taldelor";

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(TAG, tag + " " + msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(TAG, tag + " " + msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(TAG, tag + " " + msg);
    }

    public static void f(String tag, String msg) {
        android.util.Log.i(TAG, tag + " " + msg);
    }

    /** The meaning of a result code, for the logs. */
    public static String codeToString(int code) {
        switch (code) {
        case 0:
            return "成功";
        case 304:
            return "网络断开";
        case 500:
        case 503:
        case 600:
            return "抢麦失败";
        case 504:
            return "录音时间到";
        case 505:
            return "录音中止";
        default:
            return "错误码 " + code;
        }
    }
}
