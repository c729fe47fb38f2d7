/*
 * Holds the single process-wide SDK state. init merges the settings and wraps the application
 * context, builds the HTTP queue, and points the PlayCenter thread at them. makeTaldelorAPIForUser
 * then hands these shared pieces to each new client. makeTaldelorAPIForUser reads bundle, so it
 * must follow init; before init, bundle is null and the call throws.
 */
package com.taldelor.api;

import android.content.Context;

import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.media.PlayCenter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Entry point of the SDK: init reads the settings, then makeTaldelorAPIForUser builds a client.
 */
public final class Taldelor {
    private static final Taldelor instance = new Taldelor();

    private AbsContext context;
    private AbsBundle bundle;
    private AbsHttpQueue httpQueue;
    /**
     * One main-looper handler shared by every client this instance makes.
     */
    private final AbsHandler handler = new AbsHandler();

    private Taldelor() {
    }

    public static Taldelor getInstance() {
        return instance;
    }

    /**
     * Settings come from the shipped taldelor.properties, overlaid by system properties of the same
     * names, then by the given properties. The first call also starts the PlayCenter thread.
     */
    public synchronized void init(Context context, Properties properties) {
        Properties settings = new Properties();
        try (InputStream in = Taldelor.class.getResourceAsStream("/taldelor.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("taldelor.properties unreadable", e);
        }
        // For each key in the shipped file, a system property of the same name wins. Keys found
        // only in system properties are not picked up.
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        // The caller's entries override both layers and may add keys the file lacks.
        settings.putAll(properties);
        // Wraps the application context rather than the given one, so the stored context is not
        // tied to an Activity passed in.
        this.context = new AbsContext(context.getApplicationContext());
        this.bundle = new AbsBundle(settings);
        this.httpQueue = new AbsHttpQueue(bundle);
        PlayCenter playCenter = PlayCenter.getInstance();
        playCenter.setContext(this.context);
        playCenter.setBundle(bundle);
        // A Thread can be started only once. A later init still updates the running PlayCenter's
        // context and bundle but skips the start. Daemon, so it does not keep the process alive.
        if (playCenter.getState() == Thread.State.NEW) {
            playCenter.setDaemon(true);
            playCenter.start();
        }
    }

    public AbsContext getApplicationContext() {
        return context;
    }

    public TaldelorAPI makeTaldelorAPIForUser(String username) {
        // The app key comes from the merged settings. Each call makes a new client that shares
        // this instance's context, bundle, HTTP queue and handler.
        return new TaldelorClient(context, bundle.getString("taldelor.app.appkey"), username, bundle, handler,
                httpQueue, handler);
    }
}
