package org.cocos2dx.lua;

import com.braratro.thirdparty.common.SdkFactory.SdkType;

/**
 * The SDK that serves each kind of request.
 */
public class SdkConfig {
	public static final SdkType LOGIN_SDK = SdkType.QuavovelSdkLogin;
	public static final SdkType PURCHASE_SDK = SdkType.QuavovelSdk;
	public static final SdkType SHARE_SDK = SdkType.NONE;
}
