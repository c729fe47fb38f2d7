/*
 * Keeps one client's link to the chat server. Requests are numbered and handed to a lazily started
 * SelectorThread. Every answer, server push and unsent request comes back through dispatch.
 * dispatch keeps the login flags and the entered-rooms table current, and feeds room talk into
 * PlayCenter sessions. It also keeps sent and received text or voice messages in local history and
 * posts listener calls through the handler. The room table and listener lists are passed in and
 * held by reference, so the caller's changes to them are seen here.
 */
package com.taldelor.api.core;

import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorGroupListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.PlayCenter;
import com.taldelor.api.net.MessageDispatcher;
import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Messages.ChatMessage;
import com.taldelor.api.net.Messages.EnterRoomMessage;
import com.taldelor.api.net.Messages.LoginMessage;
import com.taldelor.api.net.Messages.Request;
import com.taldelor.api.net.Messages.RoomVoiceMessage;
import com.taldelor.api.net.Messages.TalkPacket;
import com.taldelor.api.net.Messages.UserListMessage;
import com.taldelor.api.net.Messages.VoiceBeginMessage;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.command.GetHistoryMessageCommand;
import com.taldelor.api.net.command.SyncCommand;
import com.taldelor.api.net.connection.SelectorThread;
import com.taldelor.api.net.message.CommandType;
import com.taldelor.api.net.message.GroupPacketType;
import com.taldelor.api.net.message.PayloadMessage;
import com.taldelor.api.net.protocol.message.ControlMessage;
import com.taldelor.api.utils.Log;
import com.taldelor.api.utils.StringUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The client's socket side: sends requests through a SelectorThread to the chat server that
 * taldelor.server.host/port name, and turns answers and pushes into listener calls posted on the
 * handler. dispatch runs on the selector thread.
 */
public final class TaldelorConnection implements MessageDispatcher {

    /** A room the user is in, with the chat id of its voice session. */
    public static final class RoomEntry {
        public TaldelorRoom room;
        /**
         * Set from the enter-room answer. Also the prefix of this room's talk keys in talks and in
         * PlayCenter.
         */
        public String chatId;
        /**
         * Set to the room itself once it is entered.
         */
        public TaldelorTargetable target;
        /**
         * Set to this client's username on entry.
         */
        public String senderName;
    }

    /** Code of a request that could not be sent, or of a login lost with its connection. */
    private static final int CODE_NETWORK = 304;

    private final AbsContext context;
    private final TaldelorClient client;
    private final AbsBundle bundle;
    /**
     * Keyed by room id. Filled on a successful enter and emptied by left.
     */
    private final Hashtable<Long, RoomEntry> enteredRooms;
    private final ArrayList<TaldelorLoginListener> loginListeners;
    private final ArrayList<TaldelorRoomListener> roomListeners;
    private final ArrayList<TaldelorChatListener> chatListeners;
    private final ArrayList<InternalListener> internalListeners;
    private final ArrayList<TaldelorGroupListener> groupListeners;
    private final AbsHandler handler;
    /**
     * Daemon timer whose monitor also guards the lazy creation of the selector thread.
     */
    private final Timer timer = new Timer(true);
    private final AtomicInteger sequence = new AtomicInteger();
    /** PlayCenter sessions of the talks being relayed to this user: chat id + "-" + session id. */
    private final Set<String> talks = new HashSet<String>();
    private SelectorThread thread;
    /**
     * connected follows ControlMessage states, and loggedIn follows login and logout answers.
     * loginSent marks a login still waiting for its answer. All three are written on the selector
     * thread and read from others, hence volatile.
     */
    private volatile boolean connected;
    private volatile boolean loggedIn;
    private volatile boolean loginSent;
    /**
     * Id from the last successful login answer.
     */
    private long selfUserId;

    /**
     * Only stores references. No thread or socket is opened until the first send.
     */
    public TaldelorConnection(AbsContext context, TaldelorClient client, AbsBundle bundle,
            Hashtable<Long, RoomEntry> enteredRooms, ArrayList<TaldelorLoginListener> loginListeners,
            ArrayList<TaldelorRoomListener> roomListeners, ArrayList<TaldelorChatListener> chatListeners,
            ArrayList<TaldelorUserListener> userListeners, ArrayList<InternalListener> internalListeners,
            ArrayList<TaldelorGroupListener> groupListeners, AbsHttpQueue httpQueue, AbsHandler handler) {
        this.context = context;
        this.client = client;
        this.bundle = bundle;
        this.enteredRooms = enteredRooms;
        this.loginListeners = loginListeners;
        this.roomListeners = roomListeners;
        this.chatListeners = chatListeners;
        this.internalListeners = internalListeners;
        this.groupListeners = groupListeners;
        this.handler = handler;
    }

    /**
     * Read from the client on each call rather than cached.
     */
    private String appKey() {
        return client.getAppKey();
    }

    private String username() {
        return client.getUsername();
    }

    /**
     * Opens the selector and starts the thread on first use. Synchronizing on timer keeps two
     * concurrent senders from starting two threads.
     */
    private SelectorThread selector() throws IOException {
        synchronized (timer) {
            if (thread == null) {
                thread = new SelectorThread(Selector.open(), this, 0, null, timer);
                thread.setDaemon(true);
                thread.start();
            }
            return thread;
        }
    }

    @Override
    public void send(Packet packet) {
        // Sequence numbers stay in 1..65535. A counter of 1 gives 2, 65534 gives 65535, and 65535
        // wraps to 1. floorMod keeps the result non-negative even after the int counter overflows.
        packet.setSequence(Math.floorMod(sequence.incrementAndGet(), 0xffff) + 1);
        try {
            // Host and port are read on every send. A missing or non-numeric port throws here and
            // is only logged, so the packet is dropped without any listener call.
            selector().send(bundle.getString("taldelor.server.host"),
                    Integer.parseInt(bundle.getString("taldelor.server.port")), packet);
        } catch (Exception e) {
            Log.e("", "send failed: " + e);
        }
    }

    @Override
    public void login(String password) {
        // Set before sending, so a connection drop before the answer becomes onLogin with
        // CODE_NETWORK.
        loginSent = true;
        LoginMessage message = (LoginMessage) MessageFactory.C2U_REQ_LOGIN_API.create();
        message.name = username();
        message.appKey = appKey();
        message.password = password;
        send(message);
    }

    @Override
    public void logout() {
        // Login state is cleared only when the logout answer reaches dispatch.
        send(MessageFactory.C2U_REQ_LOGOUT_API.create());
    }

    @Override
    public boolean isConnected() {
        // True only while the socket is up and the last login answer succeeded.
        return connected && loggedIn;
    }

    @Override
    public long getSelfUserId() {
        return selfUserId;
    }

    @Override
    public void dispatch(Packet packet) {
        if (packet instanceof ControlMessage) {
            // Connection state changes carry no request and get their own handling.
            connectionChanged(((ControlMessage) packet).getState());
            return;
        }
        Request p = (Request) packet;
        // NOTIFY packets are server pushes, with no request of this client behind them.
        boolean push = p.getType() == CommandType.NOTIFY;
        // A request that SelectorThread could not send comes back itself.
        boolean unsent = p.getType() == CommandType.REQUEST;
        // For an answer, this is the request it answers, which carries the extra data read below.
        Packet request = unsent ? p : p.getRequest();
        // An unsent request is reported with CODE_NETWORK and serves as its own request.
        if (unsent)
            p.code = CODE_NETWORK;
        // An answer whose request is unknown is dropped.
        if (!push && request == null)
            return;
        // Copied into a final local because the posted lambdas run later, on the main looper.
        final int code = p.code;
        // The message id indexes MessageFactory's constants, so it must equal a constant's
        // ordinal.
        switch (MessageFactory.values()[p.getMessageId()]) {
        case C2U_REQ_LOGIN_API:
            // Cleared so a later drop is not also reported as a failed login.
            loginSent = false;
            loggedIn = code == 0;
            if (loggedIn)
                selfUserId = ((LoginMessage) p).userId;
            post(handler, loginListeners, l -> l.onLogin(appKey(), username(), code));
            break;
        case C2U_REQ_LOGOUT_API:
            // A logout answer clears the login and every room, whatever its code.
            loggedIn = false;
            leaveAll();
            post(handler, loginListeners, l -> l.onLogout(appKey(), username(), code));
            break;
        case C2U_REQ_ENTER_ROOM_API: {
            final RoomEntry entry = (RoomEntry) request.getExtra();
            // Only on success is the entry filled and stored. Listeners are told either way.
            if (code == 0) {
                entry.chatId = ((EnterRoomMessage) p).chatId;
                entry.target = entry.room;
                entry.senderName = username();
                enteredRooms.put(entry.room.getRoomID(), entry);
            }
            post(handler, roomListeners, l -> l.onEnterRoom(appKey(), username(), entry.room, entry.chatId, code));
            break;
        }
        case C2U_REQ_LEAVE_ROOM_API: {
            final TaldelorRoom room = ((RoomEntry) request.getExtra()).room;
            if (code == 0)
                left(room.getRoomID());
            post(handler, roomListeners, l -> l.onLeaveRoom(appKey(), username(), room, code));
            break;
        }
        case C2U_REQ_USER_LIST_API: {
            final Map<?, ?> query = (Map<?, ?>) request.getExtra();
            final List<TaldelorUser> users = new ArrayList<TaldelorUser>();
            // Each returned name becomes a TaldelorUser holding just that name.
            for (String name : ((UserListMessage) p).users)
                users.add(new TaldelorUser(name));
            // The request's extra map supplies the room and the page, which is unboxed from
            // Integer.
            post(handler, roomListeners, l -> l.onGetRoomUserList(appKey(), username(), (TaldelorRoom) query.get("room"),
                    (Integer) query.get("page"), users, code));
            break;
        }
        case C2U_REQ_ROOM_SENDMSG_API:
        case C2U_REQ_SHORT_MSG_API:
        case C2U_REQ_GROUP_SENDMSG_API: {
            // A push carries the incoming message itself. For an answer, the message is taken from
            // the request that was sent.
            final TaldelorMessage message = ((ChatMessage) (push ? p : request)).getMessage();
            if (push) {
                // Pushes go to receive and never produce onSendMessage.
                receive(message);
                break;
            }
            if (code == 0)
                keep(message);
            post(handler, chatListeners, l -> l.onSendMessage(appKey(), username(), message, code));
            break;
        }
        case C2U_REQ_ROOM_VOICEBEGIN_API: {
            final TaldelorRoom room = (TaldelorRoom) request.getExtra();
            // entry is null for a room not entered through this connection.
            final RoomEntry entry = enteredRooms.get(room.getRoomID());
            final long sessionId = ((VoiceBeginMessage) p).sessionId;
            post(handler, internalListeners, l -> l.onRequestMic(appKey(), username(), room, entry, sessionId, code));
            break;
        }
        case C2U_REQ_ROOM_VOICEEND_API:
        case C2V_REQ_ROOM_SENDVOICE:
            // Only pushes are relayed; answers to this client's own talk requests are ignored.
            if (push)
                relayTalk((TalkPacket) p);
            break;
        default:
            break;
        }
    }

    /**
     * State -1: connected; 0 closed while paused; 1 lost (SelectorThread then reconnects, and a new
     * login is the user's).
     */
    private void connectionChanged(int state) {
        // Any state other than -1 counts as disconnected.
        connected = state == -1;
        if (connected)
            return;
        // Read and cleared before deciding, so a waiting login is reported once.
        boolean pending = loginSent;
        loginSent = false;
        // A live login becomes onLogout with CODE_NETWORK, and a waiting one becomes onLogin with
        // CODE_NETWORK. Otherwise nothing is posted.
        if (loggedIn) {
            loggedIn = false;
            leaveAll();
            post(handler, loginListeners, l -> l.onLogout(appKey(), username(), CODE_NETWORK));
        } else if (pending) {
            post(handler, loginListeners, l -> l.onLogin(appKey(), username(), CODE_NETWORK));
        }
    }

    /** Plays a talk another member of a room relays: its packets, then its end. */
    private void relayTalk(TalkPacket talk) {
        // One key per talk session. Chat id c7 with session 42 gives "c7-42".
        String key = talk.chatId + "-" + talk.sessionId;
        // A talk packet that is not a RoomVoiceMessage ends its session, but only if one was
        // started.
        if (!(talk instanceof RoomVoiceMessage)) {
            if (talks.remove(key))
                PlayCenter.getInstance().endSession(key);
            return;
        }
        // The first packet of a session starts a PlayCenter session that reports to the chat
        // listeners. Later packets only feed data.
        if (talks.add(key)) {
            PlayCenter.VoiceSession session = new PlayCenter.VoiceSession(talk.sender, key,
                    new TaldelorRoom(talk.roomId), new TaldelorUser(talk.sender));
            session.setHandler(handler);
            session.setListeners(chatListeners);
            PlayCenter.getInstance().startSession(key, session);
        }
        byte[] data = ((RoomVoiceMessage) talk).data;
        // Feeds the packet's whole payload.
        PlayCenter.getInstance().feedVoiceData(key, data, 0, data.length);
    }

    private void left(long roomId) {
        RoomEntry entry = enteredRooms.remove(roomId);
        if (entry == null)
            return;
        // The dash keeps chat id c1 from matching sessions of c10, since "c1-" is not a prefix of
        // "c10-5".
        final String prefix = entry.chatId + "-";
        PlayCenter.getInstance().stopSessionsWithPrefix(prefix);
        // Drops this room's keys so a later packet of the same talk would start a new session.
        talks.removeIf(key -> key.startsWith(prefix));
    }

    private void leaveAll() {
        // Copies the keys first because left removes entries from the table.
        for (Long roomId : new ArrayList<Long>(enteredRooms.keySet()))
            left(roomId);
    }

    private void receive(final TaldelorMessage message) {
        // Group payloads go to the group listeners instead and are not kept in history.
        if (message instanceof PayloadMessage) {
            dispatchPayload((PayloadMessage) message, handler, groupListeners, appKey(), username());
            return;
        }
        if (message instanceof TaldelorTextMessage) {
            TaldelorTextMessage text = (TaldelorTextMessage) message;
            text.setText(SyncCommand.filter(context.getContext(),
                    TaldelorTargetType.getTargetType(message.getTarget()), text.getText()));
        }
        keep(message);
        // Posted after keep, so history already holds the message when listeners run.
        post(handler, chatListeners, l -> l.onReceiveMessage(appKey(), message.getSender().getUsername(), message));
    }

    /** Local history of the text and voice messages this user sends or receives. */
    private void keep(TaldelorMessage message) {
        if (message instanceof TaldelorTextMessage || message instanceof TaldelorVoiceMessage)
            GetHistoryMessageCommand.keepLocal(username(), message);
    }

    /**
     * Decodes a group payload (little-endian: type byte, for RESP_APPLY_JOIN_GROUP an agree byte,
     * 8-byte group id, 1-byte name length, name, 2-byte reason length, reason; see
     * TaldelorClient.applyJoinGroup) and posts it to the group listeners; the sender is the
     * applicant, the one who answered, or the inviter.
     */
    public static void dispatchPayload(PayloadMessage message, AbsHandler handler,
            final List<TaldelorGroupListener> listeners, final String appKey, final String username) {
        // Everything after the type byte is read in little-endian order.
        ByteBuffer in = ByteBuffer.wrap(message.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        final GroupPacketType type = GroupPacketType.values()[in.get()];
        // The agree byte is present only for RESP_APPLY_JOIN_GROUP. The && short-circuits, so for
        // other types that byte is not consumed.
        final boolean agree = type == GroupPacketType.RESP_APPLY_JOIN_GROUP && in.get() == 1;
        final TaldelorGroup group = new TaldelorGroup(String.valueOf(in.getLong()));
        // The & 0xff reads the length byte unsigned, so 0xC8 gives 200, not -56.
        byte[] name = new byte[in.get() & 0xff];
        in.get(name);
        group.setGroupName(StringUtil.getString(name));
        // The reason length is read unsigned too, so 0x8000 gives 32768.
        byte[] reason = new byte[in.getShort() & 0xffff];
        in.get(reason);
        final String text = StringUtil.getString(reason);
        final TaldelorUser sender = message.getSender();
        post(handler, listeners, l -> {
            // Any type other than the two apply types is treated as an invite.
            if (type == GroupPacketType.APPLY_JOIN_GROUP)
                l.onApplyJoinGroup(appKey, username, group, sender, text);
            else if (type == GroupPacketType.RESP_APPLY_JOIN_GROUP)
                l.onRespApplyJoinGroup(appKey, username, group, sender, agree, text);
            else
                l.onReceiveGroupInvite(appKey, username, group, sender, text);
        });
    }

    private static <T> void post(AbsHandler handler, final List<T> listeners, final Consumer<T> call) {
        // Every call goes through the handler, so listeners run on the main looper, never on the
        // selector thread.
        handler.postAbs(() -> {
            // A listener that throws is logged, and the rest are still called.
            for (T listener : new ArrayList<T>(listeners)) {
                try {
                    call.accept(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
