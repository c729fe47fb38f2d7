package com.taldelor.server;

import static com.taldelor.server.ChatFixture.online;
import static com.taldelor.server.ChatFixture.state;
import static com.taldelor.server.ChatJobsTest.rc;
import static com.taldelor.server.ChatJobsTest.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.VoiceTest;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.Messages.RoomVoiceMessage;
import com.taldelor.api.net.Messages.VoiceBeginMessage;
import com.taldelor.api.net.Messages.VoiceEndMessage;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.connection.SocketConnection;
import com.taldelor.server.ChatFixture.User;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.host.ShadowJniProxy;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Voice jobs through both servers on ChatFixture.state: the wrapper's user is "alice" (the wrapper
 * keeps its first user), the others are SDK users.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private ApiServer api;

    @Before
    public void start() throws Exception {
        ShadowJniProxy.replies.clear();
        System.setProperty("taldelor.server.port", String.valueOf(ChatFixture.PORT));
        Robolectric.buildActivity(AppActivity.class).setup();
        api = new ApiServer(state); // serves state.voices at state.resourceBase
        api.start(0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (speaker) {
                speaker.write(data, 0, data.length);
            }
        });
    }

    @After
    public void stop() {
        api.stop();
    }

    private short[] played() {
        return VoiceTest.played(speaker);
    }

    private static User inRoom(String name, TaldelorRoom room) {
        User user = online(name);
        user.api.enterRoom(room);
        user.await("onEnterRoom");
        return user;
    }

    private void assertTone(long durationMs) {
        short[] samples = played();
        assertEquals(durationMs * 8, samples.length);
        assertEquals(1000, VoiceTest.pitch(samples, 1600), 50);
    }

    /** Asks for room 104's mic; the room's voice pushes before the answer are skipped. */
    private static VoiceBeginMessage begin(SocketConnection talker) throws Exception {
        VoiceBeginMessage begin = new VoiceBeginMessage();
        begin.setRoomId(104);
        talker.send(begin);
        for (Packet answer;;)
            if ((answer = talker.receive()) instanceof VoiceBeginMessage) {
                answer.finish();
                return (VoiceBeginMessage) answer;
            }
    }

    /**
     * The wrapper's voice message reaches the room, a recording under a second is not sent, and the
     * sender plays her own from memory.
     */
    @Test
    public void wrapperVoiceMessageReachesTheRoomAndPlaysWithoutDownload() throws Exception {
        assertEquals("0", rc("login", "nickname", "alice"));
        assertEquals("0", rc("enter_room", "roomid", "102"));
        User dan = inRoom("dan", new TaldelorRoom(102));
        assertEquals("0", rc("room_msg_voice_start"));
        Thread.sleep(2000);
        assertEquals("0", rc("room_msg_voice_end"));
        JSONObject sent = reply("incomingmsg");
        assertEquals(2, sent.getInt("eventtype"));
        Object[] got = dan.await("onReceiveMessage");
        TaldelorVoiceMessage voice = (TaldelorVoiceMessage) got[3];
        assertEquals("alice " + sent.getString("msgid"), got[2] + " " + voice.getMessageID());
        assertTrue(voice.getDuration() + " ms", Math.abs(voice.getDuration() - 2000) < 200);
        // her own plays from memory: a download of it would now fail
        state.voices.remove(voice.getDownloadUrl().substring(state.resourceBase.length()));

        assertEquals("0", rc("room_msg_voice_start"));
        Thread.sleep(500);
        assertEquals("0", rc("room_msg_voice_end"));
        played();
        assertEquals("0", rc("play_voice", "msgid", sent.getString("msgid")));
        // an eventType 2 of the short recording would come first
        assertEquals(1, reply("incomingmsg").getInt("eventtype"));
        assertTone(voice.getDuration());
    }

    /** An SDK user's room voice message reaches the wrapper, which downloads and plays it. */
    @Test
    public void receivedVoiceMessageIsDownloadedAndPlayed() throws Exception {
        assertEquals("0", rc("login", "nickname", "alice"));
        assertEquals("0", rc("enter_room", "roomid", "103"));
        TaldelorRoom room = new TaldelorRoom(103);
        User ben = inRoom("ben", room);
        assertTrue(ben.api.startTalkTo(room, WhineMode.DEFAULT, false, 60000));
        ben.await("onStartTalkTo");
        Thread.sleep(2000);
        ben.api.stopTalk();
        TaldelorVoiceMessage voice = (TaldelorVoiceMessage) ben.await("onStopTalkTo")[6];
        voice.setExtraData("lv3".getBytes());
        ben.api.sendMessageToTarget(voice);
        JSONObject in = reply("incomingmsg");
        assertEquals("ben 1 0 " + voice.getMessageID(), in.getString("sender") + " " + in.getInt("isvoice") + " "
                + in.getInt("eventtype") + " " + in.getString("msgid"));
        played();
        assertEquals("0", rc("play_voice", "msgid", voice.getMessageID()));
        assertEquals(1, reply("incomingmsg").getInt("eventtype"));
        assertTone(voice.getDuration());
    }

    /**
     * An SDK user's live talk, after a private one, reports no message and holds the room's mic;
     * a talker's tone is heard through PlayCenter.
     */
    @Test
    public void liveRoomTalkIsRelayedAndHeard() throws Exception {
        TaldelorRoom room = new TaldelorRoom(104);
        User gil = inRoom("gil", room);
        User hana = inRoom("hana", room);
        SocketConnection ida = ChatServerTest.talker("ida", 104);
        // a private talk first: its message must not be reported again by the live talk
        assertTrue(gil.api.startTalkTo(new TaldelorUser("hana"), WhineMode.DEFAULT, false, 60000));
        gil.await("onStartTalkTo");
        gil.api.stopTalk();
        assertNotNull(gil.await("onStopTalkTo")[6]);

        assertTrue(gil.api.startTalkTo(room, WhineMode.DEFAULT, true, 60000));
        gil.await("onStartTalkTo");
        Object[] heard = hana.await("onReceiveVoiceMessage");
        assertEquals("gil " + room, heard[2] + " " + heard[3]);
        assertEquals(ChatServer.CODE_MIC_BUSY, begin(ida).code);
        gil.api.stopTalk();
        Object[] stopped = gil.await("onStopTalkTo");
        assertEquals(0, stopped[8]);
        assertNull(stopped[6]);
        hana.await("onVoiceMessageEnd");
        // PlayCenter is one per JVM: a second listener in the room would share hana's session
        gil.api.leaveRoom(room);
        gil.await("onLeaveRoom");

        VoiceBeginMessage granted = begin(ida);
        assertEquals(0, granted.code);
        played();
        byte[] amr = VoiceTest.tone(50);
        for (int i = 0; i < amr.length; i += 130) {
            RoomVoiceMessage voice = new RoomVoiceMessage();
            voice.setVoiceRoomId(104L);
            voice.setVoice("", granted.sessionId, 10, amr, i, 130);
            ida.send(voice);
        }
        VoiceEndMessage end = new VoiceEndMessage();
        end.setEndInfo(104, granted.sessionId);
        ida.send(end);
        assertEquals("ida", hana.await("onReceiveVoiceMessage")[2]);
        hana.await("onVoiceMessageEnd");
        assertTone(1000);
        ida.close();
    }
}
