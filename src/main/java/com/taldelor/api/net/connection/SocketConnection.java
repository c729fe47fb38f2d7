/*
 * Carries packets over a blocking TCP Socket. Each frame has a 7-byte header (one command-type
 * byte, then two-byte length, message ID and sequence fields) followed by the encoded body.
 * connect must run before send or receive, because it creates the output stream and the
 * DataInputStream they use. send writes a frame while holding a lock on the connection. receive
 * blocks until a full header and body arrive, asks MessageFactory for a packet by ID and lets that
 * packet decode itself. Both paths add header and body sizes to their byte counters.
 */
package com.taldelor.api.net.connection;

import com.taldelor.api.codec.io.binary.ShortCodec;
import com.taldelor.api.exception.TaldelorEncodException;
import com.taldelor.api.media.HeaderCodec;
import com.taldelor.api.net.Connection;
import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.message.CommandType;
import com.taldelor.api.utils.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * 通信的连接类－此类基于socket
 * 
 */
public final class SocketConnection implements Connection {

    private long bytesSent = 0;
    private long bytesReceived = 0;
    private Socket socket;
    private OutputStream output;
    private InputStream input;
    private byte[] header = new byte[7];
    private DataInputStream reader;

    /**
     * Linger on with timeout 0 makes close reset the connection instead of waiting for unsent
     * data; the 45-second read timeout makes a blocked receive throw SocketTimeoutException.
     */
    public SocketConnection() {

        socket = new Socket();

        try {
            socket.setSoLinger(true, 0);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        try {
            socket.setSoTimeout(45000);
        } catch (SocketException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Packet receive() throws Exception {
        // readFully blocks until all 7 header bytes arrive and throws EOFException if the stream
        // ends first.
        reader.readFully(header);
        bytesReceived += header.length;

        // HeaderCodec decides the field offsets; the command type is taken directly from the first
        // byte.
        int messageId = HeaderCodec.readMessageId(header);
        byte messageType = header[0];
        int length = HeaderCodec.readLength(header);
        int sequence = HeaderCodec.readSequence(header);
        Log.d("", "receive seq --> " + sequence);

        // The length counts two bytes beyond the body, so a value under 2 cannot be a valid frame;
        // for example, length 12 means a 10-byte body.
        if (length < 2) {
            throw new IOException("invalid packet length: " + length);
        }
        byte[] body = new byte[length - 2];
        try {

            reader.readFully(body, 0, length - 2);
            bytesReceived += (length - 2);
        } catch (Exception e) {

            // Read errors reach the caller unchanged, leaving the stream part-way through a frame.
            throw e;
        }
        Packet message = null;
        try {
            // An unknown ID yields null; the body has already been consumed, so the next call
            // starts at the following frame.
            message = MessageFactory.createById(messageId);
            if (message != null) {
                // The type byte indexes CommandType.values(); a value outside that range throws,
                // and the catch below turns it into a null result.
                message.decode(CommandType.values()[messageType], length - 2,
                        sequence, body);
            }

        } catch (Exception e) {
            Log.d("", e.getMessage() + "");
            // Decode errors are logged and reported as null rather than thrown, so callers must
            // treat null as a skipped frame.
            message = null;
        }
        return message;
    }

    @Override
    public void send(Packet message) throws Exception {
        synchronized (this) {
            byte[] encryptedBody = null;
            try {
                encryptedBody = message.encode();
            } catch (Exception e) {
                throw new TaldelorEncodException("encrypt failed."
                        + e.getMessage());
            }
            // OutputStream.write(int) writes only the low byte of the ordinal.
            output.write(message.getType().ordinal());
            output.write(ShortCodec.toBytes(encryptedBody.length + 2), 0, 2);
            output.write(ShortCodec.toBytes(message.getMessageId()), 0, 2);
            output.write(ShortCodec.toBytes(message.getSequence()), 0, 2);
            output.write(encryptedBody, 0, encryptedBody.length);
            bytesSent += header.length;
            bytesSent += encryptedBody.length;
            // The flush happens before the lock is released, so concurrent senders cannot
            // interleave their bytes.
            output.flush();
            message.setSize(header.length + encryptedBody.length);
        }
    }

    @Override
    public void connect(String address, int port) throws Exception {

        // Connecting times out after 10 seconds; surrounding whitespace is trimmed from the
        // address first.
        socket.connect(
                new InetSocketAddress(address.trim(), port),
                10000);
        output = socket.getOutputStream();
        input = socket.getInputStream();
        reader = new DataInputStream(input);

    }

    @Override
    public void close() throws Exception {
        // The two shutdowns and the close are each tried separately with their errors ignored, so
        // one failing step does not skip the rest.
        try {
            socket.shutdownInput();
        } catch (Exception e) {
        }
        try {
            socket.shutdownOutput();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }

    }

    @Override
    public long getBytesSent() {
        return bytesSent;
    }

    @Override
    public long getBytesReceived() {
        return bytesReceived;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
