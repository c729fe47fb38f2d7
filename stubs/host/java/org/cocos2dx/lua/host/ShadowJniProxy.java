/*
 * STAND-IN for the Lua side of the cocos2d-x engine (not the engine): a Robolectric shadow of
 * JniProxy's native calls. Each reply the script would receive is kept as one JSON line in replies.
 */
package org.cocos2dx.lua.host;

import org.cocos2dx.lua.JniProxy;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.LinkedBlockingQueue;

@Implements(JniProxy.class)
public class ShadowJniProxy {
    public static final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    @Implementation
    protected static void onPostResponse(String jsonString) {
        replies.add(jsonString);
    }

    @Implementation
    protected static void rspShareInfo(int rc, String signedData, String signature) throws JSONException {
        replies.add(new JSONObject().put("native", "rspShareInfo").put("rc", rc).put("signedData", signedData)
                .put("signature", signature).toString());
    }
}
