/*
 * Writes packets onto an NIO SocketChannel taken from a ConnectionSession, using the same 7-byte
 * frame as SocketConnection. The frame is one type byte, a two-byte length, a two-byte message ID
 * and a two-byte sequence, then the encoded body. send serialises callers on the connection
 * object, builds the whole frame in memory and loops until the channel has taken every byte. close
 * closes the channel that the session also holds.
 */
package com.taldelor.api.net.connection;

import com.taldelor.api.exception.TaldelorEncodException;
import com.taldelor.api.codec.io.binary.ShortCodec;
import com.taldelor.api.net.Connection;
import com.taldelor.api.net.Packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class ChannelConnection implements Connection {

    private long bytesSent = 0;
    private long bytesReceived = 0;
    private SocketChannel channel;
    private ConnectionSession session;
    private OutputStream output;
    private InputStream input;
    /**
     * Only its length, 7, is used, to count frame header bytes.
     */
    private byte[] header = new byte[7];
    private DataInputStream reader;

    public ChannelConnection(ConnectionSession session) {
        channel = session.channel;
    }

    @Override
    public Packet receive() throws Exception {
    	return null;
    }

    @Override
    public void send(Packet message) throws Exception {
        synchronized (this) {
            byte[] encryptedBody = null;
            try {
                // An encode failure is rethrown as TaldelorEncodException carrying the original
                // message.
                encryptedBody = message.encode();
            } catch (Exception e) {
                throw new TaldelorEncodException("encrypt failed."
                        + e.getMessage());
            }
            ByteArrayOutputStream writer = new ByteArrayOutputStream();

            writer.write(message.getType().ordinal());
            // The length field is the body size plus 2, matching the length - 2 that
            // SocketConnection.receive reads back; for example, a 10-byte body writes 12.
            writer.write(ShortCodec.toBytes(encryptedBody.length + 2), 0, 2);
            writer.write(ShortCodec.toBytes(message.getMessageId()), 0, 2);
            writer.write(ShortCodec.toBytes(message.getSequence()), 0, 2);
            writer.write(encryptedBody, 0, encryptedBody.length);
            // Counts the 7 header bytes plus the body, for example 17 for a 10-byte body.
            bytesSent += header.length;
            bytesSent += encryptedBody.length;
            
            byte [] b = writer.toByteArray();
            ByteBuffer buf = ByteBuffer.wrap(b);
            buf.limit(b.length);
            int cnt=0;
            // A channel write may take only part of the buffer, so the loop repeats until the
            // running total reaches the frame length.
            while (buf.limit()>cnt) {
				cnt += channel.write(buf);
			}
            
            // Records the framed size on the packet once every byte has been written.
            message.setSize(header.length + encryptedBody.length);
        }
    }

    @Override
    public void connect(String address, int port) throws Exception {

    }

    @Override
    public void close() throws Exception {
        channel.close();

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
