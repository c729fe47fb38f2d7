/*
 * Abstract factory that each SDK-specific subclass extends to build its login, chat, purchase and
 * share objects from the current Activity. The Abs* singletons call these build methods when they
 * are created. They also route their exit calls back through the same factory. SdkType and
 * PlatformArray map each SDK to a short platform code.
 */
package com.braratro.thirdparty.common;

import android.app.Activity;

import com.braratro.thirdparty.taldelor.AbsTaldelor;
import com.braratro.thirdparty.login.AbsLogin;
import com.braratro.thirdparty.purchase.AbsPurchase;
import com.braratro.thirdparty.share.AbsShare;

public abstract class SdkFactory
{
	
	public static enum SdkType {
		NONE, Qihoo, Baidu91, Facebook, Googleplay, MyCard, Gash,Taldelor,Mumayi,MumayiLogin,XcsSDK,XcsSDKLogin,QuavovelSdk,QuavovelSdkLogin
	};
	/**
	 * Indexed by SdkType ordinal, so entries must stay in enum order; for example, Facebook has
	 * ordinal 3 and maps to "fb".
	 */
	public static String[] PlatformArray = { "none", "360", "91", "fb",
			"google", "mycard", "gash", "Taldelor", "Mumayi", "MumayiLogin", "XcsSDK", "XcsSDKLogin", "QuavovelSdk", "QuavovelSdkLogin" };
	public static String getPlatForm(SdkType type)
	{
		return PlatformArray[type.ordinal()];
	}

	/**
	 * Expects an enum constant name such as "Facebook", not a code like "fb"; valueOf throws
	 * otherwise.
	 */
	public static SdkType getPlatFormByString(String platform)
	{
		return SdkType.valueOf(platform);
	}
	
	/**
     * 创建Login实例。
     * @param sAct 当前Activity。
     * @return 第三方无关联系实例。
     */
	public abstract AbsLogin buildLogin(Activity sAct);
	
	/**
	 * The exit overloads do nothing by default and never call the callback.
	 */
	public void exit(Activity sAct,AbsLogin.LoginExitCallBack callback){
	}
	
	/**
     * 创建Gotye实例。
     * @param sAct 当前Activity。
     * @return 第三方无关联系实例。
     */
	public abstract AbsTaldelor buildTaldelor(Activity sAct);
	
	/**
     * 创建Purchase实例。
     * @param sAct 当前Activity。
     * @return 第三方无关联系实例。
     */
    public abstract AbsPurchase buildPurchase(Activity sAct);
	public void exit(Activity sAct,AbsPurchase.PurchaseExitCallBack callback){
	}
	
	/**
     * 创建Share实例。
     * @param sAct 当前Activity。
     * @return 第三方无关联系实例。
     */
    public abstract AbsShare buildShare(Activity sAct);
	public void exit(Activity sAct,AbsShare.ShareExitCallBack callback){
	}
}
