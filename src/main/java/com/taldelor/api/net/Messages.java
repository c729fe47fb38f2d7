package com.taldelor.api.net;

import com.taldelor.api.net.message.CommandType;

/**
 * The request packets TaldelorClient sends. SKELETON: the socket issue fills their bodies.
 */
public final class Messages {
    private Messages() {
    }

    static class Request extends Packet {
        Request(MessageFactory factory) {
            super(CommandType.REQUEST, factory.ordinal());
        }

        @Override
        public byte[] encode() throws Exception {
            return new byte[0];
        }
    }

    public static class EnterRoomMessage extends Request {
        public EnterRoomMessage() {
            super(MessageFactory.C2U_REQ_ENTER_ROOM_API);
        }

        public void setRoomId(long roomId) {
        }
    }

    public static class LeaveRoomMessage extends Request {
        public LeaveRoomMessage() {
            super(MessageFactory.C2U_REQ_LEAVE_ROOM_API);
        }

        public void setRoomId(long roomId) {
        }
    }

    public static class RoomMessage extends Request {
        public RoomMessage() {
            super(MessageFactory.C2U_REQ_ROOM_SENDMSG_API);
        }
    }

    public static class ShortMessage extends Request {
        public ShortMessage() {
            super(MessageFactory.C2U_REQ_SHORT_MSG_API);
        }
    }

    public static class GroupMessage extends Request {
        public GroupMessage() {
            super(MessageFactory.C2U_REQ_GROUP_SENDMSG_API);
        }
    }

    public static class UserListMessage extends Request {
        public UserListMessage() {
            super(MessageFactory.C2U_REQ_USER_LIST_API);
        }

        public void setQuery(long roomId, byte page) {
        }
    }

    public static class VoiceBeginMessage extends Request {
        public VoiceBeginMessage() {
            super(MessageFactory.C2U_REQ_ROOM_VOICEBEGIN_API);
        }

        public void setRoomId(long roomId) {
        }
    }

    public static class VoiceEndMessage extends Request {
        public VoiceEndMessage() {
            super(MessageFactory.C2U_REQ_ROOM_VOICEEND_API);
        }

        public void setEndInfo(long roomId, long sessionId) {
        }
    }

    public static class RoomVoiceMessage extends Request {
        public RoomVoiceMessage() {
            super(MessageFactory.C2V_REQ_ROOM_SENDVOICE);
        }

        public void setVoiceRoomId(Long roomId) {
        }

        public void setVoice(String chatId, long sessionId, int frames, byte[] data, int start, int len) {
        }

        public void setTarget(Object target) {
        }

        public void setSenderName(String senderName) {
        }
    }
}
