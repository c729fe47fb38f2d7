/*
 * Passes the script's requests to third-party SDKs on the main thread. onCreate registers the
 * activity with JniProxy and builds m_handler, whose message codes choose login, purchase, share,
 * chat or channel logout. Each request marks m_method, creates its SDK singleton from the shared
 * factory, and answers the script through a JniProxy rsp call made from the SDK's result callback.
 * m_handler stays null until onCreate has run, so callers can post requests only after that.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braratro.thirdparty.common.SdkFactory;
import com.braratro.thirdparty.common.SdkResult;
import com.braratro.thirdparty.common.TaldelorResult;
import com.braratro.thirdparty.login.AbsLogin;
import com.braratro.thirdparty.purchase.AbsPurchase;
import com.braratro.thirdparty.taldelor.AbsTaldelor;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import org.json.JSONObject;

/**
 * The launcher activity. JniProxy sends the script's requests to m_handler: 4001 login, 4002
 * purchase, 4003 share, 4004 chat, 4005 channel logout.
 */
public class AppActivity extends Activity {

	/** Which SDK SdkFactoryImpl is asked for. */
	public static enum ThirdPartyMethod {
		LOGIN, PURCHASE, SHARE
	}

	/**
	 * Static, so it holds the kind of the latest request across activity instances; each request
	 * sets it before mFactory is used.
	 */
	public static ThirdPartyMethod m_method = ThirdPartyMethod.LOGIN;
	/**
	 * Replaced on every onCreate and null before the first one.
	 */
	public static Handler m_handler;

	private final SdkFactory mFactory = new SdkFactoryImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JniProxy.setActivity(this);
		// Bound to the main looper, so every SDK call below runs on the UI thread, whatever thread
		// posts the message. Codes outside 4001 to 4005 fall through the switch and are ignored.
		m_handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				switch (msg.what) {
				case 4001:
					login();
					break;
				case 4002:
					purchase(data);
					break;
				case 4003:
					share();
					break;
				case 4004:
					taldelor(data);
					break;
				case 4005:
					SFOnlineHelper.logout(AppActivity.this, "Logout");
					break;
				}
			}
		};
	}

	private void login() {
		m_method = ThirdPartyMethod.LOGIN;
		AbsLogin.createSingleton(this, mFactory);
		AbsLogin.getSingleton().login(new SdkResult() {
			@Override
			public void resultSuccess(SdkSuccessResultInfo info) {
				// On success the script gets SUCCESS's ordinal and the SDK's ids; on failure it
				// gets the SDK's own result ordinal and nulls.
				JniProxy.rspLoginInfo(Result.SUCCESS.ordinal(), info.openId, info.accessToken, info.uid, info.orderId);
			}

			@Override
			public void resultFail(SdkFailResultInfo info) {
				loginFail(AppActivity.this, info);
				JniProxy.rspLoginInfo(info.result.ordinal(), null, null, null, null);
			}
		});
	}

	private void purchase(Bundle data) {
		m_method = ThirdPartyMethod.PURCHASE;
		AbsPurchase.createSingleton(this, mFactory);
		// The item fields and openId are read as strings and itemPrice as an int, so a missing
		// price reads as 0; the quantity is always 1.
		AbsPurchase.getSingleton().purchase(data.getString("itemId"), data.getString("itemName"),
				data.getString("itemDesc"), data.getInt("itemPrice"), 1, data.getString("openId"), new SdkResult() {
					@Override
					public void resultSuccess(SdkSuccessResultInfo info) {
						JniProxy.rspPurchaseInfo(Result.SUCCESS.ordinal(), info, null);
					}

					@Override
					public void resultFail(SdkFailResultInfo info) {
						loginFail(AppActivity.this, info);
						JniProxy.rspPurchaseInfo(info.result.ordinal(), null, info);
					}
				});
	}

	/** No share SDK is configured, so every share answers with a failure. */
	private void share() {
		m_method = ThirdPartyMethod.SHARE;
		// Only a null builder produces an answer; with a non-null builder this method sends
		// nothing back.
		if (mFactory.buildShare(this) == null) {
			JniProxy.rspShareInfo(SdkResult.Result.FAILED.ordinal(), "", "");
		}
	}

	private void taldelor(Bundle data) {
		AbsTaldelor.createSingleton(this, mFactory);
		AbsTaldelor taldelor = AbsTaldelor.getSingleton();
		// reqno and method are echoed in every answer so the script can match it to its request;
		// the callback answers "0" on success and "-1" on failure and drops the JSON.
		final String reqno = data.getString("reqno");
		final String method = data.getString("method");
		TaldelorResult result = new TaldelorResult() {
			@Override
			public void resultSuccess(JSONObject jsonObject) {
				JniProxy.rspTaldelorCommon("0", reqno, method);
			}

			@Override
			public void resultFail(JSONObject jsonObject) {
				JniProxy.rspTaldelorCommon("-1", reqno, method);
			}
		};
		// Only login registers the incoming-message handler, before it logs in; a method not
		// listed here gets no answer at all.
		if ("login".equals(method)) {
			taldelor.registerIncomingMessageHandler(new TaldelorResult() {
				@Override
				public void onReceivedMessage(SdkReceivedMsgInfo info) {
					JniProxy.rspTaldelorIncomingMessage(info.senderName, info.text, info.msgtype, info.isVoice,
							info.senderInfo, info.msgid, info.eventType);
				}
			});
			taldelor.login(data.getString("nickname"), result);
		} else if ("logout".equals(method)) {
			taldelor.logout(result);
		} else if ("userinfo".equals(method)) {
			taldelor.updateUserInfo(data.getString("userinfo"), result);
		} else if ("enter_room".equals(method)) {
			// roomid arrives as a string, so a missing or non-numeric value makes Long.parseLong
			// throw NumberFormatException on the main thread.
			taldelor.enterChatRoom(Long.parseLong(data.getString("roomid")), result);
		} else if ("leave_room".equals(method)) {
			taldelor.exitChatRoom(result);
		} else if ("room_msg_text".equals(method)) {
			taldelor.sendTextMessageToRoom(data.getString("text"), result);
		} else if ("user_msg_text".equals(method)) {
			taldelor.sendTextMessageToUser(data.getString("text"), data.getString("touser"), result);
		} else if ("room_msg_voice_start".equals(method)) {
			taldelor.startVoiceMessage(result);
		} else if ("room_msg_voice_end".equals(method)) {
			taldelor.stopVoiceMessage(result);
		} else if ("play_voice".equals(method)) {
			taldelor.playVoiceMessage(data.getString("msgid"), result);
		}
	}
}
