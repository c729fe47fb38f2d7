/*
 * Sends commands to the HTTP API on background threads. The form body is built from each command's
 * parameters, and the outcome goes back through the command's own callbacks. Paths that complete
 * normally call onStart, then either parseResponse or onFailure, then onFinish.
 */
package com.taldelor.api.absl;

import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.net.command.Command;
import com.taldelor.api.net.command.NameValuePair;
import com.taldelor.api.utils.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs commands as form POSTs to their URL (the API URL setting + the command's name). postInqueue runs them one
 * after another, post beside each other.
 */
public class AbsHttpQueue {
    private final AbsBundle bundle;
    /**
     * A single worker thread, so postInqueue commands run in submission order, each finishing
     * before the next starts.
     */
    private final ExecutorService inQueue = Executors.newSingleThreadExecutor();
    /**
     * A cached pool, so post commands run concurrently, reusing idle threads and creating new ones
     * as needed.
     */
    private final ExecutorService beside = Executors.newCachedThreadPool();

    public AbsHttpQueue(AbsBundle bundle) {
        this.bundle = bundle;
    }

    public TaldelorRequestFuture post(Command command) {
        return submit(beside, command);
    }

    public TaldelorRequestFuture postInqueue(Command command) {
        return submit(inQueue, command);
    }

    private TaldelorRequestFuture submit(ExecutorService executor, final Command command) {
        TaldelorRequestFuture future = new TaldelorRequestFuture();
        executor.execute(new Runnable() {
            public void run() {
                execute(command);
            }
        });
        return future;
    }

    /**
     * The command's onFailure gets the HTTP status, or 0 when the server could not be reached. A command
     * that names no URL answers itself: parseResponse gets no stream.
     */
    void execute(Command command) {
        command.onStart();
        try {
            // The command builds its URL from the base setting; null means there is no network
            // call.
            String url = command.getUrl(bundle.getString("taldelor.api.url"));
            if (url == null) {
                command.parseResponse(null, 0);
                command.onFinish();
                return;
            }
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : command.getParams()) {
                // Puts a separator before every pair but the first, giving a=1&b=2.
                if (form.length() > 0) {
                    form.append('&');
                }
                // Keys and values are form-encoded. For example, key "user name" with value "a&b"
                // becomes user+name=a%26b.
                form.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // try-with-resources closes the request body before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int status = conn.getResponseCode();
            // Any status but 200, other 2xx codes included, counts as failure and the body is not
            // read.
            if (status != HttpURLConnection.HTTP_OK) {
                command.onFailure(status);
            } else {
                InputStream in = conn.getInputStream();
                // parseResponse reads the stream. This method does not close it, only disconnects
                // afterwards.
                command.parseResponse(in, 0);
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.e("http", command.getName() + " " + e);
            command.onFailure(0);
        }
        // Reached after both the success and the failure path.
        command.onFinish();
    }
}
