package com.taldelor.api.bean;

public enum TaldelorTargetType {
	/**
	 * 用户
	 */
	 TALDELOR_USER,
	/**
	 *房间
	 */
	 TALDELOR_ROOM,
	/**
	 *圈子
	 */
	 TALDELOR_GROUP;
	
	
	
	/**
	 * Returns null for a null target or for any TaldelorTargetable that is not a user, room or group.
	 */
	public static TaldelorTargetType getTargetType(TaldelorTargetable t) {
		if(t != null) {
			if(t instanceof TaldelorUser) {
				return TaldelorTargetType.TALDELOR_USER;
			} else if(t instanceof TaldelorRoom) {
				return TaldelorTargetType.TALDELOR_ROOM;
			} else if(t instanceof TaldelorGroup) {
				return TaldelorTargetType.TALDELOR_GROUP;
			}
		}
		
		return null;
	}
}
