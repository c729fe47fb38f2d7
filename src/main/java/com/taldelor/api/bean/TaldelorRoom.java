/*
 * Holds one room's data as a message target; equals and hashCode use only roomID, so name, icon,
 * top flag and counts play no part in identity.
 */
package com.taldelor.api.bean;

public class TaldelorRoom implements TaldelorTargetable {
	private long roomID;
	private String roomName;
	private boolean top;
	private int userLimit;
	private int curUserCount; //目前在房间内的人数
	private String icon; //房间头像

	public TaldelorRoom(long rid) {
		this.roomID = rid;
	}

	@Override
	public final boolean equals(Object another) {
		if (this == another)
			return true;
		if (!(another instanceof TaldelorRoom))
			return false;
		TaldelorRoom temp = (TaldelorRoom) another;
		if (roomID != temp.roomID)
			return false;
		return true;
	}

	/**
	 * 获取房间内当前的人数
	 */
	public int getCurUerCount() {
		return curUserCount;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * 获取房间ID
	 */
	public long getRoomID() {
		return roomID;
	}

	/**
	 * 获取房间名字
	 */
	public String getRoomName() {
		return roomName;
	}

	/**
	 * 获取可以进入房间的最大用户数
	 */
	public int getUserLimit() {
		return userLimit;
	}

	@Override
	public final int hashCode() {
		// Folds the 64-bit id into an int the way Long.hashCode does, then adds 31: id 5 gives 31
		// + 5 = 36, while id 2^32 gives 31 + (2^32 + 1) = 2^32 + 32, whose low 32 bits are 32.
		return (int) (31 + (roomID ^ (roomID >>> 32)));
	}
	
	public boolean isTop(){
		return top;
	}
		
	public void setCurUerCount(int count) {
		curUserCount = count;
	}

	/**
	 * 设置房间头像
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * 设置房间ID
	 */
	public void setRoomID(long roomID) {
		// roomID is the hash key, so change it only while the room is not stored in a hash-based
		// collection.
		this.roomID = roomID;
	}

	/**
	 * 设置房间名字
	 */
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	

	public void setTop(boolean top) {
		this.top = top;
	}

	/**
	 * 设置可以进入房间的最大用户数
	 */
	public void setUserLimit(int userLimit) {
		this.userLimit = userLimit;
	}

	@Override
	public final String toString() {
		return "TaldelorRoom [roomID=" + roomID + "]";
	}
}
