/*
 * Holds a raw byte payload together with the id, timestamp, receiver and sender that are passed to
 * TaldelorMessage; the setter stores the given array and the getter returns it without copying.
 */
package com.taldelor.api.net.message;

import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;

public final class PayloadMessage extends TaldelorMessage {

	/**
	 * Payload内容，Payload消息的传输内容
	 */
	private byte[] payload;

	public PayloadMessage(String messageId, long timestamp, TaldelorTargetable receiver, TaldelorUser sender) {
		super(messageId, timestamp, receiver, sender);
	}

	public final void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public final byte[] getPayload() {
		return payload;
	}
}
