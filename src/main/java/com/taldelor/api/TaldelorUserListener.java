package com.taldelor.api;

/**
 * User events; the API keeps a list of these listeners.
 */
public interface TaldelorUserListener {
}
