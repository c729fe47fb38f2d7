/*
 * Carries requests and replies between the native game layer and the Android side as JSON strings.
 * event_processor parses a request, saves its api tag and request number in static fields, and
 * turns it into a Message with a Bundle for AppActivity.m_handler, using code 4001 for login, 4002
 * for purchase, 4003 for share, 4004 for Taldelor and 4005 for logout. The rsp methods build a
 * reply JSON, most of them stamped with the saved tag and number, and hand it to the native
 * onPostResponse. The tag and number are single static fields, so each reply carries the values of
 * the latest request.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.braratro.thirdparty.common.SdkFactory;
import com.braratro.thirdparty.common.SdkResult;
import com.braratro.thirdparty.purchase.PurchaseConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JniProxy {

    private static Activity mActivity = null;
    
    /**
     * Overwritten by each request that event_processor parses; most replies copy it as their api.
     */
    public static String m_ApiTag;
    /**
     * optInt returns 0 when reqno is missing, so such a request is answered with reqno 0.
     */
    public static int m_ReqNo = 0;
    /**
     * Set by purchase_pay; rspPurchaseInfo reads it for the sdkType of a failure reply and then
     * clears it.
     */
    public static String m_SDKType = null;
    
    public static void event_processor(String jsonString) {
        if (null != jsonString) {
            try {
                final JSONObject json = new JSONObject(jsonString);
                // optString returns an empty string for a missing api, which matches no branch
                // below, so such a request gets no reply. Malformed JSON also ends in the catch
                // with nothing sent back.
                m_ApiTag = json.optString("api");
                m_ReqNo = json.optInt("reqno");
                
                // -------------------- 第三方登录 --------------------
                if ("login_mumayi".equals(m_ApiTag))
                {
                    // Only the ordinal of the SdkType value goes into the Message, so reordering
                    // SdkType changes the number each login tag sends.
                    reqThirdPartyLogin(SdkFactory.SdkType.MumayiLogin.ordinal());
                }
                // -------------------- 第三方登录 --------------------
                else if ("login_xcssdk".equals(m_ApiTag))
                {
                    reqThirdPartyLogin(SdkFactory.SdkType.XcsSDKLogin.ordinal());
                }
                // -------------------- 第三方登录 --------------------
                else if ("login_yijiesdk".equals(m_ApiTag))
                {
                    // This tag selects QuavovelSdkLogin, the type that Login_QuavovelSdk.getType
                    // returns.
                    reqThirdPartyLogin(SdkFactory.SdkType.QuavovelSdkLogin.ordinal());
                }
                // -------------------- facebook登录 --------------------
                else if ("login_facebook".equals(m_ApiTag))
                {
                    reqThirdPartyLogin(SdkFactory.SdkType.Facebook.ordinal());
                }
                // -------------------- 内购列表拉取 --------------------
                else if ("store_list".equals(m_ApiTag))
                {
                    rspStoreList();
                }
                // -------------------- 内购请求 --------------------
                else if ("purchase_pay".equals(m_ApiTag))
                {
                    // payIndex defaults to 0 and is used as an index into the PurchaseConstant
                    // arrays; an index outside them throws ArrayIndexOutOfBoundsException, which
                    // the JSONException handler does not catch.
                    final int payIndex = json.optInt("payIndex");
                    final String payType=json.optString("payType");

                    m_SDKType = payType;
                    // optString gives an empty string for a missing key, so this branch runs only
                    // for a non-empty payType.
                    if(payType != null && !"".equals(payType))
                    {
                        // The channel is found by its position in PlatformArray and sent with
                        // empty item fields and a fixed price of 100.
                        reqThirdPartyPurchase(getSDKTypeFromArray(payType), "", "","", 100, 1, "");

                    }
                    else {
                        // With no payType the purchase goes to QuavovelSdk, using the item id and
                        // price at payIndex. The channel name is saved so that a failure reply
                        // names this channel.
                        m_SDKType = "QuavovelSdk";

                        final String itemDesc = json.optString("itemDesc");

                        reqThirdPartyPurchase(SdkFactory.SdkType.QuavovelSdk.ordinal(), PurchaseConstant.purChaseItemArray[payIndex], "", itemDesc,PurchaseConstant.purChaseItemPriceArray[payIndex], 1, "");
                    }

                }
                // -------------------- 图叶接口 --------------------
                else if ("taldelor".equals(m_ApiTag))
                {
                    // The whole JSON is passed on because the fields to copy depend on its method.
                    reqTaldelor(json);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void setActivity(Activity activity)
    {
    	mActivity = activity;
    }

    /** 根据渠道名获取渠道序号，未找到时返回0 */
    public static int getSDKTypeFromArray(final String SDKType){
        // Uses SDKType.equals, so a null name throws NullPointerException; if names repeat, the
        // first match wins.
        for(int i=0;i<SdkFactory.PlatformArray.length;i++){
            if(SDKType.equals(SdkFactory.PlatformArray[i])){
                return i;
            }
        }
        return 0;
    }
    
    /**
     * 调用第三方渠道登录应答
     * 
     * @param userId  平台用户id
     * @param accessToken  平台用户访问令牌，为null表示失败
     */
    public static void rspLoginInfo(int rc, String userId, String accessToken, String uid, String orderId) {
        JSONObject json = new JSONObject();
        // A null accessToken is the failure signal: the reply then has rc -1 and only reqno and
        // api, with no user fields.
        if (null != accessToken) {
            try {
                json.put("uid", uid);
                json.put("access_token", accessToken);
                json.put("openid", userId);
                json.put("rc", "0");
                // rc goes out as the string "0" while reqno stays a number. Unrequested events
                // also carry the reqno of the latest request.
                json.put("reqno", JniProxy.m_ReqNo);
                // The "android_require" token marks unrequested relogin and logout events from
                // Login_QuavovelSdk. These go out under api "android_require" instead of the last
                // request's tag, and orderId tells which event it was.
                if ("android_require".equals(accessToken)){
                    json.put("api", "android_require");
                }
                else {
                    json.put("api", JniProxy.m_ApiTag);
                }
                json.put("orderId", orderId);
            } catch (JSONException e) {
                e.printStackTrace();
            } 
        }
        else {
            try {
                json.put("rc", "-1");
                json.put("reqno", JniProxy.m_ReqNo);
                json.put("api", JniProxy.m_ApiTag);
            } catch (JSONException e) {
                e.printStackTrace();
            } 
        }
        
        Log.i("Robin", "rspLoginInfo api = " + json.optString("api") + ", rc = " + json.optString("rc"));
        onPostResponse(json.toString());
    }

    /**
     * 调用android_require应答
     */
    public static void android_require(String order1, String order2, String order3,String order4) {
        // Builds an android_require reply with four free order fields and no rc or reqno, unlike
        // the android_require form of rspLoginInfo.
        JSONObject json = new JSONObject();

        try {
            json.put("api", "android_require");
            json.put("order1", order1);
            json.put("order2", order2);
            json.put("order3", order3);
            json.put("order4", order4);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        onPostResponse(json.toString());

    }


    /** 请求调用第三方渠道登录 */
    public static void reqThirdPartyLogin(int type) {
        // Message.obtain ties the message to AppActivity.m_handler, so sendToTarget queues it on
        // that handler's looper and this call returns before the login is handled.
        final Message message = Message.obtain(AppActivity.m_handler, 4001);
        final Bundle bundle = new Bundle();
        bundle.putInt("thirdpartyType", type);
        message.setData(bundle);
        message.sendToTarget();
    }
    
    /** 请求调用第三方渠道登出 */
    public static void reqThirdPartyLogout(int type) {
        // Same Bundle layout as reqThirdPartyLogin, but under code 4005.
        final Message message = Message.obtain(AppActivity.m_handler, 4005);
        final Bundle bundle = new Bundle();

        bundle.putInt("thirdpartyType", type);
        message.setData(bundle);
        message.sendToTarget();
    }
    
    /** 请求调用第三方渠道购买 */
    public static void reqThirdPartyPurchase(int type, String itemId, String itemName, String itemDesc, int itemPrice, int num, String signature) {
        final Message message = Message.obtain(AppActivity.m_handler, 4002);
        final Bundle bundle = new Bundle();
        // The handler gets the type ordinal, item fields and price; the signature argument travels
        // under the key openId.
        bundle.putInt("thirdpartyType", type);
        bundle.putString("itemId", itemId);
        bundle.putString("itemName", itemName);
        bundle.putString("itemId", itemId);
        bundle.putString("openId", signature);
        bundle.putString("itemDesc", itemDesc);
        bundle.putInt("itemPrice", itemPrice);
        message.setData(bundle);
        message.sendToTarget();
        
    }
    /** 请求调用分享 */
    public static void reqThirdPartyShare(String path, String text) {
        final Message message = Message.obtain(AppActivity.m_handler, 4003);
        final Bundle bundle = new Bundle();
        // The path goes under the key product and the text under openId.
        bundle.putString("product", path);
        bundle.putString("openId", text);
        message.setData(bundle);
        message.sendToTarget();
    }
    
    /** 
     * 请求图叶通用接口 
     * */
    public static void reqTaldelor(JSONObject json) {
        final Message message = Message.obtain(AppActivity.m_handler, 4004);
        final Bundle bundle = new Bundle();
        String api = json.optString("api");
        // reqno is copied as a string; rspTaldelorCommon takes it back as a string and parses it.
        String reqno = json.optString("reqno");
        String method = json.optString("method");
        
        bundle.putString("api", api);
        bundle.putString("reqno", reqno);
        bundle.putString("method", method);

        // 登陆
        if ("login".equals(method))
        {
        	 String nickName = json.optString("nickname");
             bundle.putString("nickname", nickName);
        }
        // 注销
        else if ("logout".equals(method))
        {
        }
        // 获取用户信息   userinfo
        else if ("userinfo".equals(method))
        {
            String userinfo = json.optString("userinfo");
            bundle.putString("userinfo", userinfo);
        }
        // 进入房间 enter_room
        else if ("enter_room".equals(method))
        {
            String roomid = json.optString("roomid");
            bundle.putString("roomid", roomid);
        }
        // 离开房间   leave_room
        else if ("leave_room".equals(method))
        {
        }
        // 向房间发送文本消息   room_msg_text
        else if ("room_msg_text".equals(method))
        {
            String room_msg_text = json.optString("text");
            bundle.putString("text", room_msg_text);
        }
        // 向用户发送文本消息     user_msg_text
        else if ("user_msg_text".equals(method))
        {
            String user_msg_text = json.optString("text");
            String toUser = json.optString("touser");
            bundle.putString("text", user_msg_text);
            bundle.putString("touser", toUser);
        }
        // 开始语音消息 room_msg_voice_start
        else if ("room_msg_voice_start".equals(method))
        {
        }
        // 结束语音消息 room_msg_voice_end
        else if ("room_msg_voice_end".equals(method))
        {
        }
        // 播放语音 play_voice 
        else if ("play_voice".equals(method))
        {
            String msgId = json.optString("msgid");
            bundle.putString("msgid", msgId);
        }
        
        // 设置bundle
        message.setData(bundle);
        message.sendToTarget();
    }
    
    
    /**
     * 调用第三方渠道内购应答
     * 
     * @param rc  等于Result.SUCCESS的序号表示成功，否则表示失败
     * @param sdkSuccessResultInfo  成功时的内购结果
     * @param sdkFailResultInfo     失败时的内购结果
     */
    public static void rspPurchaseInfo(int rc, SdkResult.SdkSuccessResultInfo sdkSuccessResultInfo, SdkResult.SdkFailResultInfo sdkFailResultInfo) {
        JSONObject json = new JSONObject();
        
        // rc is compared with the ordinal of SdkResult.Result.SUCCESS, so any other value takes
        // the failure branch.
        if (rc == SdkResult.Result.SUCCESS.ordinal())
        {
            JSONObject dic_json = new JSONObject();
	        try {
	        	// On success the order data goes into a nested dic object, with orderId renamed to
	        	// oid.
	        	dic_json.put("signedData", sdkSuccessResultInfo.signedData);
	            dic_json.put("signature", sdkSuccessResultInfo.signature);
	            dic_json.put("item_id", sdkSuccessResultInfo.itemId);
	            dic_json.put("oid", sdkSuccessResultInfo.orderId);
	            
	            json.put("dic", dic_json);
	            json.put("rc", "0");
	            json.put("reqno", JniProxy.m_ReqNo);
	            json.put("api", JniProxy.m_ApiTag);
	            // On success sdkType is always the PlatformArray entry for one fixed SdkType,
	            // whatever channel was used for the purchase.
	            json.put("sdkType", SdkFactory.PlatformArray[SdkFactory.SdkType.Googleplay.ordinal()]);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        
	        Log.i("Robin", "json.toString() = " + json.toString());       
	        onPostResponse(json.toString());     
        }
        else {
	        try {
	            json.put("rc", "-1");
	            json.put("reqno", JniProxy.m_ReqNo);
	            json.put("api", JniProxy.m_ApiTag);
                // A saved channel name is turned into sdkType through getPlatFormByString and then
                // cleared, so it applies to one failure only; a success reply leaves it set.
                if(m_SDKType != null && !m_SDKType.isEmpty()){
                    json.put("sdkType", SdkFactory.getPlatFormByString(m_SDKType));
                    m_SDKType = null;
                }else{
                    json.put("sdkType", SdkFactory.PlatformArray[SdkFactory.SdkType.Googleplay.ordinal()]);
                }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        
	        Log.i("Robin", "json.toString() = " + json.toString());     
	        onPostResponse(json.toString()); 
        }      
    }
    
    /**
     * 调用第三方渠道获取商品信息应答
     */
    public static void rspStoreList() {
        // Replies with a fixed list of seven items, each with title, price and item id as strings;
        // nothing is fetched from a store.
        JSONObject json = new JSONObject();
        
        try {
            json.put("rc", "0");
            json.put("reqno", JniProxy.m_ReqNo);
            json.put("api", JniProxy.m_ApiTag);
            
            JSONArray array = new JSONArray();
            
            //商品数组
            JSONObject arrayItem = new JSONObject();
            arrayItem.put("strTitle", "300钻石月度礼包");
            arrayItem.put("iPrice", "300");
            arrayItem.put("strIapId", "dota_pay_000");

            JSONObject arrayItem1 = new JSONObject();
            arrayItem1.put("strTitle", "6480钻石");
            arrayItem1.put("iPrice", "1500");
            arrayItem1.put("strIapId", "dota_pay_010");

            JSONObject arrayItem2 = new JSONObject();
            arrayItem2.put("strTitle", "3280钻石");
            arrayItem2.put("iPrice", "1300");
            arrayItem2.put("strIapId", "dota_pay_020");

            JSONObject arrayItem3 = new JSONObject();
            arrayItem3.put("strTitle", "1980钻石");
            arrayItem3.put("iPrice", "1000");
            arrayItem3.put("strIapId", "dota_pay_030");

            JSONObject arrayItem4 = new JSONObject();
            arrayItem4.put("strTitle", "980钻石");
            arrayItem4.put("iPrice", "800");
            arrayItem4.put("strIapId", "dota_pay_040");

            JSONObject arrayItem5 = new JSONObject();
            arrayItem5.put("strTitle", "300钻石");
            arrayItem5.put("iPrice", "500");
            arrayItem5.put("strIapId", "dota_pay_050");

            JSONObject arrayItem6 = new JSONObject();
            arrayItem6.put("strTitle", "60钻石");
            arrayItem6.put("iPrice", "100");
            arrayItem6.put("strIapId", "dota_pay_060");

            // Positions are set one by one, so the list goes out as items 0 to 6 in this order,
            // e.g. position 6 is dota_pay_060 at price "100".
            array.put(0,arrayItem);
            array.put(1,arrayItem1);
            array.put(2,arrayItem2);
            array.put(3,arrayItem3);
            array.put(4,arrayItem4);
            array.put(5,arrayItem5);
            array.put(6,arrayItem6);
            
            // 添加商品数组
            json.put("listarr", array);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        onPostResponse(json.toString()); 
    }
    
    /**
     * 调用第三方渠道分享应答
     */
    public static native void rspShareInfo(int rc, String signedData, String signature);
    
    /**
     * 调用图叶通用应答
     * 
     * @param rc     retcode
     * @param reqno  reqno
     * @param method 回调方法名
     */
    public static void rspTaldelorCommon(String rc, String reqno, String method) {
        JSONObject json = new JSONObject();
        try {
            json.put("rc", rc);
            // reqno arrives as a string and is parsed to an int; a value that is not a number
            // throws NumberFormatException, which the JSONException handler does not catch.
            json.put("reqno", Integer.parseInt(reqno));
            json.put("api", "taldelor");
            json.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        
        onPostResponse(json.toString());
    }
    
    /**
     * 图叶收到消息
     * 
     * @param sender     消息发送者
     * @param text       消息的文本正文
     * @param msgtype    消息类型
     * @param isvoice    是否是语音消息
     * @param senderinfo 发送者信息
     * @param msgid      消息ID
     * @param eventtype  事件类型
     */
    public static void rspTaldelorIncomingMessage(String sender, String text,
    		int msgtype, int isvoice, String senderinfo, String msgid, int eventtype) {
    	
    	JSONObject json = new JSONObject();
        try {
        	json.put("rc", "0");
            // Incoming messages answer no request, so reqno is fixed at 0 and api and method are
            // set here rather than taken from m_ApiTag.
            json.put("reqno", 0);
            json.put("api", "taldelor");
            json.put("method", "incomingmsg");
            
            // --------- 重点参数 ---------
            json.put("sender", sender);
            json.put("text", text);
            json.put("msgtype", msgtype);
            json.put("isvoice", isvoice);
            json.put("senderinfo", senderinfo);
            json.put("msgid", msgid);
            json.put("eventtype", eventtype);
            
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        
        onPostResponse(json.toString());
    }
    
    /**
     * Each JSON reply built here ends in this native call; since it is native, calling it before
     * the native library is loaded throws UnsatisfiedLinkError.
     */
    public native static void onPostResponse(String jsonString);

   
}
