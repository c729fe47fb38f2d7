package com.taldelor.api.net;

/**
 * A frame connection to the chat server.
 */
public interface Connection {
    Packet receive() throws Exception;

    void send(Packet message) throws Exception;

    void connect(String address, int port) throws Exception;

    void close() throws Exception;

    long getBytesSent();

    long getBytesReceived();
}
