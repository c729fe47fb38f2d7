/*
 * Callback base for chat operations, with empty default handlers so subclasses override only the
 * events they need; SdkReceivedMsgInfo carries one incoming message.
 */
package com.braratro.thirdparty.common;

import org.json.JSONObject;

public abstract class TaldelorResult
{
	public void resultSuccess(JSONObject jsonObject)
	{
		
	}
	public void resultFail(JSONObject jsonObject)
	{
		
	}
	
	public void onReceivedMessage(SdkReceivedMsgInfo resultInfo)
	{
		
	}
	public static class SdkReceivedMsgInfo
	{
		public long time;
		public String msgid;
		public String text;
		public String senderName;
		public String senderInfo;
		public byte msgtype;
		public byte isVoice;
		public int eventType;
	}
	
}
