package com.taldelor.api.net.message;

/**
 * First byte of a group payload message.
 */
public enum GroupPacketType {
    APPLY_JOIN_GROUP, RESP_APPLY_JOIN_GROUP, ENT_GROUP_INVITE
}
