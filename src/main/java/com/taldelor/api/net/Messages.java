/*
 * Defines the body layout of every socket packet kind as nested Packet subclasses. Each write or
 * read override calls its parent's first, so fields go out and come back in class order. Request
 * puts the 4-byte result code first, RoomRequest adds the room id, TalkPacket adds session, chat
 * id and sender, and the leaf classes append their own fields. Each class's write and read must
 * keep the same field order because the peer parses with these same classes. Strings go through
 * writeString, so a null field comes back as an empty string after a round trip.
 */
package com.taldelor.api.net;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.net.message.CommandType;
import com.taldelor.api.net.message.MessageContentType;
import com.taldelor.api.net.message.PayloadMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The packets of the socket protocol. A request, its answer (type RESPONSE, same message id and
 * sequence) and the server's push of the same kind (type NOTIFY, sequence 0) share one layout: a
 * 4-byte result code, then the fields of the kind. The client fills the request fields, the
 * server the answer fields, so no body is ever empty.
 */
public final class Messages {
    /**
     * Only a holder of the nested classes; it is never instantiated.
     */
    private Messages() {
    }

    public static class Request extends Packet {
        public int code;

        /**
         * The message id is the factory constant's ordinal, which MessageFactory.create(int) maps
         * back to the same kind when a frame arrives. The type starts as REQUEST, and decode
         * replaces it with a received frame's header type.
         */
        Request(MessageFactory factory) {
            super(CommandType.REQUEST, factory.ordinal());
        }

        @Override
        public boolean isResponseExpected() {
            return true;
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            // The code fills the first 4 bytes of every body, so subclasses write their own fields
            // only after calling super.write.
            out.writeInt(code);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            code = in.readInt();
        }
    }

    /** Login of name; the answer carries the user id. */
    public static class LoginMessage extends Request {
        public String name;
        public String appKey;
        public String password;
        /**
         * Written even in the outgoing request so the layout stays fixed; the answer's value lands
         * here on read.
         */
        public long userId;

        public LoginMessage() {
            super(MessageFactory.C2U_REQ_LOGIN_API);
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            super.write(out);
            writeString(out, name);
            writeString(out, appKey);
            writeString(out, password);
            out.writeLong(userId);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            name = in.readUTF();
            appKey = in.readUTF();
            password = in.readUTF();
            userId = in.readLong();
        }
    }

    public static class LogoutMessage extends Request {
        public LogoutMessage() {
            super(MessageFactory.C2U_REQ_LOGOUT_API);
        }
    }

    /** Base of the requests about one room. */
    public static class RoomRequest extends Request {
        /**
         * Written right after the code as 8 bytes, so it fills bytes 4 to 11 of every room
         * request's body.
         */
        public long roomId;

        RoomRequest(MessageFactory factory) {
            super(factory);
        }

        public void setRoomId(long roomId) {
            this.roomId = roomId;
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            super.write(out);
            out.writeLong(roomId);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            roomId = in.readLong();
        }
    }

    /** The answer carries the chat id of the room's voice. */
    public static class EnterRoomMessage extends RoomRequest {
        /**
         * Written after roomId; a request that has not set it sends an empty string.
         */
        public String chatId;

        public EnterRoomMessage() {
            super(MessageFactory.C2U_REQ_ENTER_ROOM_API);
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            super.write(out);
            writeString(out, chatId);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            chatId = in.readUTF();
        }
    }

    public static class LeaveRoomMessage extends RoomRequest {
        public LeaveRoomMessage() {
            super(MessageFactory.C2U_REQ_LEAVE_ROOM_API);
        }
    }

    /** A user, room or group message; the client puts it in the extra map under "message". */
    public static class ChatMessage extends Request {
        /**
         * Cached after the first lookup, so a later change to the extra map is not seen.
         */
        private TaldelorMessage message;

        ChatMessage(MessageFactory factory) {
            super(factory);
        }

        public TaldelorMessage getMessage() {
            // Only a Map extra is searched; any other extra leaves message null.
            if (message == null && getExtra() instanceof Map)
                message = (TaldelorMessage) ((Map<?, ?>) getExtra()).get("message");
            return message;
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            super.write(out);
            TaldelorMessage m = getMessage();
            TaldelorTargetable t = m.getTarget();
            // The content kind byte picks the tail: text for a text message; duration, URL and
            // voice bytes for a voice message; a raw payload for anything else, which is then cast
            // to PayloadMessage. The value -1 goes out as byte 0xFF and reads back as -1 through
            // readByte.
            int kind = m instanceof TaldelorTextMessage ? MessageContentType.EMT_TEXT.ordinal()
                    : m instanceof TaldelorVoiceMessage ? MessageContentType.EMT_VOICEFILE_EX.ordinal() : -1;
            out.writeByte(kind);
            writeString(out, m.getMessageID());
            out.writeLong(m.getCreateTime());
            // A missing sender is written as an empty name, so the reader builds a TaldelorUser
            // with an empty username rather than null.
            writeString(out, m.getSender() == null ? null : m.getSender().getUsername());
            out.writeByte(TaldelorTargetType.getTargetType(t).ordinal());
            // The target travels as a string: the username, the room id in decimal (room 42
            // becomes "42", which read turns back with Long.parseLong), or else the group id.
            writeString(out, t instanceof TaldelorUser ? ((TaldelorUser) t).getUsername()
                    : t instanceof TaldelorRoom ? String.valueOf(((TaldelorRoom) t).getRoomID())
                    : ((TaldelorGroup) t).getGroupId());
            // Extra data comes before the content tail, here and in read, with a 4-byte length;
            // null is written as length 0 and reads back as an empty array.
            writeBytes(out, m.getExtraData());
            if (kind == MessageContentType.EMT_TEXT.ordinal()) {
                writeString(out, ((TaldelorTextMessage) m).getText());
            } else if (kind == MessageContentType.EMT_VOICEFILE_EX.ordinal()) {
                TaldelorVoiceMessage v = (TaldelorVoiceMessage) m;
                out.writeLong(v.getDuration());
                writeString(out, v.getDownloadUrl());
                // Null voice data also goes out as length 0.
                writeBytes(out, v.getVoiceData() == null ? null : v.getVoiceData().toByteArray());
            } else {
                writeBytes(out, ((PayloadMessage) m).getPayload());
            }
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            // Fields are read in exactly the order write put them, so any change to one side must
            // be mirrored in the other.
            int kind = in.readByte();
            String id = in.readUTF();
            long time = in.readLong();
            TaldelorUser sender = new TaldelorUser(in.readUTF());
            int targetType = in.readByte();
            String name = in.readUTF();
            // Any target type other than user or room becomes a group.
            TaldelorTargetable target = targetType == TaldelorTargetType.TALDELOR_USER.ordinal() ? new TaldelorUser(name)
                    : targetType == TaldelorTargetType.TALDELOR_ROOM.ordinal() ? new TaldelorRoom(Long.parseLong(name))
                    : new TaldelorGroup(name);
            byte[] extraData = readBytes(in);
            if (kind == MessageContentType.EMT_TEXT.ordinal()) {
                TaldelorTextMessage text = new TaldelorTextMessage(id, time, target, sender);
                text.setText(in.readUTF());
                message = text;
            } else if (kind == MessageContentType.EMT_VOICEFILE_EX.ordinal()) {
                TaldelorVoiceMessage voice = new TaldelorVoiceMessage(id, time, target, sender);
                voice.setDuration(in.readLong());
                voice.setDownloadUrl(in.readUTF());
                // The voice bytes are wrapped in a fresh stream, so a zero-length body still
                // yields an empty, non-null stream.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(readBytes(in));
                voice.setVoiceData(data);
                message = voice;
            } else {
                PayloadMessage payload = new PayloadMessage(id, time, target, sender);
                payload.setPayload(readBytes(in));
                message = payload;
            }
            // Extra data is attached only now because it was read before the message object could
            // be built.
            message.setExtraData(extraData);
        }
    }

    public static class RoomMessage extends ChatMessage {
        public RoomMessage() {
            super(MessageFactory.C2U_REQ_ROOM_SENDMSG_API);
        }
    }

    public static class ShortMessage extends ChatMessage {
        public ShortMessage() {
            super(MessageFactory.C2U_REQ_SHORT_MSG_API);
        }
    }

    public static class GroupMessage extends ChatMessage {
        public GroupMessage() {
            super(MessageFactory.C2U_REQ_GROUP_SENDMSG_API);
        }
    }

    /** Members of a room, a page of 16 names; the answer carries the names. */
    public static class UserListMessage extends RoomRequest {
        public byte page;
        /**
         * A fresh instance starts empty, and read appends to the list, so reading into an instance
         * that already holds names keeps the old ones.
         */
        public List<String> users = new ArrayList<String>();

        public UserListMessage() {
            super(MessageFactory.C2U_REQ_USER_LIST_API);
        }

        public void setQuery(long roomId, byte page) {
            this.roomId = roomId;
            this.page = page;
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            super.write(out);
            out.writeByte(page);
            // The count is a 2-byte short; for example, 3 names give 00 03, then each name as a
            // 2-byte length followed by its modified UTF-8 bytes.
            out.writeShort(users.size());
            for (String user : users)
                writeString(out, user);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            page = in.readByte();
            // The count is read as signed, so a negative count adds no names.
            for (int n = in.readShort(); n > 0; n--)
                users.add(in.readUTF());
        }
    }

    /** Asks for the room's mic; the answer carries the talk session id. */
    public static class VoiceBeginMessage extends RoomRequest {
        /**
         * Also written by the request so both ends keep one layout; the answer's value replaces it
         * on read.
         */
        public long sessionId;

        public VoiceBeginMessage() {
            super(MessageFactory.C2U_REQ_ROOM_VOICEBEGIN_API);
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            super.write(out);
            out.writeLong(sessionId);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            sessionId = in.readLong();
        }
    }

    /**
     * Fields common to the talk packets: session, the room's chat id and the talker, which the
     * server fills when it relays them to the other members.
     */
    public static class TalkPacket extends RoomRequest {
        public long sessionId;
        public String chatId;
        public String sender;

        TalkPacket(MessageFactory factory) {
            super(factory);
        }

        /**
         * Overrides Request's true, so talk packets are sent without expecting an answer.
         */
        @Override
        public boolean isResponseExpected() {
            return false;
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            // After the code and room id come the session id as 8 bytes, then two strings; a
            // sender that has not been set goes out as an empty string.
            super.write(out);
            out.writeLong(sessionId);
            writeString(out, chatId);
            writeString(out, sender);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            sessionId = in.readLong();
            chatId = in.readUTF();
            sender = in.readUTF();
        }
    }

    /** Frees the mic; relayed to the other members as the end of the talk. */
    public static class VoiceEndMessage extends TalkPacket {
        public VoiceEndMessage() {
            super(MessageFactory.C2U_REQ_ROOM_VOICEEND_API);
        }

        /**
         * Only room and session are set; chatId and sender stay null and are written as empty
         * strings.
         */
        public void setEndInfo(long roomId, long sessionId) {
            this.roomId = roomId;
            this.sessionId = sessionId;
        }
    }

    /** AMR frames of a live talk, relayed to the other members of the room. */
    public static class RoomVoiceMessage extends TalkPacket {
        public byte[] data;

        public RoomVoiceMessage() {
            super(MessageFactory.C2V_REQ_ROOM_SENDVOICE);
        }

        public void setVoiceRoomId(Long roomId) {
            this.roomId = roomId;
        }

        /**
         * The slice is copied, so the caller may reuse its buffer right afterwards; for example,
         * start 0 and len 26 keep two 13-byte frames. A start+len past the end pads with zero
         * bytes, and a start past the end throws.
         */
        public void setVoice(String chatId, long sessionId, int frames, byte[] data, int start, int len) {
            this.chatId = chatId;
            this.sessionId = sessionId;
            this.data = Arrays.copyOfRange(data, start, start + len);
        }

        /**
         * The target rides in the packet's extra slot and is not written to the body.
         */
        public void setTarget(Object target) {
            setExtra(target);
        }

        public void setSenderName(String senderName) {
            this.sender = senderName;
        }

        @Override
        protected void write(DataOutputStream out) throws IOException {
            super.write(out);
            // The frames go last with a 4-byte length, so the body is code, room id, session id,
            // chat id, sender, then data.
            writeBytes(out, data);
        }

        @Override
        protected void read(DataInputStream in) throws IOException {
            super.read(in);
            data = readBytes(in);
        }
    }
}
