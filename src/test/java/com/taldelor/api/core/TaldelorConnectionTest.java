package com.taldelor.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.server.ChatFixture;
import com.taldelor.server.ChatFixture.User;
import com.taldelor.server.ChatServer;
import com.taldelor.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The session and room calls of TaldelorAPI over the socket. */
@RunWith(RobolectricTestRunner.class)
public class TaldelorConnectionTest {
    @Test
    public void sessionRoomsAndUserList() {
        User amy = ChatFixture.user("amy");
        assertFalse(amy.api.isOnline());
        amy.api.login(null);
        assertEquals(0, amy.await("onLogin")[3]);
        assertTrue(amy.api.isOnline());
        assertEquals(ChatFixture.state.users.get("amy").id, amy.api.getUserState("taldelor_self_userid"));

        User ben = ChatFixture.online("ben");
        TaldelorRoom room = new TaldelorRoom(201);
        amy.api.enterRoom(room);
        Object[] entered = amy.await("onEnterRoom");
        assertEquals("room201 0", entered[4] + " " + entered[5]);
        ben.api.enterRoom(room);
        ben.await("onEnterRoom");
        assertEquals(Arrays.asList(room), amy.api.getUserState("taldelor_entered_rooms"));
        amy.api.getRoomUserList(room, 0);
        assertEquals(Arrays.asList(new TaldelorUser("amy"), new TaldelorUser("ben")), amy.await("onGetRoomUserList")[5]);

        amy.api.leaveRoom(room);
        assertEquals(0, amy.await("onLeaveRoom")[4]);
        assertEquals(Collections.emptyList(), amy.api.getUserState("taldelor_entered_rooms"));
        ben.api.getRoomUserList(room, 0);
        assertEquals(Arrays.asList(new TaldelorUser("ben")), ben.await("onGetRoomUserList")[5]);

        amy.api.logout();
        assertEquals(0, amy.await("onLogout")[3]);
        assertFalse(amy.api.isOnline());
    }

    @Test
    public void aLostConnectionEndsTheLogin() throws Exception {
        ChatServer server = new ChatServer(new ServerState());
        User ole = ChatFixture.user("ole", server.start(0));
        ole.api.login(null);
        ole.await("onLogin");
        assertTrue(ole.api.isOnline());
        server.stop();
        assertEquals(304, ole.await("onLogout")[3]);
        assertFalse(ole.api.isOnline());
    }
}
