/*
 * Builds the client-online notify packet. Its body is only the session key bytes, set before
 * encoding.
 */
package com.taldelor.api.net.message;

import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Packet;

/**
 * Keep-alive: tells the server this session is still online.
 */
public class ClientOnlineNotify extends Packet {
    private byte[] sessionKey;

    public ClientOnlineNotify() {
        // Sent as a NOTIFY packet whose message number is the ordinal of C2V_NOTIFY_CLIENT_ONLINE.
        super(CommandType.NOTIFY, MessageFactory.C2V_NOTIFY_CLIENT_ONLINE.ordinal());
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public byte[] encode() throws Exception {
        // With no key set, the body is an empty array rather than null. The key array is returned
        // as it is, not copied.
        return sessionKey == null ? new byte[0] : sessionKey;
    }
}
