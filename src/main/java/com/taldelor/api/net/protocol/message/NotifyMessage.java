package com.taldelor.api.net.protocol.message;

import com.taldelor.api.net.Packet;
import com.taldelor.api.net.message.CommandType;

/**
 * A server notice that SelectorThread drops without dispatching.
 */
public class NotifyMessage extends Packet {
    public NotifyMessage(int messageId) {
        super(CommandType.NOTIFY, messageId);
    }

    @Override
    public byte[] encode() throws Exception {
        return new byte[0];
    }
}
