/*
 * STAND-IN for the chat service's socket server (not the real service): login, rooms, user, room
 * and group messages, payloads, voice messages and live room talk, over the SDK's 7-byte-header
 * frames on loopback, with its state in ServerState. Bodies are read and written with the SDK's own
 * packet classes (com.taldelor.api.net.Messages): an answer goes back as the request's packet
 * (type RESPONSE, same id and sequence), a push as a packet of the same kind (type NOTIFY,
 * sequence 0). Every change to the state happens under the state's lock.
 */
package com.taldelor.server;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Messages.ChatMessage;
import com.taldelor.api.net.Messages.EnterRoomMessage;
import com.taldelor.api.net.Messages.LoginMessage;
import com.taldelor.api.net.Messages.Request;
import com.taldelor.api.net.Messages.RoomRequest;
import com.taldelor.api.net.Messages.TalkPacket;
import com.taldelor.api.net.Messages.UserListMessage;
import com.taldelor.api.net.Messages.VoiceBeginMessage;
import com.taldelor.api.net.Messages.VoiceEndMessage;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.message.CommandType;
import com.taldelor.api.net.message.MessageContentType;
import com.taldelor.api.net.message.PayloadMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ChatServer {
    /** Not logged in. */
    public static final int CODE_NO_LOGIN = 401;
    /** No such room or group, or the sender is not in it. */
    public static final int CODE_NOT_MEMBER = 404;
    /** Someone else talks in the room. */
    public static final int CODE_MIC_BUSY = 503;
    private static final int PAGE_SIZE = 16;

    private final ServerState state;
    private final Map<String, Client> online = new HashMap<String, Client>();
    /** Room id to the member who holds its mic. */
    private final Map<Long, Client> mics = new HashMap<Long, Client>();
    private final List<Client> clients = new ArrayList<Client>();
    private long talkSessions;
    private ServerSocket server;

    public ChatServer(ServerState state) {
        this.state = state;
    }

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Client client = new Client(server.accept());
                    synchronized (state) {
                        clients.add(client);
                    }
                    daemon(client);
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        synchronized (state) {
            for (Client client : clients)
                client.close();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "chat-server");
        thread.setDaemon(true);
        thread.start();
    }

    private static String chatId(long roomId) {
        return "room" + roomId;
    }

    /** Sends a push to the members of a room other than the one named. */
    private void toRoom(long roomId, String except, Packet push) {
        for (String member : state.room(roomId).members) {
            Client client = online.get(member);
            if (client != null && !member.equals(except))
                client.send(CommandType.NOTIFY, push, 0);
        }
    }

    private final class Client implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;
        private String name;
        private long talkSession;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    CommandType type = CommandType.values()[in.readUnsignedByte()];
                    byte[] body = new byte[in.readUnsignedShort() - 2];
                    int id = in.readUnsignedShort();
                    int sequence = in.readUnsignedShort();
                    in.readFully(body);
                    Packet packet = MessageFactory.create(id);
                    // the keep-alive (ClientOnlineNotify) needs no answer
                    if (!(packet instanceof Request))
                        continue;
                    packet.decode(type, body.length, sequence, body);
                    packet.finish();
                    synchronized (state) {
                        handle((Request) packet);
                    }
                }
            } catch (Exception e) {
                // the client went away or sent what is not a frame
            } finally {
                synchronized (state) {
                    logout();
                    clients.remove(this);
                }
                close();
            }
        }

        void send(CommandType type, Packet packet, int sequence) {
            try {
                byte[] body = packet.encode();
                out.writeByte(type.ordinal());
                out.writeShort(body.length + 2);
                out.writeShort(packet.getMessageId());
                out.writeShort(sequence);
                out.write(body);
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        private void handle(Request request) {
            MessageFactory kind = MessageFactory.values()[request.getMessageId()];
            if (name == null && kind != MessageFactory.C2U_REQ_LOGIN_API)
                request.code = CODE_NO_LOGIN;
            else if (request instanceof ChatMessage)
                chat((ChatMessage) request);
            else if (request instanceof RoomRequest)
                room(kind, (RoomRequest) request);
            else if (kind == MessageFactory.C2U_REQ_LOGIN_API) {
                logout();
                name = ((LoginMessage) request).name;
                ((LoginMessage) request).userId = state.user(name).id;
                online.put(name, this);
            } else if (kind == MessageFactory.C2U_REQ_LOGOUT_API)
                logout();
            if (request.isResponseExpected())
                send(CommandType.RESPONSE, request, request.getSequence());
        }

        private void room(MessageFactory kind, RoomRequest request) {
            long roomId = request.roomId;
            List<String> members = state.room(roomId).members;
            boolean member = members.contains(name);
            if (kind == MessageFactory.C2U_REQ_ENTER_ROOM_API) {
                if (!member)
                    members.add(name);
                ((EnterRoomMessage) request).chatId = chatId(roomId);
            } else if (kind == MessageFactory.C2U_REQ_LEAVE_ROOM_API) {
                leave(roomId);
            } else if (kind == MessageFactory.C2U_REQ_USER_LIST_API) {
                int from = Math.min(members.size(), (((UserListMessage) request).page & 0xff) * PAGE_SIZE);
                ((UserListMessage) request).users.addAll(members.subList(from, Math.min(members.size(), from + PAGE_SIZE)));
            } else if (kind == MessageFactory.C2U_REQ_ROOM_VOICEBEGIN_API) {
                Client talker = mics.get(roomId);
                if (!member) {
                    request.code = CODE_NOT_MEMBER;
                } else if (talker != null && talker != this) {
                    request.code = CODE_MIC_BUSY;
                } else {
                    mics.put(roomId, this);
                    talkSession = ++talkSessions;
                    ((VoiceBeginMessage) request).sessionId = talkSession;
                }
            } else if (mics.get(roomId) == this) {
                // a VoiceEnd sent before the grant arrived carries session 0: it ends the talk too
                if (kind == MessageFactory.C2U_REQ_ROOM_VOICEEND_API) {
                    freeMic(roomId);
                } else {
                    TalkPacket voice = (TalkPacket) request;
                    voice.chatId = chatId(roomId);
                    voice.sessionId = talkSession;
                    voice.sender = name;
                    toRoom(roomId, name, voice);
                }
            }
        }

        /** Ends this member's talk in the room: the others get the end notice. */
        private void freeMic(long roomId) {
            mics.remove(roomId);
            VoiceEndMessage end = new VoiceEndMessage();
            end.setEndInfo(roomId, talkSession);
            end.chatId = chatId(roomId);
            end.sender = name;
            toRoom(roomId, name, end);
        }

        private void leave(long roomId) {
            if (mics.get(roomId) == this)
                freeMic(roomId);
            state.room(roomId).members.remove(name);
        }

        private void logout() {
            if (name == null)
                return;
            for (Long roomId : new ArrayList<Long>(state.rooms.keySet()))
                if (state.rooms.get(roomId).members.contains(name))
                    leave(roomId);
            online.remove(name, this);
            name = null;
        }

        /**
         * Stores the message and pushes it to the receivers who are online; for a user or group,
         * the others' copies wait in state.offline. A voice message's frames stay here, and the
         * receivers get their download URL instead.
         */
        private void chat(ChatMessage request) {
            TaldelorMessage message = request.getMessage();
            message.setSender(new TaldelorUser(name));
            ServerState.StoredMessage stored = new ServerState.StoredMessage();
            stored.id = message.getMessageID();
            stored.time = message.getCreateTime();
            stored.sender = name;
            stored.extra = message.getExtraData();
            stored.kind = -1;
            TaldelorTargetType targetType = TaldelorTargetType.getTargetType(message.getTarget());
            stored.targetType = targetType.ordinal();
            List<String> receivers = null;
            if (targetType == TaldelorTargetType.TALDELOR_USER) {
                stored.target = ((TaldelorUser) message.getTarget()).getUsername();
                state.user(stored.target);
                receivers = Collections.singletonList(stored.target);
            } else if (targetType == TaldelorTargetType.TALDELOR_ROOM) {
                long roomId = ((TaldelorRoom) message.getTarget()).getRoomID();
                stored.target = String.valueOf(roomId);
                receivers = state.room(roomId).members;
            } else {
                stored.target = ((TaldelorGroup) message.getTarget()).getGroupId();
                for (ServerState.Group group : state.groups.values())
                    if (String.valueOf(group.id).equals(stored.target))
                        receivers = group.members;
            }
            if (receivers == null || targetType != TaldelorTargetType.TALDELOR_USER && !receivers.contains(name)) {
                request.code = CODE_NOT_MEMBER;
                return;
            }
            if (message instanceof TaldelorTextMessage) {
                stored.kind = MessageContentType.EMT_TEXT.ordinal();
                stored.text = ((TaldelorTextMessage) message).getText();
            } else if (message instanceof TaldelorVoiceMessage) {
                TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
                stored.kind = MessageContentType.EMT_VOICEFILE_EX.ordinal();
                stored.durationMs = voice.getDuration();
                stored.voiceId = UUID.randomUUID().toString();
                state.voices.put(stored.voiceId, voice.getVoiceData().toByteArray());
                voice.setDownloadUrl(state.resourceBase + stored.voiceId);
                voice.setVoiceData(null);
            } else {
                stored.payload = ((PayloadMessage) message).getPayload();
            }
            state.messages.add(stored);
            for (String receiver : receivers) {
                Client client = online.get(receiver);
                if (receiver.equals(name))
                    continue;
                if (client != null)
                    client.send(CommandType.NOTIFY, request, 0);
                else if (targetType != TaldelorTargetType.TALDELOR_ROOM)
                    state.offline.computeIfAbsent(receiver, k -> new ArrayList<ServerState.StoredMessage>()).add(stored);
            }
        }
    }
}
