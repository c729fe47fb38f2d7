package com.taldelor.api.net;

import com.taldelor.api.net.message.CommandType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One frame of the socket protocol: the header fields (type, message id, sequence) and a body that
 * each kind writes with write() and reads back with read(), big-endian as DataOutputStream writes.
 * The chat server stand-in uses the same classes, so both ends share each layout.
 */
public abstract class Packet {
    private CommandType type;
    private int messageId;
    private int sequence;
    private ByteBuffer buffer;
    private Object extra;
    private Packet request;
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

    protected void write(DataOutputStream out) throws IOException {
    }

    protected void read(DataInputStream in) throws IOException {
    }

    public byte[] encode() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** Takes the header fields; the body is read into getBuffer() and parsed by finish(). */
    public void decode(CommandType type, int length, int sequence, byte[] body) {
        this.type = type;
        this.sequence = sequence;
        this.buffer = ByteBuffer.wrap(body);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void finish() throws Exception {
        read(new DataInputStream(new ByteArrayInputStream(buffer.array(), 0, buffer.capacity())));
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

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getCommand() {
        return messageId;
    }

    /** An answer carries the message id of its request. */
    public int getRequestCommand() {
        return messageId;
    }

    public boolean isResponseExpected() {
        return false;
    }

    public void setRequest(Packet request) {
        this.request = request;
    }

    /** For a received answer: the request it answers (SelectorThread pairs them). */
    public Packet getRequest() {
        return request;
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

    protected static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data == null ? 0 : data.length);
        if (data != null)
            out.write(data);
    }

    protected static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    protected static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeUTF(s == null ? "" : s);
    }
}
