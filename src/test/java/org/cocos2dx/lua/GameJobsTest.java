/*
 * Drives the JniProxy entry points (event_processor JSON requests, reqThirdPartyLogout,
 * reqThirdPartyShare and android_require) inside a Robolectric AppActivity, then checks the JSON
 * answers that ShadowJniProxy collects in its static replies queue. Each test sends a request and
 * runs the main looper so that posted work finishes. It then takes the replies one at a time, in
 * arrival order. Because the replies queue and SFOnlineHelper's login listener and paid flag are
 * static, start() clears the queue and the tests reset what they change.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braratro.thirdparty.login.AbsLogin;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;

import org.cocos2dx.lua.host.ShadowJniProxy;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    @Before
    public void start() {
        // The queue outlives each test, so an earlier test's unread answers would otherwise be
        // taken as this test's.
        ShadowJniProxy.replies.clear();
        // setup() takes the activity through creation and resume before any request is sent.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Runs every task due on the main looper first, because answers can arrive through it, and
     * then takes the oldest reply; if no answer came, remove() fails and the test with it.
     */
    private JSONObject reply() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(ShadowJniProxy.replies.remove());
    }

    /**
     * Idles the looper before the check so that an answer posted there is counted.
     */
    private void noReply() {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowJniProxy.replies.isEmpty());
    }

    @Test
    public void storeListGivesTheSevenProducts() throws Exception {
        JniProxy.event_processor("{\"api\":\"store_list\",\"reqno\":1}");
        JSONObject r = reply();
        assertEquals("0", r.getString("rc"));
        // listarr keeps its order: index 6 is the last of the seven entries.
        assertEquals(7, r.getJSONArray("listarr").length());
        assertEquals("dota_pay_060", r.getJSONArray("listarr").getJSONObject(6).getString("strIapId"));
    }

    @Test
    public void everyLoginApiAnswersWithTheSignedInUser() throws Exception {
        String[] apis = {"login_yijiesdk", "login_mumayi", "login_xcssdk", "login_facebook"};
        for (int i = 0; i < apis.length; i++) {
            // reqno is set to the loop index so that each answer can be matched to its own
            // request; one reply is read per request.
            JniProxy.event_processor("{\"api\":\"" + apis[i] + "\",\"reqno\":" + i + "}");
            JSONObject r = reply();
            assertEquals("0", r.getString("rc"));
            assertEquals(apis[i], r.getString("api"));
            assertEquals(i, r.getInt("reqno"));
            assertEquals("org.cocos2dx.lua", r.getString("openid"));
            assertEquals("sfonline", r.getString("orderId"));
            // openid and orderId are fixed strings for every login api here, while uid and
            // access_token only have to be non-empty.
            assertFalse(r.getString("uid").isEmpty() || r.getString("access_token").isEmpty());
        }
        // a login that the SDK refuses answers rc "-1"
        JniProxy.event_processor("{\"api\":\"login_yijiesdk\",\"reqno\":5}");
        // Runs only the next queued main-looper task instead of idling everything; the refusal is
        // then fed in through the login singleton's SFOnlineLoginListener side before reply() runs
        // the rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ((SFOnlineLoginListener) AbsLogin.getSingleton()).onLoginFailed("refused", null);
        JSONObject r = reply();
        assertEquals("-1", r.getString("rc"));
        assertEquals(5, r.getInt("reqno"));
    }

    @Test
    public void logoutAfterLoginReportsLogoutThenRelogin() throws Exception {
        SFOnlineHelper.setLoginListener(null, null); // as at a fresh start: nobody has logged in
        // With no listener set, a logout answers nothing at all.
        JniProxy.reqThirdPartyLogout(13);
        noReply();
        JniProxy.event_processor("{\"api\":\"login_yijiesdk\",\"reqno\":2}");
        assertEquals("login_yijiesdk", reply().getString("api"));
        JniProxy.reqThirdPartyLogout(13);
        // After a login, a logout answers at once with orderId user_logout.
        JSONObject r = reply();
        assertEquals("android_require", r.getString("api"));
        assertEquals("user_logout", r.getString("orderId"));
        // idle() runs only tasks that are due now, so the delayed relogin notice has not arrived
        // yet.
        noReply();
        // Moving the clock 200 ms ahead runs the delayed task; the answer is then taken straight
        // from the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        r = new JSONObject(ShadowJniProxy.replies.remove());
        assertEquals("android_require", r.getString("api"));
        assertEquals("user_relogin", r.getString("orderId"));
    }

    @Test
    public void purchaseAnswersUnpaidUnlessPaid() throws Exception {
        // payIndex 9 is accepted here, while 10 throws in the last test; unpaid, it answers rc
        // "-1" with sdkType QuavovelSdk.
        JniProxy.event_processor("{\"api\":\"purchase_pay\",\"reqno\":3,\"payIndex\":9,\"itemDesc\":\"60钻石\"}");
        JSONObject r = reply();
        assertEquals("-1", r.getString("rc"));
        assertEquals("QuavovelSdk", r.getString("sdkType"));
        // A request that names payType and no payIndex is also refused, and it echoes its reqno.
        JniProxy.event_processor("{\"api\":\"purchase_pay\",\"reqno\":4,\"payType\":\"QuavovelSdk\"}");
        r = reply();
        assertEquals("-1", r.getString("rc"));
        assertEquals(4, r.getInt("reqno"));
        assertEquals("QuavovelSdk", r.getString("sdkType"));
        // The finally block clears the flag even if reply() fails, so later tests do not run as
        // paid.
        SFOnlineHelper.setPaidForTest(true);
        try {
            JniProxy.event_processor("{\"api\":\"purchase_pay\",\"reqno\":5,\"payIndex\":9,\"itemDesc\":\"60钻石\"}");
            r = reply();
        } finally {
            SFOnlineHelper.setPaidForTest(false);
        }
        assertEquals("0", r.getString("rc"));
        assertEquals("dota_pay_060", r.getJSONObject("dic").getString("item_id"));
        assertFalse(r.getJSONObject("dic").getString("oid").isEmpty());
    }

    @Test
    public void shareAnswersFailureThroughRspShareInfo() throws Exception {
        // A share request gets rc 1, given as a number under "native" and not as an "api" string.
        JniProxy.reqThirdPartyShare("a.png", "hello");
        JSONObject r = reply();
        assertEquals("rspShareInfo", r.getString("native"));
        assertEquals(1, r.getInt("rc"));
    }

    @Test
    public void androidRequireEchoesItsOrders() throws Exception {
        // The four orders come back as order1 to order4.
        JniProxy.android_require("a", "b", "c", "d");
        JSONObject r = reply();
        assertEquals("android_require", r.getString("api"));
        assertEquals("a", r.getString("order1"));
        assertEquals("d", r.getString("order4"));
    }

    @Test
    public void mistakesGiveNoReplyAndTheNextRequestIsServed() throws Exception {
        // Malformed JSON, an unknown api and null each produce no answer and no exception.
        JniProxy.event_processor("{not json");
        JniProxy.event_processor("{\"api\":\"no_such_api\",\"reqno\":9}");
        JniProxy.event_processor(null);
        noReply();
        // documented: an out-of-range payIndex throws out of event_processor
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> JniProxy.event_processor("{\"api\":\"purchase_pay\",\"reqno\":8,\"payIndex\":10}"));
        // The exception leaves nothing in the queue, and the next request is still served with its
        // own reqno.
        noReply();
        JniProxy.event_processor("{\"api\":\"store_list\",\"reqno\":10}");
        assertEquals(10, reply().getInt("reqno"));
    }
}
