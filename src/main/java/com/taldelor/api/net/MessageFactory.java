package com.taldelor.api.net;

import com.taldelor.api.net.message.ClientOnlineNotify;

/**
 * Every packet kind of the socket protocol; the ordinal is the message id in the frame header. A
 * request's answer and the server's pushes use the id of the request kind (see Messages).
 */
public enum MessageFactory {
    C2V_NOTIFY_CLIENT_ONLINE,
    C2U_REQ_ENTER_ROOM_API,
    C2U_REQ_LEAVE_ROOM_API,
    C2U_REQ_ROOM_SENDMSG_API,
    C2U_REQ_SHORT_MSG_API,
    C2U_REQ_GROUP_SENDMSG_API,
    C2U_REQ_USER_LIST_API,
    C2U_REQ_ROOM_VOICEBEGIN_API,
    C2U_REQ_ROOM_VOICEEND_API,
    C2V_REQ_ROOM_SENDVOICE,
    C2U_REQ_LOGIN_API,
    C2U_REQ_LOGOUT_API;

    public Packet create() {
        switch (this) {
        case C2V_NOTIFY_CLIENT_ONLINE:
            return new ClientOnlineNotify();
        case C2U_REQ_ENTER_ROOM_API:
            return new Messages.EnterRoomMessage();
        case C2U_REQ_LEAVE_ROOM_API:
            return new Messages.LeaveRoomMessage();
        case C2U_REQ_ROOM_SENDMSG_API:
            return new Messages.RoomMessage();
        case C2U_REQ_SHORT_MSG_API:
            return new Messages.ShortMessage();
        case C2U_REQ_GROUP_SENDMSG_API:
            return new Messages.GroupMessage();
        case C2U_REQ_USER_LIST_API:
            return new Messages.UserListMessage();
        case C2U_REQ_ROOM_VOICEBEGIN_API:
            return new Messages.VoiceBeginMessage();
        case C2U_REQ_ROOM_VOICEEND_API:
            return new Messages.VoiceEndMessage();
        case C2V_REQ_ROOM_SENDVOICE:
            return new Messages.RoomVoiceMessage();
        case C2U_REQ_LOGIN_API:
            return new Messages.LoginMessage();
        default:
            return new Messages.LogoutMessage();
        }
    }

    /** A packet for a received message id, or null for an unknown one. */
    public static Packet create(int id) {
        return id >= 0 && id < values().length ? values()[id].create() : null;
    }

    public static Packet createById(int id) {
        return create(id);
    }
}
