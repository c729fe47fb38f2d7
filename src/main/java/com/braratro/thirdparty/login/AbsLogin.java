/*
 * Base for SDK login implementations, held as one process-wide instance that createSingleton
 * builds through an SdkFactory. Callers must call createSingleton before getSingleton, login,
 * getPlatform or exit. login marks a flow as running and hands the SdkResult to the subclass's
 * doLogin. exit delegates to the factory remembered at creation.
 */
package com.braratro.thirdparty.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.braratro.thirdparty.common.SdkFactory;
import com.braratro.thirdparty.common.SdkResult;

public abstract class AbsLogin
{
	protected static final String TAG = "Login";

	private static SdkFactory mFactory; 
	private static AbsLogin mInstance = null;
	protected Activity mActivity;
	private boolean mIsLoginning;
	protected String mOpenId = null;
	protected String mAccessToken = null;

	protected AbsLogin(Activity sAct)
	{
		mActivity = sAct;
	}

	public static void createSingleton(Activity sAct, SdkFactory sFactory)
	{
		// An existing instance is destroyed first, which nulls mInstance, so the check below
		// always builds a fresh one.
		if (mInstance != null)
			mInstance.destroy();
		if (mInstance == null)
		{
			make(sAct, sFactory);
			mFactory = sFactory;
		}
	}

	public static AbsLogin getSingleton()
	{
		if (mInstance == null)
			throw new RuntimeException("should call Login.createSingleton() first!");
		return mInstance;
	}

	private static void make(Activity sAct, SdkFactory sFactory)
	{
		mInstance = sFactory.buildLogin(sAct);
		if (mInstance == null)
			throw new RuntimeException("无法创建Login实例！");
	}

	protected void destroy()
	{
		mActivity = null;
		mInstance = null;
		mFactory = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

	public abstract SdkFactory.SdkType getType();

	public String getPlatform()
	{
		return SdkFactory.getPlatForm(mInstance.getType());
	}

	public final void exit(LoginExitCallBack callBack)
	{
		mFactory.exit(mActivity, callBack);
	}

	public final void login(SdkResult result)
	{
		// A login already in progress is only logged; the new one still starts.
		if (this.mIsLoginning)
			Log.e(TAG, "错误：尝试登陆，但是已经有一个登陆流程在进行中！");
		mIsLoginning = true;
		// Dispatches to the singleton, not necessarily to this object.
		mInstance.doLogin(result);
	}

	protected abstract void doLogin(SdkResult result);

	public static interface LoginExitCallBack
	{
		public void onExit();
	}
}
