package com.taldelor.api;

/**
 * Login and logout results of a TaldelorAPI.
 */
public interface TaldelorLoginListener {
    void onLogin(String appKey, String username, int errorCode);
    void onLogout(String appKey, String username, int errorCode);
}
