/*
 * Drives the game's chat requests as JSON through JniProxy.event_processor and reads back, from
 * ShadowJniProxy.replies, the JSON that would reach the Lua side, checking rc codes and
 * incomingmsg fields. "bob" is an SDK client from ChatFixture on the same server, so messages
 * cross between the wrapper's user and an SDK user. Before each test, earlier replies are cleared,
 * the port property is set and AppActivity is set up, in that order.
 */
package com.taldelor.server;

import static com.taldelor.server.ChatFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braratro.thirdparty.TaldelorAPI.TaldelorWrapper;
import com.braratro.thirdparty.taldelor.AbsTaldelor;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniProxy;
import org.cocos2dx.lua.host.ShadowJniProxy;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's chat jobs through JniProxy: "alice" is the wrapper's user, "bob" an SDK user. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    @Before
    public void start() {
        // Without this, reply() could match a leftover reply from an earlier test.
        ShadowJniProxy.replies.clear();
        // before the wrapper's Taldelor.init, which reads it
        System.setProperty("taldelor.server.port", String.valueOf(ChatFixture.PORT));
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * fields are name/value pairs in order; an odd count throws at fields[i + 1]. For example,
     * request("enter_room", "roomid", "101") sends api "taldelor", reqno "1", method "enter_room"
     * and roomid "101". Because reqno is always "1", replies are told apart by method alone.
     */
    private static void request(String method, String... fields) throws Exception {
        JSONObject json = new JSONObject().put("api", "taldelor").put("reqno", "1").put("method", method);
        for (int i = 0; i < fields.length; i += 2)
            json.put(fields[i], fields[i + 1]);
        JniProxy.event_processor(json.toString());
    }

    /** The next reply of the method that reached the Lua side. */
    static JSONObject reply(String method) {
        // until idles the main looper and retries every 20 ms, for up to 10 s. Only a successful
        // remove hands the reply out, so no reply is returned twice, and the loop stops right
        // after removing.
        return until(() -> {
            for (String reply : ShadowJniProxy.replies) {
                JSONObject json = new JSONObject(reply);
                if (json.optString("method").equals(method) && ShadowJniProxy.replies.remove(reply))
                    return json;
            }
            return null;
        });
    }

    /**
     * Sends the request and returns the rc of its first reply: these tests expect "0" for success
     * and "-1" for a refusal.
     */
    static String rc(String method, String... fields) throws Exception {
        request(method, fields);
        return reply(method).getString("rc");
    }

    /**
     * The id is "m-" plus the text, so "hello all" becomes "m-hello all", the msgid that the
     * incomingmsg check expects. info becomes the extra data, which arrives as senderinfo.
     */
    private static TaldelorTextMessage text(TaldelorTargetable to, String from, String text, String info) {
        TaldelorTextMessage message = new TaldelorTextMessage("m-" + text, 1, to, new TaldelorUser(from));
        message.setText(text);
        message.setExtraData(info.getBytes());
        return message;
    }

    @Test
    public void loginAndLogout() throws Exception {
        assertEquals("0", rc("login", "nickname", "alice"));
        TaldelorWrapper wrapper = (TaldelorWrapper) AbsTaldelor.getSingleton();
        assertTrue(wrapper.getOnlineState());
        assertEquals("0", rc("logout"));
        // The logout reply can arrive before the state changes. until needs a non-null value, so
        // true marks the moment the user goes offline.
        until(() -> wrapper.getOnlineState() ? null : true);
    }

    @Test
    public void roomAndUserTextReachTheRightUsers() throws Exception {
        assertEquals("0", rc("login", "nickname", "alice"));
        ChatFixture.User bob = ChatFixture.online("bob");
        // The user info set here travels as the extra data of alice's room messages, as the check
        // on getExtraData shows.
        assertEquals("0", rc("userinfo", "userinfo", "lv9 mage"));
        assertEquals("0", rc("enter_room", "roomid", "101"));
        TaldelorRoom room = new TaldelorRoom(101);
        bob.api.enterRoom(room);
        bob.await("onEnterRoom");

        assertEquals("0", rc("room_msg_text", "text", "hi room"));
        // Index 0 of a recorded call holds the method name, so got[2] is the sender's name and
        // got[3] is the message.
        Object[] got = bob.await("onReceiveMessage");
        assertEquals("alice", got[2]);
        TaldelorTextMessage message = (TaldelorTextMessage) got[3];
        assertEquals("hi room", message.getText());
        assertEquals("lv9 mage", new String(message.getExtraData()));
        assertEquals(room, message.getTarget());

        bob.api.sendMessageToTarget(text(room, "bob", "hello all", "lv3 rogue"));
        JSONObject in = reply("incomingmsg");
        // Order: sender, text, msgtype (0 for a room message), isvoice, senderinfo, msgid and
        // eventtype.
        assertEquals("bob hello all 0 0 lv3 rogue m-hello all 0", in.getString("sender") + " " + in.getString("text")
                + " " + in.getInt("msgtype") + " " + in.getInt("isvoice") + " " + in.getString("senderinfo") + " "
                + in.getString("msgid") + " " + in.getInt("eventtype"));

        bob.api.sendMessageToTarget(text(new TaldelorUser("alice"), "bob", "hi alice", ""));
        in = reply("incomingmsg");
        // msgtype is 1 for a message sent to a user.
        assertEquals("bob hi alice 1", in.getString("sender") + " " + in.getString("text") + " " + in.getInt("msgtype"));

        // Who left the room gets no more of its messages (the user message after it arrives first).
        assertEquals("0", rc("leave_room"));
        bob.api.sendMessageToTarget(text(room, "bob", "gone", ""));
        bob.api.sendMessageToTarget(text(new TaldelorUser("alice"), "bob", "after", ""));
        // "gone" is sent first, but "after" is the next incomingmsg, so the room message never
        // reached alice.
        assertEquals("after", reply("incomingmsg").getString("text"));
        // await takes the earliest onSendMessage still recorded; its argument at index 4 is the
        // send result, and 0 is expected.
        assertEquals(0, bob.await("onSendMessage")[4]);
    }

    @Test
    public void harmlessMistakesAreRefused() throws Exception {
        request("login", "nickname", "alice");
        // Both logins are sent before any reply. reply takes matches in arrival order, so the -1
        // refusal arrives before the 0.
        request("login", "nickname", "alice");
        assertEquals("-1", reply("login").getString("rc"));
        assertEquals("0", reply("login").getString("rc"));
        assertEquals("-1", rc("room_msg_text", "text", ""));
        assertEquals("-1", rc("play_voice", "msgid", "no-such-id"));
    }
}
