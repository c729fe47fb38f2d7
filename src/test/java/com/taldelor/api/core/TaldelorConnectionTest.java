/*
 * Drives TaldelorAPI and SelectorThread over real sockets. One test runs the shared chat fixture
 * through login, room entry and member lists, leaving and logout. Two tests cut the connection,
 * one by stopping a private server and one with a bare socket that closes, and check that code 304
 * reaches the login and the pending request. The last test feeds hand-built frames from two bare
 * servers into a SelectorThread to check that split frames are reassembled and unknown packets are
 * skipped.
 */
package com.taldelor.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.net.MessageDispatcher;
import com.taldelor.api.net.MessageFactory;
import com.taldelor.api.net.Messages.LoginMessage;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.connection.SelectorThread;
import com.taldelor.api.net.message.CommandType;
import com.taldelor.server.ChatFixture;
import com.taldelor.server.ChatFixture.User;
import com.taldelor.server.ChatServer;
import com.taldelor.server.ServerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        // The self user id kept by the API must match the id the server state gave this user at
        // login.
        assertEquals(ChatFixture.state.users.get("amy").id, amy.api.getUserState("taldelor_self_userid"));

        // A second user who is already logged in, so the room ends up with two members.
        User ben = ChatFixture.online("ben");
        TaldelorRoom room = new TaldelorRoom(201);
        amy.api.enterRoom(room);
        Object[] entered = amy.await("onEnterRoom");
        assertEquals("room201 0", entered[4] + " " + entered[5]);
        ben.api.enterRoom(room);
        ben.await("onEnterRoom");
        // Entered rooms are kept per API: the second user entering the same room adds nothing to
        // the first user's list.
        assertEquals(Arrays.asList(room), amy.api.getUserState("taldelor_entered_rooms"));
        // targets of other kinds are never equal
        assertFalse(room.equals(new TaldelorUser("amy")) || new TaldelorUser("amy").equals(room)
                || new TaldelorGroup("201").equals(room));
        amy.api.getRoomUserList(room, 0);
        // Page 0 lists both members, compared by TaldelorUser equality in the order the server
        // returns them.
        assertEquals(Arrays.asList(new TaldelorUser("amy"), new TaldelorUser("ben")), amy.await("onGetRoomUserList")[5]);

        amy.api.leaveRoom(room);
        assertEquals(0, amy.await("onLeaveRoom")[4]);
        // Leaving empties the list at once, and the remaining member's page no longer shows the
        // user who left.
        assertEquals(Collections.emptyList(), amy.api.getUserState("taldelor_entered_rooms"));
        ben.api.getRoomUserList(room, 0);
        assertEquals(Arrays.asList(new TaldelorUser("ben")), ben.await("onGetRoomUserList")[5]);

        amy.api.logout();
        assertEquals(0, amy.await("onLogout")[3]);
        assertFalse(amy.api.isOnline());
    }

    @Test
    public void aLostConnectionEndsTheLogin() throws Exception {
        // A private server instead of the shared fixture, so stopping it ends only this user's
        // connection; start(0) takes a free port.
        ChatServer server = new ChatServer(new ServerState());
        User ole = ChatFixture.user("ole", server.start(0));
        ole.api.login(null);
        ole.await("onLogin");
        assertTrue(ole.api.isOnline());
        // The test makes no API call after this: dropping the socket alone must end the login with
        // 304 and leave the API offline.
        server.stop();
        assertEquals(304, ole.await("onLogout")[3]);
        assertFalse(ole.api.isOnline());
    }

    @Test
    public void aLostConnectionFailsTheRequestsItHeld() throws Exception {
        // A bare socket that never answers: the enterRoom request is still pending when the socket
        // closes, so its callback must carry 304.
        try (ServerSocket server = new ServerSocket(0)) {
            User pia = ChatFixture.user("pia", server.getLocalPort());
            pia.api.enterRoom(new TaldelorRoom(5));
            try (Socket socket = server.accept()) {
                // Reading one byte waits until the client has written, so the close comes after
                // the request is being held.
                socket.getInputStream().read();
            }
            assertEquals(304, pia.await("onEnterRoom")[5]);
        }
    }

    /** Reads frames until a request comes, and gives back its frame bytes. */
    private static byte[] request(Socket socket) throws Exception {
        // The first three bytes are a type byte and a big-endian 16-bit length, and the whole
        // frame is that length plus 5 bytes. For length 5 the frame is 10 bytes: 3 are read first
        // and 7 after. Frames of any type other than REQUEST are read in full and skipped.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] frame = new byte[7];
            in.readFully(frame, 0, 3);
            // The initial size of 7 does not matter, because copyOf resizes the array to the full
            // frame length.
            frame = Arrays.copyOf(frame, 5 + ((frame[1] & 0xff) << 8 | frame[2] & 0xff));
            in.readFully(frame, 3, frame.length - 3);
            if (frame[0] == CommandType.REQUEST.ordinal())
                return frame;
        }
    }

    @Test
    public void repliesOfTwoServersArriveWholeAndUnknownPacketsAreSkipped() throws Exception {
        LinkedBlockingQueue<Packet> got = new LinkedBlockingQueue<Packet>();
        // A dispatcher proxy that keeps only packets whose getRequest is set, that is, answers
        // paired with a sent request; every other call returns null.
        MessageDispatcher dispatcher = (MessageDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MessageDispatcher.class }, (proxy, method, args) -> {
                    if (method.getName().equals("dispatch") && ((Packet) args[0]).getRequest() != null)
                        got.add((Packet) args[0]);
                    return null;
                });
        SelectorThread thread = new SelectorThread(Selector.open(), dispatcher, 0, null, new Timer(true));
        thread.setDaemon(true);
        thread.start();
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            for (ServerSocket server : Arrays.asList(a, b)) {
                LoginMessage login = (LoginMessage) MessageFactory.C2U_REQ_LOGIN_API.create();
                login.name = server == a ? "amy" : "ben";
                // Distinct sequences, together with the names, tell the two answers apart after
                // they cross.
                login.setSequence(server == a ? 1 : 2);
                thread.send("127.0.0.1", server.getLocalPort(), login);
            }
            try (Socket sa = a.accept(); Socket sb = b.accept()) {
                // Each answer is the server's own request frame with the type byte changed to
                // RESPONSE, so its body echoes the name and the sequence.
                byte[] answerA = request(sa), answerB = request(sb);
                answerA[0] = answerB[0] = (byte) CommandType.RESPONSE.ordinal();
                OutputStream outA = sa.getOutputStream(), outB = sb.getOutputStream();
                // amy's answer comes in two parts; ben's between them, after a packet of no known kind
                outA.write(answerA, 0, 3);
                // The pauses make the selector see the first server's 3 header bytes, then the
                // second server's whole frames, then the rest of the first frame on separate
                // wake-ups, so the partial header has to be kept per connection.
                Thread.sleep(300);
                // Type byte 2 is NOTIFY's ordinal, and length 5 makes this a 10-byte frame. It has
                // to be consumed without desynchronising the answer that follows it.
                outB.write(new byte[] { 2, 0, 5, 0x7f, 0, 0, 0, 1, 2, 3 });
                outB.write(answerB);
                Thread.sleep(300);
                outA.write(answerA, 3, answerA.length - 3);
                String names = "";
                for (int i = 0; i < 2; i++) {
                    // Waits up to 5 seconds for each answer; on a timeout poll gives null and the
                    // test fails when it reads the name.
                    Packet answer = got.poll(5, TimeUnit.SECONDS);
                    names += ((LoginMessage) answer).name + answer.getSequence();
                }
                // The second server's answer is complete first, so it must be dispatched first.
                assertEquals("ben2amy1", names);
            }
        }
    }
}
