/*
 * Base for chat SDK implementations, held as one static instance that is created once from an
 * SdkFactory. Subclasses implement login, room, text and voice operations, each reporting back
 * through a TaldelorResult callback. createSingleton must be called before getSingleton.
 */
package com.braratro.thirdparty.taldelor;

import android.app.Activity;

import com.braratro.thirdparty.common.TaldelorResult;
import com.braratro.thirdparty.common.SdkFactory;

public abstract class AbsTaldelor
{
	protected static final String TAG = "AbsTaldelor";

	private static AbsTaldelor mInstance = null;
	protected Activity mActivity;

	public AbsTaldelor(Activity sAct)
	{
		mActivity = sAct;
	}

	public static void createSingleton(Activity sAct, SdkFactory sFactory)
	{
		// Unlike the login and purchase bases, an existing instance is kept, so later calls with
		// another factory have no effect.
		if (mInstance == null)
		{
			mInstance = sFactory.buildTaldelor(sAct);
			if (mInstance == null)
				throw new RuntimeException("无法创建Login实例！");
		}
	}

	public static AbsTaldelor getSingleton()
	{
		if (mInstance == null)
			throw new RuntimeException("should call AbsTaldelor.createSingleton() first!");
		return mInstance;
	}

	/**
	 * Lets the subclass release its SDK resources through clean before the static instance is
	 * cleared, so the next createSingleton builds a new one.
	 */
	protected void destroy()
	{
		if (mInstance != null)
			mInstance.clean();
		mActivity = null;
		mInstance = null;
	}

	/**
	 * Reports Taldelor unless a subclass overrides it.
	 */
	public SdkFactory.SdkType getType()
	{
		return SdkFactory.SdkType.Taldelor;
	}

	public abstract void login(String uid, TaldelorResult result);
	
	public abstract void logout(TaldelorResult result);
	
	public abstract void updateUserInfo(String info, TaldelorResult result);
	
	public abstract void clean();

	public abstract void registerIncomingMessageHandler(TaldelorResult result);

	public abstract void enterChatRoom(long roomId, TaldelorResult result);

	public abstract void sendTextMessageToRoom(String message, TaldelorResult result);

	public abstract void sendTextMessageToUser(String message, String targetName, TaldelorResult result);

	public abstract void exitChatRoom(TaldelorResult result);

	public abstract void startVoiceMessage(TaldelorResult result);

	public abstract void stopVoiceMessage(TaldelorResult result);

	public abstract void playVoiceMessage(String voiceMessageId, TaldelorResult result);
}
