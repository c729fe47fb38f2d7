/*
 * Checks the chat server's delivery rules, as seen by SDK users from ChatFixture and by bare
 * SocketConnection clients that exchange wire messages directly. The tests seed and read the
 * single shared ServerState behind the fixture's server: its groups, offline store and stored
 * voices. They cover group text and join requests, voice messages kept for download, and the rule
 * of one talker per room, whose voice is relayed to the room's other members.
 */
package com.taldelor.server;

import static com.taldelor.server.ChatFixture.online;
import static com.taldelor.server.ChatFixture.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.Messages.EnterRoomMessage;
import com.taldelor.api.net.Messages.LeaveRoomMessage;
import com.taldelor.api.net.Messages.LoginMessage;
import com.taldelor.api.net.Messages.Request;
import com.taldelor.api.net.Messages.RoomVoiceMessage;
import com.taldelor.api.net.Messages.VoiceBeginMessage;
import com.taldelor.api.net.Messages.VoiceEndMessage;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.connection.SocketConnection;
import com.taldelor.server.ChatFixture.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Delivery rules of the chat server, as SDK users see them. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {
    /** A user logged in over a bare SocketConnection and in the room. */
    static SocketConnection talker(String name, long roomId) throws Exception {
        // The login and the room entry each wait for their answer before the next step, so the
        // user is in the room by the time this returns.
        SocketConnection connection = new SocketConnection();
        connection.connect("127.0.0.1", ChatFixture.PORT);
        LoginMessage login = new LoginMessage();
        login.name = name;
        call(connection, login);
        EnterRoomMessage enter = new EnterRoomMessage();
        enter.setRoomId(roomId);
        call(connection, enter);
        return connection;
    }

    /**
     * The very next packet is taken as the answer, so this only suits a connection where no push
     * can arrive first.
     */
    static Request call(SocketConnection connection, Request request) throws Exception {
        connection.send(request);
        Packet answer = connection.receive();
        answer.finish();
        return (Request) answer;
    }

    @Test
    public void groupMessagesAndPayloads() {
        ServerState.Group guild = new ServerState.Group(7);
        guild.members.addAll(Arrays.asList("gus", "hal", "ivy"));
        // The guild is put straight into the shared state, and the write is made while holding the
        // state's monitor.
        synchronized (state) {
            state.groups.put(7L, guild);
        }
        User gus = online("gus");
        User hal = online("hal");
        // jo is not in the guild. ivy is a member who never logs in, so her copy goes to the
        // offline store.
        User jo = online("jo");
        TaldelorGroup group = new TaldelorGroup("7");
        TaldelorTextMessage text = new TaldelorTextMessage("g1", 1, group, new TaldelorUser("gus"));
        text.setText("hi guild");
        gus.api.sendMessageToTarget(text);
        Object[] got = hal.await("onReceiveMessage");
        assertEquals("gus hi guild", got[2] + " " + ((TaldelorTextMessage) got[3]).getText());
        assertEquals(group, ((TaldelorTextMessage) got[3]).getTarget());
        assertEquals(0, gus.await("onSendMessage")[4]);
        ServerState.StoredMessage kept = state.offline.get("ivy").get(0);
        // ivy's stored copy keeps the message id g1, target type 2 for a group, target 7 and kind
        // 0 for this text.
        assertEquals("g1 2 7 0", kept.id + " " + kept.targetType + " " + kept.target + " " + kept.kind);
        jo.api.sendMessageToTarget(text);
        // jo sends the same message, and because jo is not a member, the send result at index 4 is
        // CODE_NOT_MEMBER.
        assertEquals(ChatServer.CODE_NOT_MEMBER, jo.await("onSendMessage")[4]);

        group.setGroupName("guild");
        // With hal set as owner, jo's join request reaches hal: apply[3] is the group, apply[4]
        // the applicant and apply[5] the reason.
        group.setOwner(new TaldelorUser("hal"));
        jo.api.applyJoinGroup(group, "let me in");
        Object[] apply = hal.await("onApplyJoinGroup");
        assertEquals("7 guild jo let me in", ((TaldelorGroup) apply[3]).getGroupId() + " "
                + ((TaldelorGroup) apply[3]).getGroupName() + " " + ((TaldelorUser) apply[4]).getUsername() + " " + apply[5]);
        hal.api.respApplyJoinGroup(group, new TaldelorUser("jo"), true, "welcome");
        Object[] answer = jo.await("onRespApplyJoinGroup");
        // Index 4 holds the responder, index 5 the acceptance flag and index 6 the reason.
        assertEquals("hal true welcome", ((TaldelorUser) answer[4]).getUsername() + " " + answer[5] + " " + answer[6]);
    }

    @Test
    public void voiceMessageFramesAreKeptForDownload() throws Exception {
        User kim = online("kim");
        User lee = online("lee");
        // 26 bytes, with frames[0] and frames[13] set to 4 and the rest zero. The server must
        // store exactly these bytes.
        byte[] frames = new byte[26];
        frames[0] = frames[13] = 4;
        TaldelorVoiceMessage voice = new TaldelorVoiceMessage("v1", 1, new TaldelorUser("lee"), new TaldelorUser("kim"));
        voice.setDuration(40);
        voice.setVoiceData(new ByteArrayOutputStream());
        voice.getVoiceData().write(frames);
        kim.api.sendMessageToTarget(voice);
        TaldelorVoiceMessage got = (TaldelorVoiceMessage) lee.await("onReceiveMessage")[3];
        assertEquals(40, got.getDuration());
        assertTrue(got.getDownloadUrl().startsWith(state.resourceBase));
        // The download URL is resourceBase followed by the key in state.voices, so removing the
        // prefix gives the key of the stored bytes.
        assertArrayEquals(frames, state.voices.get(got.getDownloadUrl().substring(state.resourceBase.length())));
    }

    /** "cat" talks through a bare SocketConnection, so the shared VoiceRecorder stays free. */
    @Test
    public void oneTalkerPerRoomIsRelayedToTheOthers() throws Exception {
        TaldelorRoom room = new TaldelorRoom(301);
        User max = online("max");
        User ned = online("ned");
        max.api.enterRoom(room);
        max.await("onEnterRoom");
        ned.api.enterRoom(room);
        ned.await("onEnterRoom");
        SocketConnection cat = talker("cat", 301);
        VoiceBeginMessage begin = new VoiceBeginMessage();
        begin.setRoomId(301);
        // The granted sessionId tags every frame and the end message that cat sends later.
        VoiceBeginMessage granted = (VoiceBeginMessage) call(cat, begin);
        assertEquals(0, granted.code);

        // startTalkTo returns true on the client side, but the server refuses because cat holds
        // the mic. The refusal arrives in onStopTalkTo, at argument index 8.
        assertTrue(max.api.startTalkTo(room, WhineMode.DEFAULT, true, 60000));
        assertEquals(ChatServer.CODE_MIC_BUSY, max.await("onStopTalkTo")[8]);
        // After max leaves, ned is the only SDK listener left in the room.
        max.api.leaveRoom(room);
        max.await("onLeaveRoom");

        ned.api.setMute(true);
        RoomVoiceMessage voice = new RoomVoiceMessage();
        voice.setVoiceRoomId(301L);
        // A single 13-byte frame (offset 0, length 13), sent twice on the next lines.
        voice.setVoice("", granted.sessionId, 1, new byte[] { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 13);
        cat.send(voice);
        cat.send(voice);
        Object[] heard = ned.await("onReceiveVoiceMessage");
        // heard[2] is the talker's name and heard[3] is the room.
        assertEquals("cat " + room, heard[2] + " " + heard[3]);
        VoiceEndMessage end = new VoiceEndMessage();
        end.setEndInfo(301, granted.sessionId);
        cat.send(end);
        ned.await("onVoiceMessageEnd");

        // A talker who leaves the room frees its mic.
        assertEquals(0, call(cat, begin).code);
        LeaveRoomMessage leave = new LeaveRoomMessage();
        leave.setRoomId(301);
        call(cat, leave);
        cat.close();
        // ned can start talking only because cat's leaving the room freed the mic.
        assertTrue(ned.api.startTalkTo(room, WhineMode.DEFAULT, true, 60000));
        ned.await("onStartTalkTo");
        // Stopping and waiting for onStopTalkTo releases ned's hold on the room's mic before the
        // mute is undone.
        ned.api.stopTalk();
        ned.await("onStopTalkTo");
        ned.api.setMute(false);
    }
}
