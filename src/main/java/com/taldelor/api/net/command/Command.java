package com.taldelor.api.net.command;

import java.io.InputStream;
import java.util.List;

/**
 * One HTTP API call, run by AbsHttpQueue: a form POST of getParams() to getUrl().
 */
public interface Command {
    String getName();

    /** Where the command goes: the API URL setting + its name, unless it names its own URL. */
    String getUrl(String apiUrl);

    List<NameValuePair> getParams();

    int getPriority();

    boolean isAsync();

    boolean needsEncryption();

    boolean parseResponse(InputStream inputStream, long handler);

    void onStart();

    void onFailure(int status);

    void onFinish();
}
