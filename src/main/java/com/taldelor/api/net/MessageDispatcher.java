package com.taldelor.api.net;

/**
 * Sends packets for the client and receives what SelectorThread hands on.
 */
public interface MessageDispatcher {
    void dispatch(Packet packet);

    void send(Packet packet);

    void login(String password);

    void logout();

    boolean isConnected();

    long getSelfUserId();
}
