/*
 * Callback base for SDK operations: subclasses receive success data or failure info, and loginFail
 * shows a Toast describing a failure.
 */
package com.braratro.thirdparty.common;

import android.content.Context;
import android.widget.Toast;

public abstract class SdkResult
{
	public static enum Result
	{
		NONE, FAILED, SUCCESS,CANCEL,CLICK_TOO_OFTEN
	};
	
	/**
	 * Exceptions from showFailInfo, including the one thrown for NONE or SUCCESS, are printed and
	 * swallowed, so the caller never sees them.
	 */
	public void loginFail(Context context, SdkFailResultInfo resultInfo)
	{
		try{
			showFailInfo(context, resultInfo);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	abstract public void resultSuccess(SdkSuccessResultInfo resultInfo);

	abstract public void resultFail(SdkFailResultInfo resultInfo);
	
	private void showFailInfo(Context context, SdkFailResultInfo resultInfo)
	{
		// FAILED appends the SDK's raw result text, while CLICK_TOO_OFTEN shows nothing.
		switch(resultInfo.result)
		{
		case FAILED:
			Toast.makeText(context, "操作失败: " + resultInfo.orginResult, Toast.LENGTH_SHORT).show();
			break;
		case CANCEL:
			Toast.makeText(context, "用户取消", Toast.LENGTH_SHORT).show();
			break;
		case CLICK_TOO_OFTEN:
			break;
		default:
			throw new RuntimeException("错误的结果状态码：" + resultInfo.result);
		}
	}
	/**
	 * Plain holder; orginResult carries the SDK's own result text.
	 */
	public static class SdkFailResultInfo
	{
		public Result result;
		public String orginResult;

	};

	public static class SdkSuccessResultInfo
	{
		public String uid;
		public String openId;
		public String accessToken;
		
		public String itemId;
		public String orderId;
		
		public String signature;
		public String signedData;
	}

}
