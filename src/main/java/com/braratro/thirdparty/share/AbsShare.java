package com.braratro.thirdparty.share;

import android.app.Activity;

/**
 * A share SDK; SdkFactory.buildShare makes one, or none when no share SDK is configured.
 */
public abstract class AbsShare
{
	protected Activity mActivity;

	protected AbsShare(Activity sAct)
	{
		mActivity = sAct;
	}

	public static interface ShareExitCallBack
	{
		public void onExit();
	}
}
