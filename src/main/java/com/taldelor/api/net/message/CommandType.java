package com.taldelor.api.net.message;

/**
 * The frame's type byte is the ordinal of one of these.
 */
public enum CommandType {
    REQUEST, RESPONSE, NOTIFY, CONTROL
}
