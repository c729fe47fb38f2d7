/*
 * Runs TaldelorAPI's HTTP commands against an in-process ApiServer whose ServerState the tests
 * seed and inspect: groups, the room list, user info, history and offline messages, reports,
 * customer service, the keyword filter and device registration. start points the SDK at the
 * server's port through system properties and then calls init, and stop shuts the server and
 * clears the properties, so each test gets a fresh state and port. Requests return a
 * TaldelorRequestFuture: ok waits up to 5 s and requires code 0, while failure cases assert the
 * code that await returns.
 */
package com.taldelor.api.net;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorSex;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.command.GetHistoryMessageCommand;
import com.taldelor.api.net.command.SyncCommand;
import com.taldelor.server.ApiServer;
import com.taldelor.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HttpCommandsTest {
    private ServerState state;
    private ApiServer server;

    @Before
    public void start() throws Exception {
        state = new ServerState();
        server = new ApiServer(state);
        int port = server.start(0);
        // Both URLs use the free port that start(0) picked.
        System.setProperty("taldelor.api.url", "http://127.0.0.1:" + port + "/api/");
        System.setProperty("taldelor.register.url", "http://127.0.0.1:" + port);
        Properties properties = new Properties();
        properties.setProperty("taldelor.app.appkey", "key1");
        Taldelor.getInstance().init(RuntimeEnvironment.getApplication(), properties);
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so that no later test reaches this test's stopped server.
        System.clearProperty("taldelor.api.url");
        System.clearProperty("taldelor.register.url");
    }

    private static TaldelorAPI api(String username) {
        return Taldelor.getInstance().makeTaldelorAPIForUser(username);
    }

    private static Object ok(TaldelorRequestFuture future) {
        // await gives the result code, 0 on success, and getResult is read only after it.
        assertEquals(0, future.await(5000));
        return future.getResult();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and idles the main looper each round so that posted work runs; fails
        // once 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private TaldelorGroup guild(TaldelorAPI owner, int limit) {
        // The draft has a null id and the server assigns one. Limit 2 caps the group at two
        // members, and the tests pass 0 where the cap plays no part.
        TaldelorGroup draft = new TaldelorGroup(null);
        draft.setGroupName("guild");
        draft.setLimit(limit);
        return (TaldelorGroup) ok(owner.createGroup(draft, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    private static List<String> names(Object users) {
        List<String> names = new ArrayList<String>();
        // Unchecked cast: the future's result is assumed to be a list of users.
        for (TaldelorUser user : (List<TaldelorUser>) users) {
            names.add(user.getUsername());
        }
        return names;
    }

    private static List<String> texts(Object messages) {
        List<String> texts = new ArrayList<String>();
        for (TaldelorMessage message : (List<TaldelorMessage>) messages) {
            texts.add(((TaldelorTextMessage) message).getText());
        }
        return texts;
    }

    /**
     * targetType 0 marks a message to a user and 1 a message to a room, as the history test relies
     * on.
     */
    private ServerState.StoredMessage stored(String id, String sender, int targetType, String target, String text) {
        ServerState.StoredMessage m = new ServerState.StoredMessage();
        m.id = id;
        m.sender = sender;
        m.targetType = targetType;
        m.target = target;
        m.text = text;
        return m;
    }

    @Test
    public void aliceCreatesAndModifiesAGroupFoundInHerListSearchAndDetail() {
        TaldelorAPI alice = api("alice");
        TaldelorGroup guild = guild(alice, 0);
        guild.setGroupInfo("raids");
        // A null picture changes only the info text.
        assertEquals("raids", ((TaldelorGroup) ok(alice.modifyGroupInfo(guild, null))).getGroupInfo());
        assertEquals(singletonList(guild), ok(alice.getGroupList()));
        // Search matches part of the name regardless of case: GUI finds the group, x finds
        // nothing.
        assertEquals(singletonList(guild), ok(alice.searchGroup("GUI", 0)));
        assertEquals(emptyList(), ok(alice.searchGroup("x", 0)));
        TaldelorGroup detail = (TaldelorGroup) ok(alice.getGroupDetail(guild));
        assertEquals("guild", detail.getGroupName());
        assertEquals("raids", detail.getGroupInfo());
        assertEquals("alice", detail.getOwner().getUsername());
        // The head URL is resourceBase followed by the key under which the server stored the
        // picture bytes.
        assertTrue(state.pictures.get(detail.getGroupHead().substring(state.resourceBase.length())).length > 0);
    }

    @Test
    public void bobJoinsAndAFullGroupRefusesCarolUntilBobLeaves() {
        TaldelorGroup guild = guild(api("alice"), 2);
        assertEquals(guild, ok(api("bob").joinGroup(guild)));
        assertEquals(asList("alice", "bob"), names(ok(api("alice").getGroupUserList(guild, 0))));
        // With limit 2 the owner and one member fill the group, so the third join gets 421; once a
        // member leaves, the join succeeds.
        assertEquals(421, api("carol").joinGroup(guild).await(5000));
        ok(api("bob").leaveGroup(guild));
        ok(api("carol").joinGroup(guild));
    }

    @Test
    public void onlyTheOwnerKicks() {
        TaldelorAPI alice = api("alice");
        TaldelorGroup guild = guild(alice, 0);
        ok(api("bob").joinGroup(guild));
        // A member who is not the owner gets 420 for a kick.
        assertEquals(420, api("bob").kickUser(guild, new TaldelorUser("alice")).await(5000));
        ok(alice.kickUser(guild, new TaldelorUser("bob")));
        assertEquals(asList("alice"), names(ok(alice.getGroupUserList(guild, 0))));
    }

    @Test
    public void theNewOwnerAloneDismisses() {
        TaldelorAPI alice = api("alice");
        TaldelorAPI bob = api("bob");
        TaldelorGroup guild = guild(alice, 0);
        // After the transfer, each owner-only call from the old owner gets 420, including a
        // transfer back.
        assertEquals(0, alice.changeGroupOwner(guild, new TaldelorUser("bob")).await(5000));
        assertEquals(420, alice.changeGroupOwner(guild, new TaldelorUser("alice")).await(5000));
        assertEquals(420, alice.modifyGroupInfo(guild, null).await(5000));
        assertEquals(420, alice.dismissGroup(guild).await(5000));
        // Dismissing removes the group from both the group list and search.
        assertEquals(guild, ok(bob.dismissGroup(guild)));
        assertEquals(emptyList(), ok(bob.getGroupList()));
        assertEquals(emptyList(), ok(alice.searchGroup("guild", 0)));
    }

    @Test
    public void badPagesUnknownGroupsAndNoServerGiveTheirCodes() {
        TaldelorAPI alice = api("alice");
        try {
            // A negative page is rejected on the caller's thread before any request is sent.
            alice.getGroupUserList(new TaldelorGroup("1"), -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        TaldelorRequestFuture unknown = alice.getGroupDetail(new TaldelorGroup("99"));
        // An unknown numeric id gives 501 and a null result; a non-numeric id gives 800.
        assertEquals(501, unknown.await(5000));
        assertNull(unknown.getResult());
        assertEquals(501, alice.joinGroup(new TaldelorGroup("99")).await(5000));
        assertEquals(800, alice.getGroupDetail(new TaldelorGroup("x")).await(5000));
        server.stop();
        // With the server stopped, the request fails with 304.
        assertEquals(304, alice.getGroupList().await(5000));
    }

    @Test
    public void roomListCountsTheMembers() {
        // Room 101 has two members and room 102 none; both fit on page 0, so page 1 is empty.
        state.room(101).members.addAll(asList("alice", "bob"));
        state.room(102);
        List<TaldelorRoom> rooms = (List<TaldelorRoom>) ok(api("alice").getRoomList(0));
        assertEquals(asList(new TaldelorRoom(101), new TaldelorRoom(102)), rooms);
        assertEquals(2, rooms.get(0).getCurUerCount());
        assertEquals(emptyList(), ok(api("alice").getRoomList(1)));
    }

    @Test
    public void bobSeesAlicesNewNicknameAndIcon() {
        TaldelorAPI alice = api("alice");
        TaldelorUser me = new TaldelorUser("alice");
        me.setNickName("Ally");
        me.setSex(TaldelorSex.WOMAN);
        ok(alice.modifyUserInfo(me, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        TaldelorUser seen = (TaldelorUser) ok(api("bob").getUserInfo(new TaldelorUser("alice")));
        assertEquals("Ally", seen.getNickName());
        assertEquals(TaldelorSex.WOMAN, seen.getSex());
        assertTrue(state.pictures.get(seen.getUserIcon().substring(state.resourceBase.length())).length > 0);
        // An unknown user gives 501, and changing another user's info throws before any request is
        // sent.
        assertEquals(501, alice.getUserInfo(new TaldelorUser("nobody")).await(5000));
        try {
            alice.modifyUserInfo(new TaldelorUser("bob"), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void historyComesPageByPageFromTheServerOrTheClient() {
        // Messages 1 and 4 are between the first user and the second, message 2 comes from a third
        // user, and message 3 was sent to room 101.
        state.messages.addAll(asList(stored("1", "alice", 0, "bob", "hi"), stored("2", "carol", 0, "alice", "other"),
                stored("3", "bob", 1, "101", "room"), stored("4", "bob", 0, "alice", "yo")));
        TaldelorAPI alice = api("alice");
        TaldelorUser bob = new TaldelorUser("bob");
        assertEquals(asList("hi", "yo"), texts(ok(alice.getHistoryMessage(bob, "", 10, false))));
        // Count 1 from the end gives only the newest message; anchored at id 4 with count 1, the
        // page gives the message before it.
        assertEquals(asList("yo"), texts(ok(alice.getHistoryMessage(bob, "", 1, false))));
        assertEquals(asList("hi"), texts(ok(alice.getHistoryMessage(bob, "4", 1, false))));
        assertEquals(asList("room"), texts(ok(alice.getHistoryMessage(new TaldelorRoom(101), "", 10, false))));

        // The local store lives as long as the process: users of no other test keep it clean here.
        TaldelorAPI kate = api("kate");
        TaldelorUser liam = new TaldelorUser("liam");
        TaldelorTextMessage sent = new TaldelorTextMessage("9", 0, liam, new TaldelorUser("kate"));
        // keepLocal stores the message under the user's name; the true flag reads this local store
        // instead of the server.
        GetHistoryMessageCommand.keepLocal("kate", sent);
        assertEquals(singletonList(sent), ok(kate.getHistoryMessage(liam, "", 10, true)));
        // Local history is filtered by target: a room, or a user the message does not involve,
        // gets an empty list.
        assertEquals(emptyList(), ok(kate.getHistoryMessage(new TaldelorRoom(101), "", 10, true)));
        assertEquals(emptyList(), ok(kate.getHistoryMessage(new TaldelorUser("carol"), "", 10, true)));
    }

    @Test
    public void offlineMessagesComeOnce() {
        // A mutable list, since the server drops messages once it has delivered them.
        state.offline.put("olga", new ArrayList<ServerState.StoredMessage>(singletonList(stored("5", "pete", 0, "olga", "late"))));
        TaldelorAPI olga = api("olga");
        List<TaldelorMessage> got = (List<TaldelorMessage>) ok(olga.getOfflineMsg(TaldelorTargetType.TALDELOR_USER, "", 10));
        assertEquals(asList("late"), texts(got));
        assertEquals("pete", got.get(0).getSender().getUsername());
        assertEquals(emptyList(), ok(olga.getOfflineMsg(TaldelorTargetType.TALDELOR_USER, "", 10)));
        // Fetched offline messages are also kept locally, so local history with their sender
        // returns the same list.
        assertEquals(got, ok(olga.getHistoryMessage(new TaldelorUser("pete"), "", 10, true)));
    }

    @Test
    public void reportsAndCustomerService() {
        TaldelorAPI bob = api("bob");
        TaldelorUser alice = new TaldelorUser("alice");
        TaldelorTextMessage text = new TaldelorTextMessage("7", 0, new TaldelorUser("bob"), alice);
        text.setText("rude");
        ok(bob.report(alice, 1, "spam", text));
        // Reporting a text message sends content type 0, its text, and the reported user as
        // Account.
        assertEquals("0", state.reports.get(0).get("ContentType"));
        assertEquals("rude", state.reports.get(0).get("Content"));
        assertEquals("alice", state.reports.get(0).get("Account"));
        try {
            // Reporting a user the message does not involve throws before any request is sent.
            bob.report(new TaldelorUser("carol"), 1, "spam", text);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A known category maps to a service account; an unknown one gives 501.
        assertEquals("service", ((TaldelorUser) ok(bob.getCustomerService("help"))).getUsername());
        assertEquals(501, bob.getCustomerService("nope").await(5000));
    }

    @Test
    public void theFilterMasksKeywordsOfEnabledTargetTypesAfterLogin() throws Exception {
        state.keywords.add("darn");
        Context context = RuntimeEnvironment.getApplication();
        TaldelorClient alice = (TaldelorClient) api("alice");
        // The filter is enabled for rooms before login; the keyword list arrives from the server
        // after login, so the check polls until masking appears. Matching ignores case: "Darn"
        // becomes "****".
        alice.enableFilter(TaldelorTargetType.TALDELOR_ROOM, true);
        alice.onLogin("key1", "alice", 0);
        until(() -> SyncCommand.filter(context, TaldelorTargetType.TALDELOR_ROOM, "oh Darn").equals("oh ****"));
        assertEquals("oh Darn", SyncCommand.filter(context, TaldelorTargetType.TALDELOR_USER, "oh Darn"));
        alice.enableFilter(TaldelorTargetType.TALDELOR_ROOM, false);
        // Disabling the filter takes effect at once, with no new request.
        assertEquals("oh Darn", SyncCommand.filter(context, TaldelorTargetType.TALDELOR_ROOM, "oh Darn"));
    }

    @Test
    public void loginRegistersTheDeviceOnce() throws Exception {
        TaldelorClient alice = (TaldelorClient) api("alice");
        alice.onLogin("key1", "alice", 0);
        Context context = RuntimeEnvironment.getApplication();
        // The flag is stored under appkey-username in the SDK's preferences once registration
        // succeeds.
        until(() -> context.getSharedPreferences("taldelor_api_config", 0).getBoolean("key1-alice", false));
        assertEquals(1, state.devices.size());
        assertTrue(state.devices.get(0).contains("UID=alice"));
        // Later logins, even from a new API object for the same user, find the flag and register
        // nothing more; the sleep and the idle give any stray request time to arrive before the
        // count is checked.
        alice.onLogin("key1", "alice", 0);
        ((TaldelorClient) api("alice")).onLogin("key1", "alice", 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, state.devices.size());
    }
}
