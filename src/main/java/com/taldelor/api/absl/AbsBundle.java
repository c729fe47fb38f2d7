package com.taldelor.api.absl;

import java.util.Properties;

/**
 * The SDK's settings: the shipped taldelor.properties overlaid by the caller's properties.
 */
public class AbsBundle {
    private final Properties properties;

    public AbsBundle(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }
}
