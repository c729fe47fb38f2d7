package com.quavovel.sdk;

import android.app.Activity;
import android.os.Handler;

import com.snowfish.cn.ganga.helper.SFOnlineUser;

/**
 * The channel's signed-in user and login state, and the main-thread handler the login callbacks use.
 */
public class LoginHelper {
	private static LoginHelper sInstance;

	private SFOnlineUser onlineUser;
	private boolean login;
	private Handler handler;

	public static synchronized LoginHelper instance() {
		if (sInstance == null)
			sInstance = new LoginHelper();
		return sInstance;
	}

	public void setOnlineUser(SFOnlineUser user) {
		onlineUser = user;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public Handler getHandler(Activity activity) {
		if (handler == null)
			handler = new Handler(activity.getMainLooper());
		return handler;
	}
}
