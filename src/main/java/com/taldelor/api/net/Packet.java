package com.taldelor.api.net;

import com.taldelor.api.net.message.CommandType;

import java.nio.ByteBuffer;

/**
 * One frame of the socket protocol. SKELETON: the socket issue fills the wire format.
 */
public abstract class Packet {
    private CommandType type;
    private int messageId;
    private int sequence;
    private ByteBuffer buffer;
    private Object extra;
    private Packet response;
    private int state;
    private int size;
    private long sessionId;
    private byte[] token;
    private String host;
    private int port;

    protected Packet(CommandType type, int messageId) {
        this.type = type;
        this.messageId = messageId;
    }

    public abstract byte[] encode() throws Exception;

    public void decode(CommandType type, int length, int sequence, byte[] body) {
        this.type = type;
        this.sequence = sequence;
        this.buffer = ByteBuffer.wrap(body);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void finish() throws Exception {
    }

    public void finish(int state) {
        this.state = state;
    }

    public CommandType getType() {
        return type;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getSequence() {
        return sequence;
    }

    public int getCommand() {
        return messageId;
    }

    public int getRequestCommand() {
        return messageId;
    }

    public boolean isResponseExpected() {
        return false;
    }

    public void setResponse(Packet response) {
        this.response = response;
    }

    public Packet getResponse() {
        return response;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getExtra() {
        return extra;
    }
}
