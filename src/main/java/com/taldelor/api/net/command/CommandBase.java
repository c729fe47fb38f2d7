package com.taldelor.api.net.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A command's name and form parameters.
 */
public abstract class CommandBase {
    private final String name;
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    protected CommandBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUrl(String apiUrl) {
        return apiUrl + name;
    }

    /** A null value is sent as an empty one. */
    public final void addParam(String key, String value) {
        params.add(new NameValuePair(key, value == null ? "" : value));
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    /** The body cipher key; none by default. */
    public String getKey() {
        return null;
    }

    public boolean needsEncryption() {
        return false;
    }
}
