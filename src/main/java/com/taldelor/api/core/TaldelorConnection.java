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
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.net.MessageDispatcher;
import com.taldelor.api.net.Packet;

import com.taldelor.api.net.message.PayloadMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * SKELETON: the socket issue makes this the dispatcher over SelectorThread.
 */
public final class TaldelorConnection implements MessageDispatcher {

    /** A room the user is in, with the chat id of its voice session. */
    public static final class RoomEntry {
        public TaldelorRoom room;
        public String chatId;
        public TaldelorTargetable target;
        public String senderName;
    }

    public TaldelorConnection(AbsContext context, TaldelorClient client, AbsBundle bundle,
            Hashtable<Long, RoomEntry> enteredRooms, ArrayList<TaldelorLoginListener> loginListeners,
            ArrayList<TaldelorRoomListener> roomListeners, ArrayList<TaldelorChatListener> chatListeners,
            ArrayList<TaldelorUserListener> userListeners, ArrayList<InternalListener> internalListeners,
            ArrayList<TaldelorGroupListener> groupListeners, AbsHttpQueue httpQueue, AbsHandler handler) {
    }

    /** TEMPORARY no-op (helper C, to compile GetOfflineMsgCommand); helper B's branch provides the real one. */
    public static void dispatchPayload(PayloadMessage message, AbsHandler handler,
            List<TaldelorGroupListener> listeners, String appKey, String username) {
    }

    @Override
    public void dispatch(Packet packet) {
    }

    @Override
    public void send(Packet packet) {
    }

    @Override
    public void login(String password) {
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public long getSelfUserId() {
        return 0;
    }
}
