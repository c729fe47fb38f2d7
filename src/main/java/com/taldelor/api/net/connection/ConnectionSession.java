/*
 * Holds the state of one server channel: its address, connection and channel, an outgoing packet
 * queue, the session key and sequence, pending requests keyed by string, a retry budget and
 * partial-read buffers. Sessions compare equal by host and port alone, so two sessions for the
 * same endpoint count as the same key in hash-based collections. The inner KeepAliveTask sends a
 * client-online notification on the session's connection each time it runs.
 */
package com.taldelor.api.net.connection;

import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.message.ClientOnlineNotify;
import com.taldelor.api.utils.Log;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

final class ConnectionSession {

    public String host;
    public int port;
    public ChannelConnection connection;
    public SocketChannel channel;
    public LinkedBlockingQueue<Packet> sendQueue = new LinkedBlockingQueue<Packet>();
    public byte[] sessionKey;
    public int sequence;
    private SelectionKey selectionKey;
    /**
     * Starts at RETRY_LIMIT, which is 5.
     */
    public int retriesLeft = RETRY_LIMIT;

    public TimerTask keepAliveTask = new KeepAliveTask();

    static int RETRY_LIMIT = 5;
    private static int STATE_CONNECTING = 1;
    private static int STATE_CONNECTED = 2;
    private static int STATE_CLOSED = 3;

    public HashMap<String, Packet> pendingRequests = new HashMap<String, Packet>();

    /** Read state of this channel: the header buffer, the buffer being filled and its packet. */
    public ByteBuffer headBuffer = ByteBuffer.allocate(7);
    public ByteBuffer inBuffer = headBuffer;
    public Packet packet;
    public boolean readPkgHead = true;

    public ConnectionSession() {

    }

    public final class KeepAliveTask extends TimerTask {

        private ConnectionSession session;

        public KeepAliveTask() {
            session = ConnectionSession.this;
        }

        @Override
        public void run() {
            try {
                // Both host and connection must be set before the timer fires, because each is
                // dereferenced here.
                Log.d("", "keep alive = " + session.host.trim() + ":"
                        + session.port);
                // The notification carries the current session key; a send failure is only
                // printed, so the timer thread keeps running.
                ClientOnlineNotify request = (ClientOnlineNotify) MessageFactory.C2V_NOTIFY_CLIENT_ONLINE
                        .create();
                request.setSessionKey(session.sessionKey);
                session.connection.send(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void resetKeepAliveTask() {
        // A java.util.TimerTask that has been scheduled or cancelled cannot be scheduled again, so
        // rescheduling needs a fresh instance.
        keepAliveTask = new KeepAliveTask();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ConnectionSession that = (ConnectionSession) o;
        // Only host and port take part; the channel, key, queues and buffers are ignored, matching
        // hashCode.
        if (host != null ? !host.equals(that.host) : that.host != null)
            return false;
        if (port != that.port)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: a null host and port 80 give 31 * 31 + 80 = 1041.
        int result = 31 + ((host == null) ? 0 : host.hashCode());
        result = 31 * result + port;
        return result;

    }
}
