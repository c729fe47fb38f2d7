/*
 * Base for every message kind, carrying the id, creation time, target (a user, room or group),
 * sender, a record id and raw extra bytes. It has no equals or hashCode of its own, so messages
 * compare by identity even when their messageID values match.
 */
package com.taldelor.api.bean;

import java.io.Serializable;

public abstract class TaldelorMessage implements Serializable {
	private String messageID; //消息ID，唯一标识一条消息
	private long createTime; //消息创建时间，时间戳
	private TaldelorTargetable target; //消息所属目标，可以是GotyeUser，TaldelorGroup或GotyeRoom
	private TaldelorUser sender; //消息发送者
	private String recordID;
	private byte[] extraData;

	/**
	 * recordID and extraData are not set here and start as null.
	 */
	public TaldelorMessage(String id, long time, TaldelorTargetable target, TaldelorUser sender) {
		messageID = id;
		createTime = time;
		this.target = target;
		this.sender = sender;
	}

	/**
	 * 获取消息创建时间，时间戳
	 */
	public long getCreateTime() {
		return createTime;
	}

	public byte[] getExtraData() {
		return extraData;
	}

	/**
	 * 获取消息消息ID，唯一标识一条消息
	 */
	public String getMessageID() {
		return messageID;
	}

	public String getRecordID() {
		return recordID;
	}

	/**
	 * 获取消息发送者
	 */
	public TaldelorUser getSender() {
		return sender;
	}

	/**
	 * 获取消息所属目标，可以是GotyeUser，TaldelorGroup或GotyeRoom。
	 */
	public TaldelorTargetable getTarget() {
		return target;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setExtraData(byte[] extraData) {
		// Stores the caller's array itself, so later writes to that array change this message's
		// data too.
		this.extraData = extraData;
	}

	public void setMessageID(String id) {
		messageID = id;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	public void setSender(TaldelorUser sender) {
		this.sender = sender;
	}

	public void setTarget(TaldelorTargetable target) {
		this.target = target;
	}

	@Override
	public String toString() {
		// Omits recordID and extraData.
		return "TaldelorMessage [" +
				"messageID=" + messageID +
				", createTime=" + createTime +
				", target=" + target +
				", sender=" + sender +
				"]";
	}
}
