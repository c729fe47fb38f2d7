package com.taldelor.api.exception;

/**
 * A packet that could not be encoded for sending.
 */
public class TaldelorEncodException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaldelorEncodException(String message) {
        super(message);
    }
}
