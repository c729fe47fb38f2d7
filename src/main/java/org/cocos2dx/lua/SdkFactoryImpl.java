/*
 * Builds the third-party login and purchase objects for an activity: chooseType picks an SdkConfig
 * constant from the request kind stored in AppActivity.m_method, then makeLogin or makePurchase
 * turns that type into a concrete object. m_method must hold LOGIN, PURCHASE or SHARE before
 * buildLogin or buildPurchase is called, or chooseType throws. Taldelor always gets a fresh
 * wrapper, sharing always yields null, and exit hands control straight back through its callback.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.util.Log;

import com.braratro.thirdparty.TaldelorAPI.TaldelorWrapper;
import com.braratro.thirdparty.common.SdkFactory;
import com.braratro.thirdparty.taldelor.AbsTaldelor;
import com.braratro.thirdparty.login.AbsLogin;
import com.braratro.thirdparty.purchase.AbsPurchase;
import com.braratro.thirdparty.share.AbsShare;
import com.quavovel.sdk.Login_QuavovelSdk;
import com.quavovel.sdk.Purchase_QuavovelSdk;

public class SdkFactoryImpl extends SdkFactory {

	private static SdkType chooseType(Activity activity) {
		SdkType t = SdkConfig.LOGIN_SDK;
		
		switch(AppActivity.m_method){
			case LOGIN:
				t = SdkConfig.LOGIN_SDK;
				break;
			case PURCHASE:
				t = SdkConfig.PURCHASE_SDK;
				break;
			case SHARE:
				t = SdkConfig.SHARE_SDK;
				break;
			default:
				throw new RuntimeException("错误的第三方请求: "+AppActivity.m_method);
		}
		 
		Log.e("niltest-java-type",t.toString());
		/* 公用渠道 */
		switch (t) {
		case NONE:
			t = SdkType.NONE;
			break;
		case Qihoo:
			t = SdkType.Qihoo;
			break;
		case Baidu91:
			t = SdkType.Baidu91;
			break;
		case Facebook:
			t = SdkType.Facebook;
			break;
		case Googleplay:
			t = SdkType.Googleplay;
			break;
		case MyCard:
			t = SdkType.MyCard;
			break;
		case Gash:
			t = SdkType.Googleplay;
			break;
		case Taldelor:
			t = SdkType.Taldelor;
			break;
		case QuavovelSdk:
			t = SdkType.QuavovelSdk;
			break;
		case QuavovelSdkLogin:
			t = SdkType.QuavovelSdkLogin;
			break;
		}
		
		return t;
	}

	private static AbsLogin makeLogin(Activity activity,
			final SdkType type) {
		// Only NONE and QuavovelSdkLogin are accepted. NONE returns null, so callers must allow a
		// missing login.
		switch (type) {
		case NONE:
			return null;
		case QuavovelSdkLogin:
			return new Login_QuavovelSdk(activity);
		default:
			throw new RuntimeException("错误的sdk类型: " + type);
		}
	}
	
	private static AbsPurchase makePurchase(Activity activity,
			final SdkType type) {
		// Only NONE and QuavovelSdk are accepted. NONE returns null.
		switch (type) {
		case NONE:
			return null;
		case QuavovelSdk:
			return new Purchase_QuavovelSdk(activity);
		default:
			throw new RuntimeException("错误的sdk类型: " + type);
		}
	}
	@Override
	public AbsTaldelor buildTaldelor(Activity activity) {
		return new TaldelorWrapper(activity);
	}
	@Override
	public AbsLogin buildLogin(Activity activity) {
		// The type comes from whichever SdkConfig constant m_method selects, so it must resolve to
		// NONE or QuavovelSdkLogin or makeLogin throws.
		return makeLogin(activity, chooseType(activity));
	}

	@Override
	public AbsPurchase buildPurchase(Activity activity) {
		// Same rule as login: the resolved type must be NONE or QuavovelSdk, and NONE returns
		// null.
		return makePurchase(activity, chooseType(activity));
	}

	@Override
	public AbsShare buildShare(Activity activity) {
		// Returns null whatever SHARE_SDK is set to.
		return null;
	}

	@Override
	public void exit(Activity activity, AbsLogin.LoginExitCallBack lgExit) {
		// Calls the exit callback at once, with no SDK teardown before it.
		lgExit.onExit();
	}
	
}
