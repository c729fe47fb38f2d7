package com.taldelor.api;

/**
 * Customer service events; the API keeps a list of these listeners.
 */
public interface TaldelorCSListener {
}
