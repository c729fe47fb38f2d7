/*
 * Wraps the Context the SDK runs in, the application context from Taldelor.init, and forwards
 * content-resolver and shared-preferences lookups to it.
 */
package com.taldelor.api.absl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Android context the SDK runs in.
 */
public class AbsContext {
    private final Context context;

    public AbsContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
