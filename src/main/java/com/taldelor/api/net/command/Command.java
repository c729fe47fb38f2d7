package com.taldelor.api.net.command;

import java.io.InputStream;
import java.util.List;

/**
 * One HTTP API call, run by AbsHttpQueue: a form POST of getParams() to the API URL + getName().
 */
public interface Command {
    String getName();

    List<NameValuePair> getParams();

    int getPriority();

    boolean isAsync();

    boolean needsEncryption();

    boolean parseResponse(InputStream inputStream, long handler);

    void onStart();

    void onFailure(int exitCode);

    void onFinish();
}
