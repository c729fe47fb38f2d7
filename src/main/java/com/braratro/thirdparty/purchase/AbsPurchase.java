/*
 * Base for SDK payment implementations, kept as one static instance that createSingleton builds
 * from an SdkFactory. purchase records the order details in a fresh PuchaseInfo, then calls the
 * singleton's doPurchase, which reports back through the SdkResult. createSingleton must run
 * before getSingleton, purchase, getPlatform or exit.
 */
package com.braratro.thirdparty.purchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.braratro.thirdparty.common.SdkFactory;
import com.braratro.thirdparty.common.SdkResult;

public abstract class AbsPurchase
{
	protected static final String TAG = "Purchase";

	private static SdkFactory mFactory; 
	private static AbsPurchase mInstance = null;
	protected Activity mActivity;
	private boolean mIsPurchasing;
	protected PuchaseInfo mPuchaseInfo;

	protected AbsPurchase(Activity sAct)
	{
		mActivity = sAct;
	}

	public static void createSingleton(Activity sAct, SdkFactory sFactory)
	{
		// Replacing an instance clears its fields and the shared static references through the
		// private destroy, so a new instance is always built.
		if (mInstance != null)
			mInstance.destroy();
		if (mInstance == null)
		{
			make(sAct, sFactory);
			mFactory = sFactory;
		}
	}

	private void destroy()
	{
		mActivity = null;
		mPuchaseInfo = null;
		mInstance = null;
		mFactory = null;
	}

	public static AbsPurchase getSingleton()
	{
		if (mInstance == null)
			throw new RuntimeException("should call Purchase.createSingleton() first!");
		return mInstance;
	}

	private static void make(Activity sAct, SdkFactory sFactory)
	{
		mInstance = sFactory.buildPurchase(sAct);
		if (mInstance == null)
			throw new RuntimeException("无法创建Purchase实例！");
	}

	public abstract SdkFactory.SdkType getType();

	public String getPlatform()
	{
		return SdkFactory.getPlatForm(mInstance.getType());
	}

	protected abstract void doPurchase(SdkResult result);

	public final void exit(PurchaseExitCallBack callBack)
	{
		mFactory.exit(mActivity, callBack);
	}

	public final void purchase(String id, String name, String desc, int price, int num, String roleId, SdkResult result)
	{
		// A purchase already running is only logged; the new request still replaces mPuchaseInfo.
		if (mIsPurchasing)
			Log.e(TAG, "错误：尝试支付，但是已经有一个支付流程在进行中！");
		mIsPurchasing = true;
		if (mPuchaseInfo != null)
			mPuchaseInfo = null;
		mPuchaseInfo = new PuchaseInfo();
		mPuchaseInfo.id = id;
		mPuchaseInfo.name = name;
		mPuchaseInfo.desc = desc;
		mPuchaseInfo.price = price;
		mPuchaseInfo.num = num;
		// The role id is stored as openId, and orderId stays null here.
		mPuchaseInfo.openId = roleId;
		mInstance.doPurchase(result);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

	public static interface PurchaseExitCallBack
	{
		public void onExit();
	}

	/**
	 * Inner, not static, so each record belongs to an AbsPurchase instance.
	 */
	public class PuchaseInfo
	{
		public String id;
		public String name;
		public String desc;
		public int price;
		public int num;
		public String openId;
		public String orderId;
	}
}
