/*
 * Passes login results from the SFOnlineHelper callbacks on to the SdkResult objects of the game's
 * login layer. The constructor registers this object as the listener and starts a login at once,
 * while doLogin only stores the result holder in two static fields. The first success or failure
 * completes and clears sdkResult. Later successes and logouts go through the second field as
 * events carrying the fixed token android_require, and a logout also resets LoginHelper and
 * schedules a new login.
 */
package com.quavovel.sdk;

import android.app.Activity;
import android.os.Handler;

import com.braratro.thirdparty.common.SdkFactory;
import com.braratro.thirdparty.common.SdkResult;
import com.braratro.thirdparty.login.AbsLogin;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

public class Login_QuavovelSdk extends AbsLogin implements SFOnlineLoginListener{

	private static Handler handler;
	/**
	 * Static, so all instances share one pending result; it is set to null after one success or
	 * failure so that result is completed only once.
	 */
	private static SdkResult sdkResult;
    /**
     * Only doLogin writes this field and nothing here clears it, so after the first doLogin it
     * keeps getting relogin and logout notices.
     */
    private static SdkResult sdkResult_android_require;
	
	private static Boolean isInited = false;
	
	private Activity MyActivity;

    /**
     * Static and set by each constructor; onLogout resets it and uses its handler only when it is
     * not null.
     */
    static LoginHelper helper = null;

	@Override
	public SdkFactory.SdkType getType() {
		return SdkFactory.SdkType.QuavovelSdkLogin;
	}
	
	public Login_QuavovelSdk(Activity activity){
		super(activity);

        SFOnlineHelper.setLoginListener(activity,this);
        MyActivity=activity;
        // The login starts before doLogin can store a result; if the answer comes first, both
        // fields are still null and onLoginSuccess reports nothing.
        SFOnlineHelper.login(activity,"Login");

        helper=LoginHelper.instance();

	}
	
	@Override
	protected void doLogin(SdkResult sdkResult){
		Login_QuavovelSdk.sdkResult = sdkResult;
        sdkResult_android_require = sdkResult;
	}

    @Override
    public void onLoginSuccess(SFOnlineUser sFOnlineUser, Object o) {
        if(sdkResult != null)
        {

            SdkResult.SdkSuccessResultInfo sdkSuccessResultInfo=new SdkResult.SdkSuccessResultInfo();
            // The user's values are mapped onto the generic info: product code to openId, channel
            // id to orderId, channel user id to uid and token to accessToken.
            sdkSuccessResultInfo.openId=sFOnlineUser.getProductCode();
            sdkSuccessResultInfo.orderId=sFOnlineUser.getChannelId();
            sdkSuccessResultInfo.uid=sFOnlineUser.getChannelUserId();
            sdkSuccessResultInfo.accessToken=sFOnlineUser.getToken();
            sdkResult.resultSuccess(sdkSuccessResultInfo);
            sdkResult = null;
        }
        else if (sdkResult_android_require != null) {

            SdkResult.SdkSuccessResultInfo sdkSuccessResultInfo=new SdkResult.SdkSuccessResultInfo();
            sdkSuccessResultInfo.accessToken="android_require";
            sdkSuccessResultInfo.orderId="user_relogin";
            sdkSuccessResultInfo.openId="";
            sdkSuccessResultInfo.uid="";
            sdkResult_android_require.resultSuccess(sdkSuccessResultInfo);

        }
    }

    @Override
    public void onLoginFailed(String s, Object o) {
        // A failure completes the result that doLogin supplied, as a success does.
        if(sdkResult != null)
        {
            SdkResult.SdkFailResultInfo sdkFailResultInfo=new SdkResult.SdkFailResultInfo();
            sdkFailResultInfo.result=SdkResult.Result.FAILED;
            sdkFailResultInfo.orginResult=s;
            sdkResult.resultFail(sdkFailResultInfo);
            sdkResult = null;
        }
    }

    @Override
    public void onLogout(Object o) {

        if(sdkResult_android_require != null)
        {
            SdkResult.SdkSuccessResultInfo sdkSuccessResultInfo=new SdkResult.SdkSuccessResultInfo();
            sdkSuccessResultInfo.accessToken="android_require";
            sdkSuccessResultInfo.orderId="user_logout";
            sdkSuccessResultInfo.openId="";
            sdkSuccessResultInfo.uid="";
            sdkResult_android_require.resultSuccess(sdkSuccessResultInfo);
        }

        // LoginHelper state is reset only when the constructor has already set helper; the logout
        // notice above is sent in either case.
        if(helper != null)
        {
            helper.setOnlineUser(null);
            helper.setLogin(false);

            // The relogin runs 200 ms later on the handler that LoginHelper returns for the
            // inherited mActivity. If sdkResult was cleared by then, its success arrives as a
            // user_relogin event.
            Handler mHandler =helper.getHandler(mActivity);

            // log in again shortly after logout
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    SFOnlineHelper.login(mActivity,"Login");
                }
            }, 200L);
        }

    }
}
