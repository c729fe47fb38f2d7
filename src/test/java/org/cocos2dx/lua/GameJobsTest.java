package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lua.host.ShadowJniProxy;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    @Before
    public void start() {
        ShadowJniProxy.replies.clear();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private JSONObject reply() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(ShadowJniProxy.replies.remove());
    }

    @Test
    public void storeListGivesTheSevenProducts() throws Exception {
        JniProxy.event_processor("{\"api\":\"store_list\",\"reqno\":1}");
        JSONObject r = reply();
        assertEquals("0", r.getString("rc"));
        assertEquals(7, r.getJSONArray("listarr").length());
    }
}
