/*
 * Carries a server's connection state as a CONTROL packet with message id -1; host, port and state
 * are filled in through setters after construction and read back by whoever receives it. encode
 * gives an empty array, so the packet has no body on the wire.
 */
package com.taldelor.api.net.protocol.message;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.message.CommandType;

/**
 * Connection state of a server, made by SelectorThread: -1 connected, 0 closed while paused, 1 lost.
 */
public class ControlMessage extends Packet {
    private String host;
    private int port;
    private int state;

    public ControlMessage() {
        super(CommandType.CONTROL, -1);
    }

    @Override
    public byte[] encode() throws Exception {
        return new byte[0];
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
