package com.taldelor.api.absl;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main looper, where listeners are called.
 */
public class AbsHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void postAbs(Runnable runnable) {
        handler.post(runnable);
    }
}
